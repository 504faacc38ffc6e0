package mlp;

/**
 * Sum of all its input matrices (size columns each). A matrix with fewer rows is repeated by
 * blocks: when the largest has n = k.m rows and this one m, row r of the output takes row r/k of
 * it (b.S candidate rows plus b observed rows pair each block of S candidates with one observed
 * row; a single row goes with every row). Its deltas are summed over each block.
 */
public class CPUAddVecs extends Module {
	protected int size;

	public CPUAddVecs(int size) {
		this.size = size;
		tensor_output = new Tensor(1);
		tensor_delta = new Tensor(0);
	}

	public CPUAddVecs(CPUAddVecs org) {
		this(org.size);
		origin_module = org;
		name = org.name + "_copy";
	}

	@Override
	public Module forwardSharedModule() {
		CPUAddVecs ret = new CPUAddVecs(this);
		ret.sharedForward = true;
		addListener(ret);
		return ret;
	}

	@Override
	public Module parametersSharedModule() {
		return new CPUAddVecs(this);
	}

	/** Rows of the output: the most rows of the inputs, a multiple of each one's. */
	protected int rows(Tensor input) {
		int n = 0;
		for (int k = 0; k < input.getNumberOfMatrices(); k++)
			n = Math.max(n, input.getMatrix(k).getNumberOfRows());
		for (int k = 0; k < input.getNumberOfMatrices(); k++) {
			Matrix m = input.getMatrix(k);
			if (n % m.getNumberOfRows() != 0 || m.getNumberOfColumns() != size)
				throw new RuntimeException(this + ": matrix " + k + " is " + m.getNumberOfRows() + "x"
						+ m.getNumberOfColumns() + ", output " + n + "x" + size);
		}
		return n;
	}

	@Override
	public void forward(Tensor input) {
		if (sharedForward) {
			tensor_output.setMatrix(0, origin_module.getOutput().getMatrix(0));
			return;
		}
		int n = rows(input);
		float[] out = ensure(tensor_output, 0, n, size).getValues();
		java.util.Arrays.fill(out, 0f);
		for (int k = 0; k < input.getNumberOfMatrices(); k++) {
			CPUMatrix m = (CPUMatrix) input.getMatrix(k);
			int nk = m.getNumberOfRows(), b = n / nk;
			float[] in = m.getValues();
			for (int r = 0; r < n; r++)
				for (int c = 0; c < size; c++)
					out[Matrix.IDX2C(r, c, n)] += in[Matrix.IDX2C(r / b, c, nk)];
		}
	}

	@Override
	public void backward_updateGradient(Tensor input, Tensor deltas_output) {
	}

	@Override
	public void backward_computeDeltaInputs(Tensor input, Tensor deltas_output) {
		int n = rows(input);
		float[] d = deltas(deltas_output, 0);
		if (tensor_delta.getNumberOfMatrices() != input.getNumberOfMatrices())
			tensor_delta = new Tensor(input.getNumberOfMatrices());
		for (int k = 0; k < input.getNumberOfMatrices(); k++) {
			int nk = input.getMatrix(k).getNumberOfRows(), b = n / nk;
			float[] d_in = ensure(tensor_delta, k, nk, size).getValues();
			java.util.Arrays.fill(d_in, 0f);
			for (int r = 0; r < n; r++)
				for (int c = 0; c < size; c++)
					d_in[Matrix.IDX2C(r / b, c, nk)] += d == null ? 1 : d[Matrix.IDX2C(r, c, n)];
		}
	}

	@Override
	public String toString() {
		return "CPUAddVecs_" + name + ": " + size;
	}
}
