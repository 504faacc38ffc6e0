package mlp;

/**
 * One trainable value. gradient is accumulated during backward, direction is set by the
 * DescentDirection and the step is taken by update. Equality is identity: directions keep
 * per-parameter state in hash maps.
 */
public class Parameter {
	public float gradient, last_gradient, direction, last_direction;
	protected float val;
	protected float lower = Float.NEGATIVE_INFINITY, upper = Float.POSITIVE_INFINITY;
	/** Largest move of one update; negative means no limit, 0 freezes the value. */
	protected float maxMove = -1;
	protected boolean locked = false;

	Parameter(float val, float lower, float upper) {
		this.lower = lower;
		this.upper = upper;
		this.val = clamp(val);
	}

	public float getVal() {
		return val;
	}

	public void setVal(float v) {
		val = v;
	}

	public void setLowerBound(float v) {
		lower = v;
	}

	public void setUpperBound(float v) {
		upper = v;
	}

	float clamp(float v) {
		return Math.max(lower, Math.min(upper, v));
	}

	/** val += line*direction, limited by maxMove and kept within the bounds. */
	void update(double line) {
		if (locked)
			return;
		float delta = (float) (line * direction);
		if (maxMove >= 0)
			delta = Math.max(-maxMove, Math.min(maxMove, delta));
		val = clamp(val + delta);
		last_direction = direction;
	}

	@Override
	public String toString() {
		return Float.toString(val);
	}
}
