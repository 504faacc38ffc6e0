package mlp;

/**
 * Squared L2 norm of each row: minibatch x size gives minibatch x 1, y = sum of x^2 (the squared
 * distance when the row is the difference of two points); delta_in = 2.x.delta.
 */
public class CPUL2Norm extends CPURowNorm {

	public CPUL2Norm(int size) {
		super(size);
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
	protected float f(float x) {
		return x * x;
	}

	@Override
	protected float derivative(float x) {
		return 2 * x;
	}

	@Override
	public String toString() {
		return "CPUL2Norm_" + name + ": " + size;
	}
}
