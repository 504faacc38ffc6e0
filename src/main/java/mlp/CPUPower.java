package mlp;

/** Element-wise power x^p; delta_in = delta.p.x^(p-1). */
public class CPUPower extends Module {
	protected int size;
	protected float p;

	public CPUPower(int size, float p) {
		this.size = size;
		this.p = p;
		tensor_output = new Tensor(1);
		tensor_delta = new Tensor(1);
	}

	public CPUPower(CPUPower org) {
		this(org.size, org.p);
		origin_module = org;
		name = org.name + "_copy";
	}

	@Override
	public Module forwardSharedModule() {
		CPUPower ret = new CPUPower(this);
		ret.sharedForward = true;
		addListener(ret);
		return ret;
	}

	@Override
	public Module parametersSharedModule() {
		return new CPUPower(this);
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
			out[i] = (float) Math.pow(in[i], p);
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
			d_in[i] = (d == null ? 1 : d[i]) * p * (float) Math.pow(in[i], p - 1);
	}

	@Override
	public String toString() {
		return "CPUPower_" + name + ": " + size + " p=" + p;
	}
}
