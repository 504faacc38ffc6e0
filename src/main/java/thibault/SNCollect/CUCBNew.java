/*
 * Scores each arm as its empirical mean plus a bonus built from its play count, the number of arms
 * and delta; unplayed arms get the maximum score.
 */
package thibault.SNCollect;

/*
 * Confidence bound Delta
 */
class CUCBNew extends PolicyBase {
	
	public double delta;
	
	public CUCBNew() {
		this.delta = 0.05;
	}
	
	public CUCBNew(double delta) {
		this.delta = delta;
	}

	public void updateScores() {
		for (Arm a : arms) {
			if (a.numberPlayed == 0) {
				a.score = GlobVar.MAX_SCORE;
			} else {
				double empAverage = a.sumRewards/(1.0*a.numberPlayed);
				// The divisor is numberPlayedDisc squared, while every other term uses
				// numberPlayed.
				a.score = empAverage + Math.sqrt(1.0 + 1.0*a.numberPlayed)/Math.pow(a.numberPlayedDisc, 2) * (1.0 + 2*Math.log(arms.size()*Math.sqrt(1.0 + 1.0*a.numberPlayed)/delta));
			}
		}
		
	}
	
	public String toString() {
		return "CUCBNew";
	}

}
