/*
 * Runs an epsilon-greedy bandit with one set of learned arm coordinates and a theta per arm. Each
 * update overwrites each selected arm's history with only its latest reward and context. It then
 * takes one stochastic gradient step on that sample for the arm's theta and, in turn, for every
 * arm's coords. evaluateF prints the loss over the stored samples, and updateScore recomputes
 * thetaVec before scoring, so scores use the current parameters.
 */
package thibault.simRelationalBandit;

import core.Env;

import java.util.ArrayList;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealVector;

import statistics.Distributions;

/**
 * Epsilon-greedy logistic bandit on learned arm embeddings, trained only on the
 * last observation of each selected arm.
 */
class EpsilonLogisitcEmbeddingsTest extends PolicyRelational {
	
	public double epsilon;
	public double gradStep;
	public boolean isSto;
	public int nbStepDescent;
	public int nbEpoch;
	public int weightCoords;
	public boolean isReinit;

	
	/**
	 * Only epsilon, gradStep and weightCoords are set here; the other fields keep their defaults.
	 */
	public EpsilonLogisitcEmbeddingsTest(double epsilon, double gradStep, 
			int weightCoords) {
		super();
		this.epsilon = epsilon;
		this.gradStep = gradStep;
		this.weightCoords = weightCoords;
	}
	
	
	
	@Override
	public void updateArmParameters() {
		for(ArmRelational a:this.lastSelected) {
			a.sumRewards += a.lastReward;
			a.numberPlayed ++;
			// Fresh lists replace the history, so at most one sample per arm is kept and t below
			// is always 0.
			a.rewardsList = new ArrayList<Double>();
			a.rewardsList.add(a.lastReward);
			a.contextList = new ArrayList<RealVector>();
			a.contextList.add(new ArrayRealVector(a.CurrentContext));
		}
		
		
		for(ArmRelational a:this.lastSelected) {
			int t = a.rewardsList.size()-1; // last index ( last observation )
			a.gradTheta = computeGradThetaSto(a, t);
			a.theta = (a.theta - (gradStep)*a.gradTheta);
			// Updates run in list order, so each arm's gradient sees distances already moved by
			// earlier arms in this loop.
			for(ArmRelational b:arms) {
				b.gradCoords = computeGradCoordsSto(a,t,b);
				b.coords  = (b.coords.subtract(b.gradCoords.mapMultiply(gradStep)));
			}
		}

		
		System.out.println(this.nbIt+"  "+evaluateF());
		this.nbIt++;
	}

	
	@Override
	public void updateScore() {
		Distributions d = new Distributions();
		double gamma = 1;
		// When nextBoolean(epsilon) is false, each arm gets a random score; otherwise the score is
		// thetaVec, refreshed just before, dotted with the current context.
		boolean isExploitation = d.nextBoolean(epsilon);
		// epsilon greedy
		if(!isExploitation) {
			for(ArmRelational a:arms){
				a.score=Env.random();
			}
			return;
		}
		else {
			for(ArmRelational a:arms){
				this.computeThetaVec(a);
				a.score=(a.thetaVec.dotProduct(a.CurrentContext));
				}
			}
		
	}
	
	// stochastic gradient descent on sample (t)
	
	public double computeGradThetaSto(ArmRelational a,int t){
		// Derivative of log(1+exp(-r*s)) with respect to theta; r=1 and s=0 give -0.5.
		double grad = (-1*a.rewardsList.get(t))/(1+Math.exp(a.rewardsList.get(t)*thetaaTXat(a, t)));
		return grad;
		}
	
	// usual version
	public double computeGradTheta(ArmRelational a){
		double grad=0;
		for(int t=0;t<a.rewardsList.size();t++) {
			grad += computeGradThetaSto(a,t);
		}
		return grad;
		}
	
