package mlp;

/**
 * Square loss (x - y)^2 of each entry, y being the label (0 without labels; a label matrix of one
 * row or one column is repeated along the other dimension); delta_in = 2.(x - y).delta.
 */
public class CPUSquareLoss extends Criterion {

	public CPUSquareLoss(int size) {
		super(size, 0);
	}

	public CPUSquareLoss(CPUSquareLoss org) {
		this(org.size);
		labels = org.labels;
		origin_module = org;
		name = org.name + "_copy";
	}

	@Override
	public Module forwardSharedModule() {
		CPUSquareLoss ret = new CPUSquareLoss(this);
		ret.sharedForward = true;
		addListener(ret);
		return ret;
	}

	@Override
	public Module parametersSharedModule() {
		return new CPUSquareLoss(this);
	}

	@Override
	protected float loss(float x, float y) {
		float e = x - y;
		return e * e;
	}

	@Override
	protected float delta(float x, float y, float d) {
		return 2 * (x - y) * d;
	}

	@Override
	public String toString() {
		return "CPUSquareLoss_" + name + ": size=" + size;
	}
}
