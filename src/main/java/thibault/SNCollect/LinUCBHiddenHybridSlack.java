/*
 * Scores arms with a hybrid LinUCB rule that splits each arm's plays into observed ones (n1, S1),
 * where a context was seen, and unobserved ones (n2, S2), and derives N1, N2, N3 and S3 from them.
 * updateParameters folds the last selected arms' rewards into these counts, adjusts the shared A0
 * and b0, then refits beta and every arm's thetaArm. updateScores reads the same fields and uses a
 * different formula depending on whether the arm is in observedArms.
 */
package thibault.SNCollect;

import org.apache.commons.math3.linear.LUDecomposition;

/**
 * LinUCB hybrid policy for partially hidden contexts, separating plays with
 * and without an observed context.
 *
 */
class LinUCBHiddenHybridSlack extends PolicyContextPartiallyHidden {

	public double exploFactor;
	public double delta;

	public LinUCBHiddenHybridSlack(int sizeFeaturesCom, int sizeFeaturesInd, double regParam, double delta) {
		super(sizeFeaturesCom, sizeFeaturesInd, regParam);
		this.delta = delta;
	}

	@Override
	public void updateScores() {
		// The exploration width is fixed at 1.96, the two-sided 95% normal quantile, so delta and
		// nbIt are not used in scoring.
		exploFactor = 1.96;

		// Compute scores
		for (ArmContext a : arms) {
			// Unplayed arms get a large score, and continue skips the formulas below, which divide
			// by N1 and N3.
			if (a.numberPlayed == 0) {// initialize score
				a.score = 2 * MAX_SCORE;
				continue;
			}
			// Observed arms are scored from featuresCom minus the played-context sum scaled by
			// N2/(N1*N3). The other arms use only the played-context sum scaled by
			// (N2-n2)/(N1*N3).
			if (observedArms.contains(a)) {
				a.score = (a.S1 + a.S2) / a.N1 - (a.n2 * a.S3) / (a.N1 * a.N3)
						+ (a.featuresCom.subtract(a.sumFeaturesComOnPlayed.mapMultiply(a.N2 / (a.N1 * a.N3)))).dotProduct(beta)
						+ exploFactor * Math.sqrt(a.N2 / (a.N1 * a.N3) + (a.featuresCom
								.subtract(a.sumFeaturesComOnPlayed.mapMultiply(a.N2 / (a.N1 * a.N3))))
										.dotProduct(invA0.operate(
												a.featuresCom.subtract(a.sumFeaturesComOnPlayed.mapMultiply(a.N2 / (a.N1 * a.N3))))));
			} else {
				a.score = (a.S1 + a.S2) / a.N1 + ((a.N1 - a.n2) * a.S3) / (a.N1 * a.N3)
						+ a.sumFeaturesComOnPlayed.mapMultiply((a.N2 - a.n2) / (a.N1 * a.N3)).dotProduct(beta) + exploFactor * Math
								.sqrt((a.N1 + a.N2 - 2 * a.n2) / (a.N1 * a.N3) + ((a.sumFeaturesComOnPlayed.mapMultiply((a.N2 - a.n2) / (a.N1 * a.N3)))
										.dotProduct(invA0.operate(a.sumFeaturesComOnPlayed.mapMultiply((a.N2 - a.n2) / (a.N1 * a.N3))))));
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

			if (observedArms.contains(a)) {
				double nTemp = 1.0 / (a.N1) * (a.N2 / a.N3 - 1);
				double nTemp1;
				// the update is different when we have an observation before the play
				nTemp1 = (a.N2 * (a.S1 + a.S2)) / (a.N1 * a.N3) * a.S1 - (a.n2 * a.S2) / (a.N1 * a.N3);
				// This adds the term built from the counts before this play. After the counts and
				// sumFeaturesComOnPlayed change, the line further down subtracts the term for the
				// new counts, so the arm's term is replaced rather than stacked.
				A0 = A0.add(a.sumFeaturesComOnPlayed.outerProduct(a.sumFeaturesComOnPlayed).scalarMultiply(nTemp));
				b0 = b0.add(a.sumFeaturesComOnPlayed.mapMultiply(nTemp1));
				a.n1++;
				a.S1 += a.lastReward;
				// update the hyperparameters
				a.N1 = a.n1 + a.n2 + 1.0 / a.priorVarianceTheta;
				a.N2 = a.n2 + 1.0 / a.priorVarianceGamma;
				a.N3 = a.N2 - a.n2 * a.n2 / a.N1;
				a.S3 = a.S2 - a.n2 * (a.S1 + a.S2) / a.N1;
				// keep track of the mean features
				a.sumFeaturesComOnPlayed = a.sumFeaturesComOnPlayed.add(a.featuresCom);

				// We take into account the update of the observation
				nTemp = 1.0 / (a.N1) * (a.N2 / a.N3 - 1);
				nTemp1 = (a.N2 * (a.S1 + a.S2)) / (a.N1 * a.N3) * a.S1 - (a.n2 * a.S2) / (a.N1 * a.N3);
				A0 = A0.add(a.featuresCom.outerProduct(a.featuresCom))
						.subtract(a.sumFeaturesComOnPlayed.outerProduct(a.sumFeaturesComOnPlayed).scalarMultiply(nTemp));
				b0 = b0.add(a.featuresCom.mapMultiply(a.lastReward)).subtract(a.sumFeaturesComOnPlayed.mapMultiply(nTemp1));
				// Prints the arm's current score and name for each observed play.
				System.out.println("Obs " + a.score + "   " + a.getName());
			} else {
				// An unobserved play only moves n2 and S2; A0 and b0 are left unchanged.
				a.n2++;
				a.S2 += a.lastReward;

			}
			// Runs in both branches so N1..S3 match the new counts. For example, with n1=1, n2=2
			// and both prior variances 1: N1=4, N2=3, N3=3-4/4=2.
			a.N1 = a.n1 + a.n2 + 1.0 / a.priorVarianceTheta;
			a.N2 = a.n2 + 1.0 / a.priorVarianceGamma;
			a.N3 = a.N2 - a.n2 * a.n2 / a.N1;
			a.S3 = a.S2 - a.n2 * (a.S1 + a.S2) / a.N1;
		}

		// Compute the new Beta
		invA0 = new LUDecomposition(A0).getSolver().getInverse();
		// beta solves A0·beta = b0 through invA0, which updateScores also reuses for the width
		// term.
		beta = invA0.operate(b0);

		// compute the individual part
		for (ArmContext a : arms) {
			// Every arm, not only the selected ones, gets thetaArm from its own AArmInverse, bArm
			// and BArm after removing the part explained by the shared beta.
			a.thetaArm = a.AArmInverse.operate(a.bArm.subtract(a.BArm.operate(beta)));
		}

		nbIt++;

	}

	@Override
	public String toString() {
		return "LinUCBHiddenHybridSlack";
	}

}