	// stochastic gradient descent on sample (t)
		// a is observed arm => only usefull coords ar the one of context
	public RealVector computeGradCoordsSto(ArmRelational a, int t, ArmRelational b){
		RealVector grad = new ArrayRealVector(new double[a.sizeSpace]);
		switch(this.weightCoords) {
		case 0:
			
			if (a.Id == b.Id) {
				for(ArmRelational c:arms) {
					if(c.Id != a.Id) {
						// A zero context entry makes the term zero, so it is skipped without
						// computing the distance.
						if(a.contextList.get(t).getEntry(c.Id)!= 0) {
							// usefull Zab only if Xat_b is non zero		
							RealVector Zac = c.coords.subtract(a.coords).mapDivide(Math.pow(dab(a,c), 4));
							double d = (2*a.contextList.get(t).getEntry(c.Id));
							grad = grad.add(Zac.mapMultiply(d));
					}}
					}
				double d = (-1*a.rewardsList.get(t))/(1+Math.exp(a.rewardsList.get(t)*thetaaTXat(a,t)));
				grad = grad.mapMultiply(d);
			}
			else {
				RealVector Zab = b.coords.subtract(a.coords).mapDivide(Math.pow(dab(a,b), 4));
				// Off-diagonal case: 2*x_b*r/(1+exp(r*s)) times (z_b-z_a)/d^4, which is the
				// derivative of the pair weight 1/d^2 at z_b.
				double d = 2* a.contextList.get(t).getEntry(b.Id)*a.rewardsList.get(t)/(1+Math.exp(a.rewardsList.get(t)*thetaaTXat(a,t)));
				grad = Zab.mapMultiply(d);
			}
			break;
			
		case 1:
			if (a.Id == b.Id) {
				for(ArmRelational c:arms) {
					if(c.Id != a.Id) {
						if(a.contextList.get(t).getEntry(c.Id)!=0) {
					RealVector Zac = c.coords.subtract(a.coords).mapMultiply(Math.exp(-1*Math.pow(dab(a,c), 2)));
					double d = (2*a.contextList.get(t).getEntry(c.Id));
					grad = grad.add(Zac.mapMultiply(d));
					}}}
				double d = (-1*a.rewardsList.get(t))/(1+Math.exp(a.rewardsList.get(t)*thetaaTXat(a,t)));
				grad = grad.mapMultiply(d);
			}
			else {
				RealVector Zab = b.coords.subtract(a.coords).mapMultiply(Math.exp(-1*Math.pow(dab(a,b), 2)));
				double d = 2* a.contextList.get(t).getEntry(b.Id)*a.rewardsList.get(t)/(1 + Math.exp(a.rewardsList.get(t)*thetaaTXat(a,t)));
				grad = Zab.mapMultiply(d);
			}
			break;
			
		default:
			break;
		}
		return grad;
	}
	
	
	
	// usual versions
	
	public RealVector computeGradCoords(ArmRelational a){
		// Sums, over every arm b and its stored samples, the effect on a's coords; with
		// single-sample histories that is at most one term per arm.
		RealVector grad = new ArrayRealVector(new double[a.sizeSpace]);
		for(ArmRelational b:arms) {
			for(int t=0;t<b.rewardsList.size();t++) {
				grad = grad.add(computeGradCoordsSto(b,t,a));
			}
		}
		return grad;
		}
	
	
	

	//for reminder a is from arms, Context is different for each arms
	public double thetaaTXat(ArmRelational a, int t) {
		double d=0;
		switch (this.weightCoords) {

		case (0):
			for(ArmRelational b:arms) {
				if(a!=b){
				d += (1/Math.pow(dab(a, b),2))*a.contextList.get(t).getEntry(b.Id);
				}
				else { // theta_aa is different from theta_ab 
					d += a.theta;
				}
			}
			break;
		case (1):
			for(ArmRelational b:arms) {
				if(a!=b){
				d += (Math.exp(-1*Math.pow(dab(a, b),2)))*a.contextList.get(t).getEntry(b.Id);
				}
				else { // theta_aa is different from theta_ab 
					d += a.theta;
				}
			}
			break;
		}
		return d;
	}
	
	
	

	public void computeThetaVec(ArmRelational a) {
		// Index b.Id gets the distance weight for each other arm b and a.Id gets theta, so Ids
		// must be valid indexes into thetaVec.
		switch (this.weightCoords) {
		case (0):
			for(ArmRelational b:arms) {
				if (a.Id != b.Id) { // different features for theta_aa
					a.thetaVec.setEntry(b.Id,1/Math.pow(dab(a, b),2));
				} else {a.thetaVec.setEntry(a.Id, a.theta);}
			}
			
			break;
		case (1):
			for(ArmRelational b:arms) {
				if (a.Id != b.Id) {
					a.thetaVec.setEntry(b.Id,Math.exp(-1*Math.pow(dab(a, b),2)));
				} else {a.thetaVec.setEntry(a.Id, a.theta);}
			}
			break;
		}
	}
	
	

	
	public double dab(ArmRelational a,ArmRelational b) {
		return (a.coords.subtract(b.coords).getNorm());
	}
	

	
	/**
	 * Sum of log(1+exp(-r*thetaVec·x)) over each arm's stored samples, which for a selected arm is
	 * only its latest one.
	 */
	public double evaluateF() {
		double val=0;
		for(ArmRelational a:arms) {
			this.computeThetaVec(a);
			for(int t=0;t<a.rewardsList.size();t++){
				
				double r_at = a.rewardsList.get(t);
				RealVector x_at = a.contextList.get(t);
				RealVector theta_a = a.thetaVec;
				val += Math.log(1+ Math.exp(-r_at*theta_a.dotProduct(x_at)));

			}
			
		}
		return val;
	}
	@Override
	public String toString() {
		return "EpsilonLogisitcEmbeddingsTest_epsilon="+epsilon;
	}
}
