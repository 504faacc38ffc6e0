package thibault.simBandit;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealVector;

/**
 * One arm of the simulated contextual bandit. TrueMeanContext is the arm's hidden mean
 * vector; sumContexts/nbObserved is the empirical mean of the contexts observed so far.
 */
public class Arm {
	public int Id;
	public RealVector TrueMeanContext;
	public RealVector sumContexts;
	public int nbObserved;
	public double score;
	public int numberPlayed;
	public double sumRewards;
	public double sumProdRewards;
	public double lastReward;

	public Arm(int Id, int sizeFeatures) {
		this.Id = Id;
		this.sumContexts = new ArrayRealVector(sizeFeatures);
	}
}
