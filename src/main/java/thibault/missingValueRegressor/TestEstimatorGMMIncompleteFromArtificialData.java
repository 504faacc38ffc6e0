package thibault.missingValueRegressor;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

import org.apache.commons.math3.distribution.MixtureMultivariateNormalDistribution;
import org.apache.commons.math3.distribution.MultivariateNormalDistribution;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;

import statistics.Distributions;

/**
 * Draws points from a known four-component 2-D Gaussian mixture, fits the incomplete-data EM
 * estimator to them, reports the KL divergence to the true mixture, then runs the logistic
 * regressor on the same points and writes the results to ./filename.txt.
 */
public class TestEstimatorGMMIncompleteFromArtificialData {
	
	public static void main(String[] args) 
	{
		// parameters
		int n_gaussien = 4;
		int d_dataPoint = 1000;
		int p_sizeDataVectors = 2;
		double threshold_likelihoodIncrease = 0.01;
		// Passed to EstimateModel as the fraction of missing values per data point.
		double p = 0.5; //percentage of missing value in each data points
		double rho = 0.01;
		
		
		// Create GMM and random values of True Model Mixture
		double[] weights = new double[n_gaussien];
		double[][] means = new double[n_gaussien][p_sizeDataVectors];
		double[][][] cov = new double[n_gaussien][p_sizeDataVectors][p_sizeDataVectors];
	    // Creating estimator
		EstimatorGMMIncomplete estimator = new EstimatorGMMEMIncomplete(n_gaussien, d_dataPoint, p_sizeDataVectors, threshold_likelihoodIncrease);


		// Creating MixtureofGaussian
		weights[0] = 0.2;
		weights[1] = 0.2;
		weights[2] = 0.2;
		// The weights sum to 1.0 because they are also used directly by nextDiscrete to choose a
		// component.
		weights[3] = 0.4;
		means[0][0] = 0.0; means[0][1] = 0.0; 
		means[1][0] = 4.0; means[1][1] = 4.0;
		means[2][0] = 6.0; means[2][1] = 0.0;
		means[3][0] = 4.0; means[3][1] = -4.0;
		// Each covariance is 0.1 times the identity, which is symmetric positive definite as
		// MultivariateNormalDistribution requires.
		for(int k = 0; k < n_gaussien; k++)
		{
			for(int j = 0 ; j < p_sizeDataVectors; j++)
			{
				for(int i = 0; i< p_sizeDataVectors; i++)
				{
					if(i==j)
						cov[k][j][i] = 0.1;
					else
						cov[k][j][i] = 0.0;
				}
			}
		}
		MixtureMultivariateNormalDistribution trueGMMModel = new MixtureMultivariateNormalDistribution(weights, means, cov);
		// creation of separated MultivariateNormalDistribution to generate the datapoints
		ArrayList<MultivariateNormalDistribution> MixtureofGaussian = new ArrayList<>(); 
		for(int k = 0; k < n_gaussien; k++)
		{
			MultivariateNormalDistribution distNorm = new MultivariateNormalDistribution(means[k], cov[k]);
			MixtureofGaussian.add(distNorm);
		}

		
		
		// Creating a logistic regressor: all parameters are the same
		LogisticRegressionMissingValuesCompletedEM regressor = 
				new LogisticRegressionMissingValuesCompletedEM(d_dataPoint, p_sizeDataVectors, rho);
		
		
		// Generate d_dataPoint datapoints and add them to the estimator data and the regressor inputs; the class is 1 for Gaussians 0, 1 and 2, and -1 otherwise
		Distributions distrib = new Distributions();
		for(int t = 0 ; t < d_dataPoint; t++)
		{
			int indexGaussien = distrib.nextDiscrete(weights);
			// A component is picked by weight and then sampled alone, so the true component index
			// is known for labelling.
			RealVector randPoint = new ArrayRealVector(MixtureofGaussian.get(indexGaussien).sample());
			// The same vector object goes into both lists, so an in-place change made through one
			// list is visible through the other.
			estimator.data.add(randPoint);
			
			regressor.inputs.add(randPoint);
			double classValue;
			// Components 0 to 2 hold weight 0.6, so about 60% of points get class 1 and 40% get
			// class -1.
			if(indexGaussien == 0||indexGaussien == 1||indexGaussien == 2)
				classValue = 1.0;
			else
				classValue = -1.0;
			regressor.outputs.add(classValue);
		}
		
		// Run the estimator, here the percentage of missing percent is p
		estimator.EstimateModel(p);

		//Build the true GMM model as lists for the comparison
		ArrayList<Double> pi = new ArrayList<>();
        ArrayList<RealVector> mu = new ArrayList<>();
        ArrayList<RealMatrix> sigma  = new ArrayList<>(); 
        // The true parameters are rebuilt as lists in the same form as estim_pi, estim_mu and
        // estim_sigma, so the comparator receives matching shapes.
        for(int k = 0 ;k<n_gaussien;k++ )
        {
        	pi.add(weights[k]);

        	int d = p_sizeDataVectors;
        	RealVector mu_k = new ArrayRealVector(new double[d]);
        	RealMatrix sigma_k = new Array2DRowRealMatrix(new double[d][d]);
        	for(int i=0;i<d;i++)
        	{
        		mu_k.setEntry(i, means[k][i]);
        		for(int j=0;j<d;j++)
        			sigma_k.setEntry(i, j, cov[k][i][j]);
        	}
        	mu.add(mu_k);
        	sigma.add(sigma_k);
        }
		System.out.println("Estimation finished");
		
		// Comparing GMM Models
		GMMComparator comparator = new GMMComparator(pi, mu, sigma, estimator.estim_pi, estimator.estim_mu, estimator.estim_sigma);
		System.out.println("KL divergence between true and estimate: " + comparator.computeKLDivergence());
		
		//Run the regressor
		regressor.estimator = estimator;
		System.out.println("Regression started");
		regressor.runLogisticRegression();
		
		//Print the inputs with completed value, the corresponding outputs and the weights
		//		        first line: weights, then one line per data point: inputs \t classValue
		Writer writer = null;
		try {
		    writer = new BufferedWriter(new OutputStreamWriter(
		          new FileOutputStream("./filename.txt"), "utf-8"));
		    // omega has one more entry than the input dimension, so three values are written for
		    // 2-D points.
		    for(int i = 0; i<p_sizeDataVectors+1; i++)
				writer.write(regressor.omega.getEntry(i) +"\t");
		    writer.write("\n");
		    for(int t = 0; t < d_dataPoint; t++)
		    {
		    	for(int j = 0; j<p_sizeDataVectors; j++)
		    		writer.write(estimator.data.get(t).getEntry(j) +"\t");
		    	writer.write(regressor.outputs.get(t) + "\t" );
		    writer.write("\n");
		    }
		} catch (IOException ex) {
		    System.err.println("Could not write ./filename.txt: " + ex.getMessage());
		} finally {
		   // If the stream could not be opened, writer is still null and there is nothing to close.
		   try {if (writer != null) writer.close();} catch (IOException ex) {
		       System.err.println("Could not close ./filename.txt: " + ex.getMessage());
		   }
		}
		
	}

}
