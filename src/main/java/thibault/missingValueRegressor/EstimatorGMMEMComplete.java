package thibault.missingValueRegressor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.apache.commons.math3.distribution.MultivariateNormalDistribution;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.stat.correlation.Covariance;

/**
 * 
 * 
 * 
 * Class for Gaussian Mixture Model Expectation Maximization algorithm with full data
 * 
 *
 */
class EstimatorGMMEMComplete extends EstimatorGMMComplete {
	
	/**
	 * 
	 * 
	 * Constructor for the Expectation Maximization estimation class in the complete case (no missing data in input)
	 * @param nbGaussian Number of gaussians to learn
	 * @param nbDataPoint Number of data points
	 * @param sizeDataVector Size of a data point
	 * @param epsilon threshold to reach in order to assume convergence
	 */
	public EstimatorGMMEMComplete(int nbGaussian, int nbDataPoint, int sizeDataVector, double epsilon) {
		
		super(nbGaussian, nbDataPoint, sizeDataVector, epsilon);
		

	}	
	
	/**
	 * 
	 * 
	 * Expectation Maximization algorithm to estimate model parameters from data
	 */
	@Override
	public void EstimateModel() {
		
		ArrayList<Double> pi= new ArrayList<Double>();//weights
		ArrayList<RealVector> mu= new ArrayList<RealVector>();//mean vectors
		ArrayList<RealMatrix> sigma= new ArrayList<RealMatrix>();//covariance matrices
		ArrayList<RealVector> Delta= new ArrayList<RealVector>();//Deltas from algorithm (responsibilities)
		//Initialization
		
		//We first initialize the model parameters
		
		for(int k=0;k<nbGaussian;k++){
			
			RealVector mu_k=new ArrayRealVector(new double[sizeDataVector]);
			RealMatrix sigma_k=new Array2DRowRealMatrix(new double[sizeDataVector][sizeDataVector]);
			
			//Randomly attribute as mean vector a point from the data list
			Random rand = new Random();

		    // Each Gaussian starts centred on a random data point. Two Gaussians can draw the same
		    // point.
		    int randomNum = rand.nextInt(nbDataPoint);
		    mu_k=data.get(randomNum).copy();
			
		    // Copies the list into a plain array because Covariance takes a double[][] with one
		    // row per point.
		    double[][] dataTable=new double[nbDataPoint][sizeDataVector];
		    for(int i=0;i<nbDataPoint;i++){
		    	for(int j=0;j<sizeDataVector;j++){
		    		dataTable[i][j]=data.get(i).getEntry(j);
		    	}
		    }
		    
		    //Covariance matrix equal to the covariance over all data
		    Covariance cov=new Covariance(dataTable);
			// Every Gaussian starts with the covariance of the whole data set, so the starting
			// spread is the same for all of them.
			sigma_k=cov.getCovarianceMatrix();
			
			//Some other initializations
			Delta.add(new ArrayRealVector(new double[nbDataPoint]));
			// Equal starting weights, e.g. 4 Gaussians give 0.25 each.
			pi.add(1.0/nbGaussian);
			mu.add(mu_k);
			sigma.add(sigma_k);
			
		}
		
		int n=0;
		// A large gap from newLikelihood (0) makes the loop run at least once for any smaller
		// epsilon.
		double oldLikelihood=-10000000;
		double newLikelihood=0;
		
		//EXPECTATION MAXIMIZATION ALGORITHM
		
		while(Math.abs(newLikelihood-oldLikelihood)>epsilon)
		{
			
			
			//Just to have an idea of training time
			System.out.println(n);
			
			//Expectation step
			
			
			for(int k=0;k<nbGaussian;k++){
				
				RealVector Delta_k=new ArrayRealVector(new double[nbDataPoint]);
							
				for(int i=0;i<nbDataPoint;i++){
					
					//Multinormal specification
					MultivariateNormalDistribution N1=new MultivariateNormalDistribution(mu.get(k).toArray(), (sigma.get(k)).getData());
					double t1=N1.density(data.get(i).toArray());
					//Multinormal specification
					double t2=0;
					for(int l=0;l<nbGaussian;l++){
						MultivariateNormalDistribution N2=new MultivariateNormalDistribution(mu.get(l).toArray(),(sigma.get(l)).getData());
						// t2 is the mixture density of point i, the shared denominator for every
						// k.
						t2+=N2.density(data.get(i).toArray())*pi.get(l);
					}
					
					// Responsibility of Gaussian k for point i, e.g. pi 0.5/0.5 with densities 0.2
					// and 0.6 gives 0.1/0.4 = 0.25. If every density underflows to 0, t2 is 0 and
					// the entry is NaN.
					Delta_k.setEntry(i, t1*pi.get(k)/t2);					
					
				}

				// All responsibilities are computed from the previous parameters before any
				// update, because mu and sigma are only changed in the next loop.
				Delta.set(k, Delta_k);
			}
			
			//Maximization step
			
			
			
			for(int k=0;k<nbGaussian;k++){
				
				
				//NEW MEAN
				
				//update of weights
				pi.set(k,this.getSum(Delta.get(k))/(1.0*nbDataPoint));
				
				RealVector mu_k=new ArrayRealVector(new double[sizeDataVector]);
				RealMatrix sigma_k=new Array2DRowRealMatrix(new double[sizeDataVector][sizeDataVector]);
				
				for(int i=0;i<sizeDataVector;i++){
					mu_k.setEntry(i, 0);
					for(int j=0;j<sizeDataVector;j++){
						sigma_k.setEntry(i, j, 0);
					}
				}
				for(int i=0;i<nbDataPoint;i++){
					// Weighted sum of points; dividing by the total responsibility gives the
					// weighted mean.
					mu_k=mu_k.add(data.get(i).mapMultiply(Delta.get(k).getEntry(i)));
				}
				mu_k=mu_k.mapMultiply(1.0/this.getSum(Delta.get(k)));
				//NEW COVARIANCE

				for(int i=0;i<nbDataPoint;i++){
					// Uses the new mu_k, so the mean must be updated before the covariance.
					sigma_k=sigma_k.add((data.get(i).subtract(mu_k)).outerProduct(data.get(i).subtract(mu_k)).scalarMultiply(Delta.get(k).getEntry(i)));
				}
				sigma_k=sigma_k.scalarMultiply(1.0/this.getSum(Delta.get(k)));
				
				mu.set(k, mu_k);			
				sigma.set(k, sigma_k);
				
			}
			//Likelihood computation
			oldLikelihood=newLikelihood;
			double d1=0;
			for(int i=0;i<nbDataPoint;i++){
				double d2=0;
				for(int k=0;k<nbGaussian;k++){
					MultivariateNormalDistribution N=new MultivariateNormalDistribution(mu.get(k).toArray(), (sigma.get(k)).getData());
					d2+=pi.get(k)*N.density(data.get(i).toArray());
				}
				// Log of the mixture density; the sum over points is the log-likelihood tested
				// against epsilon.
				d1+=Math.log(d2);
			}
			newLikelihood=d1;
			
			//Just to have an idea of likelihood and model parameters during training
			
			System.out.println("Likelihood: "+d1);
			// Prints every mean vector and every weight, whatever the number of Gaussians and dimensions.
			System.out.println("Mean "+mu);
			System.out.println("Pi "+pi);
			
			n++;

			
			
		}

		HashMap<Integer,RealVector> res=new HashMap<Integer,RealVector>();
				
		//Update of model parameters
		
		this.estim_pi=pi;
		// Stores the working lists themselves as the estimated parameters.
		this.estim_mu=mu;
		this.estim_sigma=sigma;



		
	}

	/**Sums elements of a vector*/
	public double getSum(RealVector v){
		
		double d=0;
		
		// An empty vector sums to 0.
		for(int ind=0;ind<v.getDimension();ind++){
			d+=v.getEntry(ind);
		}
		
		return d;
		
	}

	/**Override of toString*/
	@Override
	public String toString() {
		return "EstimatorGMMEM";
	}

	
}
