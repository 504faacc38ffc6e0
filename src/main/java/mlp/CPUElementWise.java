package mlp;

/**
 * A function applied to each entry of its input (minibatch x size): y = f(x); the delta of each
 * input entry follows from x and the delta of its output entry.
 */
public abstract class CPUElementWise extends Module {
	protected int size;

	protected CPUElementWise(int size) {
		this.size = size;
		tensor_output = new Tensor(1);
		tensor_delta = new Tensor(1);
	}

	protected abstract float f(float x);

	/** Delta of the input entry x whose output entry has delta d. */
	protected abstract float delta(float x, float d);

	@Override
	public void forward(Tensor input) {
		if (sharedForward) {
			tensor_output.setMatrix(0, origin_module.getOutput().getMatrix(0));
			return;
		}
		CPUMatrix _input = (CPUMatrix) input.getMatrix(0);
		float[] in = _input.getValues();
		float[] out = ensure(tensor_output, 0, _input.getNumberOfRows(), size).getValues();
		for (int i = 0; i < out.length; i++)
			out[i] = f(in[i]);
	}

	@Override
	public void backward_updateGradient(Tensor input, Tensor deltas_output) {
	}

	@Override
	public void backward_computeDeltaInputs(Tensor input, Tensor deltas_output) {
		CPUMatrix _input = (CPUMatrix) input.getMatrix(0);
		float[] in = _input.getValues();
		float[] d = deltas(deltas_output, 0);
		float[] d_in = ensure(tensor_delta, 0, _input.getNumberOfRows(), size).getValues();
		for (int i = 0; i < d_in.length; i++)
			d_in[i] = delta(in[i], d == null ? 1 : d[i]);
	}
}
