package thibault.simBandit;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;

/**
 * LinUCB (OFUL) where each arm's context is the empirical mean of its observed contexts.
 * Every past reward of an arm is regressed on the arm's current context, so that
 * A = lambda I + sum_a n_a x_a x_a^T and b = sum_a (sum of rewards of a) x_a.
 * The confidence width is sqrt(lambda)S + R sqrt(2 log(1/delta) + d log(1 + nL/(lambda d))),
 * with S a bound on |beta|, L on the contexts, R the reward noise and n the number of plays.
 */
public class LinUCBEmpiricalMeanContext extends Policy {
	public int d;
	public double S;
	public double L;
	public double R;
	public double lambda;
	public double delta;
	public boolean unplayedFirst;
	public RealMatrix invA;
	public RealVector beta;
	public int nbPlays;

	public LinUCBEmpiricalMeanContext(int d, double S, double L, double R) {
		super();
		this.d = d;
		this.S = S;
		this.L = L;
		this.R = R;
		this.lambda = 1.0;
		this.delta = 0.05;
		this.unplayedFirst = true;
		reinitPolicy();
	}

	/**
	 * Context the regression uses for arm a, null while it is unknown.
	 */
	public RealVector context(Arm a) {
		if (a.nbObserved == 0)
			return null;
		return a.sumContexts.mapDivide(a.nbObserved);
	}

	@Override
	public void updateScore() {
		double alpha = Math.sqrt(lambda) * S
				+ R * Math.sqrt(2 * Math.log(1 / delta) + d * Math.log(1 + nbPlays * L / (lambda * d)));
		for (Arm a : arms) {
			RealVector x = context(a);
			if (x == null || (unplayedFirst && a.numberPlayed == 0)) {
				a.score = MAX_SCORE;
			} else {
				a.score = beta.dotProduct(x) + alpha * Math.sqrt(x.dotProduct(invA.operate(x)));
			}
		}
	}

	@Override
	public void updateArmParameter() {
		updateCounts();
		RealMatrix A = MatrixUtils.createRealIdentityMatrix(d).scalarMultiply(lambda);
		RealVector b = new ArrayRealVector(d);
		nbPlays = 0;
		for (Arm a : arms) {
			RealVector x = context(a);
			if (x != null && a.numberPlayed > 0) {
				A = A.add(x.outerProduct(x).scalarMultiply(a.numberPlayed));
				b = b.add(x.mapMultiply(a.sumRewards));
				nbPlays += a.numberPlayed;
			}
		}
		invA = new LUDecomposition(A).getSolver().getInverse();
		beta = invA.operate(b);
	}

	@Override
	public void select(int nbToSelect) {
		selectBest(nbToSelect);
	}

	@Override
	public void reinitPolicy() {
		reinitCounts();
		invA = MatrixUtils.createRealIdentityMatrix(d).scalarMultiply(1 / lambda);
		beta = new ArrayRealVector(d);
		nbPlays = 0;
	}

	@Override
	public String toString() {
		return "LinUCBEmpiricalMeanContext";
	}
}
