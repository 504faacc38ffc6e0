/*
 * Fans one input matrix out to nbOutputMatrices outputs that all reference that same input matrix,
 * without copying its values. In backward it sums the deltas coming back from every branch into a
 * single input delta. Only the delta buffer is owned and sized here. A forward-shared copy instead
 * takes the output matrices of its origin module. The module has no parameters, so its gradient
 * step does nothing.
 */
package mlp;

/** Module which copies a matrix into several different branches.
 *
 *
 */
public class CPUCopyMatrix extends Module
{
	protected int size;
	protected int nbOutputMatrices=2;
	
	public CPUCopyMatrix(int inputSize, int nbOutMat)
	{
		size=inputSize;
		nbOutputMatrices=nbOutMat;
		
		// The output tensor holds one slot per branch, while the delta tensor holds the single
		// summed matrix.
		tensor_output=new Tensor(nbOutMat,"tensor_output from "+this.getClass()+"_"+name); // must do it ...
		tensor_delta=new Tensor(1,"tensor_delta from "+this.getClass()+"_"+name); // must do it ...
	}
	
	public CPUCopyMatrix(CPUCopyMatrix mod)
	{
		this(mod.size,mod.nbOutputMatrices);
		
		origin_module=mod;
		name=name+"_copyOf_"+mod.name;
		
		tensor_output.name="tensor_output from "+this.getClass()+"_"+name; // must do it ...
		tensor_delta.name="tensor_delta from "+this.getClass()+"_"+name; // must do it ...
	}
	
	@Override
	public Module forwardSharedModule()
	{
		CPUCopyMatrix ret=new CPUCopyMatrix(this);
		ret.sharedForward=true;
		return ret;
	}
	
	@Override
	public Module parametersSharedModule()
	{
		return new CPUCopyMatrix(this);
	}
	
	
	////////////////////////////////////////////////////////////
	// Computation
	////////////////////////////////////////////////////////////
	
	void allocate(int minibatch_size)
	{
		// An existing buffer is reshaped only when the minibatch row count changes; the column
		// count is always size.
		if (tensor_delta.getMatrix(0)!=null)
		{
			if (tensor_delta.getMatrix(0).getNumberOfRows()!=minibatch_size)
			{
				tensor_delta.getMatrix(0).transformTo(minibatch_size, size);
			}
			else
			{
				return; // OK
			}
		}
		else
		{ // allocate
			tensor_delta.setMatrix(0,new CPUMatrix(minibatch_size,size));
		}
		// We dont create an output, we reuse the input, no allocation needed (but it may have move/change between each call).
	}
	
	@Override
	public void forward(Tensor input)
	{
		int minibatch_size=input.getMatrix(0).getNumberOfRows();
		allocate(minibatch_size);
		
		if (sharedForward==true)
		{
			// Loops over the origin's own output count, so it mirrors however many matrices that
			// module exposes.
			for(int i=0;i<origin_module.getOutput().number_of_matrices;i++)
			{
				tensor_output.setMatrix(i,origin_module.getOutput().getMatrix(i));
			}

			return;
		}
		
		if (input.number_of_matrices!=1) throw new RuntimeException(this+": Wrong number of input matrices ! :"+input.number_of_matrices);
		
		// Each branch gets the same matrix reference, so a later in-place change to the input is
		// seen by all branches.
		for(int i=0;i<nbOutputMatrices;i++)
		{
			tensor_output.setMatrix(i,input.getMatrix(0));
		}
	}
	
	@Override
	public int getNbOutputMatrix()
	{
		return nbOutputMatrices;
	}
	
	
	@Override
	public void backward_computeDeltaInputs(Tensor input,Tensor deltasOutput)
	{
		tensor_delta.ensureCPUMatrices();
		
		int minibatch_size=input.getMatrix(0).getNumberOfRows();

		CPUMatrix _tensor_delta=(CPUMatrix) tensor_delta.getMatrix(0);
		
		float []d_in=_tensor_delta.getValues();
		
		float []d_or=null;
		float []d_out=null,d_out2=null;

		if (deltasOutput!=null) // may be skipped if computing a gradient is enough for example
			deltasOutput.ensureCPUMatrices();
		
		for(int nbexample=0;nbexample<minibatch_size;nbexample++)
		{
			for(int idx_input=0;idx_input<size;idx_input++)
			{
				// The delta is cleared first because the loop below accumulates into it with +=.
				d_in[Matrix.IDX2C(nbexample,idx_input,minibatch_size)]=(float) 0;
			}
		}
		
		/////////////////////////
		// Sum the deltas coming back from every output branch
		float [] dout=null;
		// When deltasOutput is null, dout stays null and each branch adds 1, so every delta equals
		// nbOutputMatrices; with 3 branches each entry is 3.
		for(int i=0;i<nbOutputMatrices;i++)
		{
			if (deltasOutput!=null)
				dout=((CPUMatrix)deltasOutput.getMatrix(i)).getValues();
			
			for(int col=0;col<size;col++)
			{
				for(int row=0;row<minibatch_size;row++)
				{
					float v=(float) 1;
					int x=Matrix.IDX2C(row,col,minibatch_size);
					if (dout!=null)
						v=dout[x];
					d_in[x]+=v;
				}
			}
			
		}
	}
	
	@Override
	public void backward_updateGradient(Tensor input,Tensor deltasOutput)
	{
		// NOTHING TO DO
	}
	
	@Override
	public String toString()
	{
		String r="CPUCopyMatrix_"+name+": size="+size+" nbOut="+nbOutputMatrices;
		return r;
	}

	@Override
	public Module copyModuleToGPU() {
		return null; // TODO
	}
}
