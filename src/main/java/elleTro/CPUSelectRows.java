/*
 * Copies chosen rows of the first input matrix into an output matrix, or, when keepOthers is set,
 * splits all rows into a selected output and a remaining output, each keeping input order. Values
 * are indexed through Matrix.IDX2C with each matrix's row count as the leading dimension, one
 * column at a time. The backward pass scatters output deltas back onto a zeroed input delta.
 * Copies made for shared forward reuse the origin module's output matrices, and setRows on the
 * origin pushes new rows to its listeners.
 */
package elleTro;

import java.util.ArrayList;
import java.util.HashSet;

public class CPUSelectRows extends Module{

	/**
	 * Row indices in output order; an index listed twice is copied twice.
	 */
	protected ArrayList<Integer> rows;
	/**
	 * Set form of rows, built only when keepOthers is true; gives membership tests and the first
	 * output's row count.
	 */
	protected HashSet<Integer> hrows;
	protected int size;
	protected boolean keepOthers = false;

	public CPUSelectRows(int inputSize, ArrayList<Integer> rows) {
		this(inputSize, rows, false);
	} 

	public CPUSelectRows(int inputSize, ArrayList<Integer> rows, boolean keepOthers) {
		this.size = inputSize;
		this.rows = rows;
		this.keepOthers = keepOthers;
		// One output matrix, or two when keepOthers adds the remaining rows.
		int nbO = 1;
		if(keepOthers){
			nbO++;
			hrows = new HashSet<>(rows);
		}
		tensor_output = new Tensor(nbO);
		tensor_delta = new Tensor(1);
	}

	public CPUSelectRows(CPUSelectRows mod){
		this(mod.size, mod.rows, mod.keepOthers);
		origin_module = mod;
	}

	/**
	 * Replaces the selected rows and propagates them to the listening modules.
	 * @param rows
	 */
	public void setRows(ArrayList<Integer> rows) {
		// A shared-forward copy takes its output from origin_module, so rows change only on the
		// origin, which passes them on below.
		if( sharedForward ){
			throw new RuntimeException(this+": Please not call setRows on a shared forward module");
		}

		this.rows = rows;
		int nbO = 1;
		if(keepOthers){
			nbO++;
			hrows = new HashSet<>(rows);
		}

		// Fresh tensors replace the old ones, whose matrices were sized for the previous rows.
		tensor_output = new Tensor(nbO);
		tensor_delta = new Tensor(1);

		// Each listener is cast to CPUSelectRows and gets the same rows list and set objects, not
		// copies.
		for(Module mod : getListeners()){
			((CPUSelectRows) mod).rows = rows;
			if(keepOthers){
				((CPUSelectRows) mod).hrows = hrows;	
			}
			((CPUSelectRows) mod).tensor_output = new Tensor(nbO);
			((CPUSelectRows) mod).tensor_delta = new Tensor(1);
		}
	}

	@Override
	public Module forwardSharedModule() {
		CPUSelectRows ret = new CPUSelectRows(this);
		ret.sharedForward = true;
		return ret;
	}

	@Override
	public Module parametersSharedModule() {
		return new CPUSelectRows(this);
	}


	/**
	 * The delta is minibatch_size x size. When it already has minibatch_size rows the method
	 * returns at once, leaving output shapes as they are.
	 */
	void allocate(int minibatch_size) {
		if(tensor_delta.getMatrix(0) != null){
			if( tensor_delta.getMatrix(0).getNumberOfRows() == minibatch_size)
				return;

			tensor_delta.getMatrix(0).transformTo(minibatch_size, size);
			if(keepOthers){
				tensor_output.getMatrix(0).transformTo(hrows.size(), size);
				// Remaining rows are minibatch_size minus the set size: 4 rows with {0,2} give 2
				// and 2.
				tensor_output.getMatrix(1).transformTo(minibatch_size - hrows.size(), size);	
			}
			else{
				tensor_output.getMatrix(0).transformTo(rows.size(), size);
			}
		}
		else{ //FIRST TIME
			tensor_delta.setMatrix(0, new CPUMatrix(minibatch_size,size));
			if(keepOthers){
				tensor_output.setMatrix(0, new CPUMatrix(hrows.size(), size));
				tensor_output.setMatrix(1, new CPUMatrix(minibatch_size - hrows.size(), size));	
			}
			else{
				tensor_output.setMatrix(0, new CPUMatrix(rows.size(), size));
			}
		}
	}


