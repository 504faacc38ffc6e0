/*
 * Epsilon-style linear policy in which each arm keeps a weight vector fitted by full-batch
 * gradient descent on a ridge-regularised squared error over its own stored rewards and contexts.
 * Each arm's score is either random or the dot product of that vector with the current context.
 */
package thibault.simRelationalBandit;

import core.Env;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealVector;

import statistics.Distributions;

class EpsilonLinGrad extends PolicyRelational  {

	public double epsilon;
	public double gradStep;
	public int nbStepDescent;

	public EpsilonLinGrad(double epsilon, double gradStep, int nbStepDescent) {
		super();
		this.epsilon = epsilon;
		this.nbStepDescent = nbStepDescent;
		this.gradStep = gradStep;

	}
	public EpsilonLinGrad() {
		super();
		this.epsilon = 0.9;
		this.nbStepDescent = 1000;
		this.gradStep = 0.001;
	}

	@Override
	public void updateScore () {
		Distributions d = new Distributions();
		double gamma = 1.0;
		// When the draw is false, every arm gets a random score and the linear scores are skipped.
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
			// Stores a copy of the context, so later changes to CurrentContext leave the history
			// intact.
			a.contextList.add(new ArrayRealVector(a.CurrentContext));
		}

		// Every arm, played or not, takes nbStepDescent steps over its whole history each round.
		for(int i = 0; i < this.nbStepDescent; i++) {
			for (ArmRelational a : this.arms) {
				a.gradThetaVec = computeGradThetaVec(a);
				a.thetaVec = a.thetaVec.subtract(a.gradThetaVec.mapMultiply(this.gradStep));
			}
		}
		this.nbIt++;
	}

	public RealVector computeGradThetaVec(ArmRelational a) {
		// Returns the sum of x*(theta·x - r) plus lambda*theta, which is half the gradient of
		// evaluateF. With theta=(1,0), x=(2,1) and r=1, the residual is 1 and the data term is
		// (2,1).
		RealVector grad = new ArrayRealVector(new double[a.sizeFeatures]);
		for(int i = 0; i < a.rewardsList.size(); i++) {
			grad = grad.add(a.contextList.get(i).mapMultiply(a.thetaVec.dotProduct(a.contextList.get(i)) - a.rewardsList.get(i)));
		}
		grad = grad.add(a.thetaVec.mapMultiply(a.lambda));
		return grad;
	}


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

	public String toString () {return "EpsilonLinGrad" + "_" + "epsilon=" + this.epsilon;}
}
