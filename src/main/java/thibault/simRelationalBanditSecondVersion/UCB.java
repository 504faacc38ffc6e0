package thibault.simRelationalBanditSecondVersion;

/**
 * Context-free upper confidence bound: empirical mean plus sqrt(2 ln t / n).
 */
public class UCB extends PolicyRelational {

	@Override
	public void updateScore() {
		for (ArmRelational a : arms) {
			if (a.numberPlayed == 0) {
				a.score = MAX_SCORE;
			} else {
				a.score = a.sumRewards / a.numberPlayed + Math.sqrt(2 * Math.log(1.0 * nbIt) / a.numberPlayed);
			}
		}
	}

	@Override
	public String toString() {
		return "UCB";
	}
}
