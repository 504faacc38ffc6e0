package thibault.simRelationalBandit;

import core.Env;

import java.util.ArrayList;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealVector;

/**
 * Arm of the relational bandit. Its context has one entry per arm (the other arms' last values,
 * its own entry set to 1), and thetaVec weighs that context. The embedding policies place the arm
 * at coords (and coordsBis) in a space of dimension sizeSpace, with its own weight theta;
 * coordinates are drawn at random so that no two arms share them.
 */
public class ArmRelational {
	public int Id;
	public int sizeFeatures;
	public int sizeSpace;
	public double lambda;
	public RealVector thetaVec;
	public RealVector thetaVecBis;
	public RealVector gradThetaVec;
	public RealVector CurrentContext;
	public RealVector coords;
	public RealVector coordsBis;
	public RealVector gradCoords;
	public RealVector gradCoordsBis;
	public double theta;
	public double gradTheta;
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
		this.thetaVec = new ArrayRealVector(nbArms);
		this.thetaVecBis = new ArrayRealVector(nbArms);
		this.gradThetaVec = new ArrayRealVector(nbArms);
		this.CurrentContext = new ArrayRealVector(nbArms);
		this.coords = new ArrayRealVector(sizeSpace);
		this.coordsBis = new ArrayRealVector(sizeSpace);
		for (int i = 0; i < sizeSpace; i++) {
			coords.setEntry(i, Env.random());
			coordsBis.setEntry(i, Env.random());
		}
		this.gradCoords = new ArrayRealVector(sizeSpace);
		this.gradCoordsBis = new ArrayRealVector(sizeSpace);
		this.theta = Env.random();
		this.rewardsList = new ArrayList<Double>();
		this.contextList = new ArrayList<RealVector>();
	}
}
