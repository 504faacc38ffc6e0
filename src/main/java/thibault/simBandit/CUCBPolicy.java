/*
 * Scores each arm by its empirical mean plus sqrt(2 ln nbIt / n). Counting, selection and reset
 * are handed to Policy's helpers.
 */
package thibault.simBandit;

/**
 * Context-free upper confidence bound: empirical mean plus sqrt(2 ln t / n).
 */
public class CUCBPolicy extends Policy {

	@Override
	public void updateScore() {
		for (Arm a : arms) {
			// An unplayed arm gets MAX_SCORE, which also avoids dividing by zero.
			if (a.numberPlayed == 0) {
				a.score = MAX_SCORE;
			} else {
				double empAverage = a.sumRewards / (1.0 * a.numberPlayed);
				// Example: mean 0.5, nbIt 100, n 10 gives 0.5 + sqrt(0.92) ≈ 1.46.
				a.score = empAverage + Math.sqrt((2 * Math.log(1.0 * nbIt)) / (1.0 * a.numberPlayed));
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
		return "CUCBPolicy";
	}
}
