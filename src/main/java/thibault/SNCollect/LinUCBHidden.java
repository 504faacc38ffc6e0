package thibault.SNCollect;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.RealVector;

/**
 * LinUCB on the partially hidden common context: an arm observed at this iteration is scored,
 * and learnt from, on its current context, another one on the mean of its observed contexts
 * (zero if it was never observed). Unplayed arms first when unplayedFirst.
 */
class LinUCBHidden extends PolicyContextPartiallyHidden {

	public double exploFactor;
	public double delta;
	public boolean unplayedFirst = true;

	public LinUCBHidden(int sizeFeaturesCom, int sizeFeaturesInd, double regParam, double delta) {
		super(sizeFeaturesCom, sizeFeaturesInd, regParam);
		this.delta = delta;
	}

	/**
	 * The context the policy uses for arm a at this iteration.
	 */
	RealVector context(ArmContext a) {
		if (observedArms.contains(a)) {
			return a.featuresCom;
		}
		return (a.numberObserved > 0) ? a.sumFeaturesCom.mapDivide(a.numberObserved) : new ArrayRealVector(sizeFeaturesCom);
	}

	/**
	 * Upper confidence bound of the reward of arm a.
	 */
	double ucb(ArmContext a) {
		RealVector x = context(a);
		return x.dotProduct(beta) + exploFactor * Math.sqrt(x.dotProduct(invA0.operate(x)));
	}

	@Override
	public void updateScores() {
		// the same factor as LinUCBHiddenHybridOnEmpiricalMeans
		exploFactor = Math.sqrt(1 + 1.0 / (1.0 * nbIt))
				* Math.sqrt(sizeFeaturesCom * Math.log((1 + (nbIt * arms.size()) / regParam) / delta)) + Math.sqrt(regParam);
		for (ArmContext a : arms) {
			a.score = (unplayedFirst && a.numberPlayed == 0) ? 2 * MAX_SCORE : ucb(a);
		}
	}

	/**
	 * Adds the last reward of arm a, played on context x, to the model.
	 */
	void learn(ArmContext a, RealVector x) {
		A0 = A0.add(x.outerProduct(x));
		b0 = b0.add(x.mapMultiply(a.lastReward));
	}

	@Override
	public void updateParameters() {
		for (ArmContext a : lastSelected) {
			a.numberPlayed++;
			a.sumRewards += a.lastReward;
			a.sumProdRewards += a.lastReward * a.lastReward;
			learn(a, context(a));
		}
		invA0 = new LUDecomposition(A0).getSolver().getInverse();
		beta = invA0.operate(b0);
		nbIt++;
	}

	@Override
	public String toString() {
		return "LinUCBHidden";
	}
}
