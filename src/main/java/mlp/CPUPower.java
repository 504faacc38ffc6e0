/*
 * Keeps a fixed exponent p per module and gives the element-wise base class its function and the
 * matching input delta; both copy kinds rebuild a module from the origin's size and p.
 */
package mlp;

/** Element-wise power x^p; delta_in = delta.p.x^(p-1). */
public class CPUPower extends CPUElementWise {
	protected float p;

	public CPUPower(int size, float p) {
		super(size);
		this.p = p;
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
	protected float f(float x) {
		return (float) Math.pow(x, p);
	}

	@Override
	protected float delta(float x, float d) {
		// For p = 2 and x = 3, this gives d times 6.
		return d * p * (float) Math.pow(x, p - 1);
	}

	@Override
	public String toString() {
		return "CPUPower_" + name + ": " + size + " p=" + p;
	}
}
