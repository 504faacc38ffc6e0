/*
 * Epsilon-greedy linear bandit policy whose per-arm weights are refitted by full-batch gradient
 * descent on a ridge objective. updateScore either randomizes every score or scores each arm by
 * its weights against its current context. updateArmParameters records the selected arms' rewards,
 * then runs nbStepDescent descent steps over every arm's history.
 */
package thibault.simRelationalBanditSecondVersion;

import core.Env;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealVector;

import statistics.Distributions;

// here we test the computing of a gradient instead of using ridge to find thetaVec

class EpsilonLinGrad extends PolicyRelational{


	public  double epsilon;
	public  double gradStep;
	public int nbStepDescent;

	public EpsilonLinGrad(double epsilon,double gradStep,int nbStepDescent){
		this.epsilon=epsilon;
		this.nbStepDescent=nbStepDescent;
		this.gradStep=gradStep;
	}

	public EpsilonLinGrad(){
		this.epsilon=0.9;
		this.nbStepDescent=1000;
		this.gradStep=0.001;
	}


	@Override
	public void updateScore(){
		Distributions d=new Distributions();
		double gamma=1;
		boolean isExploitation=d.nextBoolean(epsilon);
		if(isExploitation==false){
			for(ArmRelational a:arms) {
				a.score= Env.random();
			}
			return;
		}
		for(ArmRelational a:arms){
			a.score=a.thetaVec.dotProduct(a.CurrentContext);
		}
	}


	@Override
	public void updateArmParameters(){

		for(ArmRelational a:lastSelected) {
			a.sumRewards+=a.lastReward;
			a.numberPlayed++;
			a.rewardsList.add(a.lastReward);
			// Stores a copy, so the history does not share the vector held in CurrentContext.
			a.contextList.add(new ArrayRealVector(a.CurrentContext));
		}

		for(int i=0;i<nbStepDescent;i++) {
			for(ArmRelational a:arms) {
				a.gradThetaVec=computeGradThetaVec(a);
				a.thetaVec=a.thetaVec.subtract(a.gradThetaVec.mapMultiply(gradStep));
			}
		}
		nbIt++;
	}

	/**
	 * Sums x(θ·x − r) over the arm's history and adds λθ, which is half the gradient of that arm's
	 * part of evaluateF. Example: θ=[1,0], x=[1,2], r=0.5 and λ=1 give residual 0.5 and grad
	 * [1.5,1]; with gradStep 0.001, θ becomes [0.9985,−0.001].
	 */
	public RealVector computeGradThetaVec(ArmRelational a) {
		RealVector grad=new ArrayRealVector(new double[a.sizeFeatures]);
		for(int i=0;i<a.rewardsList.size();i++) {
			grad=grad.add(a.contextList.get(i).mapMultiply(a.thetaVec.dotProduct(a.contextList.get(i))-a.rewardsList.get(i))); 
		}
		grad=grad.add(a.thetaVec.mapMultiply(a.lambda));
		return grad;
	}

	public double evaluateF(){
		double val=0;
		for(ArmRelational a:arms) {
			for(int i=0;i<a.rewardsList.size();i++) {
				val+=Math.pow(a.thetaVec.dotProduct(a.contextList.get(i))-a.rewardsList.get(i),2);
			}
			val+=a.lambda*a.thetaVec.getNorm()*a.thetaVec.getNorm();
		}
		return val;
	}

	@Override
	public String toString(){
		return "EpsilonLinGrad_epsilon="+this.epsilon;
	}

}
