/*
 * Has no state beyond size, so both copy kinds rebuild from the origin's size and only add the
 * origin link and the name.
 */
package mlp;

/** Element-wise hyperbolic tangent; delta_in = delta.(1-tanh(x)^2). */
public class CPUTanh extends CPUElementWise {

	public CPUTanh(int size) {
		super(size);
	}

	public CPUTanh(CPUTanh org) {
		this(org.size);
		origin_module = org;
		name = org.name + "_copy";
	}

	@Override
	public Module forwardSharedModule() {
		CPUTanh ret = new CPUTanh(this);
		ret.sharedForward = true;
		addListener(ret);
		return ret;
	}

	@Override
	public Module parametersSharedModule() {
		return new CPUTanh(this);
	}

	@Override
	protected float f(float x) {
		return (float) Math.tanh(x);
	}

	@Override
	protected float delta(float x, float d) {
		// tanh is recomputed from x rather than read from the output; at x = 0 the factor is 1, so
		// d passes through unchanged.
		return d * (1 - (float) Math.pow(Math.tanh(x), 2));
	}

	@Override
	public String toString() {
		return "CPUTanh_" + name + ": " + size;
	}
}
