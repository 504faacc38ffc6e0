package mlp;

/**
 * Squared L2 norm of each row: minibatch x size gives minibatch x 1, y = sum of x^2 (the squared
 * distance when the row is the difference of two points); delta_in = 2.x.delta.
 */
public class CPUL2Norm extends Module {
	protected int size;

	public CPUL2Norm(int size) {
		this.size = size;
		tensor_output = new Tensor(1);
		tensor_delta = new Tensor(1);
	}

	public CPUL2Norm(CPUL2Norm org) {
		this(org.size);
		origin_module = org;
		name = org.name + "_copy";
	}

	@Override
	public Module forwardSharedModule() {
		CPUL2Norm ret = new CPUL2Norm(this);
		ret.sharedForward = true;
		addListener(ret);
		return ret;
	}

	@Override
	public Module parametersSharedModule() {
		return new CPUL2Norm(this);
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
		for (int r = 0; r < n; r++) {
			float s = 0;
			for (int c = 0; c < size; c++) {
				float x = in[Matrix.IDX2C(r, c, n)];
				s += x * x;
			}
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
				d_in[i] = (d == null ? 1 : d[r]) * 2 * in[i];
			}
	}

	@Override
	public String toString() {
		return "CPUL2Norm_" + name + ": " + size;
	}
}