	@Override
	public void forward(Tensor input) {
		int minibatch_size = input.getMatrix(0).getNumberOfRows();
		allocate(minibatch_size);

		// Reads the origin's current outputs, so the origin's forward must run first for this
		// minibatch.
		if( sharedForward ){
			tensor_output.setMatrix(0, origin_module.getOutput().getMatrix(0));
			if(keepOthers){
				tensor_output.setMatrix(1, origin_module.getOutput().getMatrix(1));	
			}
			return;
		}

		input.ensureCPUMatrices();
		tensor_output.ensureCPUMatrices();

		CPUMatrix _input  = (CPUMatrix) input.getMatrix(0);
		CPUMatrix _output = (CPUMatrix) tensor_output.getMatrix(0);

		double[] in = _input.getValues();
		double[] out = _output.getValues();


		double[] out2 = null;
		if(keepOthers){
			CPUMatrix _output2 = (CPUMatrix) tensor_output.getMatrix(1);
			out2 = _output2.getValues();
		}

		for(int col=0;col<size;++col){


			if(!keepOthers){
				int idx_output = 0;
				// With rows [2,0] and 4 input rows, input row 2 becomes output row 0 and input row
				// 0 becomes output row 1.
				for(Integer i : rows){
					out[Matrix.IDX2C(idx_output,col,rows.size())] = in[Matrix.IDX2C(i,col,minibatch_size)];
					idx_output++;
				}	
			}
			else{
				// selected rows go to the first output, the others to the second
				int nrow = 0, nrow2 = 0;
				// With {2,0} over 4 rows, the first output holds rows 0 then 2 and the second
				// holds rows 1 then 3.
				for(int i=0;i < minibatch_size; i++){
					if(hrows.contains(i)){
						out[Matrix.IDX2C(nrow,col,hrows.size())] = in[Matrix.IDX2C(i,col,minibatch_size)];
						nrow++;
					}
					else{
						out2[Matrix.IDX2C(nrow2,col,minibatch_size - hrows.size())] = in[Matrix.IDX2C(i,col,minibatch_size)];
						nrow2++;
					}
				}
			}
		}

	}

	@Override
	public int getNbOutputMatrix() {
		int nbO = 1;
		if(keepOthers)
			nbO++;
		return nbO;
	}


	@Override
	public void backward_computeDeltaInputs(Tensor input, Tensor deltasOutput) {


		input.ensureCPUMatrices();
		tensor_output.ensureCPUMatrices();
		tensor_delta.ensureCPUMatrices();

		int minibatch_size = input.getMatrix(0).getNumberOfRows();

		CPUMatrix _input = (CPUMatrix) input.getMatrix(0);
		CPUMatrix _tensor_delta = (CPUMatrix) tensor_delta.getMatrix(0);

		_input.getValues();
		double[] d_in = _tensor_delta.getValues();

		double[] d_out = null;
		double[] d_out2 = null;

		if(deltasOutput!=null){
			deltasOutput.ensureCPUMatrices();
			CPUMatrix _output = (CPUMatrix) deltasOutput.getMatrix(0);

			d_out = _output.getValues();
			if(keepOthers){
				CPUMatrix _output2 = (CPUMatrix) deltasOutput.getMatrix(1);
				d_out2 = _output2.getValues();
			}	
		}


		// Zeroing is needed because the loops below add with +=. A row listed twice gets the sum
		// of both deltas, and without keepOthers unselected rows stay 0.
		for(int nbexample=0;nbexample<minibatch_size; nbexample++){
			for(int idx_input=0;idx_input<size;++idx_input){
				d_in[Matrix.IDX2C(nbexample,idx_input,minibatch_size)]=0;
			}
		}


		for(int col=0;col<size;++col){

			if(!keepOthers){
				for(int i=0; i<rows.size(); i++){
					int row = rows.get(i);
					int idx = Matrix.IDX2C(i,col,rows.size());
					// without output deltas, each selected entry contributes 1
					double o = 1;
					if(d_out != null)
						o = d_out[idx];
					d_in[Matrix.IDX2C(row,col,minibatch_size)] += o;
				}
			}
			else{
				int nrow = 0, nrow2 = 0;
				for(int i=0;i < minibatch_size; i++){

					if(hrows.contains(i)){
						int idx = Matrix.IDX2C(nrow,col,hrows.size());
						double o = 1;
						if(d_out != null)
							o = d_out[idx];
						d_in[Matrix.IDX2C(i,col,minibatch_size)] += o;
						nrow++;
					}
					else{
						int idx = Matrix.IDX2C(nrow2,col,minibatch_size - hrows.size());
						double o = 1;
						if(d_out2 != null)
							o = d_out2[idx];
						d_in[Matrix.IDX2C(i,col,minibatch_size)] += o;
						nrow2++;
					}
				}
			}
		}
	}


	@Override
	public void backward_updateGradient(Tensor input, Tensor deltasOutput) {}

	@Override
	public String toString() {
		String r = "CPUSelectRows_"+name+": size="+size+" rows.size="+rows.size()+" keepOthers"+keepOthers;
		return r;
	}

	@Override
	public Module copyModuleToGPU() {
		// There is no GPU counterpart; callers get null.
		return null;
	}

}
