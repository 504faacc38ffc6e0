package mlp;

/**
 * Stand-in for the CUDA linear layer: there is no device here, so it computes on the CPU exactly
 * as CPULinear does (and, as CPUSparseLinear, also takes the sparse inputs the models give it).
 */
public class GPULinear extends CPUSparseLinear {

	public GPULinear(int in, int out) {
		super(in, out);
	}

	public GPULinear(GPULinear org) {
		super(org);
	}

	@Override
	public Module forwardSharedModule() {
		GPULinear ret = new GPULinear(this);
		ret.sharedForward = true;
		addListener(ret);
		return ret;
	}

	@Override
	public Module parametersSharedModule() {
		return new GPULinear(this);
	}

	@Override
	public String toString() {
		return "GPULinear_" + name + ": " + in + "->" + out;
	}
}
