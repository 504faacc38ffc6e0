package thibault.simBandit;

/**
 * Upper confidence bound holding with probability 1-delta (delta constant, 0.05).
 */
public class UCBDelta extends Policy {
	public double delta;

	public UCBDelta() {
		super();
		this.delta = 0.05;
	}

	@Override
	public void updateScore() {
		for (Arm a : arms) {
			if (a.numberPlayed == 0) {
				a.score = MAX_SCORE;
			} else {
				double n = a.numberPlayed;
				double empAverage = a.sumRewards / n;
				a.score = empAverage + Math.sqrt((1.0 + n) / (n * n) * (1.0 + 2 * Math.log((1 / delta) * arms.size() * Math.sqrt(1.0 + n))));
			}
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
		return "UCBDelta";
	}
}
