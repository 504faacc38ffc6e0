/*
 * Epsilon-style policy whose arm vectors come from an embedding. Each arm holds coordinates and a
 * scalar theta, and another arm's weight is 1/d^2 (weightCoords 0) or exp(-d^2) (weightCoords 1)
 * of their coordinate distance. The fitted objective is a logistic loss over each arm's recorded
 * rewards and contexts. updateArmParameters records the round, optionally reinitialises, then
 * descends either stochastically or in full batches, while updateScore rebuilds thetaVec before
 * scoring. Contexts are indexed by arm Id, so each Id must be a valid entry index.
 */
package thibault.simRelationalBandit;

import core.Env;

import java.util.Random;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealVector;

import statistics.Distributions;

class EpsilonLogisitcEmbeddings extends PolicyRelational  {

	public double epsilon;
	public double gradStep;
	public boolean isSto;
	public int nbStepDescent;
	public int nbEpoch;
	public int weightCoords;
	public boolean isReinit;
	

	/**
	 * The last count sets nbEpoch when isSto is true and nbStepDescent otherwise; the other field
	 * stays 0.
	 */
	public EpsilonLogisitcEmbeddings(double epsilon, double gradStep, boolean isSto, int weightCoords, int nbStepDescentOrEpoch, boolean isReinit) {
		super();
		this.epsilon = epsilon;
		this.gradStep = gradStep;
		this.isSto = isSto;
		this.weightCoords = weightCoords;
		if(isSto) {this.nbEpoch = nbStepDescentOrEpoch;}
		else {
			this.nbStepDescent = nbStepDescentOrEpoch;}
		this.isReinit = isReinit;
	}

