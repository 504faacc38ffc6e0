/*
 * Runs an epsilon-greedy bandit whose per-arm score is a logistic model built from two sets of
 * learned arm coordinates. After each round, updateArmParameters stores the selected arms' rewards
 * and contexts. It then moves theta, coords and coordsBis by gradient steps on
 * log(1+exp(-r*(s-sBis))). Here s weights each other arm's context entry by a function of its
 * coords distance and adds theta, and sBis does the same with coordsBis and adds nothing for the
 * arm itself. The update ends with evaluateF, which refills thetaVec and thetaVecBis, and
 * updateScore reads those vectors, so scores reflect the parameters as of the last update.
 */
package thibault.simRelationalBandit;

import core.Env;

import java.util.Random;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealVector;

import statistics.Distributions;

/**
 * Epsilon-greedy logistic bandit on learned arm embeddings, using vector computation
 * for the gradients.
 * 
 * We still use the distance-dependent feature representation. 
 * In this version, we assume that arms have a feature representation such that 
 * theta_{aa} is different from theta_{ab}.
 * A second (Bis) feature space is learned whose theta_{aa} is set to 0.
 */
class EpsilonLogisitcEmbeddings2 extends PolicyRelational {
	
	public double epsilon;
	public double gradStep;
	/**
	 * When true, training is one stochastic step on each newly selected arm's latest sample plus
	 * nbEpoch steps on random stored samples; when false, it is nbStepDescent full-batch passes.
	 */
	public boolean isSto;
	public int nbStepDescent;
	public int nbEpoch;
	/**
	 * Picks the distance-to-weight map: 0 gives 1/d^2 and 1 gives exp(-d^2); any other value
	 * leaves s and sBis at 0 and every coordinate gradient zero, while theta still moves.
	 */
	public int weightCoords;
	/**
	 * When true, every arm's coords and theta (not coordsBis) are redrawn from Env.random() before
	 * training, so those restart each round and are refit on the whole stored history.
	 */
	public boolean isReinit;

	
	public EpsilonLogisitcEmbeddings2(double epsilon, double gradStep, boolean isSto,
			int weightCoords, int nbStepDescentOrEpoch,boolean isReinit) {
		super();
		this.epsilon = epsilon;
		this.gradStep = gradStep;
		this.isSto = isSto;
		this.weightCoords = weightCoords;
		// The last count argument means epochs in stochastic mode and descent steps otherwise; the
		// other field stays at its default 0.
		if(isSto){this.nbEpoch = nbStepDescentOrEpoch;}
		else {this.nbStepDescent = nbStepDescentOrEpoch;}
		this.isReinit = isReinit;
	}
	

	
	@Override
	public void updateArmParameters() {
		// Histories only grow, so the full-batch branch and the random replay below draw on more
		// samples each round.
		for(ArmRelational a:this.lastSelected) {
			a.sumRewards += a.lastReward;
			a.numberPlayed ++;
			a.rewardsList.add(a.lastReward);
			a.contextList.add(new ArrayRealVector(a.CurrentContext));
		}

		
		if(isReinit) {
			for(ArmRelational a:this.arms) {
				for(int i=0;i<a.sizeSpace;i++) {
					a.coords.setEntry(i,Env.random());
				}
				a.theta = Env.random();
			}
		}
		

		if(isSto) {
			int nbTrainingExamples = nbEpoch;
			for(ArmRelational a:this.lastSelected) {
				// The sizes were just incremented, so this index is this round's sample.
				int t = a.rewardsList.size()-1; // last index ( last observation )
				a.gradTheta = computeGradThetaSto(a, t);
				a.theta = (a.theta - (gradStep)*a.gradTheta);
				// Each b's update changes distances used by later gradients in this loop,
				// including the coordsBis gradient of the same b, which is computed right after
				// b's coords move.
				for(ArmRelational b:arms) { // sequential properly
					b.gradCoords = computeGradCoordsSto(a,t,b);
					b.coords  = (b.coords.subtract(b.gradCoords.mapMultiply(gradStep)));
					b.gradCoordsBis = computeGradCoordsStoBis(a,t,b);
					b.coordsBis  = (b.coordsBis.subtract(b.gradCoordsBis.mapMultiply(gradStep)));
				}
			}
			// Each of the nbEpoch iterations replays one uniformly drawn stored sample of a
			// uniformly drawn arm that has data.
			for(int j=0;j<nbTrainingExamples;j++) {
				//select a random arm
				Random r = new Random();
				int i = r.nextInt(this.arms.size());
				// Redraws until it hits an arm with at least one sample; this ends only if some
				// arm has a sample, which holds once any arm has been selected.
				while(arms.get(i).rewardsList.size()==0){
					i = r.nextInt(this.arms.size());
				}
				int t = r.nextInt(arms.get(i).rewardsList.size());
				ArmRelational a = arms.get(i);
				a.gradTheta = computeGradThetaSto(a, t);
				a.theta = (a.theta - (gradStep)*a.gradTheta);
					for(ArmRelational b:arms) { // sequential properly
						b.gradCoords = computeGradCoordsSto(a,t,b);
						b.coords  = (b.coords.subtract(b.gradCoords.mapMultiply(gradStep)));	
						b.gradCoordsBis = computeGradCoordsStoBis(a,t,b);
						b.coordsBis  = (b.coordsBis.subtract(b.gradCoordsBis.mapMultiply(gradStep)));
					}
				
				
			}
		}
		else {
			// Full-batch steps over all stored samples. coords, coordsBis and theta all move here.
			for(int i=0;i<this.nbStepDescent;i++) {
				for(ArmRelational a:this.arms) {
					// All gradients for a are taken before a moves, but arms later in the loop
					// see a's new coords.
					a.gradCoords = computeGradCoords(a);
					a.gradTheta = computeGradTheta(a);
					a.gradCoordsBis = computeGradCoordsBis(a);
					a.coords  = (a.coords.subtract(a.gradCoords.mapMultiply(gradStep)));
					a.theta = (a.theta - (gradStep)*a.gradTheta);
					a.coordsBis  = (a.coordsBis.subtract(a.gradCoordsBis.mapMultiply(gradStep)));
				}
				
			}
		}
		// The printed loss is summed over every stored sample, so it grows with the history and is
		// not an average.
		System.out.println(this.nbIt+"  "+evaluateF());
		this.nbIt++;
	}

	
	@Override
	public void updateScore() {
		Distributions d = new Distributions();
		double gamma = 1;
		// When nextBoolean(epsilon) is false, every arm gets a random score. Otherwise the score
		// is (thetaVec - thetaVecBis) dot the current context, both as last filled by evaluateF.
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
				a.score=(a.thetaVec.subtract(a.thetaVecBis).dotProduct(a.CurrentContext));
				}
			}
		
	}
	
	// stochastic gradient descent on sample (t)
	
	public double computeGradThetaSto(ArmRelational a,int t){
		// Derivative of log(1+exp(-r*(s-sBis))) with respect to theta, where s = thetaaTXat,
		// sBis = thetaaTXatBis and theta enters s with coefficient 1. For example, r=1 and
		// s-sBis=0 give -0.5.
		double grad = (-1*a.rewardsList.get(t))/(1+Math.exp(a.rewardsList.get(t)*thetaaTXat(a, t)-a.rewardsList.get(t)*this.thetaaTXatBis(a,t)));
		return grad;
		}
	
	// usual version
	public double computeGradTheta(ArmRelational a){
		// Full-batch theta gradient, the sum of per-sample gradients over all of a's stored
		// samples; it is 0 for an arm with none.
		double grad=0;
		for(int t=0;t<a.rewardsList.size();t++) {
			grad += computeGradThetaSto(a,t);
		}
		return grad;
		}
	
	// stochastic gradient descent on sample (t)
		
	public RealVector computeGradCoordsSto(ArmRelational a, int t, ArmRelational b){
		// Gradient of the loss of arm a's sample t with respect to arm b's coords. b's coords
		// enter only through distances to a, so b==a collects terms from every other arm c, while
		// b!=a has the single term for the pair. It starts as a zero vector of a.sizeSpace, so all
		// arms must share that size.
		RealVector grad = new ArrayRealVector(new double[a.sizeSpace]);
		switch(this.weightCoords) {
		case 0:
			
			// For 1/d^2 the derivative at z_a is 2(z_c-z_a)/d^4; each such term is weighted by the
			// context entry x_c, and the sum is then multiplied by the logistic factor
			// -r/(1+exp(r*(s-sBis))).
			if (a.Id == b.Id) {
				for(ArmRelational c:arms) {
					if(c.Id != a.Id) {
					RealVector Zac = c.coords.subtract(a.coords).mapDivide(Math.pow(dab(a,c), 4));
					double d = (2*a.contextList.get(t).getEntry(c.Id));
					grad = grad.add(Zac.mapMultiply(d));
					}
					}
				double d = (-1*a.rewardsList.get(t))/(1+Math.exp(a.rewardsList.get(t)*thetaaTXat(a,t)-a.rewardsList.get(t)*this.thetaaTXatBis(a,t)));
				grad = grad.mapMultiply(d);
			}
			else {
				// At z_b the derivative flips sign, which the sign of d absorbs:
				// 2*x_b*r/(1+exp(r*m)) times (z_b-z_a)/d^4. For example, x_b=1, r=1, m=0 and d=1
				// give a factor of 1, so the gradient is z_b-z_a.
				RealVector Zab = b.coords.subtract(a.coords).mapDivide(Math.pow(dab(a,b), 4));
				double d = 2* a.contextList.get(t).getEntry(b.Id)*a.rewardsList.get(t)/(1+Math.exp(a.rewardsList.get(t)*thetaaTXat(a,t)-a.rewardsList.get(t)*this.thetaaTXatBis(a,t)));
				grad = Zab.mapMultiply(d);
			}
			break;
			
		case 1:
			if (a.Id == b.Id) {
				for(ArmRelational c:arms) {
					if(c.Id != a.Id) {
					// For exp(-d^2) the derivative at z_a is 2(z_c-z_a)exp(-d^2), so the structure
					// is the same with the Gaussian factor in place of 1/d^4.
					RealVector Zac = c.coords.subtract(a.coords).mapMultiply(Math.exp(-1*Math.pow(dab(a,c), 2)));
					double d = (2*a.contextList.get(t).getEntry(c.Id));
					grad = grad.add(Zac.mapMultiply(d));
					}
					}
				double d = (-1*a.rewardsList.get(t))/(1 +Math.exp(a.rewardsList.get(t)*thetaaTXat(a,t) - a.rewardsList.get(t)*this.thetaaTXatBis(a,t)));
				grad = grad.mapMultiply(d);
			}
			else {
				RealVector Zab = b.coords.subtract(a.coords).mapMultiply(Math.exp(-1*Math.pow(dab(a,b), 2)));
				double d = 2* a.contextList.get(t).getEntry(b.Id)*a.rewardsList.get(t)/(1 + Math.exp(a.rewardsList.get(t)*thetaaTXat(a,t)-a.rewardsList.get(t)*this.thetaaTXatBis(a,t)));
				grad = Zab.mapMultiply(d);
			}
			break;
			
		default:
			break;
		}
		return grad;
	}
	
	// stochastic gradient descent on sample (t), Bis feature space
	
	public RealVector computeGradCoordsStoBis(ArmRelational a, int t, ArmRelational b){
		// Mirror of computeGradCoordsSto for coordsBis; because sBis is subtracted in the margin,
		// each 2 becomes -2, which gives the opposite sign for the same geometry.
		RealVector grad = new ArrayRealVector(new double[a.sizeSpace]);
		switch(this.weightCoords) {
		case 0:
			if (a.Id == b.Id) {
				for(ArmRelational c:arms) {
					if(c.Id != a.Id) {
					RealVector Zac = c.coordsBis.subtract(a.coordsBis).mapDivide(Math.pow(dabBis(a,c), 4));
					double d = (-2*a.contextList.get(t).getEntry(c.Id));
					grad = grad.add(Zac.mapMultiply(d));
					}
					}
				double d = (-1*a.rewardsList.get(t))/(1+Math.exp(a.rewardsList.get(t)*thetaaTXat(a,t)-a.rewardsList.get(t)*this.thetaaTXatBis(a,t)));
				grad = grad.mapMultiply(d);
			}
			else {
				RealVector Zab = b.coordsBis.subtract(a.coordsBis).mapDivide(Math.pow(dabBis(a,b), 4));
				double d = -2* a.contextList.get(t).getEntry(b.Id)*a.rewardsList.get(t)/(1+Math.exp(a.rewardsList.get(t)*thetaaTXat(a,t)-a.rewardsList.get(t)*this.thetaaTXatBis(a,t)));
				grad = Zab.mapMultiply(d);
			}
			break;
			
		case 1:
			if (a.Id == b.Id) {
				for(ArmRelational c:arms) {
					if(c.Id != a.Id) {
					RealVector Zac = c.coordsBis.subtract(a.coordsBis).mapMultiply(Math.exp(-1*Math.pow(dabBis(a,c), 2)));
					double d = (-2*a.contextList.get(t).getEntry(c.Id));
					grad = grad.add(Zac.mapMultiply(d));
					}
					}
				double d = (-1*a.rewardsList.get(t))/(1 +Math.exp(a.rewardsList.get(t)*thetaaTXat(a,t) - a.rewardsList.get(t)*this.thetaaTXatBis(a,t)));
				grad = grad.mapMultiply(d);
			}
			else {
				RealVector Zab = b.coordsBis.subtract(a.coordsBis).mapMultiply(Math.exp(-1*Math.pow(dabBis(a,b), 2)));
				double d = -2* a.contextList.get(t).getEntry(b.Id)*a.rewardsList.get(t)/(1 + Math.exp(a.rewardsList.get(t)*thetaaTXat(a,t)-a.rewardsList.get(t)*this.thetaaTXatBis(a,t)));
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
		// Full-batch gradient for a's coords, summing over every arm b and each of b's samples;
		// the argument order (b,t,a) makes b the observed arm and a the arm that moves.
		RealVector grad = new ArrayRealVector(new double[a.sizeSpace]);
		for(ArmRelational b:arms) {
			for(int t=0;t<b.rewardsList.size();t++) {
				grad = grad.add(computeGradCoordsSto(b,t,a));
			}
		}
		return grad;
		}
	
	// usual
	
	public RealVector computeGradCoordsBis(ArmRelational a){
		RealVector grad = new ArrayRealVector(new double[a.sizeSpace]);
		for(ArmRelational b:arms) {
			for(int t=0;t<b.rewardsList.size();t++) {
				grad = grad.add(computeGradCoordsStoBis(b,t,a));
			}
		}
		return grad;
		}

	//for reminder a is from arms, Context is different for each arms
	public double thetaaTXat(ArmRelational a, int t) {
		// Score s for a's sample t: the weighted sum of the other arms' context entries, with
		// weights taken from coords distances, plus a.theta.
		double d=0;
		switch (this.weightCoords) {

		case (0):
			for(ArmRelational b:arms) {
				if(a!=b){
				d += (1/Math.pow(dab(a, b),2))*a.contextList.get(t).getEntry(b.Id);
				}
				else { // theta_aa is different from theta_ab 
					// The diagonal adds a.theta itself, not a.theta times the context entry of a.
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
	
	// second feature with 0 in the diago
	public double thetaaTXatBis(ArmRelational a, int t) {
		// Same as thetaaTXat, but it uses coordsBis distances and adds nothing for the arm itself.
		double d=0;
		switch (this.weightCoords) {
		case (0):
			for(ArmRelational b:arms) {
				if(a!=b){
				d += (1/Math.pow(dabBis(a, b),2))*a.contextList.get(t).getEntry(b.Id);
				}
				else {
					d += 0;
				}
			}
			break;
		case (1):
			for(ArmRelational b:arms) {
				if(a!=b){
				d += (Math.exp(-1*Math.pow(dabBis(a, b),2)))*a.contextList.get(t).getEntry(b.Id);
				}
				else {
					d += 0; 
				}
			}
			break;
		}
		return d;
	}

	public void computeThetaVec(ArmRelational a) {
		// Writes a weight at index b.Id for each arm b, so Ids must be valid indexes into
		// thetaVec. The diagonal holds theta, so a dot product with a context multiplies theta by
		// the context entry of a.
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
	
	public void computeThetaVecBis(ArmRelational a) {
		switch (this.weightCoords) {
		case (0):
			for(ArmRelational b:arms) {
				if (a.Id != b.Id) {
					a.thetaVecBis.setEntry(b.Id,1/(Math.pow(dabBis(a, b),2)));
				} else {a.thetaVecBis.setEntry(a.Id, 0);} // the entry of a is set 0 !
			}
			
			break;
		case (1):
			for(ArmRelational b:arms) {
				if (a.Id != b.Id) {
					a.thetaVecBis.setEntry(b.Id,Math.exp(-1*Math.pow(dabBis(a, b),2)));
				} else {a.thetaVecBis.setEntry(a.Id, 0);} // the entry of a is set 0 !
			}
			break;
		}
	}

	
	public double dab(ArmRelational a,ArmRelational b) {
		// Euclidean distance between the two arms' coords; it is 0 when they coincide.
		return (a.coords.subtract(b.coords).getNorm());
	}
	
	// distance the BIs feature
	public double dabBis(ArmRelational a,ArmRelational b) {
		return (a.coordsBis.subtract(b.coordsBis).getNorm());
	}
	
	public double evaluateF() {
		// Total logistic loss over all stored samples with theta_a = thetaVec - thetaVecBis. For
		// example, r=1 with theta_a·x=0 contributes log 2, about 0.693.
		double val=0;
		for(ArmRelational a:arms) {
			this.computeThetaVec(a);
			this.computeThetaVecBis(a);
			for(int t=0;t<a.rewardsList.size();t++){
				
				double r_at = a.rewardsList.get(t);
				RealVector x_at = a.contextList.get(t);
				RealVector theta_a = a.thetaVec.subtract(a.thetaVecBis);
				val += Math.log(1+ Math.exp(-r_at*theta_a.dotProduct(x_at)));

			}
			
		}
		return val;
	}
	
	@Override
	public String toString() {
		return "EpsilonLogisitcEmbeddings2_epsilon="+epsilon;
	}
}
