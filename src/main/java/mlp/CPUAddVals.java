/*
 * Adds the constant val to every entry through the CPUElementWise loops and passes deltas through
 * unchanged; forward-shared copies are registered as listeners so that setVals reaches them too.
 */
package mlp;

/** Adds a fixed value to each entry: y = x + v; delta_in = delta. */
public class CPUAddVals extends CPUElementWise {
	protected float val;

	public CPUAddVals(int size, float v) {
		super(size);
		val = v;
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

	/**
	 * Changes the shift here and, recursively, in each listener; every listener must be a
	 * CPUAddVals for the cast to succeed.
	 */
	public void setVals(float v) {
		val = v;
		for (Module l : getListeners())
			((CPUAddVals) l).setVals(v);
	}

	@Override
	protected float f(float x) {
		return x + val;
	}

	@Override
	protected float delta(float x, float d) {
		return d;
	}

	@Override
	public String toString() {
		return "CPUAddVals_" + name + ": " + size + " val=" + val;
	}
}