	@Override
	public void updateArmParameters() {
		for(ArmRelational a : this.lastSelected) {
			a.sumRewards += a.lastReward;
			a.numberPlayed += 1;
			a.rewardsList.add(a.lastReward);
			a.contextList.add(new ArrayRealVector(a.CurrentContext));
		}
		// Reinitialising discards all previous fitting, so the descent below starts from random
		// positions each round.
		if(isReinit) {
			for(ArmRelational a : this.arms) {
				for(int i = 0; i < a.sizeSpace; i++) {a.coords.setEntry(i, Env.random());}
				a.theta = Env.random();
			}
		}
		if(isSto) {
			// Here nbEpoch counts single random draws, not passes over the data.
			int nbTrainingExamples = nbEpoch;
			// The newest example of each arm selected this round gets one step first. Theta moves
			// before the coordinates, and each b moves at once, so later arms see the new
			// positions.
			for(ArmRelational a : this.lastSelected) {
				int t = a.rewardsList.size()-1;
				a.gradTheta = computeGradThetaSto(a, t);
				a.theta = a.theta - gradStep*a.gradTheta;
				for (ArmRelational b : this.arms) {
					b.gradCoords = computeGradCoordsSto(a, t, b);
					b.coords = b.coords.subtract(b.gradCoords.mapMultiply(this.gradStep));
				}
			}
			for(int j = 0; j < nbTrainingExamples; j++) {
				Random r = new Random();
				// draw arms until one with at least one observation is found
				int i = r.nextInt(this.arms.size());
				// The loop ends only once some arm has a reward; the examples recorded above
				// normally ensure that.
				while(this.arms.get(i).rewardsList.size() == 0) {
					i = r.nextInt(this.arms.size());
				}
				int t = r.nextInt(this.arms.get(i).rewardsList.size());
				ArmRelational a = this.arms.get(i);
				a.gradTheta = computeGradThetaSto(a, t);
				a.theta = a.theta - gradStep*a.gradTheta;
				for (ArmRelational b : this.arms) {
					b.gradCoords = computeGradCoordsSto(a, t, b);
					b.coords = b.coords.subtract(b.gradCoords.mapMultiply(this.gradStep));
				}
			}
		}else {
			// Both gradients of arm a are taken before either is applied, but arm a has already
			// moved when the next arm's gradients are computed.
			for(int i = 0; i < this.nbStepDescent; i++) {
				for (ArmRelational a : this.arms) {
					a.gradCoords = computeGradCoords(a);
					a.gradTheta = computeGradTheta(a);
					a.coords = a.coords.subtract(a.gradCoords.mapMultiply(this.gradStep));
					a.theta = a.theta - gradStep*a.gradTheta;
				}
			}
		}
		System.out.println(this.nbIt + "  " + this.evaluateF());
		this.nbIt++;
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
			this.computeThetaVec(a);
			a.score = a.thetaVec.dotProduct(a.CurrentContext);
		}
		return;
	}

	public double computeGradThetaSto(ArmRelational a, int t) {
		// This is the derivative of log(1+exp(-r*s)) with respect to theta; for r=1 and s=0 it is
		// -0.5.
		double grad = -(a.rewardsList.get(t)) / (1+Math.exp((a.rewardsList.get(t)) * this.thetaaTXat(a,t)));
		return grad;
	}

	public double computeGradTheta(ArmRelational a) {
		double grad = 0;
		for(int t = 0; t < a.rewardsList.size();t++) {
			grad += computeGradThetaSto(a, t);
		}
		return grad;
	}

	/**
	 * Returns the gradient of the loss term of example t of arm a with respect to b's coordinates.
	 * When b is a, every other arm c contributes through its weight in a's score; otherwise only
	 * the a-b weight depends on b. A weightCoords other than 0 or 1 returns the zero vector.
	 */
	public RealVector computeGradCoordsSto(ArmRelational a, int t, ArmRelational b) {
		 RealVector grad = new ArrayRealVector(new double[a.sizeSpace]);
		 switch(this.weightCoords) {
		 case 0 : 
			 if(a.Id == b.Id) {
				 for (ArmRelational c : this.arms) {
					 if (c.Id != a.Id) {
						 RealVector Zac = (c.coords.subtract(a.coords)).mapDivide(Math.pow(this.dab(a, c), 4));
						 double d = 2*a.contextList.get(t).getEntry(c.Id);
						 grad = grad.add(Zac.mapMultiply(d));
					 }
				 }
				 double d = -1*(a.rewardsList.get(t)) / (1+Math.exp((a.rewardsList.get(t)) * this.thetaaTXat(a,t)));
				 grad = grad.mapMultiply(d);
			 }else {
				 RealVector Zab = (b.coords.subtract(a.coords)).mapDivide(Math.pow(this.dab(a, b), 4));
				 double d = 2*a.contextList.get(t).getEntry(b.Id) * (a.rewardsList.get(t)) / (1+Math.exp((a.rewardsList.get(t)) * this.thetaaTXat(a,t)));
				 grad =  Zab.mapMultiply(d);
			 }
			 break;
		 case 1 : 
			 if(a.Id == b.Id) {
				 for (ArmRelational c : this.arms) {
					 if (c.Id != a.Id) {
						 RealVector Zac = (c.coords.subtract(a.coords)).mapMultiply(Math.exp(-1*Math.pow(this.dab(a, c),2)));
						 double d = 2*a.contextList.get(t).getEntry(c.Id);
						 grad = grad.add(Zac.mapMultiply(d));
					 }
				 }
				 double d = -1*(a.rewardsList.get(t)) / (1+Math.exp((a.rewardsList.get(t)) * this.thetaaTXat(a,t)));
				 grad = grad.mapMultiply(d);
			 }else {
				 RealVector Zab = (b.coords.subtract(a.coords)).mapMultiply(Math.exp(-1*Math.pow(this.dab(a, b),2)));
				 double d = 2*a.contextList.get(t).getEntry(b.Id) * (a.rewardsList.get(t)) / (1+Math.exp((a.rewardsList.get(t)) * this.thetaaTXat(a,t)));
				 grad =  Zab.mapMultiply(d);
			 }
			 break;
		 }
		 return grad;
	}

	public RealVector computeGradCoords(ArmRelational a) {
		// Sums the term gradients of every example of every arm with respect to a, since a's
		// position enters every arm's score.
		RealVector grad = new ArrayRealVector(new double[a.sizeSpace]);
		for (ArmRelational b : this.arms) {
			for(int t = 0; t < b.rewardsList.size();t++) {
				grad = grad.add(computeGradCoordsSto(b, t, a));
			}
		}
		return grad;
	}

	/**
	 * The score adds the other arms' context entries times their weights, plus a.theta with no
	 * context factor. Arms are compared by reference here.
	 */
	public double thetaaTXat(ArmRelational a, int t) {
		double d = 0;
		switch(this.weightCoords) {
		case 0 :
			for(ArmRelational b : this.arms) {
				if(a != b) {
					d += 1/Math.pow(this.dab(a, b),2)*a.contextList.get(t).getEntry(b.Id);
				}else {
					d += a.theta;
				}
			}
			break;
		case 1 :
			for(ArmRelational b : this.arms) {
				if(a != b) {
					d += Math.exp(-1*Math.pow(this.dab(a, b),2))*a.contextList.get(t).getEntry(b.Id);
				}else {
					d += a.theta;
				}
			}
			break;
		}
		return d;
	}
	
	/**
	 * Writes the weights into thetaVec in place at each other arm's Id and theta at a's own Id; an
	 * unknown weightCoords leaves thetaVec unchanged.
	 */
	public void computeThetaVec(ArmRelational a) {
	  switch(this.weightCoords) {
		case 0 :
			for(ArmRelational b : this.arms) {
				if(a.Id != b.Id) {
					a.thetaVec.setEntry(b.Id, 1/Math.pow(this.dab(a, b),2));
				}else {
					a.thetaVec.setEntry(a.Id,a.theta);
				}
			}
			break;
		case 1 :
			for(ArmRelational b : this.arms) {
				if(a.Id != b.Id) {
					a.thetaVec.setEntry(b.Id, Math.exp(-1*Math.pow(this.dab(a, b),2)));
				}else {
					a.thetaVec.setEntry(a.Id,a.theta);
				}
			}
			break;
		}
	}

	public double dab(ArmRelational a, ArmRelational b) {
		RealVector res = a.coords.subtract(b.coords);
		return res.getNorm();
	}

	/**
	 * Refreshes each thetaVec as a side effect, then sums log(1+exp(-r*thetaVec·x)) over every
	 * stored example.
	 */
	public double evaluateF() {
		double val = 0;
		for (ArmRelational a : this.arms) {
			this.computeThetaVec(a);
			for(int t = 0; t < a.rewardsList.size(); t++) {
				double r_at = a.rewardsList.get(t);
				RealVector x_at = a.contextList.get(t);
				RealVector theta_a = a.thetaVec;
				val += Math.log(1 + Math.exp(-1*r_at*theta_a.dotProduct(x_at)));
			}
		}
		return val;
	}

	public String toString () {return "EpsilonLogisitcEmbeddings" + "_" + "epsilon=" + this.epsilon;}
}
