package thibault.missingValueRegressor;

import java.util.ArrayList;
import java.util.Random;

import org.apache.commons.math3.distribution.MultivariateNormalDistribution;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;

import statistics.Distributions;

/**
 * 
 * 
 * 
 * Class for Gaussian Mixture Model Expectation Maximization algorithm with missing data
 * 
 *
 */
class EstimatorGMMEMIncomplete extends EstimatorGMMIncomplete {
	
	/**
	 * 
	 * 
	 * Constructor for the Expectation Maximization estimation class in the incomplete case (missing data in input)
	 * @param nbGaussian Number of gaussians to learn
	 * @param nbDataPoint Number of data points
	 * @param sizeDataVector Size of a data point
	 * @param epsilon threshold to reach in order to assume convergence
	 */
	public EstimatorGMMEMIncomplete(int nbGaussian, int nbDataPoint, int sizeDataVector, double epsilon) {
		
		super(nbGaussian, nbDataPoint, sizeDataVector, epsilon);
		

	}	
	
	
	/**
	 * @param percent percent of missing data
	 * 
	 * Expectation Maximization algorithm to estimate model parameters from data
	 */
	@Override
	public void EstimateModel(double percent) {
		
		
		Distributions distrib=new Distributions();
		
		for(int i=0;i<nbDataPoint;i++){
			
			ArrayList<Integer> missingI=new ArrayList<Integer>();

			for(int j=0;j<sizeDataVector;j++){
		    	// Each coordinate is marked missing with the given probability.
		    	boolean isMissing=distrib.nextBoolean(percent);
		    	if(isMissing==true)
		    		missingI.add(j);
		    }
			
			this.missingIndexes.add(missingI);
			
			if(missingIndexes.get(i).size()==data.get(i).getDimension()){
				// When every coordinate was drawn as missing, the last index is dropped, so each
				// point keeps at least one observed value.
				missingIndexes.get(i).remove(missingIndexes.get(i).size()-1);
			}
		}
		// Per point: the observed and the missing indexes, and for each coordinate j its position
		// in [observed | missing].
		ArrayList<int[]> obsIdx=new ArrayList<int[]>();
		ArrayList<int[]> missIdx=new ArrayList<int[]>();
		ArrayList<int[]> layoutIdx=new ArrayList<int[]>();
		for(int i=0;i<nbDataPoint;i++){
			
			// Observed values keep their order and come first. Missing slots are filled with 0.
			// mu and sigma stay in the original order; each point's blocks are read from them
			// through its indexes.
			RealVector obs=new ArrayRealVector(new double[data.get(i).getDimension()-missingIndexes.get(i).size()]);
			RealVector miss=new ArrayRealVector(new double[missingIndexes.get(i).size()]);
			obsIdx.add(new int[obs.getDimension()]);
			missIdx.add(new int[miss.getDimension()]);
			layoutIdx.add(new int[sizeDataVector]);

			int indMiss=0;
			int indObs=0;
					
			for(int j=0;j<sizeDataVector;j++){
		    	if(missingIndexes.get(i).contains(j)){
		    		miss.setEntry(indMiss, 0);
		    		missIdx.get(i)[indMiss]=j;
		    		layoutIdx.get(i)[j]=obs.getDimension()+indMiss;
		    		indMiss++;
		    	}
		    	else{
		    		obs.setEntry(indObs, data.get(i).getEntry(j));
		    		obsIdx.get(i)[indObs]=j;
		    		layoutIdx.get(i)[j]=indObs;
		    		indObs++;
		    	}
		    }	
						
			this.dataObs.add(obs);
			this.dataMiss.add(miss);
			
		}
		
		
		
		ArrayList<Double> pi= new ArrayList<Double>();
		ArrayList<RealVector> mu= new ArrayList<RealVector>();
		ArrayList<ArrayList<RealVector>> Eta=new ArrayList<ArrayList<RealVector>>();
		ArrayList<RealMatrix> sigma= new ArrayList<RealMatrix>();
		ArrayList<ArrayList<RealMatrix>> Omega= new ArrayList<ArrayList<RealMatrix>>();
		ArrayList<RealVector> Delta= new ArrayList<RealVector>();
		//Initialization
		
		for(int k=0;k<nbGaussian;k++){
			
			RealVector mu_k=new ArrayRealVector(new double[sizeDataVector]);
			RealMatrix sigma_k=new Array2DRowRealMatrix(new double[sizeDataVector][sizeDataVector]);
			
			Random rand = new Random();
			
			int randomNum = rand.nextInt(nbDataPoint);

			mu_k=data.get(randomNum).copy();
			// Rewrites the starting mean in the original order from that point's observed values,
			// with 0 for its missing part.
			mu_k=getSubVector(dataObs.get(randomNum).append(dataMiss.get(randomNum)), layoutIdx.get(randomNum));
			
			// Starting covariance is the identity matrix.
			for(int i=0;i<sizeDataVector;i++){
				for(int j=0;j<sizeDataVector;j++){
					if(i==j){
						sigma_k.setEntry(i, j,1);
					}
					else{
						sigma_k.setEntry(i, j,0);
					}
				}
			}
			
			Eta.add(new ArrayList<RealVector>());
			Omega.add(new ArrayList<RealMatrix>());
			Delta.add(new ArrayRealVector(new double[nbDataPoint]));
			pi.add(1.0/nbGaussian);
			mu.add(mu_k);
			sigma.add(sigma_k);
			
		}
		

		
		double oldLikelihood=-10000000;
		double newLikelihood=0;
		

		// Stops when the log-likelihood change is at most epsilon, or after 1000 iterations.
		for(int n=0;Math.abs(newLikelihood-oldLikelihood)>epsilon && n<1000;n++)
		{
			System.out.println(n);
			//Expectation step
			
			
			for(int k=0;k<nbGaussian;k++){
				RealVector Delta_k=new ArrayRealVector(new double[nbDataPoint]);
				ArrayList<RealVector> Eta_k=new ArrayList<RealVector>();
				ArrayList<RealMatrix> Omega_k=new ArrayList<RealMatrix>();
				for(int i=0;i<nbDataPoint;i++){
					
					// Left empty (column dimension 0) for points with no missing value; the
					// covariance update checks for this.
					RealVector Eta_ki=new ArrayRealVector();
					RealMatrix Omega_ki=new Array2DRowRealMatrix();
					
					// Marginal of Gaussian k on the observed coordinates of point i.
					MultivariateNormalDistribution N1=new MultivariateNormalDistribution(getSubVector(mu.get(k),obsIdx.get(i)).toArray(), sigma.get(k).getSubMatrix(obsIdx.get(i),obsIdx.get(i)).getData());
					double t1=N1.density(dataObs.get(i).toArray());

					double t2=0;
					for(int l=0;l<nbGaussian;l++){
						MultivariateNormalDistribution N2=new MultivariateNormalDistribution(getSubVector(mu.get(l),obsIdx.get(i)).toArray(), sigma.get(l).getSubMatrix(obsIdx.get(i),obsIdx.get(i)).getData());
						t2+=N2.density(dataObs.get(i).toArray())*pi.get(l);
					}
					
					Delta_k.setEntry(i, t1*pi.get(k)/t2);
									
					if(!missingIndexes.get(i).isEmpty()){
						// Conditional mean of the missing block: mu_m + Sigma_mo *
						// inverse(Sigma_oo) * (x_o - mu_o). LUDecomposition throws if Sigma_oo is
						// singular.
						Eta_ki=getSubVector(mu.get(k),missIdx.get(i)).add((sigma.get(k).getSubMatrix(missIdx.get(i),obsIdx.get(i))).multiply(new LUDecomposition(sigma.get(k).getSubMatrix(obsIdx.get(i),obsIdx.get(i))).getSolver().getInverse()).operate(dataObs.get(i).subtract(getSubVector(mu.get(k),obsIdx.get(i)))));
						// Conditional covariance of the missing block: Sigma_mm - Sigma_mo *
						// inverse(Sigma_oo) * Sigma_om.
						Omega_ki=sigma.get(k).getSubMatrix(missIdx.get(i),missIdx.get(i)).subtract((sigma.get(k).getSubMatrix(missIdx.get(i),obsIdx.get(i))).multiply(new LUDecomposition(sigma.get(k).getSubMatrix(obsIdx.get(i),obsIdx.get(i))).getSolver().getInverse()).multiply((sigma.get(k).getSubMatrix(missIdx.get(i),obsIdx.get(i))).transpose()));
					}			
					
					Eta_k.add(Eta_ki);
					Omega_k.add(Omega_ki);	
					
				}
				
				Eta.set(k, Eta_k);
				Omega.set(k, Omega_k);
				Delta.set(k, Delta_k);
			}
			
			//Maximization step
			
			
			
			for(int k=0;k<nbGaussian;k++){
				// New weight is the mean responsibility, e.g. responsibilities summing to 30 over
				// 100 points give 0.3.
				pi.set(k,this.getSum(Delta.get(k))/(1.0*nbDataPoint));
				
				RealVector mu_k=new ArrayRealVector(new double[sizeDataVector]);
				RealMatrix sigma_k=new Array2DRowRealMatrix(new double[sizeDataVector][sizeDataVector]);
				RealMatrix sigma_kZero=new Array2DRowRealMatrix(new double[sizeDataVector][sizeDataVector]);
				for(int i=0;i<sizeDataVector;i++){
					mu_k.setEntry(i, 0);
					for(int j=0;j<sizeDataVector;j++){
						sigma_k.setEntry(i, j, 0);
					}
				}
				for(int i=0;i<nbDataPoint;i++){
					
					// Completes each point with its conditional mean for Gaussian k, back in the
					// original order, before weighting.
					mu_k=mu_k.add(getSubVector(dataObs.get(i).append(Eta.get(k).get(i)),layoutIdx.get(i)).mapMultiply(Delta.get(k).getEntry(i)));
				}
				mu_k=mu_k.mapMultiply(1.0/this.getSum(Delta.get(k)));
				/*
				Mean set
				*/

				for(int i=0;i<nbDataPoint;i++){
					for(int l=0;l<sizeDataVector;l++){
						for(int p=0;p<sizeDataVector;p++){
							// Reset for every point, so one point's Omega never leaks into the
							// next.
							sigma_kZero.setEntry(l, p, 0);
						}
						
					}
					
					if(Omega.get(k).get(i).getColumnDimension()!=0){
						// Places Omega in the bottom-right block, which starts at dimension minus
						// the number of missing values; layoutIdx moves it to the missing rows and
						// columns.
						sigma_kZero.setSubMatrix(Omega.get(k).get(i).getData(), data.get(i).getDimension()-Omega.get(k).get(i).getColumnDimension(), data.get(i).getDimension()-Omega.get(k).get(i).getColumnDimension());
					}
					
					// Adds Omega to the outer product because the missing values are uncertain;
					// their expected square exceeds the square of their expected value.
					sigma_k=sigma_k.add((getSubVector(dataObs.get(i).append(Eta.get(k).get(i)),layoutIdx.get(i)).subtract(mu_k)).outerProduct(getSubVector(dataObs.get(i).append(Eta.get(k).get(i)),layoutIdx.get(i)).subtract(mu_k)).add(sigma_kZero.getSubMatrix(layoutIdx.get(i),layoutIdx.get(i))).scalarMultiply(Delta.get(k).getEntry(i)));
				}
				sigma_k=sigma_k.scalarMultiply(1.0/this.getSum(Delta.get(k)));
				
				mu.set(k, mu_k);				
				sigma.set(k, sigma_k);
			
			}
			//Likelihood computation (observed values only)
			oldLikelihood=newLikelihood;
			double d1=0;
			for(int i=0;i<nbDataPoint;i++){
				double d2=0;
				for(int k=0;k<nbGaussian;k++){
					MultivariateNormalDistribution N=new MultivariateNormalDistribution(getSubVector(mu.get(k),obsIdx.get(i)).toArray(), sigma.get(k).getSubMatrix(obsIdx.get(i),obsIdx.get(i)).getData());
					d2+=pi.get(k)*N.density(dataObs.get(i).toArray());
				}
				d1+=Math.log(d2);
			}
			newLikelihood=d1;
			System.out.println("Likelihood: "+d1);
			// Prints every mean vector and every weight, whatever the number of Gaussians and dimensions.
			System.out.println("Mean "+mu);
			System.out.println("Pi "+pi);
			

			
			
		}

		//Update of model parameters
		
		
		this.estim_pi=pi;
		this.estim_mu=mu;
		this.estim_sigma=sigma;
		this.estim_eta=Eta;
		this.estim_omega=Omega;
		// Keeps Eta, Omega and Delta from the last expectation step so the predicted missing
		// values stay available after fitting.
		this.estim_delta=Delta;



		
	}

	/**Sums elements of a vector*/
	public double getSum(RealVector v){
		
		double d=0;
		
		for(int ind=0;ind<v.getDimension();ind++){
			d+=v.getEntry(ind);
		}
		
		return d;
	}

	/**Entries of v at the given indexes, in that order*/
	private RealVector getSubVector(RealVector v, int[] ind){
		return new Array2DRowRealMatrix(v.toArray()).getSubMatrix(ind, new int[]{0}).getColumnVector(0);
	}

	/**Override of toString*/
	@Override
	public String toString() {
		return "EstimatorGMMEM";
	}

	
}
