/*
 * Applies the generalised logistic element-wise in forward. In backward it multiplies the upstream
 * delta by the derivative at the same input, so backward must receive the input tensor that
 * forward saw. Output and delta buffers are created on the first forward and reshaped only when
 * the minibatch row count changes. A forward-shared copy skips the computation and points its
 * output at the origin's matrix. The module has no trainable parameters.
 */
package mlp;

import core.Env;

import java.util.HashSet;

/** Activation function : generalised logistic
 * f(x)=K/(1+alpha*exp(-lambda*x))
 *
 */ 
public class CPULogistic extends Module
{
	protected int size;

	protected float K,alpha,lambda;

	public CPULogistic(int _size, float K, float a, float lambda)
	{
		size=_size;
		tensor_output=new Tensor(1);
		tensor_delta=new Tensor(1);
		this.K=K;
		this.alpha=a;
		this.lambda=lambda;
	}

	public CPULogistic(int _size, float lambda)
	{
		// Fixing K and alpha to 1 leaves the standard sigmoid stretched by lambda.
		this(_size,1,1,lambda);
	}

	public CPULogistic(int _size)
	{
		this(_size,1,1,1);
	}

	public CPULogistic(CPULogistic org)
	{
		this(org.size,org.K,org.alpha,org.lambda);
		origin_module=org;
		// The debug message set is cloned, so enabling messages on the copy leaves the original's
		// set unchanged.
		msgIfDebug=(HashSet<String>) org.msgIfDebug.clone();
	}

	@Override
	public Module forwardSharedModule()
	{
		CPULogistic ret=new CPULogistic(this);
		ret.sharedForward=true;
		addListener(ret);
		return ret;
	}
	
	@Override
	public Module parametersSharedModule()
	{
		return new CPULogistic(this);
	}

	////////////////////////////////////////////////////////////
	// Computation
	////////////////////////////////////////////////////////////

	void allocate(int minibatch_size)
	{
		if (tensor_delta.getMatrix(0)!=null)
		{
			// Returning here skips the output reshape as well, since both buffers are kept at the
			// same shape.
			if (tensor_delta.getMatrix(0).getNumberOfRows()==minibatch_size)
				return;
			tensor_delta.getMatrix(0).transformTo(minibatch_size, size);
			tensor_output.getMatrix(0).transformTo(minibatch_size, size);
		}
		else
		{ // allocate
			tensor_delta.setMatrix(0,new CPUMatrix(minibatch_size,size));
			tensor_output.setMatrix(0,new CPUMatrix(minibatch_size,size));
		}
	}

	/** Logistic value at x. */
	public float getLValue(float x)
	{
		// With the default K=alpha=lambda=1, x=0 gives 1/(1+1)=0.5.
		float f=(float)(this.K/(1.+this.alpha*Math.exp(-this.lambda*x)));
		return f;
	}

	/** Derivative of the logistic function at x. */
	public float getDLValue(float x)
	{
		// f is the plain logistic with K dropped, and d/dx of K·f equals K·lambda·f·(1-f); at x=0
		// with the defaults that is 1·1·0.5·0.5=0.25.
		float f=(float)(1.0/(1.+this.alpha*Math.exp(-this.lambda*x)));
		return (float)(this.K*this.lambda*f*(1.-f));
	}

	/** Compute the output matrix. */
	@Override
	public void forward(Tensor input)
	{
		if (Env.debug && msgIfDebug.contains("forward"))
		{
			System.out.println(this+ " forward input \n"+input);
		}
		int minibatch_size=input.getMatrix(0).getNumberOfRows();
		allocate(minibatch_size);
		// allocate runs before the shared check, so even a shared copy owns a correctly sized
		// delta buffer.
		if (sharedForward==true)
		{
			tensor_output.setMatrix(0,origin_module.getOutput().getMatrix(0));
			return;
		}
		
		input.ensureCPUMatrices();
		tensor_output.ensureCPUMatrices();
		
		CPUMatrix _input=(CPUMatrix) input.getMatrix(0);
		CPUMatrix _output=(CPUMatrix) tensor_output.getMatrix(0);
		
		float[] in=_input.getValues();
		float[] out=_output.getValues();

		for(int nbexample=0;nbexample<minibatch_size;nbexample++)
		{
			for(int idx_output=0;idx_output<size;idx_output++)
			{
				// Both arrays are indexed through Matrix.IDX2C with the same minibatch_size, so
				// each output cell matches its input cell one to one.
				out[Matrix.IDX2C(nbexample,idx_output,minibatch_size)]=getLValue(in[Matrix.IDX2C(nbexample,idx_output,minibatch_size)]);
			}
		}
		if (Env.debug && msgIfDebug.contains("forward"))
		{
			System.out.println(this+ " forward output \n"+this.getOutput());
		}
	}

	public void init_gradient()
	{

	}

	@Override
	public void backward_updateGradient(Tensor input, Tensor deltas_output)
	{
		
	}
	

	@Override
	public void backward_computeDeltaInputs(Tensor input,Tensor deltas_output)
	{
		if (msgIfDebug.contains("backward") && Env.debug)
		{
			System.out.println(this+" backward input : "+input);
			System.out.println(this+" backward forward output : "+getOutput());
			System.out.println(this+" backward delta_output : "+deltas_output);
		}

		input.ensureCPUMatrices();
		tensor_delta.ensureCPUMatrices();

		int minibatch_size=input.getMatrix(0).getNumberOfRows();

		CPUMatrix _input=(CPUMatrix) input.getMatrix(0);
		CPUMatrix _tensor_delta=(CPUMatrix) tensor_delta.getMatrix(0);

		float []in=_input.getValues();
		float []d_in=_tensor_delta.getValues();
		float []d_out=null;
		if (deltas_output!=null)
		{
			deltas_output.ensureCPUMatrices();
			CPUMatrix _output=(CPUMatrix) deltas_output.getMatrix(0);
			d_out=_output.getValues();
		}
		for(int nbexample=0;nbexample<minibatch_size;nbexample++)
		{
			for(int idx_input=0;idx_input<size;idx_input++)
			{
				int idx=Matrix.IDX2C(nbexample,idx_input,minibatch_size); 
				float o=1;
				// Without deltas_output the upstream factor is 1 and the raw derivative is stored.
				if (d_out!=null) o=d_out[idx];
				float val=getDLValue(in[idx]);
				val*=o;
				// A NaN, for example from a NaN input, aborts with the upstream factor and the
				// recomputed derivative in the message.
				if (Float.isNaN(val))
				{
					throw new RuntimeException(this+".computeDeltas: NaN val computed => "+o+" * "+getDLValue(in[idx]));
				}
				d_in[idx]=val;
			}
		}

		if (msgIfDebug.contains("backward") && Env.debug)
		{
			System.out.println(this+" backward deltas : "+getDelta());
		}
	}

	@Override
	public String toString()
	{
		String r="CPULogistic_"+name+"("+K+","+alpha+","+lambda+"): "+size;
		return r;
	}

	@Override
	public Module copyModuleToGPU() {
		return null; // TODO
	}
}
