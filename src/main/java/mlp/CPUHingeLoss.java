package mlp;

/**
 * Hinge loss max(0, margin - y.x) of each entry, y being the label (+1 without labels; a label
 * matrix of one row or one column is repeated along the other dimension). Margin 1 by default.
 */
public class CPUHingeLoss extends Criterion {
	protected float margin = 1;

	public CPUHingeLoss() {
		this(1);
	}

	public CPUHingeLoss(int size) {
		this(size, 1f);
	}

	public CPUHingeLoss(int size, float margin) {
		super(size, 1);
		this.margin = margin;
	}

	public CPUHingeLoss(CPUHingeLoss org) {
		this(org.size, org.margin);
		labels = org.labels;
		origin_module = org;
		name = org.name + "_copy";
	}

	@Override
	public Module forwardSharedModule() {
		CPUHingeLoss ret = new CPUHingeLoss(this);
		ret.sharedForward = true;
		addListener(ret);
		return ret;
	}

	@Override
	public Module parametersSharedModule() {
		return new CPUHingeLoss(this);
	}

	@Override
	protected float loss(float x, float y) {
		return Math.max(0, margin - y * x);
	}

	/** -y.delta where the margin is not reached, 0 elsewhere. */
	@Override
	protected float delta(float x, float y, float d) {
		return (margin - y * x > 0) ? -y * d : 0;
	}

	@Override
	public String toString() {
		return "CPUHingeLoss_" + name + ": size=" + size + " margin=" + margin;
	}
}
