package mlp;

/**
 * A loss module compared against labels, entry by entry: minibatch x size gives the loss of each
 * entry, y = loss(x, label); the delta of each input entry follows from x, its label and the delta
 * of its output entry.
 */
public abstract class Criterion extends Module {
	protected Tensor labels;
	protected int size;
	/** The label of every entry when there are no labels. */
	private final float noLabel;

	protected Criterion(int size, float noLabel) {
		this.size = size;
		this.noLabel = noLabel;
		tensor_output = new Tensor(1);
		tensor_delta = new Tensor(1);
	}

	protected abstract float loss(float x, float y);

	/** Delta of the input entry x of label y whose output entry has delta d. */
	protected abstract float delta(float x, float y, float d);

	/** The labels reach the forward shared copies too. */
	public void setLabels(Tensor labels) {
		this.labels = labels;
		for (Module l : getListeners())
			((Criterion) l).setLabels(labels);
	}

	/**
	 * Label of entry (i,j), noLabel without labels; a label matrix of one row or one column is
	 * repeated along the other dimension.
	 */
	protected float label(int i, int j) {
		if (labels == null)
			return noLabel;
		Matrix l = labels.getMatrix(0);
		return l.getValue(l.getNumberOfRows() == 1 ? 0 : i, l.getNumberOfColumns() == 1 ? 0 : j);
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
				out[i] = loss(in[i], label(r, c));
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
				d_in[i] = delta(in[i], label(r, c), d == null ? 1 : d[i]);
			}
	}
}
