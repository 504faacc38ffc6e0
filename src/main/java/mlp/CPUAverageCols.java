/*
 * Collapses each row of a minibatch x size matrix into one value: its sum in mode 2, its mean
 * otherwise. Backward sends every input entry its row's output delta times the same factor. A
 * forward-shared copy reuses the origin's output matrix instead of computing.
 */
package mlp;

/**
 * Reduces the columns: minibatch x size gives minibatch x 1. Mode 2 sums the columns, the other
 * modes average them.
 */
public class CPUAverageCols extends Module {
	protected int size;
	protected int mode;

	public CPUAverageCols(int size, int mode) {
		this.size = size;
		this.mode = mode;
		tensor_output = new Tensor(1);
		tensor_delta = new Tensor(1);
	}

	public CPUAverageCols(CPUAverageCols org) {
		this(org.size, org.mode);
		origin_module = org;
		name = org.name + "_copy";
	}

	@Override
	public Module forwardSharedModule() {
		CPUAverageCols ret = new CPUAverageCols(this);
		ret.sharedForward = true;
		addListener(ret);
		return ret;
	}

	@Override
	public Module parametersSharedModule() {
		return new CPUAverageCols(this);
	}

	/**
	 * Scale applied to the row total. With size 4 in mode 1 it is 0.25, so row [1,2,3,5] gives
	 * 2.75. Mode 2 gives 1, so the same row gives 11.
	 */
	protected float factor() {
		return mode == 2 ? 1f : 1f / size;
	}

	@Override
	public void forward(Tensor input) {
		if (sharedForward) {
			tensor_output.setMatrix(0, origin_module.getOutput().getMatrix(0));
			return;
		}
		CPUMatrix _input = (CPUMatrix) input.getMatrix(0);
		int n = _input.getNumberOfRows();
		if (_input.getNumberOfColumns() != size)
			throw new RuntimeException(this + ": input has " + _input.getNumberOfColumns() + " columns, required " + size);
		float[] in = _input.getValues();
		float[] out = ensure(tensor_output, 0, n, 1).getValues();
		// Entry (r,c) sits at IDX2C(r,c,n) in the column-major array, n being this minibatch's row
		// count rather than size.
		for (int r = 0; r < n; r++) {
			float s = 0;
			for (int c = 0; c < size; c++)
				s += in[Matrix.IDX2C(r, c, n)];
			out[r] = s * factor();
		}
	}

	@Override
	public void backward_updateGradient(Tensor input, Tensor deltas_output) {
	}

	@Override
	public void backward_computeDeltaInputs(Tensor input, Tensor deltas_output) {
		int n = input.getMatrix(0).getNumberOfRows();
		float[] d = deltas(deltas_output, 0);
		float[] d_in = ensure(tensor_delta, 0, n, size).getValues();
		// Every entry of row r gets the same delta, factor*d[r]; with no output deltas each one
		// counts as 1.
		for (int r = 0; r < n; r++)
			for (int c = 0; c < size; c++)
				d_in[Matrix.IDX2C(r, c, n)] = factor() * (d == null ? 1 : d[r]);
	}

	@Override
	public String toString() {
		return "CPUAverageCols_" + name + ": size=" + size + " mode=" + mode;
	}
}
