/*
 * Natural log layer on CPUElementWise, which maps each entry through f forward and through delta
 * backward; forward-shared copies reuse their origin's output instead of recomputing.
 */
package mlp;

/** Element-wise natural logarithm; delta_in = delta/x. */
public class CPULog extends CPUElementWise {

	public CPULog(int size) {
		super(size);
	}

	public CPULog(CPULog org) {
		this(org.size);
		origin_module = org;
		name = org.name + "_copy";
	}

	@Override
	public Module forwardSharedModule() {
		CPULog ret = new CPULog(this);
		// Flagged and registered as a listener so the copy's forward takes the origin's output
		// matrix.
		ret.sharedForward = true;
		addListener(ret);
		return ret;
	}

	@Override
	public Module parametersSharedModule() {
		return new CPULog(this);
	}

	@Override
	protected float f(float x) {
		// Computed in double, then narrowed to float; x = 0 gives negative infinity and negative x
		// gives NaN.
		return (float) Math.log(x);
	}

	@Override
	protected float delta(float x, float d) {
		// The derivative of ln x is 1/x, scaled by the output delta: x = 2, d = 1 gives 0.5.
		return d / x;
	}

	@Override
	public String toString() {
		return "CPULog_" + name + ": " + size;
	}
}
