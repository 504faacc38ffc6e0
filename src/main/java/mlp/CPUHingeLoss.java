package mlp;

/**
 * Hinge loss max(0, margin - y.x) of each entry, y being the label (+1 without labels; a label
 * matrix of one row or one column is repeated along the other dimension). Margin 1 by default.
 */
public class CPUHingeLoss extends Criterion {
	protected int size;
	protected float margin = 1;

	public CPUHingeLoss() {
		this(1);
	}

	public CPUHingeLoss(int size) {
		this(size, 1f);
	}

	public CPUHingeLoss(int size, float margin) {
		this.size = size;
		this.margin = margin;
		tensor_output = new Tensor(1);
		tensor_delta = new Tensor(1);
	}

	public CPUHingeLoss(CPUHingeLoss org) {
		this(org.size, org.margin);
		labels = org.labels;
		origin_module = org;
		name = org.name + "_copy";
	}

	@Override
	public Module forwardSharedModule() {
		CPUHingeLoss ret = new CPUHingeLoss(this);
		ret.sharedForward = true;
		addListener(ret);
		return ret;
	}

	@Override
	public Module parametersSharedModule() {
		return new CPUHingeLoss(this);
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
				out[i] = Math.max(0, margin - label(r, c, 1) * in[i]);
			}
	}

	@Override
	public void backward_updateGradient(Tensor input, Tensor deltas_output) {
	}

	/** -y.delta where the margin is not reached, 0 elsewhere. */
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
				float y = label(r, c, 1);
				d_in[i] = (margin - y * in[i] > 0) ? -y * (d == null ? 1 : d[i]) : 0;
			}
	}

	@Override
	public String toString() {
		return "CPUHingeLoss_" + name + ": size=" + size + " margin=" + margin;
	}
}
