package thibault.SNCollect;

/*
 * Context Upper Confidence Bounds with priority to observed arms and Bernstein Bounds
 *  
 * An arm is observed if he has another arm as feature vector 
 */
class CUCBVObsPriority extends PolicyContextPartiallyHidden {
	

	public CUCBVObsPriority(int sizeFeaturesCom, int sizeFeaturesInd, double regParam, double delta) {
		super(sizeFeaturesCom, sizeFeaturesInd, regParam);
	}


	public void updateScores() {

		for (ArmContext a : arms) {
			
			if (a.numberPlayed == 0) {
				// Unplayed arms get 2 * MAX_SCORE, so they are tried before every other arm.
				a.score = 2 * MAX_SCORE;
			
			} else if (observedArms.contains(a)) { // It is an observed arm
				double empAverage = a.sumRewards/(1.0*a.numberPlayed);
				// Variance from running sums, E[x^2] - mean^2; rewards 1 and 3 give 10/2 - 2*2 =
				// 1.
				double empVariance = a.sumProdRewards/(1.0*a.numberPlayed) - empAverage*empAverage;				
				// With a low variance the Bernstein bonus is smaller than UCB1's, and the ln t /
				// 2n term keeps it above zero.
				a.score = empAverage + Math.sqrt(2 * empVariance * Math.log(nbIt)/(1.0*a.numberPlayed)) + Math.log(nbIt)/(2*a.numberPlayed); // Bernstein bounds
				if (!a.isContextZero) {
					a.score += MAX_SCORE;
				}
			
			} else { // Basic case
				double empAverage = a.sumRewards/(1.0*a.numberPlayed);
				a.score = empAverage + Math.sqrt( (2 * Math.log(1.0*nbIt)) / (1.0*a.numberPlayed));
			}
			
		}
		
	}

	

	public void updateParameters() {
		for (ArmContext a : lastSelected) {
			a.numberPlayed = a.numberPlayed + 1;
			a.sumRewards += a.lastReward;
			// The squared rewards feed the variance used in updateScores.
			a.sumProdRewards += a.lastReward * a.lastReward;
		}
		nbIt++;
	}

	
	public String toString() {
		return "CUCBVObsPriority";
	}

}
