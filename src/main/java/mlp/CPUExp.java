/*
 * Applies exp to each entry through the CPUElementWise loops. The delta is computed from the input
 * x, so the input must still hold its forward values when backward runs.
 */
package mlp;

/** Element-wise exponential; delta_in = delta.exp(x). */
public class CPUExp extends CPUElementWise {

	public CPUExp(int size) {
		super(size);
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
	protected float f(float x) {
		return (float) Math.exp(x);
	}

	@Override
	protected float delta(float x, float d) {
		// Recomputes exp(x) rather than reading the stored output.
		return d * (float) Math.exp(x);
	}

	@Override
	public String toString() {
		return "CPUExp_" + name + ": " + size;
	}
}
