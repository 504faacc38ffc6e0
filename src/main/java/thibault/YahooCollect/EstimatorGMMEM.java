package thibault.YahooCollect;

import java.util.ArrayList;
import java.util.Random;

import org.apache.commons.math3.distribution.MultivariateNormalDistribution;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;

import statistics.Distributions;

/** Implementation of EstimatorGMM
 * EM estimation of a mixture of Gaussians with randomly missing components
 */
class EstimatorGMMEM extends EstimatorGMM {
	
	public EstimatorGMMEM(int nbGaussian, int nbDataPoint, int sizeDataVector, double epsilon) {
		super(nbGaussian, nbDataPoint, sizeDataVector, epsilon);
	}
	
	/** EM for Mixture of Gaussians (MAR case)*/
	@Override
	public void EstimateModel(double percent) {
		
		Distributions distrib = new Distributions();
		// data must already hold at least nbDataPoint vectors. Each coordinate is marked missing
		// with probability percent.
		for (int i = 0; i < nbDataPoint; i++) {
			
			ArrayList<Integer> missingI = new ArrayList<Integer>();
			for (int j = 0; j < sizeDataVector; j++) {
				boolean isMissing = distrib.nextBoolean(percent);
				if (isMissing)
					missingI.add(j);
			}
			missingIndexes.add(missingI);
			// If every coordinate was drawn missing, the last one is kept observed so the observed
			// block never has size zero.
			if (missingIndexes.get(i).size() == data.get(i).getDimension())
				missingIndexes.get(i).remove(missingIndexes.get(i).size()-1);
		}
		
		// Per point: the observed and the missing indexes, and for each coordinate j its
		// position in [observed; missing].
		ArrayList<int[]> obsIdx = new ArrayList<int[]>();
		ArrayList<int[]> missIdx = new ArrayList<int[]>();
		ArrayList<int[]> layoutIdx = new ArrayList<int[]>();
		for (int i = 0; i < nbDataPoint; i++) {
			
			RealVector obs = new ArrayRealVector(new double[data.get(i).getDimension() - missingIndexes.get(i).size()]);
			RealVector miss = new ArrayRealVector(new double[missingIndexes.get(i).size()]);
			obsIdx.add(new int[obs.getDimension()]);
			missIdx.add(new int[miss.getDimension()]);
			layoutIdx.add(new int[sizeDataVector]);
			
			int indMiss = 0;
			int indObs = 0;
			// Both blocks keep the original coordinate order. mu and sigma stay in the original
			// order; each point's blocks are read from them through its indexes.
			for (int j = 0; j < sizeDataVector; j++) {
				
				if (missingIndexes.get(i).contains(j)) {
					miss.setEntry(indMiss, data.get(i).getEntry(j)) ;
					missIdx.get(i)[indMiss] = j;
					layoutIdx.get(i)[j] = obs.getDimension() + indMiss;
					indMiss++;
				}
				else {
					obs.setEntry(indObs, data.get(i).getEntry(j)) ;
					obsIdx.get(i)[indObs] = j;
					layoutIdx.get(i)[j] = indObs;
					indObs++;
				}
			}
			
			dataObs.add(obs);
			dataMiss.add(miss);
		}
		
		ArrayList<Double> pi = new ArrayList<Double>();  
		ArrayList<RealVector> mu = new ArrayList<RealVector>();  
		ArrayList<ArrayList<RealVector>> Eta = new ArrayList<ArrayList<RealVector>>();  
		ArrayList<RealMatrix> sigma = new ArrayList<RealMatrix>();  
		ArrayList<ArrayList<RealMatrix>> Omega = new ArrayList<ArrayList<RealMatrix>>();  
		ArrayList<RealVector> Delta = new ArrayList<RealVector>(); 
				
		for (int k = 0; k < nbGaussian; k++) {
					
			RealVector mu_k = new ArrayRealVector(new double[sizeDataVector]) ;
			RealMatrix sigma_k = new Array2DRowRealMatrix(new double[sizeDataVector][sizeDataVector]) ;
								
			Random rand = new Random();
			int randomNum = rand.nextInt(nbDataPoint); 
			// Each mean starts at a random data point in its original coordinate order. Covariances
			// start at identity and weights at 1/nbGaussian.
			mu_k = data.get(randomNum).copy();
												
			for (int i = 0; i < sizeDataVector; i++) {
				for (int j = 0; j < sizeDataVector; j++) {
					
					if (i == j)
						sigma_k.setEntry(i, j, 1.0);
					else
						sigma_k.setEntry(i, j, 0.0);
				}
			}
			// These placeholders exist so the E-step can replace slot k with set(k, ...).
			Eta.add(new ArrayList<RealVector>());
			Omega.add(new ArrayList<RealMatrix>());
			Delta.add(new ArrayRealVector(new double[nbDataPoint])) ;
			pi.add(1.0/nbGaussian);
			mu.add(mu_k);
			sigma.add(sigma_k);
		}
		
		int n = 0;
		// The starting values make the first loop test pass. At most 100 iterations run.
		double oldLikelihood = -100000000.0;
		double newLikelihood = 0;
          while (Math.abs(newLikelihood - oldLikelihood) > epsilon && n < 100) {	
			
			// E-step
			for (int k = 0; k < nbGaussian; k++) {
				
				RealVector Delta_k = new ArrayRealVector(new double[nbDataPoint]);;
				ArrayList<RealVector> Eta_k = new ArrayList<RealVector>();
				ArrayList<RealMatrix> Omega_k = new ArrayList<RealMatrix>();
				
				for (int i = 0; i < nbDataPoint; i++) {
										
					// These stay empty for fully observed points. append then adds nothing, and
					// the M-step skips their Omega.
					RealVector Eta_ki = new ArrayRealVector();;
					RealMatrix Omega_ki = new Array2DRowRealMatrix();;
									
					// Densities use only the observed block: the entries of mu at point i's
					// observed indexes and the matching rows and columns of sigma.
					MultivariateNormalDistribution N1 = new MultivariateNormalDistribution(
							getSubVector(mu.get(k), obsIdx.get(i)).toArray(),
							sigma.get(k).getSubMatrix(obsIdx.get(i), obsIdx.get(i)).getData());
					double t1 = N1.density(dataObs.get(i).toArray());
				
					double t2 = 0.0;
					for (int l = 0; l < nbGaussian; l++) {
						
						MultivariateNormalDistribution N2 = new MultivariateNormalDistribution(
								getSubVector(mu.get(l), obsIdx.get(i)).toArray(),
								sigma.get(l).getSubMatrix(obsIdx.get(i), obsIdx.get(i)).getData());
						t2 = t2+N2.density(dataObs.get(i).toArray())*pi.get(l);
					}
										
					// Responsibility of component k for point i. Over all k these sum to 1 for
					// each point.
					Delta_k.setEntry(i,  t1*pi.get(k)/t2) ;
					
					if (!missingIndexes.get(i).isEmpty()) {
						// Conditional mean of the missing block given the observed one: mu_m +
						// S_mo S_oo^-1 (x_o - mu_o).
						Eta_ki = getSubVector(mu.get(k), missIdx.get(i)).add(
								sigma.get(k).getSubMatrix(missIdx.get(i), obsIdx.get(i))
								.multiply(new LUDecomposition(sigma.get(k).getSubMatrix(obsIdx.get(i), obsIdx.get(i))).getSolver().getInverse())
								.operate(dataObs.get(i).subtract(getSubVector(mu.get(k), obsIdx.get(i))))) ;
						// Conditional covariance of the missing block: S_mm - S_mo S_oo^-1 S_mo^T.
						Omega_ki = sigma.get(k).getSubMatrix(missIdx.get(i), missIdx.get(i))
								.subtract(sigma.get(k).getSubMatrix(missIdx.get(i), obsIdx.get(i))
								.multiply(new LUDecomposition(sigma.get(k).getSubMatrix(obsIdx.get(i), obsIdx.get(i))).getSolver().getInverse())
								.multiply(sigma.get(k).getSubMatrix(missIdx.get(i), obsIdx.get(i)).transpose())) ;
					}
					
					Eta_k.add(Eta_ki);
					Omega_k.add(Omega_ki);
				}
				Eta.set(k, Eta_k);
				Omega.set(k, Omega_k);
				Delta.set(k, Delta_k);
			}
			
			// M-step
			for (int k = 0; k < nbGaussian; k++) {
				
				// pi
				pi.set(k, getSum(Delta.get(k))/(1.0*nbDataPoint));
				
				// mu and sigma
				RealVector mu_k = new ArrayRealVector(new double[sizeDataVector]);
				RealMatrix sigma_k = new Array2DRowRealMatrix(new double[sizeDataVector][sizeDataVector]);			
				RealMatrix sigma_kZero = new Array2DRowRealMatrix(new double[sizeDataVector][sizeDataVector]);			

				for (int i = 0; i < sizeDataVector; i++) {
					mu_k.setEntry(i, 0);
					for (int j = 0; j < sizeDataVector; j++) {	
						sigma_k.setEntry(i, j, 0);
					}
				}
			
				for (int i = 0; i < nbDataPoint; i++) {
					
					// The completed vector is the observed values followed by the imputed missing
					// values, put back in original order, weighted by responsibility.
					mu_k = mu_k.add(getSubVector(dataObs.get(i).append(Eta.get(k).get(i)), layoutIdx.get(i)).mapMultiply(Delta.get(k).getEntry(i)));
				}
				mu_k = mu_k.mapMultiply(1.0/getSum(Delta.get(k)));
				
				for (int i = 0; i < nbDataPoint; i++) {		
					
					// Reset for every point. Omega is then placed in the bottom-right corner,
					// which is the missing block of [observed; missing]; layoutIdx moves it to the
					// missing rows and columns.
					for (int l = 0; l < sizeDataVector; l++) {
						for (int p = 0; p < sizeDataVector; p++) {
							sigma_kZero.setEntry(l,p, 0);
						}
					}
					
					if (Omega.get(k).get(i).getColumnDimension() != 0)
						sigma_kZero.setSubMatrix(Omega.get(k).get(i).getData(), data.get(i).getDimension()-Omega.get(k).get(i).getColumnDimension(), data.get(i).getDimension()-Omega.get(k).get(i).getColumnDimension());
					
					// Uses the freshly updated mu_k. Adds Delta times (outer product of the
					// centred completed vector plus the padded Omega).
					sigma_k = sigma_k.add(getSubVector(dataObs.get(i).append(Eta.get(k).get(i)), layoutIdx.get(i)).subtract(mu_k).outerProduct(getSubVector(dataObs.get(i).append(Eta.get(k).get(i)), layoutIdx.get(i)).subtract(mu_k)).add(sigma_kZero.getSubMatrix(layoutIdx.get(i), layoutIdx.get(i))).scalarMultiply(Delta.get(k).getEntry(i)));
				}
				sigma_k = sigma_k.scalarMultiply(1.0/getSum(Delta.get(k)));
				
				mu.set(k,  mu_k);
				sigma.set(k,  sigma_k);
			}
			
			// Update number of iteration and log-likelihood
			// Compute log-likelihood
			double d1 = 0.0;
			// Log-likelihood of the observed entries only, each scored against mu and sigma at
			// the point's observed indexes.
			for (int i = 0; i < nbDataPoint; i++) {
				
				double d2 = 0.0;
				for (int k = 0; k < nbGaussian; k++) {
					
					MultivariateNormalDistribution N = new MultivariateNormalDistribution(getSubVector(mu.get(k), obsIdx.get(i)).toArray(), sigma.get(k).getSubMatrix(obsIdx.get(i), obsIdx.get(i)).getData());
					d2 = d2+pi.get(k)*N.density(dataObs.get(i).toArray());
				}
				d1 = d1+ Math.log(d2);
			}
			
			// On the first pass oldLikelihood keeps its start value, so the difference stays
			// large.
			if (n != 0)
				oldLikelihood = newLikelihood;
			newLikelihood = d1;
			
			// Print out current step results
			System.out.println("Iteration: " + n);
			System.out.println("Likelihood: " + d1);
			n++;
			
			// Stops on a decrease. The parameters from that decreasing step are the ones stored
			// below.
			if  (newLikelihood < oldLikelihood)
				break;
		}
		
		// Print out final step results
		System.out.println("Iteration: " + n);
		System.out.println("Likelihood: " + newLikelihood);
		
		// The working lists themselves are stored, not copies.
		estim_pi = pi;
		estim_mu = mu;  
		estim_sigma = sigma;  
		estim_eta = Eta;
		estim_omega = Omega;
		estim_delta = Delta;
	}
	
	/** Sum of vector elements */
	public double getSum (RealVector v) {
		
		double d = 0.0;
		for (int ind = 0; ind < v.getDimension(); ind++)
			d = d+ v.getEntry(ind);
		
		return d;
	}
	
	/** Entries of v at the given indexes, in that order */
	private RealVector getSubVector(RealVector v, int[] ind) {
		return new Array2DRowRealMatrix(v.toArray()).getSubMatrix(ind, new int[] {0}).getColumnVector(0);
	}
	
	@Override
	public String toString() {
		return "EstimatorGMMEM";
	}
}
