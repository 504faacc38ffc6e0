/*
 * Expands an input matrix so that input row r appears nbRepeats[r] times in a row in the output,
 * and in the backward pass sums the deltas of each row's copies back into a single input delta
 * row. The constructor and setNbRepeats fill nbRepeats and nbRowsOut through majNbRepeats. forward
 * checks the shapes, calls allocate, then copies the values, and backward_computeDeltaInputs
 * repeats the checks and accumulates. Forward-shared copies register as listeners, so setNbRepeats
 * passes new counts on to them, and they take the origin's output matrix instead of computing
 * their own.
 */
package mlp;

import java.util.ArrayList;

/**
 * This module takes an input matrix and repeats its rows as indicated by parameter "nbRepeats"
 * Example:
 * * nbRepeats = [2, 3]
 * input:
 * 	1 2 3
 * 	4 5 6
 * output:
 * 	1 2 3
 * 	1 2 3
 * 	4 5 6
 * 	4 5 6
 * 	4 5 6
 *
 */
public class CPURepeatRows extends Module {
	protected int size; // size of one row
	protected ArrayList<Integer> nbRepeats; // one item per row of the input
	/**
	 * Sum of all repeat counts, e.g. [2, 3] gives 5; recomputed whenever the counts change.
	 */
	protected int nbRowsOut = 0;

	public CPURepeatRows(int size, ArrayList<Integer> nbRepeats) {
		this.size = size;
		tensor_output = new Tensor(1,"tensor_output from CPURepeatRows_"+name);
		tensor_delta  = new Tensor(1,"tensor_delta from CPURepeatRows_"+name);
		majNbRepeats(nbRepeats);
	}


	public CPURepeatRows(CPURepeatRows org) {
		// majNbRepeats stores the counts in a fresh list, so a later setNbRepeats on the original
		// reaches this copy only through the listener list.
		this(org.size, org.nbRepeats);
		origin_module = org;
		name=org.name+"_copy";
		
		// The tensors are rebuilt so their labels carry the "_copy" name; the ones created inside
		// this(...) were built before name was set.
		tensor_output = new Tensor(1,"tensor_output from CPURepeatRows_"+name);
		tensor_delta  = new Tensor(1,"tensor_delta from CPURepeatRows_"+name);
	}

	@Override
	public Module forwardSharedModule() {
			CPURepeatRows ret = new CPURepeatRows(this);
			ret.sharedForward = true;
			addListener(ret);
			return ret;
	}

	@Override
	public Module parametersSharedModule() {
			return new CPURepeatRows(this);
	}

	public void setNbRepeats(ArrayList<Integer> nbRepeats){
		if(sharedForward)
			throw new RuntimeException("Please not call setNbRepeats on a shared forward module");

		majNbRepeats(nbRepeats);
		for (Module l : getListeners()) {
			((CPURepeatRows)l).majNbRepeats(nbRepeats);
		}
	}

	/**
	 * Clears the count and rebuilds both fields from the given list; an empty list leaves
	 * nbRowsOut at 0.
	 */
	public void majNbRepeats(ArrayList<Integer> nbRepeats){
		nbRowsOut = 0;
		this.nbRepeats = new ArrayList<Integer>();
		for (Integer i : nbRepeats) {
			this.nbRowsOut += i;
			this.nbRepeats.add(i);
		}
	}

	void allocate(int nbRowsInput)
	{
		// Existing matrices are reshaped only when a row count has changed, and both are resized
		// together even if only one differs.
		if(tensor_delta.getMatrix(0)!=null){
			if(tensor_delta.getMatrix(0).getNumberOfRows() != nbRowsInput ||tensor_output.getMatrix(0).getNumberOfRows()!= nbRowsOut)
			{
				tensor_delta.getMatrix(0).transformTo(nbRowsInput,size);
				tensor_output.getMatrix(0).transformTo(nbRowsOut,size);
			}
		}
		else{
			tensor_delta.setMatrix(0,new CPUMatrix(nbRowsInput,size));
			tensor_output.setMatrix(0,new CPUMatrix(nbRowsOut,size));
		}
	}

	@Override
	public int getNbInputMatrix() {
		return 1;
	}

	@Override
	public String toString() {
		return "CPURepeatRows name="+name;
	}

