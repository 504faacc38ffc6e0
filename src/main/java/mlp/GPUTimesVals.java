package mlp;

/**
 * Stand-in for the CUDA CPUTimesVals: there is no device here, so it computes on the CPU exactly
 * as CPUTimesVals does.
 */
public class GPUTimesVals extends CPUTimesVals {

	public GPUTimesVals(int size, float v) {
		super(size, v);
	}

	public GPUTimesVals(int size, Matrix vals) {
		super(size, vals);
	}

	public GPUTimesVals(GPUTimesVals org) {
		super(org);
	}

	@Override
	public Module forwardSharedModule() {
		GPUTimesVals ret = new GPUTimesVals(this);
		ret.sharedForward = true;
		addListener(ret);
		return ret;
	}

	@Override
	public Module parametersSharedModule() {
		return new GPUTimesVals(this);
	}

	@Override
	public String toString() {
		return "GPUTimesVals_" + name + ": size=" + size + (vals == null ? " val=" + val : " vals");
	}
}
