package thibault.SNCollect;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;

/**
 * Hybrid LinUCB (shared model on the common context z, one model per arm on its individual
 * features x) on the partially hidden context of LinUCBHidden. The individual features are
 * constant (x = 1 of size sizeFeaturesInd: the arm's own bias). Each arm keeps A^-1, B, b; the
 * shared model is beta = A0^-1 b0 and the arm's theta = A^-1 (b - B beta).
 */
class LinUCBHiddenHybrid extends LinUCBHidden {

	public LinUCBHiddenHybrid(int sizeFeaturesCom, int sizeFeaturesInd, double regParam, double delta) {
		super(sizeFeaturesCom, sizeFeaturesInd, regParam, delta);
	}

	@Override
	double ucb(ArmContext a) {
		RealVector z = context(a);
		RealVector x = new ArrayRealVector(sizeFeaturesInd, 1.0);
		RealVector ax = a.AArmInverse.operate(x);
		RealVector v = a.BArm.transpose().operate(ax);
		RealVector a0z = invA0.operate(z);
		double s = z.dotProduct(a0z) - 2 * a0z.dotProduct(v) + x.dotProduct(ax) + v.dotProduct(invA0.operate(v));
		return z.dotProduct(beta) + x.dotProduct(a.thetaArm) + exploFactor * Math.sqrt(Math.max(s, 0));
	}

	@Override
	void learn(ArmContext a, RealVector z) {
		RealVector x = new ArrayRealVector(sizeFeaturesInd, 1.0);
		RealMatrix bta = a.BArm.transpose().multiply(a.AArmInverse);
		A0 = A0.add(bta.multiply(a.BArm));
		b0 = b0.add(bta.operate(a.bArm));
		// A += x x^T, through its inverse (Sherman-Morrison)
		RealVector ax = a.AArmInverse.operate(x);
		a.AArmInverse = a.AArmInverse.subtract(ax.outerProduct(ax).scalarMultiply(1 / (1 + x.dotProduct(ax))));
		a.BArm = a.BArm.add(x.outerProduct(z));
		a.bArm = a.bArm.add(x.mapMultiply(a.lastReward));
		bta = a.BArm.transpose().multiply(a.AArmInverse);
		A0 = A0.add(z.outerProduct(z)).subtract(bta.multiply(a.BArm));
		b0 = b0.add(z.mapMultiply(a.lastReward)).subtract(bta.operate(a.bArm));
	}

	@Override
	public void updateParameters() {
		super.updateParameters();
		for (ArmContext a : arms) {
			a.thetaArm = a.AArmInverse.operate(a.bArm.subtract(a.BArm.operate(beta)));
		}
	}

	@Override
	public String toString() {
		return "LinUCBHiddenHybrid";
	}
}
