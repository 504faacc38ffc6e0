package mlp;

/**
 * Square loss (x - y)^2 of each entry, y being the label (0 without labels; a label matrix of one
 * row or one column is repeated along the other dimension); delta_in = 2.(x - y).delta.
 */
public class CPUSquareLoss extends Criterion {
	protected int size;

	public CPUSquareLoss(int size) {
		this.size = size;
		tensor_output = new Tensor(1);
		tensor_delta = new Tensor(1);
	}

	public CPUSquareLoss(CPUSquareLoss org) {
		this(org.size);
		labels = org.labels;
		origin_module = org;
		name = org.name + "_copy";
	}

	@Override
	public Module forwardSharedModule() {
		CPUSquareLoss ret = new CPUSquareLoss(this);
		ret.sharedForward = true;
		addListener(ret);
		return ret;
	}

	@Override
	public Module parametersSharedModule() {
		return new CPUSquareLoss(this);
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
		for (int r = 0; r < n; r++)
			for (int c = 0; c < size; c++) {
				int i = Matrix.IDX2C(r, c, n);
				float e = in[i] - label(r, c, 0);
				out[i] = e * e;
			}
	}

	@Override
	public void backward_updateGradient(Tensor input, Tensor deltas_output) {
	}

	@Override
	public void backward_computeDeltaInputs(Tensor input, Tensor deltas_output) {
		CPUMatrix _input = (CPUMatrix) input.getMatrix(0);
		int n = _input.getNumberOfRows();
		float[] in = _input.getValues();
		float[] d = deltas(deltas_output, 0);
		float[] d_in = ensure(tensor_delta, 0, n, size).getValues();
		for (int r = 0; r < n; r++)
			for (int c = 0; c < size; c++) {
				int i = Matrix.IDX2C(r, c, n);
				d_in[i] = 2 * (in[i] - label(r, c, 0)) * (d == null ? 1 : d[i]);
			}
	}

	@Override
	public String toString() {
		return "CPUSquareLoss_" + name + ": size=" + size;
	}
}
