/*
 * Same epsilon-style linear policy with a ridge-regularised squared error, but the weights are
 * fitted by one-example steps. Each round runs nbEpoch passes over every arm's stored history in
 * order.
 */
package thibault.simRelationalBandit;

import core.Env;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealVector;

import statistics.Distributions;

class EpsilonLinGradSto extends PolicyRelational  {

	public double epsilon;
	public double gradStep;
	public int nbEpoch;

	public EpsilonLinGradSto(double epsilon, double gradStep, int nbEpoch) {
		super();
		this.epsilon = epsilon;
		this.gradStep = gradStep;
		this.nbEpoch = nbEpoch;
	}
	public EpsilonLinGradSto() {
		super();
		this.epsilon = 0.9;
		this.gradStep = 0.001;
		// Defaults are epsilon 0.9, step 0.001 and five passes per round.
		this.nbEpoch = 5;
	}

	@Override
	public void updateScore () {
		Distributions d = new Distributions();
		double gamma = 1.0;
		boolean isExploitation = d.nextBoolean(this.epsilon);
		if (!isExploitation) {
			for (ArmRelational a : this.arms) {
				a.score = Env.random();
			}
			return;
		}
		for (ArmRelational a : this.arms) {
			a.score = a.thetaVec.dotProduct(a.CurrentContext);
		}
		return;
	}

	@Override
	public void updateArmParameters() {

		for(ArmRelational a : this.lastSelected) {
			a.sumRewards += a.lastReward;
			a.numberPlayed += 1;
			a.rewardsList.add(a.lastReward);
			a.contextList.add(new ArrayRealVector(a.CurrentContext));
		}
		// An arm with no stored rewards is not touched, not even by the lambda shrinkage.
		for(int i = 0; i < this.nbEpoch; i++) {
			for (ArmRelational a : this.arms) {
				for(int t = 0; t < a.rewardsList.size(); t++) {
					a.gradThetaVec = computeGradThetaVecSto(a, t);
					a.thetaVec = a.thetaVec.subtract(a.gradThetaVec.mapMultiply(this.gradStep));
				}
			}
		}
		this.nbIt++;
	}
	
	/**
	 * The one-example gradient is x*(theta·x - r) plus the whole lambda*theta term. An arm with n
	 * rewards is therefore shrunk n times per pass, by gradStep each time.
	 */
	public RealVector computeGradThetaVecSto(ArmRelational a, int t) {
		double r_at = 2*a.rewardsList.get(t)-1;
		RealVector x_at = a.contextList.get(t);
		RealVector theta_a = a.thetaVec;
		RealVector grad = x_at.mapMultiply(theta_a.dotProduct(x_at) - a.rewardsList.get(t));
		grad = grad.add(a.thetaVec.mapMultiply(a.lambda));
		return grad;
	}


	/**
	 * Sums the squared residuals plus lambda times each arm's squared norm, the objective these
	 * steps descend.
	 */
	public double evaluateF() {
		double val = 0;
		for (ArmRelational a : this.arms) {
			for(int i = 0; i < a.rewardsList.size(); i++) {
				val += Math.pow((a.thetaVec.dotProduct(a.contextList.get(i)) - a.rewardsList.get(i)),2);
				}
			val += a.lambda*a.thetaVec.getNorm()*a.thetaVec.getNorm();
		}
		return val;
	}

	public String toString () {return "EpsilonLinGradSto" + "_" + "epsilon=" + this.epsilon;}
}
