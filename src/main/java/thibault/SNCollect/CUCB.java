package thibault.SNCollect;

/*
 * Upper Confidence Bounds (UCB1) on the mean reward, unplayed arms first.
 */
class CUCB extends PolicyBase {

	public void updateScores() {
		for (Arm a : arms) {
			if (a.numberPlayed == 0) {
				a.score = GlobVar.MAX_SCORE;
			} else {
				double empAverage = a.sumRewards / (1.0 * a.numberPlayed);
				a.score = empAverage + Math.sqrt((2 * Math.log(1.0 * nbIt)) / (1.0 * a.numberPlayed));
			}
		}
	}

	public String toString() {
		return "CUCB";
	}

}
