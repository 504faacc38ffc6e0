package mlp;

import java.util.ArrayList;
import java.util.TreeSet;

/**
 * Picks columns of the single input matrix (the column twin of CPUSelectRows). Output 0 holds the
 * selected columns, in the order of cols (a repeated index is copied each time); with keepOthers,
 * output 0 holds the selected columns in ascending order, each once, and output 1 the remaining
 * ones. cols may be null until the first setCols.
 */
public class CPUSelectCols extends Module {
	protected int size;
	protected ArrayList<Integer> cols;
	protected boolean keepOthers;

	public CPUSelectCols(int inputSize, ArrayList<Integer> cols, boolean keepOthers) {
		this.size = inputSize;
		this.cols = cols;
		this.keepOthers = keepOthers;
		tensor_output = new Tensor(keepOthers ? 2 : 1);
		tensor_delta = new Tensor(1);
	}

	public CPUSelectCols(CPUSelectCols org) {
		this(org.size, org.cols, org.keepOthers);
		origin_module = org;
		name = org.name + "_copy";
	}

	@Override
	public Module forwardSharedModule() {
		CPUSelectCols ret = new CPUSelectCols(this);
		ret.sharedForward = true;
		addListener(ret);
		return ret;
	}

	@Override
	public Module parametersSharedModule() {
		return new CPUSelectCols(this);
	}

	/** The new selection reaches the forward shared copies too. */
	public void setCols(ArrayList<Integer> cols) {
		this.cols = cols;
		for (Module l : getListeners())
			((CPUSelectCols) l).setCols(cols);
	}

	@Override
	public int getNbOutputMatrix() {
		return keepOthers ? 2 : 1;
	}

	/** Input columns of each output: the selected ones, then (keepOthers) the others. */
	protected ArrayList<ArrayList<Integer>> outputCols() {
		ArrayList<ArrayList<Integer>> r = new ArrayList<ArrayList<Integer>>();
		if (!keepOthers) {
			r.add(cols);
			return r;
		}
		TreeSet<Integer> sel = new TreeSet<Integer>(cols);
		ArrayList<Integer> others = new ArrayList<Integer>();
		for (int c = 0; c < size; c++)
			if (!sel.contains(c))
				others.add(c);
		r.add(new ArrayList<Integer>(sel));
		r.add(others);
		return r;
	}

	@Override
	public void forward(Tensor input) {
		if (sharedForward) {
			for (int k = 0; k < getNbOutputMatrix(); k++)
				tensor_output.setMatrix(k, origin_module.getOutput().getMatrix(k));
			return;
		}
		CPUMatrix _input = (CPUMatrix) input.getMatrix(0);
		int n = _input.getNumberOfRows();
		float[] in = _input.getValues();
		ArrayList<ArrayList<Integer>> oc = outputCols();
		for (int k = 0; k < oc.size(); k++) {
			ArrayList<Integer> cs = oc.get(k);
			float[] out = ensure(tensor_output, k, n, cs.size()).getValues();
			for (int j = 0; j < cs.size(); j++)
				System.arraycopy(in, cs.get(j) * n, out, j * n, n);
		}
	}

	@Override
	public void backward_updateGradient(Tensor input, Tensor deltas_output) {
	}

	/** Each selected column gets its deltas back (summed when repeated); others get 0. */
	@Override
	public void backward_computeDeltaInputs(Tensor input, Tensor deltas_output) {
		int n = input.getMatrix(0).getNumberOfRows();
		float[] d_in = ensure(tensor_delta, 0, n, size).getValues();
		java.util.Arrays.fill(d_in, 0f);
		ArrayList<ArrayList<Integer>> oc = outputCols();
		for (int k = 0; k < oc.size(); k++) {
			float[] d = deltas(deltas_output, k);
			ArrayList<Integer> cs = oc.get(k);
			for (int j = 0; j < cs.size(); j++)
				for (int r = 0; r < n; r++)
					d_in[Matrix.IDX2C(r, cs.get(j), n)] += d == null ? 1 : d[Matrix.IDX2C(r, j, n)];
		}
	}

	@Override
	public String toString() {
		return "CPUSelectCols_" + name + ": size=" + size + " cols=" + (cols == null ? "none" : cols.size())
				+ " keepOthers=" + keepOthers;
	}
}
