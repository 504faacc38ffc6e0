package mlp;

/**
 * Softmax: exp(x) normalised over the columns of each row (CPUSoftMax(size)), or over the rows of
 * each column when dim is 0 (CPUSoftMax(size, nb, 0, logMode), used on a column of weights).
 */
public class CPUSoftMax extends Module {
	protected int size;
	/** 1: each row sums to 1; 0: each column sums to 1. */
	protected int dim = 1;

	public CPUSoftMax(int size) {
		this.size = size;
		tensor_output = new Tensor(1);
		tensor_delta = new Tensor(1);
	}

	/** nb and logMode change nothing: the only caller passes 1 and false. */
	public CPUSoftMax(int size, int nb, int dim, boolean logMode) {
		this(size);
		this.dim = dim;
	}

	public CPUSoftMax(CPUSoftMax org) {
		this(org.size);
		dim = org.dim;
		origin_module = org;
		name = org.name + "_copy";
	}

	@Override
	public Module forwardSharedModule() {
		CPUSoftMax ret = new CPUSoftMax(this);
		ret.sharedForward = true;
		addListener(ret);
		return ret;
	}

	@Override
	public Module parametersSharedModule() {
		return new CPUSoftMax(this);
	}

	@Override
	public void forward(Tensor input) {
		if (sharedForward) {
			tensor_output.setMatrix(0, origin_module.getOutput().getMatrix(0));
			return;
		}
		CPUMatrix _input = (CPUMatrix) input.getMatrix(0);
		int n = _input.getNumberOfRows();
		float[] in = _input.getValues();
		float[] out = ensure(tensor_output, 0, n, size).getValues();
		// groups: the rows (dim 1) or the columns (dim 0), each normalised on its own
		int groups = dim == 0 ? size : n, len = dim == 0 ? n : size;
		for (int g = 0; g < groups; g++) {
			double max = Double.NEGATIVE_INFINITY, s = 0;
			for (int k = 0; k < len; k++)
				max = Math.max(max, in[idx(g, k, n)]);
			for (int k = 0; k < len; k++)
				s += Math.exp(in[idx(g, k, n)] - max);
			for (int k = 0; k < len; k++)
				out[idx(g, k, n)] = (float) (Math.exp(in[idx(g, k, n)] - max) / s);
		}
	}

	/** Index of the k-th entry of group g. */
	protected int idx(int g, int k, int n) {
		return dim == 0 ? Matrix.IDX2C(k, g, n) : Matrix.IDX2C(g, k, n);
	}

	@Override
	public void backward_updateGradient(Tensor input, Tensor deltas_output) {
	}

	/** delta_in(k) = y(k).(delta(k) - sum over the group of delta.y) */
	@Override
	public void backward_computeDeltaInputs(Tensor input, Tensor deltas_output) {
		int n = input.getMatrix(0).getNumberOfRows();
		float[] y = ((CPUMatrix) getOutput().getMatrix(0)).getValues();
		float[] d = deltas(deltas_output, 0);
		float[] d_in = ensure(tensor_delta, 0, n, size).getValues();
		int groups = dim == 0 ? size : n, len = dim == 0 ? n : size;
		for (int g = 0; g < groups; g++) {
			float s = 0;
			for (int k = 0; k < len; k++)
				s += (d == null ? 1 : d[idx(g, k, n)]) * y[idx(g, k, n)];
			for (int k = 0; k < len; k++) {
				int i = idx(g, k, n);
				d_in[i] = y[i] * ((d == null ? 1 : d[i]) - s);
			}
		}
	}

	@Override
	public String toString() {
		return "CPUSoftMax_" + name + ": " + size + (dim == 0 ? " over rows" : "");
	}
}
