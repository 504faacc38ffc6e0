/*
 * Contextual bandit policy that keeps a Gaussian belief over a weight vector for each arm, with
 * mean thetaArm and covariance AArm. Each allowed arm is scored as its mean plus exploParam times
 * the predictive standard deviation on featuresVect. After a play, the binary reward r is mapped
 * to y = 2r-1, and the chosen arm's mean and covariance are revised in closed form through a
 * probit link. The helpers z, alpha and delta all read the inherited featuresVect, so it must
 * still hold that round's context when updateParameters runs.
 */
package thibault.YahooCollect;

import java.util.ArrayList;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;

/** Implementation of PolicyCtxt
 * UCB with a probit reward model
 */
class ProbitUCB extends PolicyCtxtYahoo {

	public double exploParam;
	
	public ProbitUCB(int sizeFeaturesInd, double regParam, double exploParam) {
		
		super(sizeFeaturesInd, exploParam);
		this.exploParam = exploParam;
	}
	
	/**
	 * Defaults exploParam to 2.0.
	 */
	public ProbitUCB(int sizeFeaturesInd, double regParam){
		this(sizeFeaturesInd, regParam, 2.0); 
	}
	
		
	/** Compute scores of all Arms */
	@Override
	public void updateScores() {
		
		possibleArms = new ArrayList<ArmContextYahoo>();
		for (ArmContextYahoo a : arms) {
			if (possibleArmsNames.contains(a.getName())) {
				possibleArms.add(a);
				// Only arms named in possibleArmsNames are scored and collected; x^T A x is the
				// variance of thetaArm·x under the arm's belief.
				a.score = a.thetaArm.dotProduct(featuresVect) + exploParam * Math.sqrt(featuresVect.dotProduct(a.AArm.operate(featuresVect)));
			}
		}
	}
	
	/** update model  */
	@Override
	public void updateParameters() {
		
		ArmContextYahoo a = lastSelected;
		
		RealVector prevMuA = a.thetaArm.copy();
		RealMatrix prevSigmaA = a.AArm.copy();
		// Both updates take copies of the old mean and covariance. As a result, the mean step uses
		// the covariance from before this update, not the one just assigned to AArm.
		a.AArm = computeNewSigma(prevMuA, 2*a.lastReward-1, prevSigmaA);
		a.thetaArm = computeNewMu(a.thetaArm, 2*a.lastReward-1, prevSigmaA);
		
		a.numberPlayed = a.numberPlayed+1;
		a.sumRewards = a.sumRewards + a.lastReward;
		a.sumProdRewards = a.sumProdRewards + a.lastReward * a.lastReward ;
		nbIt = nbIt+1;
	}
	
	public double computeZ(RealVector mu, double y, RealMatrix Sigma) {
		
		// Compute parameter z
		RealVector x = featuresVect;
		// z = y·(x·mu) / sqrt(1 + x^T Σ x); for example, mu = 0 gives z = 0 for either reward.
		return y * x.dotProduct(mu) * (1/Math.sqrt(1+x.dotProduct(Sigma.operate(x))));
	}
	
	public double alphaFunction(double y, double z, RealMatrix Sigma) {
		
		// Compute alpha function value
		NormalDistribution distNorm = new NormalDistribution();
		RealVector x = featuresVect;
		// With z = 0 and x^T Σ x = 1, φ(0)/Φ(0) ≈ 0.798 and alpha ≈ 0.564·y. The mean therefore
		// moves along Σx after a reward and against it otherwise.
		return y * (distNorm.density(z) / distNorm.cumulativeProbability(z)) * (1/Math.sqrt(1+x.dotProduct(Sigma.operate(x))));
	}
	
	public double deltaFunction(double y, double z, RealMatrix Sigma) {
		
		// Compute delta function value 
		NormalDistribution distNorm = new NormalDistribution();
		RealVector x = featuresVect;
		// In the same example, delta ≈ 0.798·(0.798 + 0)/2 ≈ 0.318; this is the weight on
		// (Σx)(Σx)^T that is removed from the covariance.
		return (distNorm.density(z) / distNorm.cumulativeProbability(z)) * (1/(1+x.dotProduct(Sigma.operate(x)))) * (distNorm.density(z) / distNorm.cumulativeProbability(z) + z);
	}
	
	public RealVector computeNewMu(RealVector mu, double y, RealMatrix Sigma) {
		
		// Compute new mean vector mu_prime
		RealVector x = featuresVect;
		double z = computeZ(mu, y, Sigma);
		double alpha = alphaFunction(y, z, Sigma);
		return mu.add(Sigma.operate(x).mapMultiply(alpha));
	}
	
	public RealMatrix computeNewSigma(RealVector mu, double y, RealMatrix Sigma) {
		
		// Compute new covariance matrix Sigma_prime
		RealVector x = featuresVect;
		double z = computeZ(mu, y, Sigma);
		double delta = deltaFunction(y, z, Sigma);
		
		return Sigma.subtract(Sigma.operate(x).outerProduct(Sigma.operate(x)).scalarMultiply(delta));
	}
	
	@Override
	public String toString() {
		
		return "ProbitUCB";
	}
}
