package thibault.simBandit;

/**
 * Upper confidence bound with the empirical variance (Bernstein bound):
 * mean + sqrt(2 var ln t / n) + ln t / (2n).
 */
public class CUCBVPolicy extends Policy {

	@Override
	public void updateScore() {
		for (Arm a : arms) {
			if (a.numberPlayed == 0) {
				a.score = MAX_SCORE;
			} else {
				double empAverage = a.sumRewards / (1.0 * a.numberPlayed);
				double empVariance = Math.max(0, a.sumProdRewards / (1.0 * a.numberPlayed) - empAverage * empAverage);
				a.score = empAverage + Math.sqrt(2 * empVariance * Math.log(nbIt) / (1.0 * a.numberPlayed))
						+ Math.log(nbIt) / (2.0 * a.numberPlayed);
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
		return "CUCBVPolicy";
	}
}
