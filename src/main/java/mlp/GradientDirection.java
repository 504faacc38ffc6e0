/*
 * Sets each used parameter's direction to its negated gradient and counts the calls in nb.
 */
package mlp;

/** Steepest descent: direction = -gradient. */
class GradientDirection extends DescentDirection {

	@Override
	public void computeDirection(MLPModel loss) {
		nb++;
		for (Parameter p : loss.getUsedParams().getParams()) {
			p.direction = -p.gradient;
		}
	}
}
