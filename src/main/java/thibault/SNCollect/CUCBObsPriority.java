package thibault.SNCollect;

/*
 * Context Upper Confidence Bounds with priority to observed arms. 
 * An arm is observed if he has another arm as feature vector 
 */
class CUCBObsPriority extends PolicyContextPartiallyHidden {

	public CUCBObsPriority(int sizeFeaturesCom, int sizeFeaturesInd, double regParam, double delta) {
		super(sizeFeaturesCom, sizeFeaturesInd, regParam);
	}


	public void updateScores() {
		
		for (ArmContext a : arms) {
			
			if (a.numberPlayed == 0) {
				// Unplayed arms get 2 * MAX_SCORE, so they come first, then observed arms whose
				// context is not zero.
				a.score = 2 * MAX_SCORE;
			
			} else if (observedArms.contains(a)) { // It is an observed arm
				double empAverage = a.sumRewards/(1.0*a.numberPlayed);
				// UCB1 bonus sqrt(2 ln t / n); for example nbIt 100 and n 4 give about 1.52.
				a.score = empAverage + Math.sqrt( (2 * Math.log(1.0*nbIt)) / (1.0*a.numberPlayed)); 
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
			// Only last round's selected arms advance, and nbIt goes up once per round, not once
			// per arm.
			a.numberPlayed = a.numberPlayed + 1;
			a.sumRewards += a.lastReward;
			a.sumProdRewards += a.lastReward * a.lastReward;
		}
		nbIt++;
	}

	
	public String toString() {
		return "CUCBObsPriority";
	}

}
