package mlp;

/** Element-wise exponential; delta_in = delta.exp(x). */
public class CPUExp extends Module {
	protected int size;

	public CPUExp(int size) {
		this.size = size;
		tensor_output = new Tensor(1);
		tensor_delta = new Tensor(1);
	}

	public CPUExp(CPUExp org) {
		this(org.size);
		origin_module = org;
		name = org.name + "_copy";
	}

	@Override
	public Module forwardSharedModule() {
		CPUExp ret = new CPUExp(this);
		ret.sharedForward = true;
		addListener(ret);
		return ret;
	}

	@Override
	public Module parametersSharedModule() {
		return new CPUExp(this);
	}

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
			out[i] = (float) Math.exp(in[i]);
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
			d_in[i] = (d == null ? 1 : d[i]) * (float) Math.exp(in[i]);
	}

	@Override
	public String toString() {
		return "CPUExp_" + name + ": " + size;
	}
}
