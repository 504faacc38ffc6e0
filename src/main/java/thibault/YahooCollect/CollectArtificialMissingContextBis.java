/*
 * Builds the same synthetic bandit benchmark as the sibling class, but with probit clicks and with
 * estimates restored to their original positions. Clicks are drawn while the features are sampled:
 * each arm's unit-norm weight vector is applied to the point with a constant 1 prepended locally,
 * and the standard normal CDF of that score gives the click probability. CompleteDataWithEstimate
 * fills estimatedData with vectors where observed and estimated values sit at their original
 * coordinates, and leaves data untouched. AddConstantFeature must come after that and before run,
 * which replays each point through the policy and sums the rewards in G.
 */
package thibault.YahooCollect;

import core.Env;

import java.util.ArrayList;
import java.util.HashSet;

import org.apache.commons.math3.distribution.MultivariateNormalDistribution;
import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealVector;

import statistics.Distributions;

public class CollectArtificialMissingContextBis {
	int nbGaussian;
	int nbDataPoint;
	int sizeDataVector;
	double epsilon;
	public ArrayList<RealVector> data;
	public ArrayList<RealVector> estimatedData;
	ArrayList<ArrayList<Double>> outputs;
	/**
	 * Per-arm hidden weights, each of length sizeFeaturesInd, used for the clicks and handed to
	 * every arm as thetaArmStar.
	 */
	ArrayList<RealVector> trueOmegas;
	int nbArms;
	protected PolicyCtxtYahoo policyCtxtYahoo;
	
	/**
	 * Raw dimension plus one for the constant feature.
	 */
	int sizeFeaturesInd;
	/**
	 * Click total of the last run.
	 */
	double G=0;
	double prior = 1;
	
