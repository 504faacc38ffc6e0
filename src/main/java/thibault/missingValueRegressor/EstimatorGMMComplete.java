package thibault.missingValueRegressor;

import java.util.ArrayList;

import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;

/**
 * 
 * 
 * 
 * Abstract class for Gaussian Mixture Model algorithms estimators
 * 
 *
 */
public abstract class EstimatorGMMComplete {
	
	/**Number of gaussians to learn*/
	public int nbGaussian;
	/**Number of data points*/
	public int nbDataPoint;
	/**Size of a data point*/
	public int sizeDataVector;
	/**Data to learn (in a list format)*/
	public ArrayList<RealVector> data;
	
	/**Threshold to reach in order to assume convergence*/
	public double epsilon;
	
	/**Estimated prior probability for each Gaussian*/
	ArrayList<Double> estim_pi= new ArrayList<Double>();
	/**Estimated mean for each Gaussian*/
	ArrayList<RealVector> estim_mu= new ArrayList<RealVector>();
	/**Estimated covariance for each Gaussian*/
	ArrayList<RealMatrix> estim_sigma= new ArrayList<RealMatrix>();
	
	/**
	 * 
	 * Constructor for the abstract estimation class in the complete case (no missing data in input)
	 * @param nbGaussian Number of gaussians to learn
	 * @param nbDataPoint Number of data points
	 * @param sizeDataVector Size of a data point
	 * @param epsilon threshold to reach in order to assume convergence
	 */
	public EstimatorGMMComplete(int nbGaussian, int nbDataPoint, int sizeDataVector, double epsilon) {
		
		this.nbGaussian=nbGaussian;
		this.nbDataPoint=nbDataPoint;
		this.sizeDataVector=sizeDataVector;
		// Starts empty and the sizes are not derived from it: callers must add nbDataPoint
		// vectors, each of length sizeDataVector, before EstimateModel runs.
		this.data = new ArrayList<RealVector>();
		this.epsilon = epsilon;

	}
	
	/**To be rewritten to estimate model parameters from data*/
	public abstract void EstimateModel();
	
	/**
	 * Abstract again so every estimator must supply its own label.
	 */
	@Override
	public abstract String toString();

}
