package mlp;

/** Sets the direction of every used parameter from its gradient. */
public abstract class DescentDirection {
	/** Number of directions computed so far. */
	protected int nb = 0;

	public abstract void computeDirection(MLPModel loss);

	public static DescentDirection getGradientDirection() {
		return new GradientDirection();
	}
}
