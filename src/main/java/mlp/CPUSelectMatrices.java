/*
 * Routes chosen matrices of the input tensor, by index and in the given order, into this module's
 * output, and in backward sums each output delta into the delta of the input it came from. Output
 * slots hold the input matrices themselves. Forward-shared copies register as listeners, mirror
 * the origin's output, and get new indices only through the origin's setMatrices.
 */
package mlp;

import core.Env;

public class CPUSelectMatrices extends Module {
	
	/**
	 * Input index for each output slot; indices may repeat, and unlisted inputs get zero delta.
	 */
	protected int [] matrices;
	protected int nbInputMatrices;

	public CPUSelectMatrices(int nbInputMatrices, int [] matrices)  {	
		this.matrices=matrices;
		this.nbInputMatrices=nbInputMatrices;
		// One output slot per selected index, one delta slot per input matrix.
		tensor_output = new Tensor(matrices.length);
		tensor_delta = new Tensor(nbInputMatrices);
	}
	
	public CPUSelectMatrices(CPUSelectMatrices mod) {	
		this(mod.nbInputMatrices, mod.matrices);
		origin_module = mod;
	}
	
	/**
	 * Rebuilds both tensors and gives every listener the same array and fresh tensors, so shared
	 * copies stay in step.
	 */
	public void setMatrices(int [] matrices){
		if (sharedForward) {
			throw new RuntimeException(this + ": Please not call setMatrices on a shared forward module");
		}
		
		this.matrices = matrices;
		tensor_output = new Tensor(matrices.length);
		tensor_delta = new Tensor(nbInputMatrices);
		
		for (Module mod : getListeners()) {
			((CPUSelectMatrices)mod).matrices = matrices;
			((CPUSelectMatrices)mod).tensor_output = new Tensor(matrices.length);
			((CPUSelectMatrices)mod).tensor_delta = new Tensor(nbInputMatrices);
		}
	}
	
    @Override
	public Module forwardSharedModule() {
		// Registered as listener so setMatrices reaches it; its forward only mirrors this module's
		// output, so this module must run forward first.
		CPUSelectMatrices ret = new CPUSelectMatrices(this);
		ret.sharedForward = true;
    	addListener(ret);
		return ret;
	}
	
    @Override
	public Module parametersSharedModule()  {
		return new CPUSelectMatrices(this);
    }
    
	void allocate(Tensor input) {
		
		// Only slot 0 is tested: once it exists every delta slot is taken as allocated and
		// reshaped in place when its input's shape changed.
		if (tensor_delta.getMatrix(0) != null) {

			for(int i=0; i<input.getNumberOfMatrices();++i) {
				Matrix m = tensor_delta.getMatrix(i);
				Matrix min = input.getMatrix(i);
				if (m.getNumberOfRows()!=min.getNumberOfRows() || m.getNumberOfColumns()!=min.getNumberOfColumns()) {
					tensor_delta.getMatrix(i).transformTo(min.getNumberOfRows(), min.getNumberOfColumns());
				}
			}
		} else {
			for(int i=0; i<input.getNumberOfMatrices();++i) {
				Matrix min = input.getMatrix(i);
				tensor_delta.setMatrix(i,new CPUMatrix(min.getNumberOfRows(), min.getNumberOfColumns()));
			}
		}
	}

    
    @Override
	public  void forward(Tensor input)  {

		if (sharedForward) {
			for(int i=0; i< origin_module.getOutput().getNumberOfMatrices();i++) {
				tensor_output.setMatrix(i, origin_module.getOutput().getMatrix(i));
			}	
			return;
		}
	
		int nb = 0;
		for (Integer i : matrices) {
			// Stores the input matrix reference, not a copy.
			tensor_output.setMatrix(nb, input.getMatrix(i));
			nb++;
		}		
	}
	
    @Override
	public int getNbOutputMatrix()  {
		return matrices.length;
	}
	
	
    @Override
	public void backward_computeDeltaInputs(Tensor input, Tensor deltasOutput)  {


		if (msgIfDebug.contains("backward") && Env.debug) {
			System.out.println(this +  " backward input : "  + input);
			System.out.println(this + " backward forward output : "  + getOutput());
			System.out.println(this + " backward delta_output : "  + deltasOutput);				
		}
		
		tensor_delta.ensureCPUMatrices();

		allocate(input);
		
		// Zeroing is needed because the loop below accumulates with +=, so the previous batch's
		// deltas would otherwise remain.
		for(int i=0; i< input.getNumberOfMatrices();i++) {
			CPUMatrix  delta = (CPUMatrix) tensor_delta.getMatrix(i);
			delta.fill(0);
		}	
		
		if (deltasOutput!=null)
			deltasOutput.ensureCPUMatrices();
			
		int nb = 0;
		// nb is the output slot and i its source. With {2,0,2} and three inputs, delta 2 becomes
		// deltasOutput 0 plus deltasOutput 2, delta 0 gets deltasOutput 1, and delta 1 stays zero.
		for (Integer i : matrices) {
						
			CPUMatrix  delta = (CPUMatrix) tensor_delta.getMatrix(i);
			float[] d_in = delta.getValues();
			float [] d_out = null;
			
						
			if (deltasOutput!=null) {
				d_out =((CPUMatrix)deltasOutput.getMatrix(nb)).getValues(); 
			}

			int nbr = delta.getNumberOfRows();
			for(int nbexample = 0; nbexample < nbr; nbexample++) {
				for(int idx_input = 0; idx_input < delta.getNumberOfColumns(); idx_input++) {
					
					// Without output deltas each selected element adds 1.
					float d = 1;
					if (d_out != null) {
						d = d_out[Matrix.IDX2C(nbexample,idx_input, nbr)];
					
					}
					d_in[Matrix.IDX2C(nbexample,idx_input, nbr)] += d;
				}
			}
			
			
			nb++;
		}
		
		
		if (msgIfDebug.contains("backward") && Env.debug) {
			System.out.println(this +  " backward deltas : "  + getDelta());				
		}
	}

	
    @Override
	public void backward_updateGradient(Tensor input, Tensor deltasOutput) {
		
	}

   
   
    
	@Override
	public String toString() {
		StringBuilder r = new StringBuilder("CPUSelectMatrices_");
		r.append(name);	
		r.append(": nbInputMatrices=");
		r.append(nbInputMatrices);
		r.append(" matrices.size=");
		r.append(matrices.length);				
		return r.toString();
	}

    @Override
	public int getNbInputMatrix(){
		return nbInputMatrices;
	}

	@Override
	public Module copyModuleToGPU() {
		return null;
	}
	
	
}