	@Override
	public void forward(Tensor input) {
		if (input.getNumberOfMatrices() != 1)
			throw new RuntimeException(this+" Format problem of input" + " => given " + input.getNumberOfMatrices() + " matrices, required " + 1);

		int minibatch_size = input.getMatrix(0).getNumberOfRows();
		int k = input.getMatrix(0).getNumberOfColumns();
		if (k != size)
			throw new RuntimeException("Format pb on input matrix of CPURepeatRows");
		k = input.getMatrix(0).getNumberOfRows();
		// The minibatch must have exactly one row per repeat count.
		if (k != nbRepeats.size())
			throw new RuntimeException("Format pb on input matrix of CPURepeatRows: "+nbRepeats.size()+" rows required, "+k+" given");

		allocate(minibatch_size);
		// After allocate, a shared-forward copy swaps in the origin's output matrix, so the
		// origin's forward must already have run on the same input.
		if(sharedForward){
			tensor_output.setMatrix(0,origin_module.getOutput().getMatrix(0));
			return;
		}
		input.ensureCPUMatrices();
		tensor_output.ensureCPUMatrices();

		CPUMatrix _output = (CPUMatrix) tensor_output.getMatrix(0);
		float[] out = _output.getValues();
		CPUMatrix _input = (CPUMatrix) input.getMatrix(0);
		float in[] = _input.getValues();
		// x is the first output row of the current example's block; with counts [2, 3], input row
		// 0 fills output rows 0-1 and row 1 fills rows 2-4.
		int x = 0;
		for (int nbexample = 0; nbexample < minibatch_size; nbexample++) {
			// repeat the row n times
			int n = (int) nbRepeats.get(nbexample);
			for (int i=0; i<size; i++){
				// Each matrix is indexed with its own row count as the third argument, because
				// input and output have different numbers of rows.
				float f = in[Matrix.IDX2C(nbexample, i, minibatch_size)];
				for (int j=0; j<n; j++){
					out[Matrix.IDX2C(x+j, i, nbRowsOut)] = f;
				}
			}
			x += n;
		}
	}

	@Override
	public void backward_updateGradient(Tensor input, Tensor deltas_output) {

		// nothing to do : no trainable parameter

	}

	@Override
	public void backward_computeDeltaInputs(Tensor input, Tensor deltas_output) {
		tensor_delta.ensureCPUMatrices();
		int minibatch_size = input.getMatrix(0).getNumberOfRows();
		int k = input.getMatrix(0).getNumberOfColumns();
		if (k != size)
			throw new RuntimeException("Format pb on input matrix of CPURepeatRows");
		k = input.getMatrix(0).getNumberOfRows();
		if (k != nbRepeats.size())
			throw new RuntimeException("Format pb on input matrix of CPURepeatRows: "+nbRepeats.size()+" rows required, "+k+" given");

		if (deltas_output != null) {
			k = deltas_output.getMatrix(0).getNumberOfRows();
			if (k != nbRowsOut)
				throw new RuntimeException("Format pb on delta output matrix of CPURepeatRows: "+nbRowsOut+" rows required, "+k+" given");
			k = deltas_output.getMatrix(0).getNumberOfColumns();
			if (k != size)
				throw new RuntimeException("Format pb on delta output matrix of CPURepeatRows: "+size+" cols required, "+k+" given");
		}

		float d_out[] = null;
		if (deltas_output != null) {
			deltas_output.ensureCPUMatrices();
			CPUMatrix _output = (CPUMatrix) deltas_output.getMatrix(0);
			d_out = _output.getValues();
		}
		CPUMatrix _tensor_delta = (CPUMatrix) tensor_delta.getMatrix(0);
		float d_in[] = _tensor_delta.getValues();
		int x = 0;
		for (int nbexample = 0; nbexample < minibatch_size; nbexample++) {
			int n = (int) nbRepeats.get(nbexample);
			for (int i=0; i<size; i++){
				// The input delta is reset and then summed over its n copies; with count 3 and
				// copy deltas 1, 2 and 4 in a column, it becomes 7. A count of 0 leaves it at 0.
				d_in[Matrix.IDX2C(nbexample, i, minibatch_size)] = 0;
				for (int j=0; j<n; j++){
					// When deltas_output is null, each copy adds 1, so the input delta equals the
					// row's repeat count.
					float o = 1; // gradient of 1 when no output delta is given
					if (d_out != null)
						o = d_out[Matrix.IDX2C(x+j, i, nbRowsOut)];
					d_in[Matrix.IDX2C(nbexample, i, minibatch_size)] += o;
				}
			}
			x += n;
		}
	}

	/**
	 * A 3-row input with counts 2, 3 and 4 gives 9 output rows, which is why the delta matrix
	 * passed to the backward pass has 9 rows and 3 columns.
	 */
	public static void main(String[] args){
		Tensor in = new Tensor(1);
		CPUMatrix m = new CPUMatrix(3,3,4);
		m.setValue(1,1,1);
		in.setMatrix(0,m);

		ArrayList<Integer> r = new ArrayList<Integer>();
		r.add(2);
		r.add(3);
		r.add(4);
		CPURepeatRows mod = new CPURepeatRows(3,r);
		mod.forward(in);
		System.out.println(mod.getOutput().getMatrix(0));

		Tensor dout = new Tensor(1);
		CPUMatrix mo = new CPUMatrix(9,3,2);
		mo.setValue(3,2,4);
		dout.setMatrix(0,mo);
		mod.backward_computeDeltaInputs(in,dout);
		System.out.println(mod.getDelta().getMatrix(0));

	}

}
