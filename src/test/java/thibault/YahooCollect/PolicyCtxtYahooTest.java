/*
 * Drives two Yahoo contextual policies through shared helpers that register arms, offer a named
 * subset, set the feature vector, score and select. Optimal must take the offered arm with the
 * best true score. ProbitUCB must weigh mean against uncertainty and apply its posterior update
 * after a click.
 */
package thibault.YahooCollect;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.HashSet;
import java.util.List;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.MatrixUtils;
import org.junit.jupiter.api.Test;

class PolicyCtxtYahooTest {

	/**
	 * The arm is appended to arms and its name to armsNames, which keeps the two lists in step.
	 */
	static ArmContextYahoo arm(PolicyCtxtYahoo p, String name) {
		ArmContextYahoo a = new ArmContextYahoo(name, p.sizeFeaturesInd, 1);
		p.arms.add(a);
		p.armsNames.add(name);
		return a;
	}

	static void offer(PolicyCtxtYahoo p, double[] x, String... names) {
		p.possibleArmsNames = new HashSet<String>(List.of(names));
		p.featuresVect = new ArrayRealVector(x);
		p.updateScores();
		// possibleArmsNames limits which arms can be chosen, so an arm left out of the offer is
		// not picked even when its score is higher.
		p.select(p.arms.size());
	}

	@Test
	void optimalPicksTheBestTrueScoreAmongOfferedArms() {
		Optimal p = new Optimal(2);
		ArmContextYahoo a = arm(p, "a");
		ArmContextYahoo b = arm(p, "b");
		ArmContextYahoo c = arm(p, "c");
		a.thetaArmStar = new ArrayRealVector(new double[] {1, 0});
		b.thetaArmStar = new ArrayRealVector(new double[] {0, 1});
		c.thetaArmStar = new ArrayRealVector(new double[] {5, 5});
		// With x = (0.2, 0.8), a scores 0.2 and b scores 0.8, so b wins. c would score 5 but is
		// not offered. With (0.9, 0.1), a's 0.9 beats b's 0.1.
		offer(p, new double[] {0.2, 0.8}, "a", "b");
		assertSame(b, p.lastSelected);
		offer(p, new double[] {0.9, 0.1}, "a", "b");
		assertSame(a, p.lastSelected);
	}

	@Test
	void probitUCBTradesMeanForUncertaintyAndUpdatesItsPosterior() {
		double[] x = {1, 0};
		// a: mean 0.5, variance 1; b: mean 0, variance 2 along x
		for (double explo : new double[] {2, 0.1}) {
			ProbitUCB p = new ProbitUCB(2, 1, explo);
			ArmContextYahoo a = arm(p, "a");
			ArmContextYahoo b = arm(p, "b");
			a.thetaArm = new ArrayRealVector(new double[] {0.5, 0});
			b.AArm = MatrixUtils.createRealIdentityMatrix(2).scalarMultiply(2);
			offer(p, x, "a", "b");
			// With explo 2, b's 2·√2 ≈ 2.83 beats a's 0.5 + 2 = 2.5. With explo 0.1, a's 0.6 beats
			// b's ≈ 0.141.
			assertEquals(explo * Math.sqrt(2), b.score, 1e-12);
			assertSame(explo == 2 ? b : a, p.lastSelected);
		}
		// one click with x^T Sigma x = 3 and x.mu = 0: alpha = phi(0)/Phi(0)/2, delta = alpha^2
		ProbitUCB p = new ProbitUCB(3, 1);
		ArmContextYahoo a = arm(p, "a");
		offer(p, new double[] {1, 1, 1}, "a");
		a.lastReward = 1;
		p.updateParameters();
		// φ(0) = 1/√(2π) and Φ(0) = 1/2, so φ/Φ = √(2/π) ≈ 0.798 and alpha ≈ 0.399. Since Sigma·x
		// = (1,1,1), the mean moves by alpha on each coordinate. Each diagonal entry of AArm drops
		// by alpha², and the off-diagonal entries become −alpha².
		double alpha = Math.sqrt(2 / Math.PI) / 2;
		assertArrayEquals(new double[] {alpha, alpha, alpha}, a.thetaArm.toArray(), 1e-12);
		assertEquals(1 - alpha * alpha, a.AArm.getEntry(0, 0), 1e-12);
		assertEquals(-alpha * alpha, a.AArm.getEntry(0, 1), 1e-12);
		assertEquals(1, a.numberPlayed);
	}
}
