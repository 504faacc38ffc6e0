/*
 * Checks the complete-data mixture estimator on synthetic data. It draws 500 two-dimensional
 * points from a known two-component mixture, prints them, runs the estimator, then prints the
 * approximate KL divergence from the known mixture to the estimated one.
 */
package thibault.missingValueRegressor;

import java.util.ArrayList;

import org.apache.commons.math3.distribution.MixtureMultivariateNormalDistribution;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;

/**
 * A class for testing the estimation of the GMM complete from artificial data
 *
 */
public class TestEstimatorGMMCompleteFromArtificialData {

	public static void main(String[] args) {
		int nbGaussian=2;
		int nbDataPoint=500;
		int sizeDataVector=2;
		double epsilon=0.000001;
		double[] weights=new double[nbGaussian];
		double[][] means=new double[nbGaussian][sizeDataVector];
		double[][][] cov=new double[nbGaussian][sizeDataVector][sizeDataVector];
		// The estimator's data list is filled directly below, and EstimateModel is called only
		// after it holds all the samples.
		EstimatorGMMComplete estimator=new EstimatorGMMEMComplete(nbGaussian, nbDataPoint, sizeDataVector, epsilon);
		
		


		// We generate some artificial avalues to learn
		weights[0]=0.2;
		weights[1]=0.8;
		means[0][0]=0;
		means[0][1]=0;
		means[1][0]=10;
		means[1][1]=10;
		// Both components get an identity covariance; with means 10 apart on each axis, the two
		// clusters barely overlap.
		for ( int k=0 ; k < nbGaussian ; k++) {
			for(int i=0; i< sizeDataVector;i++) {
				for (int j=0 ; j < sizeDataVector ; j++ ) {
					if ( i == j ) {
						cov[k][i][j]=1;
					}
					else {
						cov[k][i][j]=0;
					}
				}
			}
		}
		MixtureMultivariateNormalDistribution dist=new MixtureMultivariateNormalDistribution(weights, means, cov);
		for ( int i=0 ; i< nbDataPoint ; i++ ) {
			// Each sample is a two-entry array wrapped as a vector and appended in draw order.
			estimator.data.add(new ArrayRealVector(dist.sample()));
			System.out.println(estimator.data.get(i).getEntry(0)+"  "+estimator.data.get(i).getEntry(1) );
		}
		
		//We run the method EstimateModel
		estimator.EstimateModel();
		//we compare estimated values to the true ones
		ArrayList<Double> pi=new ArrayList<Double>();
		ArrayList<RealVector> mu=new ArrayList<RealVector>();
		ArrayList<RealMatrix> sigma=new ArrayList<RealMatrix>();
		for (int k=0 ;  k< nbGaussian ; k++ ) {
			pi.add(weights[k]);
			RealVector mu_k=new ArrayRealVector (new double[sizeDataVector]);
			RealMatrix sigma_k=new Array2DRowRealMatrix(new double[sizeDataVector][sizeDataVector]);
			for ( int i=0 ; i< sizeDataVector ; i++ ) {
				mu_k.setEntry(i, means[k][i]);
				for ( int j=0 ; j< sizeDataVector ; j++ ) {
					sigma_k.setEntry(i, j, cov[k][i][j]);
				}
			}
			mu.add(mu_k);
			sigma.add(sigma_k);
		}
		System.out.println("hhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhh");
		// The true model goes first: sample points are placed around its components, and the
		// printed value is the weighted mean of log true density minus log estimated density
		// there. Values near zero mean a close fit, whatever order the estimated components come
		// in.
		GMMComparator comparator=new GMMComparator(pi, mu, sigma, estimator.estim_pi, estimator.estim_mu, estimator.estim_sigma);
		System.out.println(comparator.computeKLDivergence() );
	}

}
