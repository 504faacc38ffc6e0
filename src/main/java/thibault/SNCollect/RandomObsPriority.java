/*
 * Baseline that scores arms at random within tiers. Never-played arms get 2*MAX_SCORE, observed
 * arms with a nonzero context get MAX_SCORE plus a random draw, and all others get a bare draw in
 * [0,1). updateParameters only keeps play counts, reward sums and squared-reward sums, and
 * advances nbIt.
 */
package thibault.SNCollect;

class RandomObsPriority extends PolicyContextPartiallyHidden {

	public RandomObsPriority(int sizeFeaturesCom, int sizeFeaturesInd, 
			double regParam, double delta) {
		super(sizeFeaturesCom, sizeFeaturesInd, regParam);
	}

	@Override
	public void updateScores() {
		for (ArmContext a : arms) {
			if (a.numberPlayed == 0) {
				a.score = 2 * MAX_SCORE;
			}
			else {
				if (observedArms.contains(a)) {
					a.score = Math.random();
					if (!a.isContextZero) {
						a.score += MAX_SCORE;
					}
				}
				else {
					a.score = Math.random();
				}
			}
		}
	}

	@Override
	public void updateParameters() {
		for (ArmContext a : lastSelected) {
			a.numberPlayed++;
			a.sumRewards += a.lastReward;
			a.sumProdRewards += a.lastReward * a.lastReward;
		}
		nbIt++;
	}

	@Override
	public String toString() {
		return "RandomObsPriority";
	}
}
