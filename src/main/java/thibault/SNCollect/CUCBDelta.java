/*
 * Scores each arm as its empirical mean plus a confidence width that shrinks as the arm is played
 * more and grows with the arm count and with 1/delta.
 */
package thibault.SNCollect;

/*
 * Confidence delta bound whith delta as a constant
 */
class CUCBDelta extends PolicyBase {
	
	public double delta;
	
	public CUCBDelta() {
		this.delta = 0.05;
	}
	
	public CUCBDelta(double delta) {
		this.delta = delta;
	}

	public void updateScores() {
		for (Arm a : arms) {
			// An unplayed arm gets the maximum score, which also avoids dividing by a play count
			// of zero.
			if (a.numberPlayed == 0) {
				a.score = GlobVar.MAX_SCORE;
			} else {
				double empAverage = a.sumRewards/(1.0*a.numberPlayed);
				a.score = empAverage + Math.sqrt((1.0 + a.numberPlayed)/(1.0*a.numberPlayed*a.numberPlayed) * (1.0 + 2*Math.log((1/delta) * arms.size() * Math.sqrt(1.0 + a.numberPlayed)))  );
			}
		}
		
	}
	
	public String toString() {
		return "CUCBDelta";
	}

}
