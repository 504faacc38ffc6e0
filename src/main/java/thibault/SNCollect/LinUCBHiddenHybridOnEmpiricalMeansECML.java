package thibault.SNCollect;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.RealVector;

/**
 * LinUCB hybrid policy on empirical mean contexts, with confidence offsets on
 * the mean context and a model rebuilt from all arms at each update.
 *
 */
class LinUCBHiddenHybridOnEmpiricalMeansECML extends PolicyContextPartiallyHidden {

	public double exploFactor;
	public double delta;

	public LinUCBHiddenHybridOnEmpiricalMeansECML(int sizeFeaturesCom, int sizeFeaturesInd, double regParam, double delta) {
		super(sizeFeaturesCom, sizeFeaturesInd, regParam);
		this.delta = delta;
	}

	@Override
	public void updateScores() {
		double det = new LUDecomposition(A0).getDeterminant();

		exploFactor = Math.sqrt(2*
				Math.log(Math.pow(det,0) * Math.pow(regParam, - sizeFeaturesCom / 2) / delta)) +  Math.sqrt(regParam);

		// Compute scores

		for (ArmContext a : arms) {
			// Arms with no observed context are ranked last, and the mean below never divides by
			// zero.
			if (a.numberObserved == 0) {// initialize score
				a.score = -2 * MAX_SCORE;
			} else {
				RealVector meanContext = a.sumFeaturesCom.mapDivide(a.numberObserved);
				// confidence offsets on the mean context
				RealVector barEpsilon = new ArrayRealVector(new double[sizeFeaturesCom]);
				RealVector tildeEpsilon = new ArrayRealVector(new double[sizeFeaturesCom]);

				// Both offsets have magnitude 0.02 * sqrt(ln(sqrt(2) * nbIt / delta) /
				// numberObserved). With nbIt 10, delta 0.1 and 4 observations, that is about
				// 0.022.
				for (int k = 0; k < sizeFeaturesCom; k++) {
					double multFactor = 0.01;
					tildeEpsilon.setEntry(k, multFactor * Math.signum(meanContext.getEntry(k)) * 2
							* Math.sqrt(1.0 / a.numberObserved * Math.log(Math.sqrt(2) * nbIt / delta)));
					// Taking the sign of beta makes this offset raise the mean-reward term.
					barEpsilon.setEntry(k, multFactor * Math.signum(beta.getEntry(k)) * 2
							* Math.sqrt(1.0 / a.numberObserved * Math.log(Math.sqrt(2) * nbIt / delta)));
				}

				a.score = (meanContext.add(barEpsilon)).dotProduct(beta) + exploFactor * Math
						.sqrt((meanContext.add(tildeEpsilon)).dotProduct(invA0.operate(meanContext.add(tildeEpsilon))));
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
			a.pastRewards.add(a.lastReward);
		}

		// Selected arms are updated first, so the rebuild from all arms includes this round's
		// rewards.
		initMatrix();
		for (ArmContext a : arms) {
			// we arbitrary give the average context for the empirical mean
			RealVector meanContext = a.sumFeaturesCom.mapDivide(Math.max(1, a.numberObserved));
			// Compute A and B
			if (a.numberPlayed != 0) {
				// Weighted by plays over Runcertainity: 3 plays with Runcertainity 0.5 add the
				// mean outer product 6 times.
				A0 = A0.add(meanContext.outerProduct(meanContext).scalarMultiply((1.0 * a.numberPlayed) / a.Runcertainity));
			}

			for (double r : a.pastRewards) {
				// Each reward gets the same 1 / Runcertainity weight, matching the play weight
				// given to A0.
				b0 = b0.add(meanContext.mapMultiply(r / a.Runcertainity));
			}
		}

		// Compute the new Beta
		invA0 = new LUDecomposition(A0).getSolver().getInverse();
		beta = invA0.operate(b0);

		nbIt++;

	}

	@Override
	public String toString() {
		return "LinUCBHiddenHybridOnEmpiricalMeansECML";
	}

}
