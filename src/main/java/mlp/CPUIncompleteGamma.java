/*
 * Applies an incomplete gamma function element-wise with a fixed shape z. Mode 1 gives the lower
 * function Gamma(z)·P(z,x), and mode 2 gives the upper Gamma(z)·Q(z,x), using the exponential
 * integral E1 when z is 0. Backward passes the upstream delta times the derivative with respect to
 * x, and there are no trainable parameters. Output and delta buffers are allocated on the first
 * forward and reshaped when the minibatch size changes. A forward-shared copy just points its
 * output at its origin's result.
 */
package mlp;

import core.Env;

import org.apache.commons.math3.exception.ConvergenceException;
import org.apache.commons.math3.special.Gamma;
import org.apache.commons.math3.util.ContinuedFraction;

public class CPUIncompleteGamma extends Module
{
	protected int size;
	
	/** 1 or 2*/
	protected int mode=1;
	
	/**
	 * Gamma function parameter
	 * <a href="http://mathworld.wolfram.com/GammaFunction.html">
	 * Gamma Function</a>
	 */
	protected float z=1,gammaZ;

	
	/** Mode must be 1 or 2, the number of inputs and outputs has the same size */
	public CPUIncompleteGamma(int size, int mode, float z)
	{
		tensor_output=new Tensor(1);
		tensor_delta=new Tensor(1);
		this.size=size;
		if ((mode!=1)&&(mode!=2)) throw new RuntimeException(getClass()+": Invalid mode (1 or 2)");
		this.mode=mode;
		this.z=z;
		// Gamma(z) is computed once here and multiplies the regularized functions in forward.
		this.gammaZ=(float)Gamma.gamma(z);
	}
	
	public CPUIncompleteGamma(CPUIncompleteGamma mod)
	{
		this(mod.size,mod.mode,mod.z);
		origin_module=mod;
	}
	
	@Override
	public Module forwardSharedModule()
	{
		CPUIncompleteGamma ret=new CPUIncompleteGamma(this);
		ret.sharedForward=true;
		
		addListener(ret);
		
		return ret;
	}
	
	@Override
	public Module parametersSharedModule()
	{
		return new CPUIncompleteGamma(this);
	}

	void allocate(int minibatch_size)
	{
		if (tensor_delta.getMatrix(0)!=null)
		{
			if (tensor_delta.getMatrix(0).getNumberOfRows()!=minibatch_size)
			{
				tensor_delta.getMatrix(0).transformTo(minibatch_size, size);
				tensor_output.getMatrix(0).transformTo(minibatch_size, size);
			}
		}
		else
		{ // allocate
			tensor_delta.setMatrix(0,new CPUMatrix(minibatch_size,size));
			tensor_output.setMatrix(0,new CPUMatrix(minibatch_size,size));
		}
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
		
		// allocate still runs first, so the shared copy's delta buffer matches the minibatch.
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

		float v=0,x;

		for(int nbexample=0;nbexample<minibatch_size;nbexample++)
		{
			for(int idx_output=0;idx_output<size;idx_output++)
			{
				v=gammaZ;
				x=in[Matrix.IDX2C(nbexample,idx_output,minibatch_size)];
				try {
					// Example with z=1 and x=2 in mode 1: Gamma(1)=1 and P(1,2)=1-e^-2, so the
					// output is about 0.865.
					if (this.mode==1)
					{
					  v*=Gamma.regularizedGammaP(this.z, x);
					}
					else if (this.z==0) // Gamma(0,x) is the exponential integral E1(x)
					{
					  v=(float)expInt1(x);
					}
					else // must be == 2
					{
					  v*=Gamma.regularizedGammaQ(this.z, x);
					}
					out[Matrix.IDX2C(nbexample,idx_output,minibatch_size)]=v;
				}
				catch(ConvergenceException e)
				{
					// A convergence failure prints the offending z and x, then aborts the forward
					// pass as a RuntimeException.
					System.out.println("Pb with "+this+": "+this.z+" "+x);
					e.printStackTrace();
					throw new RuntimeException(e);
				}
			}
		}
		if (Env.debug && msgIfDebug.contains("forward"))
		{
			System.out.println(this+ " forward output \n"+this.getOutput());
		}
	}
	
	/** E1(x) for x > 0: its series below 1, else e^-x over the continued fraction of Gamma(0,x). */
	static double expInt1(double x)
	{
		// For x below 1 it sums the series -gamma - ln x - sum (-x)^k/(k·k!), with t holding
		// (-x)^k/k!. It stops after 99 terms or once a term drops under 1e-17, and x must be
		// positive for the logarithm.
		if (x<1)
		{
			double s=-Gamma.GAMMA-Math.log(x), t=1;
			for (int k=1;k<100 && Math.abs(t)>1e-17;k++) { t*=-x/k; s-=t/k; }
			return s;
		}
		// Otherwise the continued fraction 1+x - 1/(3+x - 4/(5+x - ...)) is evaluated to 1e-15
		// within 10000 iterations.
		return Math.exp(-x)/new ContinuedFraction() {
			protected double getA(int n, double y) { return 2*n+1+y; }
			protected double getB(int n, double y) { return -(double)n*n; }
		}.evaluate(x, 1e-15, 10000);
	}

	@Override
	public void backward_computeDeltaInputs(Tensor input,Tensor deltasOutput)
	{
		input.ensureCPUMatrices();
		tensor_delta.ensureCPUMatrices();
		
		int minibatch_size=input.getMatrix(0).getNumberOfRows();

		CPUMatrix _input=(CPUMatrix) input.getMatrix(0);
		CPUMatrix _tensor_delta=(CPUMatrix) tensor_delta.getMatrix(0);
		
		float []in=_input.getValues();
		float []d_in=_tensor_delta.getValues();

		float []d_out=null;
		if (deltasOutput!=null)
		{
			deltasOutput.ensureCPUMatrices();
			CPUMatrix _output=(CPUMatrix) deltasOutput.getMatrix(0);
			d_out=_output.getValues();
		}
		
		for(int nbexample=0;nbexample<minibatch_size;nbexample++)
		{
			for(int idx_input=0;idx_input<size;idx_input++)
			{
				int idx=Matrix.IDX2C(nbexample,idx_input,minibatch_size); 
				
				float x=in[idx];
				// x^(z-1)·e^-x is the derivative of the lower function, and mode 2 negates it for
				// the upper one; for z=0 this matches E1'(x)=-e^-x/x. With z=1 and x=2 it gives
				// e^-2, about 0.135.
				float v=(float) (Math.pow(x,z-1.)/Math.exp(x));
				
				if (this.mode==2) v=-v;
				
				// A null deltasOutput makes the upstream factor 1, so the raw derivative is
				// stored.
				float o=1;
				if (d_out!=null) o=d_out[idx];
				
				float val=o*v;
				
				// A NaN stops training with an exception; it can come, for instance, from a
				// negative x with a non-integer z-1 in Math.pow.
				if (Float.isNaN(val))
				{
					throw new RuntimeException(this+".computeDeltas: NaN val computed => "+o+" * "+v);
				}
				
				d_in[idx]=val;
			}
		}
	}
	

	@Override
	public void backward_updateGradient(Tensor input,Tensor deltasOutput)
	{
	}
	
	@Override
	public String toString()
	{
		String r="CPUIncompleteGamma_"+name+"_"+size+"_"+z;
		return r;
	}

	@Override
	public Module copyModuleToGPU() {
		return null; // TODO
	}
}
