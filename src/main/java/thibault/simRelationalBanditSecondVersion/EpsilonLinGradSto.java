/*
 * Epsilon-greedy linear policy that updates its weights one stored example at a time. Each epoch
 * visits every arm and every example in recording order and takes one gradient step per example.
 * The exploration branch and the linear scoring match the batch variant.
 */
package thibault.simRelationalBanditSecondVersion;

import core.Env;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealVector;

import statistics.Distributions;

// the gradient is computed on one example at a time, going through all stored examples each epoch


class EpsilonLinGradSto extends PolicyRelational{


	public  double epsilon;
	public  double gradStep;
	public int nbEpoch;

	public EpsilonLinGradSto(double epsilon,double gradStep,int nbEpoch){
		this.epsilon=epsilon;
		this.gradStep=gradStep;
		this.nbEpoch=nbEpoch;
	}

	public EpsilonLinGradSto(){
		this.epsilon=0.9;
		this.gradStep=0.001;
		this.nbEpoch=5;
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

		// Every arm is refitted, including those not selected this round, so each round costs
		// nbEpoch times the total number of stored examples.
		for(int i=0;i<nbEpoch;i++)
			for(ArmRelational a:arms) {
				for(int t=0;t<a.rewardsList.size();t++) {
					a.gradThetaVec=computeGradThetaVecSto(a,t);
					a.thetaVec=a.thetaVec.subtract(a.gradThetaVec.mapMultiply(gradStep));
				}
			}
		nbIt++;
	}

	public RealVector computeGradThetaVecSto(ArmRelational a,int t) {
		double r_at=2.0*a.rewardsList.get(t)-1.0;
		RealVector x_at=a.contextList.get(t); 
		RealVector theta_a=a.thetaVec;

		RealVector grad=x_at.mapMultiply(theta_a.dotProduct(x_at)-a.rewardsList.get(t));
		// The ridge term λθ is added on every example, so one epoch over n examples applies it n
		// times. Example: θ=[1,0], x=[1,2], r=0.5 and λ=1 give grad [1.5,1].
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
		return "EpsilonLinGradSto_epsilon="+this.epsilon;
	}

}
