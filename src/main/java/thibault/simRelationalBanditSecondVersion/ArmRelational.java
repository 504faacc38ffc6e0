package thibault.simRelationalBanditSecondVersion;

import java.util.ArrayList;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealVector;

/**
 * Arm of the relational bandit. Its context has one entry per arm (the other arms' last values,
 * its own entry set to 1), and thetaVec weighs that context.
 */
public class ArmRelational {
	public int Id;
	public int sizeFeatures;
	public int sizeSpace;
	public double lambda;
	public RealVector thetaVec;
	public RealVector gradThetaVec;
	public RealVector CurrentContext;
	public double score;
	public double lastReward;
	public double sumRewards;
	public int numberPlayed;
	public ArrayList<Double> rewardsList;
	public ArrayList<RealVector> contextList;

	public ArmRelational(int Id, int nbArms, int sizeSpace) {
		this.Id = Id;
		this.sizeFeatures = nbArms;
		this.sizeSpace = sizeSpace;
		this.lambda = 1.0;
		reinit();
	}

	/**
	 * Forgets everything learned, before a new run.
	 */
	public void reinit() {
		thetaVec = new ArrayRealVector(sizeFeatures);
		gradThetaVec = new ArrayRealVector(sizeFeatures);
		CurrentContext = new ArrayRealVector(sizeFeatures);
		score = 0;
		lastReward = 0;
		sumRewards = 0;
		numberPlayed = 0;
		rewardsList = new ArrayList<Double>();
		contextList = new ArrayList<RealVector>();
	}
}
