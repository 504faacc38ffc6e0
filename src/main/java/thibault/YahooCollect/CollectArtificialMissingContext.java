/*
 * Builds a synthetic contextual-bandit benchmark and replays it through a PolicyCtxtYahoo policy.
 * Feature vectors are sampled from a random Gaussian mixture. A fixed unit-norm weight vector per
 * arm turns each point into Bernoulli clicks through a sigmoid. An EM mixture estimator can hide
 * and refill part of each vector. The expected order is createArtificialFeatures, then the
 * optional CompleteDataWithEstimate, then AddConstantFeature, then createArtificialOutputs, then
 * run. The later steps read vectors of length sizeDataVector+1, which only exist after the
 * constant 1 has been prepended. run sums the clicks of the chosen arms into G.
 */
package thibault.YahooCollect;

import core.Env;

import java.util.ArrayList;
import java.util.HashSet;

import org.apache.commons.math3.distribution.MultivariateNormalDistribution;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealVector;

import statistics.Distributions;

public class CollectArtificialMissingContext {
	int nbGaussian;
	int nbDataPoint;
	int sizeDataVector;
	double epsilon;
	public ArrayList<RealVector> data;
	/**
	 * Rows rebuilt by CompleteDataWithEstimate: observed coordinates first, then the mixture
	 * estimate of the hidden ones.
	 */
	public ArrayList<RealVector> estimatedData;
	ArrayList<ArrayList<Double>> outputs;
	/**
	 * One hidden weight vector per arm, of length sizeFeaturesInd, used to draw the clicks and
	 * shown to the arms in run.
	 */
	ArrayList<RealVector> trueOmegas;
	int nbArms;
	protected PolicyCtxtYahoo policyCtxtYahoo;
	
	/**
	 * Feature length seen by the policy: the raw dimension plus the leading constant 1.
	 */
	int sizeFeaturesInd;
	/**
	 * Total reward gathered by the last run, reset by reinit.
	 */
	double G=0;
	double prior = 1;
	
	public CollectArtificialMissingContext(int nbGaussian, int nbDataPoint, int sizeDataVector, double epsilon, int nbArms, 
			PolicyCtxtYahoo policyCtxtYahoo) {
		this.policyCtxtYahoo =  policyCtxtYahoo;
		this.nbGaussian = nbGaussian;
		this.nbDataPoint = nbDataPoint;
		this.sizeDataVector = sizeDataVector;
		this.epsilon = epsilon;
		this.nbArms = nbArms;
		data = new ArrayList<RealVector>();
		estimatedData = new ArrayList<RealVector>();
		outputs = new ArrayList<ArrayList<Double>>();
		trueOmegas = new ArrayList<RealVector>();	
		
		sizeFeaturesInd= sizeDataVector+1;
		for(int i=0; i< nbArms; i++) {
			RealVector omega= new ArrayRealVector(new double[sizeFeaturesInd]);
			for(int j=0; j< sizeFeaturesInd;j++) {
				omega.setEntry(j, 2*Env.random()-1);
			}
			// Scales the vector to unit Euclidean norm, so (3,4) becomes (0.6,0.8).
			omega = omega.mapDivide(omega.getNorm());
			trueOmegas.add(omega);
		}
	}
	/**
	 * Same setup as the constructor above, but policyCtxtYahoo stays null, so run cannot be used
	 * until that field is set.
	 */
	public CollectArtificialMissingContext(int nbGaussian, int nbDataPoint, int sizeDataVector, double epsilon, int nbArms) {
		this.nbGaussian = nbGaussian;
		this.nbDataPoint = nbDataPoint;
		this.sizeDataVector = sizeDataVector;
		this.epsilon = epsilon;
		this.nbArms = nbArms;
		data = new ArrayList<RealVector>();
		estimatedData = new ArrayList<RealVector>();
		outputs = new ArrayList<ArrayList<Double>>();
		trueOmegas = new ArrayList<RealVector>();
		
		sizeFeaturesInd= sizeDataVector+1;
		for(int i=0; i< nbArms; i++) {
			RealVector omega= new ArrayRealVector(new double[sizeFeaturesInd]);
			for(int j=0; j< sizeFeaturesInd;j++) {
				omega.setEntry(j, 2*Env.random()-1);
			}
			omega = omega.mapDivide(omega.getNorm());
			trueOmegas.add(omega);
		}
	}
	
