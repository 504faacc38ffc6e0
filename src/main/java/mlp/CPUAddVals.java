package mlp;

/** Adds a fixed value to each entry: y = x + v; delta_in = delta. */
public class CPUAddVals extends Module {
	protected int size;
	protected float val;

	public CPUAddVals(int size, float v) {
		this.size = size;
		val = v;
		tensor_output = new Tensor(1);
		tensor_delta = new Tensor(1);
	}

	public CPUAddVals(CPUAddVals org) {
		this(org.size, org.val);
		origin_module = org;
		name = org.name + "_copy";
	}

	@Override
	public Module forwardSharedModule() {
		CPUAddVals ret = new CPUAddVals(this);
		ret.sharedForward = true;
		addListener(ret);
		return ret;
	}

	@Override
	public Module parametersSharedModule() {
		return new CPUAddVals(this);
	}

	public void setVals(float v) {
		val = v;
		for (Module l : getListeners())
			((CPUAddVals) l).setVals(v);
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
			out[i] = in[i] + val;
	}

	@Override
	public void backward_updateGradient(Tensor input, Tensor deltas_output) {
	}

	@Override
	public void backward_computeDeltaInputs(Tensor input, Tensor deltas_output) {
		CPUMatrix _input = (CPUMatrix) input.getMatrix(0);
		float[] d = deltas(deltas_output, 0);
		float[] d_in = ensure(tensor_delta, 0, _input.getNumberOfRows(), size).getValues();
		for (int i = 0; i < d_in.length; i++)
			d_in[i] = (d == null ? 1 : d[i]);
	}

	@Override
	public String toString() {
		return "CPUAddVals_" + name + ": " + size + " val=" + val;
	}
}
