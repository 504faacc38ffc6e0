package mlp;

/**
 * A sum over each row of a function of its entries: minibatch x size gives minibatch x 1,
 * y = sum of f(x); the delta of each input entry is f'(x) times the delta of its row.
 */
public abstract class CPURowNorm extends Module {
	protected int size;

	protected CPURowNorm(int size) {
		this.size = size;
		tensor_output = new Tensor(1);
		tensor_delta = new Tensor(1);
	}

	protected abstract float f(float x);

	/** The derivative of f at x. */
	protected abstract float derivative(float x);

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
		for (int r = 0; r < n; r++) {
			float s = 0;
			for (int c = 0; c < size; c++)
				s += f(in[Matrix.IDX2C(r, c, n)]);
			out[r] = s;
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
				d_in[i] = (d == null ? 1 : d[r]) * derivative(in[i]);
			}
	}
}
