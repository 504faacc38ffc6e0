package thibault.YahooCollect;

import java.util.ArrayList;

/** Implementation of PolicyCtxt
 * Oracle which selects the optimal Arm in each iteration
 * Arms are scored with their true parameter thetaArmStar
 */
class Optimal extends PolicyCtxtYahoo {

	public Optimal(int sizeFeaturesInd) {
		super(sizeFeaturesInd, 1.0);
	}
	
	/** Compute scores of all Arms */
	@Override
	public void updateScores() {
		
		possibleArms = new ArrayList<ArmContextYahoo>();
		// Only arms named in possibleArmsNames are scored; the others keep their previous score.
		// Scores use the true parameter, so this acts as the reference policy.
		for (ArmContextYahoo a : arms) {
			if (possibleArmsNames.contains(a.getName())) {
				possibleArms.add(a);
				a.score = a.thetaArmStar.dotProduct(featuresVect);
			}
		}
	}
	
	/** update play count and reward statistics */
	@Override
	public void updateParameters() {
		
		// There is no model to learn here; only play counts and reward sums change.
		ArmContextYahoo a = lastSelected;
		a.numberPlayed = a.numberPlayed+1;
		a.sumRewards = a.sumRewards + a.lastReward;
		a.sumProdRewards = a.sumProdRewards + a.lastReward * a.lastReward ;
		nbIt = nbIt+1;
	}
	
	@Override
	public String toString() {
		return "Optimal";
	}
}
