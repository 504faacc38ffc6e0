/*
 * Scores arms by UCB-V: the empirical mean plus a variance-scaled exploration bonus plus
 * log(nbIt)/(2n). Arms that were never played get MAX_SCORE.
 */
package thibault.SNCollect;

/*
 * Upper Confidence Bounds with Bernstein bounds (UCB-V), unplayed arms first.
 */
class CUCBV extends PolicyBase {

	public void updateScores() {
		for (Arm a : arms) {
			if (a.numberPlayed == 0) {
				a.score = GlobVar.MAX_SCORE;
			} else {
				double empAverage = a.sumRewards / (1.0 * a.numberPlayed);
				// Variance is the mean of squares minus the squared mean, clamped at zero against
				// rounding.
				double empVariance = Math.max(0, a.sumProdRewards / (1.0 * a.numberPlayed) - empAverage * empAverage);
				a.score = empAverage + Math.sqrt(2 * empVariance * Math.log(nbIt) / (1.0 * a.numberPlayed)) + Math.log(nbIt) / (2 * a.numberPlayed);
			}
		}
	}

	public String toString() {
		return "CUCBV";
	}

}
