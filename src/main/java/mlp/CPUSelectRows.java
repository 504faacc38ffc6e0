/*
 * Splits the rows of the input tensor's first matrix: listed rows go into one output matrix and,
 * with keepOthers, the remaining rows into a second, with the input itself placed first when
 * keepOriginal is set. Backward scatters each output's deltas back to the input rows they came
 * from, starting from the original output's deltas when kept. forward must run before backward on
 * each minibatch, since only forward's allocate sizes the delta. Forward-shared copies register as
 * listeners, mirror the origin's output and take new rows only through the origin's setRows.
 */
package mlp;

import java.util.ArrayList;
import java.util.HashSet;

public class CPUSelectRows extends Module {
	
	protected ArrayList<Integer>rows;
	/**
	 * Set form of rows, built only with keepOthers; it drops duplicates and decides membership row
	 * by row.
	 */
	protected HashSet<Integer>hrows;
	/**
	 * Column count of the input, and the width of every output.
	 */
	protected int size;
	protected boolean keepOthers=false;
	protected boolean keepOriginal=false;

	public CPUSelectRows(int inputSize, ArrayList<Integer>rows) {
		this(inputSize, rows, false);
	}
	
	public CPUSelectRows(int inputSize, ArrayList<Integer>rows, boolean keepOthers) {
		this(inputSize, rows, keepOthers, false);
	}

	public CPUSelectRows(int inputSize, ArrayList<Integer>rows, boolean keepOthers, boolean keepOriginal) {	
		this.size=inputSize;
		this.rows=rows;
		this.keepOthers = keepOthers;
		this.keepOriginal = keepOriginal;
		// Slots: selected rows, plus others with keepOthers, plus the original with keepOriginal,
		// which then takes slot 0.
		int nbO=1;
		if (keepOthers) {
			nbO++;
            hrows = new HashSet<>(rows);
		}
		if (keepOriginal) {
			nbO++;
		}	
		tensor_output = new Tensor(nbO, "tensor_output from "+getClass()+"_"+name);
		tensor_delta = new Tensor(1, "tensor_delta from "+getClass()+"_"+name);
	}
	
	public CPUSelectRows(CPUSelectRows mod) {	
		this(mod.size, mod.rows, mod.keepOthers, mod.keepOriginal);
		origin_module = mod;	
		// The delegated constructor named the tensors before this suffix was added, so they are
		// renamed here.
		this.name += "_copyOf_"+mod.name; 
		tensor_output.name="tensor_output from "+getClass()+"_"+name; 
		tensor_delta.name="tensor_delta from "+getClass()+"_"+name; 


	}
	
	public void setRows(ArrayList<Integer>rows){
		if (sharedForward) {
			throw new RuntimeException(this + ": Please not call setRows on a shared forward module");
		}

		this.rows = rows;
		int nbO=1;
		if (keepOthers) {
			nbO++;
            hrows = new HashSet<>(rows);
		}
		if (keepOriginal) {
			nbO++;
		}	
		
		// Fresh tensors have an empty slot 0, so the next allocate builds matrices for the new row
		// count instead of reshaping.
		tensor_output = new Tensor(nbO);
		tensor_delta = new Tensor(1);

		for (Module mod : getListeners()) {
			((CPUSelectRows)mod).rows = rows;
			if (keepOthers) {
				((CPUSelectRows)mod).hrows = hrows;
			}
			((CPUSelectRows)mod).tensor_output = new Tensor(nbO);
			((CPUSelectRows)mod).tensor_delta = new Tensor(1);
		}
	}
	
    @Override
	public Module forwardSharedModule() {
		CPUSelectRows ret = new CPUSelectRows(this);
		ret.sharedForward = true;
    	addListener(ret);
		return ret;
	}
	
    @Override
	public Module parametersSharedModule()  {
		return new CPUSelectRows(this);
    }
    
