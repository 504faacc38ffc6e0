package thibault.SNCollect;

import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.RealVector;

/**
 * LinUCB hybrid policy scoring arms on the empirical mean of their observed
 * contexts.
 *
 */
class LinUCBHiddenHybridOnEmpiricalMeans extends PolicyContextPartiallyHidden {

	public double exploFactor;
	public double delta;

	public LinUCBHiddenHybridOnEmpiricalMeans(int sizeFeaturesCom, int sizeFeaturesInd, double regParam, double delta) {
		super(sizeFeaturesCom, sizeFeaturesInd, regParam);
		this.delta = delta;
	}

	@Override
	public void updateScores() {
		// Recomputed every round because it grows with nbIt and with the number of arms.
		exploFactor = Math.sqrt(1 + 1.0 / (1.0 * nbIt))
				* Math.sqrt(sizeFeaturesCom * Math.log((1 + (nbIt * arms.size()) / regParam) / delta)) + Math.sqrt(regParam);

		// Compute scores

		for (ArmContext a : arms) {
			if (a.numberPlayed == 0) {// initialize score
				a.score = 2 * MAX_SCORE;
			} else {
				// An arm never observed has a zero mean context.
				RealVector meanContext = a.sumFeaturesCom.mapDivide(Math.max(1, a.numberObserved));
				a.score = meanContext.dotProduct(beta)
						+ exploFactor * Math.sqrt(meanContext.dotProduct(invA0.operate(meanContext)));
			}
		}
	}

	@Override
	public void updateParameters() {
		// Update the parameters
		for (ArmContext a : lastSelected) {
			a.numberPlayed += 1;
			a.sumRewards += a.lastReward;
			a.sumProdRewards += a.lastReward * a.lastReward;
			// Appended before the loop below, so this round's reward is part of the terms added
			// now.
			a.pastRewards.add(a.lastReward);
		}

		// Rebuilt from all arms, each past reward on the arm's current mean context
		initMatrix();
		for (ArmContext a : arms) {
			// we arbitrary give the average context for the empirical mean
			RealVector meanContext = a.sumFeaturesCom.mapDivide(Math.max(1, a.numberObserved));
			// Compute A and B
			for (double r : a.pastRewards) {
				A0 = A0.add(meanContext.outerProduct(meanContext));
				b0 = b0.add(meanContext.mapMultiply(r));
			}
		}

		// Compute the new Beta
		invA0 = new LUDecomposition(A0).getSolver().getInverse();
		beta = invA0.operate(b0);

		// Incremented last, so the next updateScores sees the count of completed rounds.
		nbIt++;

	}

	@Override
	public String toString() {
		return "LinUCBHiddenHybridOnEmpiricalMeans";
	}

}