	public CollectArtificialMissingContextBis(int nbGaussian, int nbDataPoint, int sizeDataVector, double epsilon, int nbArms, 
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
			// Unit-norm scaling: (3,4) becomes (0.6,0.8).
			omega = omega.mapDivide(omega.getNorm());
			trueOmegas.add(omega);
		}
	}
	/**
	 * Identical setup without a policy; policyCtxtYahoo stays null here.
	 */
	public CollectArtificialMissingContextBis(int nbGaussian, int nbDataPoint, int sizeDataVector, double epsilon, int nbArms) {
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
	 * Samples nbDataPoint points from a random nbGaussian-component mixture and draws their click
	 * rows in the same pass. data rows keep length sizeDataVector.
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
			// Unit diagonal with off-diagonal rep[i]*rep[j]. The result is positive definite when
			// every rep entry has magnitude below 1, which MultivariateNormalDistribution
			// requires.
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
		// Weights 0.2 and 0.6 sum to 0.8 and become 0.25 and 0.75.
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
			// The component index l comes from the normalized weights, and the point is sampled
			// from that normal.
			RealVector x = new ArrayRealVector(MixtureofGaussian.get(l).sample());
			this.data.add(x);	
			// ajouter l'output
			ArrayList<Double> output = new ArrayList<Double>();
			for(int j=0; j<nbArms; j++) {
				// The 1 is prepended only for the score, so x keeps its raw length while matching
				// the weight vector's length.
				RealVector vect1 = new ArrayRealVector(new double[1]);
				vect1.setEntry(0, 1);
				NormalDistribution normal = new NormalDistribution();
				// Probit link: a score of 0 gives probability 0.5, and a score of 1.96 gives about
				// 0.975.
				double prob = normal.cumulativeProbability(this.trueOmegas.get(j).dotProduct(vect1.append(x)));
				// Each arm's click is an independent draw with that probability, stored as 1.0 or
				// 0.0 in arm order.
				boolean isClick = distrib.nextBoolean(prob);
				if(isClick) {
					output.add(1.);
					} else {output.add(0.);}
			}
			this.outputs.add(output);
		}
	}
	
	/**
	 * Logistic function, 1/(1+e^-a); sigmoid(0) is 0.5.
	 */
	public double sigmoid(double a) {
		return 1/(1+Math.exp(-a));
	}
	
	
	/**
	 * Fits the EM mixture estimator on a copy of the data and fills estimatedData with one
	 * completed vector per point. data itself keeps its true values.
	 */
	public void CompleteDataWithEstimate(double percentMissing) {
		System.out.println("Computing GMM EM estimator");
		EstimatorGMM estimator = new EstimatorGMMEM(this.nbGaussian,this.nbDataPoint,this.sizeDataVector,this.epsilon);
		estimator.data = new ArrayList<RealVector>(this.data);
		estimator.EstimateModel(percentMissing); // supprime aléatoirement, et entraine puis remplit les valeurs manquantes
		System.out.println("Completing data with GMM estimator");
		for (int i=0; i<this.nbDataPoint; i++) {
			// Number of hidden coordinates of point i.
			int sizeMiss = estimator.data.get(i).getDimension()-estimator.dataObs.get(i).getDimension();
			RealVector missingDataEstimate = new ArrayRealVector(new double[sizeMiss]);
			for(int j=0; j<sizeMiss; j++) {
				missingDataEstimate.setEntry(j, 0.);
			}
			// The estimate is the sum over components of estim_eta weighted by the estim_delta
			// entry for point i. For example, 0.25·(1,2) plus 0.75·(3,0) gives (2.5,0.5).
			for(int k=0; k<estimator.nbGaussian;k++) {
				missingDataEstimate = missingDataEstimate.add(estimator.estim_eta.get(k).get(i).mapMultiply(estimator.estim_delta.get(k).getEntry(i)));	
			}
			
			// remet les valeurs observées et estimées à leur position d'origine
			RealVector completedDataBis = new ArrayRealVector(new double[estimator.data.get(i).getDimension()]);
			int indMiss =0; int indObs=0;
			// Walks the full length and takes the next estimated or next observed value by index
			// membership. With length 4, missing {1,3}, observed (a,b) and estimate (m,n), the
			// result is (a,m,b,n).
			for(int j=0; j<estimator.data.get(i).getDimension(); j++) {
				if (estimator.missingIndexes.get(i).contains(j)) {
					completedDataBis.setEntry(j, missingDataEstimate.getEntry(indMiss));
					indMiss+=1;
				} else {
					completedDataBis.setEntry(j, estimator.dataObs.get(i).getEntry(indObs));
					indObs+=1;
				}
			}
			this.estimatedData.add(completedDataBis);
		}
	}

	
	
	/**
	 * Prepends a 1 to each data row, and to each estimatedData row when that list has been filled,
	 * so [0.3,-1.2] becomes [1,0.3,-1.2].
	 */
	public void AddConstantFeature() {
		System.out.println("Completing data with constant feature");
		for(int i=0; i<this.nbDataPoint;i++) {
			RealVector vect1 = new ArrayRealVector(new double[1]);
			vect1.setEntry(0, 1);
			this.data.set(i, vect1.append(this.data.get(i)));
			if (!this.estimatedData.isEmpty()) {
				this.estimatedData.set(i, vect1.append(this.estimatedData.get(i)));
			}
		}
	}
	
	/**
	 * Replays each point once. For each point it registers arms "0".."nbArms-1" the first time,
	 * copies the context into the policy, scores and selects, then returns the stored click and
	 * adds it to G. estimate switches the context between true and estimated features.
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
					if (!this.policyCtxtYahoo.armsNames.contains(String.valueOf(j)))
					{
						this.policyCtxtYahoo.armsNames.add(String.valueOf(j));
						ArmContextYahoo a = new ArmContextYahoo(String.valueOf(j),this.sizeFeaturesInd,this.prior);
						a.thetaArmStar = this.trueOmegas.get(j);;
						this.policyCtxtYahoo.arms.add(a);
					}
				}
				// Needs rows of length at least sizeFeaturesInd, so AddConstantFeature must have
				// run first.
				for(int k=0; k<sizeFeaturesInd; k++) {
					this.policyCtxtYahoo.featuresVect.setEntry(k, this.data.get(i).getEntry(k));
				}
				
				this.policyCtxtYahoo.updateScores();
				this.policyCtxtYahoo.select(this.nbArms);
				// The arm name is its index, so it picks the matching column of that point's click
				// row.
				double isClick = this.outputs.get(i).get(Integer.parseInt(this.policyCtxtYahoo.lastSelected.getName()));
				this.policyCtxtYahoo.lastSelected.lastReward = isClick;
				this.policyCtxtYahoo.updateParameters();
		
				this.G += isClick;
				nbIt+=1;
			}
			
		} else {
			// The estimated branch also gives new arms their true weights, so both branches differ
			// only in the context they read.
			for(int i=0; i<this.nbDataPoint; i++) {
				this.policyCtxtYahoo.possibleArms = new ArrayList<ArmContextYahoo>();
				this.policyCtxtYahoo.possibleArmsNames = new HashSet<String>();
				for(int j=0; j<this.nbArms; j++) {
					this.policyCtxtYahoo.possibleArmsNames.add(String.valueOf(j));
					if (!this.policyCtxtYahoo.armsNames.contains(String.valueOf(j)))
						{
							this.policyCtxtYahoo.armsNames.add(String.valueOf(j));
							ArmContextYahoo a = new ArmContextYahoo(String.valueOf(j),this.sizeFeaturesInd,this.prior);
							a.thetaArmStar = this.trueOmegas.get(j);;
							this.policyCtxtYahoo.arms.add(a);
						}
				}				
				for(int k=0; k<sizeFeaturesInd; k++) {
					// Reads the completed vector with its constant 1, so CompleteDataWithEstimate
					// and then AddConstantFeature must have been called.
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