	void allocate(int minibatch_size) {
		
		// Only the delta's row count is compared; output shapes depend on the rows, which change
		// only through setRows and its fresh tensors.
		if (tensor_delta.getMatrix(0) != null) {
			
			if (tensor_delta.getMatrix(0).getNumberOfRows()==minibatch_size)
				return;
			
			tensor_delta.getMatrix(0).transformTo(minibatch_size, size);
			int i=0;
			if (keepOriginal)
				i++;
			if (keepOthers) {
				tensor_output.getMatrix(i).transformTo(hrows.size(), size);
				// Others take every row not in hrows, assuming all listed rows are below
				// minibatch_size: minibatch 4 and hrows {1,3} give 2 rows.
				tensor_output.getMatrix(i+1).transformTo(minibatch_size-hrows.size(), size);
			} else {
				tensor_output.getMatrix(i).transformTo(rows.size(), size);
				
			}
			
		} else {
			tensor_delta.setMatrix(0, new CPUMatrix(minibatch_size, size));
			int i=0;
			if (keepOriginal)
				i++;
			if (keepOthers) {
				tensor_output.setMatrix(i, new CPUMatrix(hrows.size(), size));
				tensor_output.setMatrix(1+i, new CPUMatrix(minibatch_size-hrows.size(), size));
			} else {
				tensor_output.setMatrix(i, new CPUMatrix(rows.size(), size));
				
			}
		}

	}

    
    @Override
	public  void forward(Tensor input)  {

		
		int minibatch_size = input.getMatrix(0).getNumberOfRows();
		
		// Runs even for a shared copy so its delta is sized for backward, though its output slots
		// are then replaced by the origin's.
		allocate(minibatch_size);
		
		if (sharedForward) {
			for(int i=0; i< origin_module.getOutput().number_of_matrices;i++) {
				tensor_output.setMatrix(i, origin_module.getOutput().getMatrix(i));
			}	
			return;
		}
		
		input.ensureCPUMatrices();
		tensor_output.ensureCPUMatrices();
		
		CPUMatrix  _input = (CPUMatrix) input.getMatrix(0);
		CPUMatrix  _original = null;
		
		int oo=0;
		if (keepOriginal) {
			oo++;
			// The kept original is the input matrix itself.
			tensor_output.setMatrix(0, _input);
		}
			
		CPUMatrix  _output = (CPUMatrix) tensor_output.getMatrix(oo);
		
		float[] in = _input.getValues();
		float[] out = _output.getValues();
		
		
		float[] out2 = null;
		
		if (keepOthers) {
			CPUMatrix  _output2 = (CPUMatrix) tensor_output.getMatrix(oo+1);
			out2 = _output2.getValues();
		}		
		for (int col=0; col<size; col++) {	
				
			if (!keepOthers) {
				int idx_output=0;
				// List order and duplicates are kept: rows [3,1,3] give input rows 3, 1 and 3.
				for (Integer i : rows) {		
					out[Matrix.IDX2C(idx_output,col,rows.size())] = in[Matrix.IDX2C(i,col, minibatch_size)];
					idx_output++;
				}
			}
			else {
				
				int nrow=0;
				int nrow2=0;
				// Here selected rows come out in ascending input order whatever the list order:
				// minibatch 4 and rows [3,1] give selected rows 1,3 and others 0,2.
				for (int i=0; i<minibatch_size;i++) {
					if (hrows.contains(i)) {
						out[Matrix.IDX2C(nrow,col,hrows.size())] = in[Matrix.IDX2C(i,col, minibatch_size)];
						nrow++;

					} else {
						out2[Matrix.IDX2C(nrow2,col,minibatch_size-hrows.size())] = in[Matrix.IDX2C(i,col, minibatch_size)];
						nrow2++;

					}
				}	
			}
		}
		
		
	}
	
