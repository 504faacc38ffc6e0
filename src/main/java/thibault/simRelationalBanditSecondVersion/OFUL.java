package thibault.simRelationalBanditSecondVersion;

import java.util.HashMap;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;

/**
 * OFUL on each arm's relational context: every arm has its own ridge estimate
 * thetaVec = A^-1 b, with A = lambda I + sum x x^T and b = sum r x over its plays, and is scored
 * thetaVec·x + alpha sqrt(x^T A^-1 x), where
 * alpha = sqrt(lambda)S + R sqrt(2 log(1/delta) + d log(1 + nL/(lambda d))) for its n plays.
 */
public class OFUL extends PolicyRelational {
	public double S;
	public double L;
	public double R;
	public double delta;
	public HashMap<ArmRelational, RealMatrix> invA;
	public HashMap<ArmRelational, RealVector> b;

	public OFUL() {
		this.S = 1.0;
		this.L = 1.0;
		this.R = 0.1;
		this.delta = 0.05;
		this.invA = new HashMap<ArmRelational, RealMatrix>();
		this.b = new HashMap<ArmRelational, RealVector>();
	}

	@Override
	public void updateScore() {
		for (ArmRelational a : arms) {
			if (a.numberPlayed == 0) {
				a.score = MAX_SCORE;
			} else {
				int d = a.sizeFeatures;
				double alpha = Math.sqrt(a.lambda) * S
						+ R * Math.sqrt(2 * Math.log(1 / delta) + d * Math.log(1 + a.numberPlayed * L / (a.lambda * d)));
				RealVector x = a.CurrentContext;
				a.score = a.thetaVec.dotProduct(x) + alpha * Math.sqrt(x.dotProduct(invA.get(a).operate(x)));
			}
		}
	}

	@Override
	public void updateArmParameters() {
		for (ArmRelational a : lastSelected) {
			RealVector x = a.CurrentContext;
			if (!invA.containsKey(a)) {
				invA.put(a, MatrixUtils.createRealIdentityMatrix(a.sizeFeatures).scalarMultiply(1 / a.lambda));
				b.put(a, new ArrayRealVector(a.sizeFeatures));
			}
			// Sherman-Morrison: (A + x x^T)^-1 = A^-1 - A^-1 x x^T A^-1 / (1 + x^T A^-1 x)
			RealVector Ax = invA.get(a).operate(x);
			invA.put(a, invA.get(a).subtract(Ax.outerProduct(Ax).scalarMultiply(1 / (1 + x.dotProduct(Ax)))));
			b.put(a, b.get(a).add(x.mapMultiply(a.lastReward)));
			a.thetaVec = invA.get(a).operate(b.get(a));
		}
		super.updateArmParameters();
	}

	@Override
	public void reinitPolicy() {
		super.reinitPolicy();
		invA.clear();
		b.clear();
	}

	@Override
	public String toString() {
		return "OFUL";
	}
}
