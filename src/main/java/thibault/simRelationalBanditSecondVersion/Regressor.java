/*
 * Holds the shared state of per-arm regressors. For each arm it keeps maps from time index to
 * target value and to input vector, one random theta of nbArms entries, random two-dimensional
 * coords and a random scalar. It also holds the step size and iteration counts that subclasses
 * read while supplying loss, gradient and optimisation. The static helpers parse index,value
 * tokens into a context vector or into one arm's reward.
 */
package thibault.simRelationalBanditSecondVersion;

import core.Env;

import java.util.ArrayList;
import java.util.TreeMap;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealVector;

public abstract class Regressor {
	int n;
	int nbArms;
	int sizeSpace;
	double loss;
	ArrayList<TreeMap<Integer, Double>> outputs;
	ArrayList<TreeMap<Integer, RealVector>> inputs;
	ArrayList<RealVector> thetas;
	ArrayList<RealVector> coords;
	ArrayList<Double> thetasStar;
	double rho;
	int nbSteps;
	int nbEpoch;
	
	public Regressor(ArrayList<TreeMap<Integer, Double>> outputs, ArrayList<TreeMap<Integer, RealVector>> inputs) {
		this.loss=0;
		this.rho=0.0005;
		this.nbSteps=1000;
		this.nbEpoch=1000;
		this.inputs=inputs;
		this.outputs=outputs;
		this.nbArms=outputs.size();
		this.sizeSpace=2;
		
		this.thetas=new ArrayList<RealVector>();
		this.coords=new ArrayList<RealVector>();
		this.thetasStar=new ArrayList<Double>();
		for(int i=0; i<nbArms; i++) {
			// Each theta has nbArms entries.
			thetas.add(new ArrayRealVector(new double[this.nbArms]));
			coords.add(new ArrayRealVector(new double[sizeSpace]));
		}
		// init must run after the lists exist; a second call would overwrite thetas and coords but
		// append another nbArms scalars to thetasStar.
		this.init();
	}
	
	public void init() {
		for(RealVector theta: thetas) {
			for(int i=0; i<theta.getDimension(); i++){
				theta.setEntry(i,Env.random());
			}
		}
		for(RealVector coord: coords) {
			for(int i=0; i<sizeSpace; i++){
				coord.setEntry(i,Env.random());
			}
		}
		for(int i=0; i<nbArms; i++) {
			thetasStar.add(Env.random());
		}
	}
	
	public abstract void computeLoss();
	public abstract RealVector computeGradient(int j);
	public abstract RealVector computeGradientSto(int j, int t);
	public abstract void optimizeAllAtOnce();
	public abstract void optimizeSto();
	
	
	/**
	 * Vector length equals the token count, so every index must be below it; tokens 0,0.5 1,0.3
	 * 2,1.0 with j=1 give [0.5, 1.0, 1.0], since entry j is forced to 1 last.
	 */
	public static RealVector getContext(String[] sTable, int j){
		RealVector v = new ArrayRealVector(new double[sTable.length]);
		for(int i = 0; i < sTable.length; i++){
			int ind = Integer.parseInt((sTable[i].split(","))[0]);
			double val = Double.parseDouble((sTable[i].split(","))[1]);
			v.setEntry(ind, val);
		}
		v.setEntry(j, 1.0);
		return v;
	}
	
	public static double getReward(String[] sTable, int j){
		// The last token whose index equals j wins; with no match the reward is 0.0.
		double val = 0.0;
		for(int i = 0; i < sTable.length; i++){
			int ind = Integer.parseInt((sTable[i].split(","))[0]);
			if(ind == j) val = Double.parseDouble((sTable[i].split(","))[1]);
		}
		return val;
	}
	
}