	public void reinit() {
		this.G = 0;
	}
	/**
	 * Draws nbDataPoint raw vectors of length sizeDataVector from a random mixture of nbGaussian
	 * normals and appends them to data.
	 */
	public void createArtificialFeatures() {
		double[] weights;
		double[][] means;
		double[][][] cov;
		weights = new double[nbGaussian];
		means = new double[nbGaussian][sizeDataVector];
		cov = new double[nbGaussian][sizeDataVector][sizeDataVector];
		
		double sumWeights = 0;
		for(int k=0; k<nbGaussian;k++) {
			weights[k] = Env.random();
			sumWeights += weights[k];
			double[] rep = new double[sizeDataVector];
			for (int j=0; j<sizeDataVector; j++) {
				rep[j] = Env.random();
			}
			// Each covariance is rep·repᵀ with its diagonal forced to 1. It is positive definite
			// when every rep entry has magnitude below 1, and MultivariateNormalDistribution needs
			// that.
			for(int i=0; i<sizeDataVector; i++) {
				means[k][i] = 2*Env.random()-1;
				for(int j=0; j<sizeDataVector; j++) {
					if (i==j) { // il faut que ce soit positif
						cov[k][i][j] = 1;
					} else {
						cov[k][i][j] = rep[i]*rep[j]; // ca il faut que ce soit compris entre -1 et 1
					}
				}
			}
		}
		// Normalizes the mixture weights to sum to 1, so raw weights 0.2 and 0.6 become 0.25 and
		// 0.75.
		for(int k=0; k<nbGaussian;k++) {
			weights[k] = weights[k]/sumWeights;
		}
	
		ArrayList<MultivariateNormalDistribution> MixtureofGaussian = new ArrayList<MultivariateNormalDistribution>();
		for(int k=0; k<nbGaussian;k++) {
			MultivariateNormalDistribution distNorm = new MultivariateNormalDistribution(means[k], cov[k]);
			MixtureofGaussian.add(distNorm);
		}
		Distributions distrib = new Distributions();
		for(int i=0; i<nbDataPoint; i++) {	
			// nb aléatoire pour connaitre la proba entre les différentes normales (tq somme des proba = 1)
			int l = distrib.nextDiscrete(weights);
			// Component l is picked with probability weights[l], and the point is then sampled
			// from that normal.
			RealVector x = new ArrayRealVector(MixtureofGaussian.get(l).sample());
			this.data.add(x);	
		}
	}
		
	/**
	 * Fills one row of 0/1 clicks per data point, one entry per arm. dotProduct needs data rows of
	 * length sizeFeaturesInd, so AddConstantFeature must already have run.
	 */
	public void createArtificialOutputs() {
		Distributions distrib = new Distributions();
		for (int i=0; i<nbDataPoint; i++) {
			ArrayList<Double> output = new ArrayList<Double>();
			for(int j=0; j<nbArms; j++) {
				// The click probability is the sigmoid of the arm's score: a score of 0 gives 0.5.
				double prob = sigmoid(this.trueOmegas.get(j).dotProduct(this.data.get(i)));
				boolean isClick = distrib.nextBoolean(prob);
				if(isClick) {
					output.add(1.);
					} else {output.add(0.);}
			}
			this.outputs.add(output);
		}
	}
	
	public double sigmoid(double a) {
		return 1/(1+Math.exp(-a));
	}
	
	
	/**
	 * Hands a copy of the list to the EM estimator, which hides values and fits the mixture. It
	 * then builds each estimated row as observed values followed by the missing-part estimate.
	 */
	public void CompleteDataWithEstimate(double percentMissing) {
		System.out.println("Computing GMM EM estimator");
		EstimatorGMM estimator = new EstimatorGMMEM(this.nbGaussian,this.nbDataPoint,this.sizeDataVector,this.epsilon);
		// The copy holds the same vectors, but the estimator can replace list entries without
		// touching this.data.
		estimator.data = new ArrayList<RealVector>(this.data);
		estimator.EstimateModel(percentMissing); // supprime aléatoirement, et entraine puis remplit les valeurs manquantes
		System.out.println("Completing data with GMM estimator");
		for (int i=0; i<this.nbDataPoint; i++) {
			// Number of hidden coordinates for point i, taken as the full length minus the
			// observed length.
			int sizeMiss = estimator.data.get(i).getDimension()-estimator.dataObs.get(i).getDimension();
			RealVector missingDataEstimate = new ArrayRealVector(new double[sizeMiss]);
			for(int j=0; j<sizeMiss; j++) {
				missingDataEstimate.setEntry(j, 0.);
			}
			// Weighted sum over components: eta (1,2) with weight 0.25 plus eta (3,0) with weight
			// 0.75 gives (2.5,0.5).
			for(int k=0; k<estimator.nbGaussian;k++) {
				missingDataEstimate = missingDataEstimate.add(estimator.estim_eta.get(k).get(i).mapMultiply(estimator.estim_delta.get(k).getEntry(i)));	
			}
			RealVector completedData = estimator.dataObs.get(i).append(missingDataEstimate);
			this.estimatedData.add(completedData);
			// data is reordered the same way, observed then true hidden values, so both lists line
			// up coordinate by coordinate.
			this.data.set(i, estimator.dataObs.get(i).append(estimator.dataMiss.get(i)));
		}
	}
	
