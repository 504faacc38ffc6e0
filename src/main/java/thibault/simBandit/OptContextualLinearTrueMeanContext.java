package thibault.simBandit;

/**
 * Oracle: knows betaStar and each arm's true mean context, and plays the arms of highest
 * expected reward betaStar·TrueMeanContext.
 */
public class OptContextualLinearTrueMeanContext extends Policy {
	public int sizeFeatures;

	public OptContextualLinearTrueMeanContext(int sizeFeatures) {
		super();
		this.sizeFeatures = sizeFeatures;
	}

	@Override
	public void updateScore() {
		for (Arm a : arms) {
			a.score = betaStar.dotProduct(a.TrueMeanContext);
		}
	}

	@Override
	public void updateArmParameter() {
		updateCounts();
	}

	@Override
	public void select(int nbToSelect) {
		selectBest(nbToSelect);
	}

	@Override
	public void reinitPolicy() {
		reinitCounts();
	}

	@Override
	public String toString() {
		return "OptContextualLinearTrueMeanContext";
	}
}
