/*
 * Abstract base for per-arm regressors fitted on logged bandit data. It holds the per-arm examples
 * and the parameters (thetas, coords, thetasStar), which the constructor sizes and seeds at
 * random, along with the step size and iteration counts that subclasses use in their optimization
 * loops. The two static helpers turn an array of 'index,value' strings into a context vector or a
 * single arm's reward.
 */
package thibault.simRelationalBandit;

import core.Env;

import java.util.ArrayList;
import java.util.TreeMap;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealVector;

public abstract class Regressor {
	int n;
	int nbArms;
	int sizeSpace;
	double loss=0;
	/**
	 * Indexed by arm, each map goes from time step to that arm's reward or context; nbArms is
	 * taken from outputs only, so inputs is expected to have the same length.
	 */
	ArrayList<TreeMap<Integer,Double>> outputs;
	ArrayList<TreeMap<Integer,RealVector>> inputs;
	ArrayList<RealVector> thetas; // different vectors of parameters (used for regression each arm, but the vector is of the size of the context)
	ArrayList<RealVector> coords; // coords of each arm in the higher dimensional space
	ArrayList<Double> thetasStar;// proper value of the arm (instead of 1 in the preceding vector)
	
			
	double rho=0.0005;
	int nbSteps=1000;
	int nbEpoch=1000;
	
	public Regressor(ArrayList<TreeMap<Integer,Double>> outputs,ArrayList<TreeMap<Integer,RealVector>> inputs) {
		this.inputs=inputs;
		this.outputs=outputs;
		this.nbArms=outputs.size();
		this.sizeSpace=2;
		
		thetas=new ArrayList<RealVector>();
		coords=new ArrayList<RealVector>();
		this.thetasStar=new ArrayList<Double>();
		for(int i=0;i<nbArms;i++) {
			thetas.add(new ArrayRealVector(new double[nbArms]));
			coords.add(new ArrayRealVector(new double[sizeSpace]));
		}
		init();
	}
	
	
	/**
	 * Seeds every parameter from Env.random(); thetas and coords are overwritten in place, while
	 * thetasStar gets nbArms new entries appended on each call.
	 */
	public void init() {
		for(RealVector theta:thetas)
			for(int i=0;i<theta.getDimension();i++)
				theta.setEntry(i, Env.random());
		for(RealVector coord:coords)
			for(int i=0;i<sizeSpace;i++)
				coord.setEntry(i, Env.random());
		for(int i=0;i<nbArms;i++)
			thetasStar.add(Env.random());
	}
	
	public abstract void computeLoss();
	public abstract RealVector computeGradient(int arm);
	public abstract RealVector computeGradientSto(int arm,int t);
	public abstract void optimizeAllAtOnce();
	public abstract void optimizeSto();

	/**
	 * Builds a vector of length sTable.length from 'index,value' entries, then forces entry j to
	 * 1.0; every index must be below the number of entries. Example: {"0,0.5","2,0.3","1,0.7"}
	 * with j=1 gives [0.5, 1.0, 0.3].
	 */
	public static RealVector getContext(String[] sTable,int j) {
		RealVector v=new ArrayRealVector(new double[sTable.length]);
		for(int i=0;i<sTable.length;i++) {
			int ind=Integer.parseInt(sTable[i].split(",")[0]);
			double val=Double.parseDouble(sTable[i].split(",")[1]);
			v.setEntry(ind, val);
		}
		v.setEntry(j, 1.0);
		return v;
	}
	
	
	/**
	 * Returns the value of the last entry whose index equals j, or 0 when the line has no entry
	 * for arm j.
	 */
	public static double getReward(String[] sTable,int j) {
		double val=0;
		for(int i=0;i<sTable.length;i++) {
			int ind=Integer.parseInt(sTable[i].split(",")[0]);
			if(ind==j) {
				val=Double.parseDouble(sTable[i].split(",")[1]);
			}
		}
		return val;
	}
	

	
	

}