	/**
	 * Prepends a 1 to every row, so [0.3,-1.2] becomes [1,0.3,-1.2]. A second call would prepend
	 * another 1.
	 */
	public void AddConstantFeature() {
		System.out.println("Completing data with constant feature");
		for(int i=0; i<this.nbDataPoint;i++) {
			RealVector vect1 = new ArrayRealVector(new double[1]);
			vect1.setEntry(0, 1);
			this.data.set(i, vect1.append(this.data.get(i)));
			// estimatedData is only filled by CompleteDataWithEstimate; when it is, it must have
			// nbDataPoint rows.
			if (!this.estimatedData.isEmpty()) {
				this.estimatedData.set(i, vect1.append(this.estimatedData.get(i)));
			}
		}
	}
	
	/**
	 * Replays every point once in order. Each step registers the arms, loads the context, lets the
	 * policy score and choose, feeds back the stored click and adds it to G. estimate selects the
	 * feature source, data or estimatedData.
	 */
	public void run(boolean estimate) { 
		this.reinit();
		this.policyCtxtYahoo.reinitPolicy();
		long nbIt = 0;
		
		if (estimate == false) {
			for(int i=0; i<this.nbDataPoint; i++) {
				this.policyCtxtYahoo.possibleArms = new ArrayList<ArmContextYahoo>();
				this.policyCtxtYahoo.possibleArmsNames = new HashSet<String>();
				for(int j=0; j<this.nbArms; j++) {
					this.policyCtxtYahoo.possibleArmsNames.add(String.valueOf(j));
					// Arms are created only the first time their name is seen, so the policy keeps
					// its learned arms across points.
					if (!this.policyCtxtYahoo.armsNames.contains(String.valueOf(j)))
					{
						this.policyCtxtYahoo.armsNames.add(String.valueOf(j));
						ArmContextYahoo a = new ArmContextYahoo(String.valueOf(j),this.sizeFeaturesInd,this.prior);
						a.thetaArmStar = this.trueOmegas.get(j);
						this.policyCtxtYahoo.arms.add(a);
					}
				}
				for(int k=0; k<sizeFeaturesInd; k++) {
					this.policyCtxtYahoo.featuresVect.setEntry(k, this.data.get(i).getEntry(k));;
				}
				
				this.policyCtxtYahoo.updateScores();
				this.policyCtxtYahoo.select(this.nbArms);
				// Arm names are the indices "0".."nbArms-1", so parsing the name gives the column
				// of the outputs row.
				double isClick = this.outputs.get(i).get(Integer.parseInt(this.policyCtxtYahoo.lastSelected.getName()));
				this.policyCtxtYahoo.lastSelected.lastReward = isClick;
				this.policyCtxtYahoo.updateParameters();
		
				this.G += isClick;
				nbIt+=1;
			}
			
		} else {
			for(int i=0; i<this.nbDataPoint; i++) {
				this.policyCtxtYahoo.possibleArms = new ArrayList<ArmContextYahoo>();
				this.policyCtxtYahoo.possibleArmsNames = new HashSet<String>();
				for(int j=0; j<this.nbArms; j++) {
					this.policyCtxtYahoo.possibleArmsNames.add(String.valueOf(j));
					if (!this.policyCtxtYahoo.armsNames.contains(String.valueOf(j)))
						{
							this.policyCtxtYahoo.armsNames.add(String.valueOf(j));
							ArmContextYahoo a = new ArmContextYahoo(String.valueOf(j),this.sizeFeaturesInd,this.prior);
							this.policyCtxtYahoo.arms.add(a);
						}
				}				
				for(int k=0; k<sizeFeaturesInd; k++) {
					// Only the first sizeFeaturesInd entries are copied, so estimatedData rows
					// must already carry the constant 1.
					this.policyCtxtYahoo.featuresVect.setEntry(k, this.estimatedData.get(i).getEntry(k));
				}
				
				this.policyCtxtYahoo.updateScores();
				this.policyCtxtYahoo.select(this.nbArms);
				double isClick = this.outputs.get(i).get(Integer.parseInt(this.policyCtxtYahoo.lastSelected.getName()));	
				this.policyCtxtYahoo.lastSelected.lastReward = isClick;
				this.policyCtxtYahoo.updateParameters();
		
				this.G += isClick;
				nbIt+=1;
			}
		}
		
	}

}
