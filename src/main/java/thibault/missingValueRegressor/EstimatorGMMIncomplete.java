package thibault.missingValueRegressor;

import java.util.ArrayList;

import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;

/**
 * 
 * 
 * 
 * Abstract Class for Gaussian Mixture Model estimation algorithms with missing data
 * 
 *
 */
public abstract class EstimatorGMMIncomplete {
	
	/**Number of gaussians to learn*/
	public int nbGaussian;
	/**Number of data points*/
	public int nbDataPoint;
	/**Size of a data point*/
	public int sizeDataVector;
	/**Data in list format*/
	public ArrayList<RealVector> data;
	/**Missing data indexes in list format (it is not a mask, it is the real index of the missing value)*/
	public ArrayList<ArrayList<Integer>> missingIndexes;
	
	/**data in list format (RealVector: Observed values only)*/
	ArrayList<RealVector> dataObs;
	/**Unobserved data values in list format (RealVector: List of unobserved values for each data point)*/
	ArrayList<RealVector> dataMiss;
	
	/**Threshold to reach in order to assume convergence*/
	public double epsilon;
	
	/**Estimated pi values for each Gaussian*/
	ArrayList<Double> estim_pi= new ArrayList<Double>();
	/**Estimated mean vector for each Gaussian*/
	ArrayList<RealVector> estim_mu= new ArrayList<RealVector>();
	/**Estimated covariance matrix for each Gaussian*/
	ArrayList<RealMatrix> estim_sigma= new ArrayList<RealMatrix>();
	
	/**Estimated Deltas for each Gaussian*/
	ArrayList<RealVector> estim_delta= new ArrayList<RealVector>();
	/**Estimated Eta, i.e. predicted values for each Gaussian*/
	ArrayList<ArrayList<RealVector>> estim_eta= new ArrayList<ArrayList<RealVector>>();
	/**Estimated Omega for each Gaussian*/
	ArrayList<ArrayList<RealMatrix>> estim_omega= new ArrayList<ArrayList<RealMatrix>>();
	
	
	/**
	 * Sets the sizes and empty lists only; the data list must be filled with nbDataPoint vectors
	 * of length sizeDataVector before EstimateModel.
	 */
	public EstimatorGMMIncomplete(int nbGaussian, int nbDataPoint, int sizeDataVector, double epsilon) {
		
		this.nbGaussian=nbGaussian;
		this.nbDataPoint=nbDataPoint;
		this.sizeDataVector=sizeDataVector;
		this.data = new ArrayList<RealVector>();
		// These three lists start empty. EstimateModel appends one entry per data point and reads
		// them back by position, so entry i matches data.get(i) only if they were empty
		// beforehand.
		this.missingIndexes=new ArrayList<ArrayList<Integer>>();
		this.dataObs=new ArrayList<RealVector>();
		this.dataMiss=new ArrayList<RealVector>();
		this.epsilon = epsilon;

	}
	
	/**
	 * Adaptable to implement different update of model parameters
	 */
	public abstract void EstimateModel(double percent);

	
	/**
	 * Overriding of toString()
	 */
	@Override
	public abstract String toString();

}
