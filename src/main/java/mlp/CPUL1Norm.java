package mlp;

/**
 * L1 norm of each row: minibatch x size gives minibatch x 1, y = sum of |x|;
 * delta_in = sign(x).delta.
 */
public class CPUL1Norm extends CPURowNorm {

	public CPUL1Norm(int size) {
		super(size);
	}

	public CPUL1Norm(CPUL1Norm org) {
		this(org.size);
		origin_module = org;
		name = org.name + "_copy";
	}

	@Override
	public Module forwardSharedModule() {
		CPUL1Norm ret = new CPUL1Norm(this);
		ret.sharedForward = true;
		addListener(ret);
		return ret;
	}

	@Override
	public Module parametersSharedModule() {
		return new CPUL1Norm(this);
	}

	@Override
	protected float f(float x) {
		return Math.abs(x);
	}

	@Override
	protected float derivative(float x) {
		return Math.signum(x);
	}

	@Override
	public String toString() {
		return "CPUL1Norm_" + name + ": " + size;
	}
}