    @Override
	public int getNbOutputMatrix()  {
		int nbO=1;
		if (keepOthers) {
			nbO++;
		} 
		if (keepOriginal) {
			nbO++;
		} 
		return nbO;

	}
	
	
    @Override
	public void backward_computeDeltaInputs(Tensor input, Tensor deltasOutput)  {
		
		tensor_delta.ensureCPUMatrices();
		
		// Uses the delta matrix forward allocated, minibatch_size by size.
		int minibatch_size = input.getMatrix(0).getNumberOfRows();

			// Starting delta for every input element: 0, or 1 when the original is kept but no
			// output deltas are given.
			float or = 0;
			int oo=0;
			if (keepOriginal) {
				or = 1;
				oo++;
			}
			
			CPUMatrix  _input = (CPUMatrix) input.getMatrix(0);

			CPUMatrix  _tensor_delta = (CPUMatrix) tensor_delta.getMatrix(0);
			
			_input.getValues();
			float[] d_in = _tensor_delta.getValues();
			
			float [] d_or = null;
			float [] d_out=null;

			float [] d_out2 = null;
			
			if (deltasOutput!=null) {
				deltasOutput.ensureCPUMatrices();
				
				CPUMatrix  _output = (CPUMatrix) deltasOutput.getMatrix(oo);
				d_out = _output.getValues();
				
				if (keepOthers) {
					CPUMatrix  _output2 = (CPUMatrix) deltasOutput.getMatrix(1+oo);
					d_out2 = _output2.getValues();
				}
				
				if (keepOriginal) {
					CPUMatrix  _original = (CPUMatrix) deltasOutput.getMatrix(0);
					d_or = _original.getValues();
				}			
			}


			/*
			 * Start from zeros, or, if keepOriginal is true, from the
			 * deltas of the original output (1s if there are none)
			 */
			for(int nbexample = 0; nbexample < minibatch_size; nbexample++) {
				for(int idx_input = 0; idx_input < size; idx_input++) {				
					if (d_or != null) {
						or = d_or[Matrix.IDX2C(nbexample,idx_input, minibatch_size)];
					}
					
					d_in[Matrix.IDX2C(nbexample,idx_input, minibatch_size)] = or;
				}
			}
			
			
		
		for (int col=0; col<size; col++) {	
			if (!keepOthers) {
				for (int i=0; i<rows.size();i++) {
					int row = rows.get(i);
					int idx = Matrix.IDX2C(i,col,rows.size());
					float o = 1;

					if (d_out != null) {
						o=d_out[idx];
					}
					// Adds with +=, so a row listed twice gets the sum of both output deltas;
					// without output deltas each selection adds 1.
					d_in[Matrix.IDX2C(row,col, minibatch_size)]+=o;
				}				
			} else {

				int nrow=0;
				int nrow2=0;

				// nrow and nrow2 replay forward's walk so each input row finds its position in the
				// selected or others matrix.
				for (int i=0; i<minibatch_size;i++) {
					if (hrows.contains(i)) {
						int idx = Matrix.IDX2C(nrow,col,hrows.size());
						float o = 1;
						
						if (d_out != null) {
							o=d_out[idx];
						}
						d_in[Matrix.IDX2C(i,col, minibatch_size)]+=o;
						nrow++;
					} else {
						int idx = Matrix.IDX2C(nrow2,col,minibatch_size-hrows.size());
						float o = 1;

						if (d_out2 != null) {
							o=d_out2[idx];
						}
						d_in[Matrix.IDX2C(i,col, minibatch_size)]+=o;
						nrow2++;
					}
					
				}
			
			}
		}
	}

    @Override
	public void backward_updateGradient(Tensor input, Tensor deltasOutput) {

		
	}
	@Override
	public String toString() {
		StringBuilder r = new StringBuilder("CPUSelectRows_");
		r.append(name);	
		r.append(": size=");
		r.append(size);
		r.append(" rows.size=");
		r.append(rows.size());
		r.append(" keepOthers");
		r.append(keepOthers);
		r.append(" keepOriginal");
		r.append(keepOriginal);

		return r.toString();
		
	}
	@Override
	public Module copyModuleToGPU() {
		return null;
	}
}
