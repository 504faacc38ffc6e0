/*
 * Shared base of the logistic regression variants: it holds the labels, the problem sizes, the
 * step size rho and the weight vector omega, and it declares the run, the objective and the
 * per-point gradient that each subclass supplies.
 */
package thibault.missingValueRegressor;

import core.Env;

import java.util.ArrayList;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealVector;

/**
 * An abstract class which represent a logistic regression
 *
 */
public abstract class LogisitcRegression {
	public ArrayList<RealVector> inputs;
	public ArrayList<Double> outputs;
	public int numDataPoint;
	public int sizeVectors;
	public double beta=Math.PI/3;
	public double rho;
	public RealVector omega;
	/**
	 * Not set by the constructor; subclasses read it on every objective and gradient call, so it
	 * must be assigned before a run.
	 */
	public EstimatorGMMIncomplete estimator;
	
	
	public LogisitcRegression (int numDataPoints, int sizeVectors, double rho) {
		this.inputs=new ArrayList<RealVector>();
		this.outputs=new ArrayList<Double>();
		this.rho=rho;
		this.numDataPoint=numDataPoints;
		this.sizeVectors=sizeVectors;
		// One more entry than the data vectors, for the intercept; each entry starts at
		// 2*Env.random()-1.
		this.omega=new ArrayRealVector(new double[sizeVectors+1]);
		for (int i=0; i<sizeVectors+1; i++) {
			this.omega.setEntry(i, 2*Env.random()-1);
		}
	}
	
	
	public abstract void runLogisticRegression();
	
	
	public abstract double computeFvalue();
	
	
	public abstract RealVector computeGradient(int i);
	
	public double sigmoid(double z) {
		return(1/(1+Math.exp(-z)));
	}


}
