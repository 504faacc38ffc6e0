package thibault.simRelationalNew;

import org.apache.commons.math3.distribution.MultivariateNormalDistribution;
import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.ejml.ops.RandomMatrices;

import statistics.Distributions;

public class Sim {
	
	public int nbSteps;
	public int nbArms;
	public double priorThetaSD; // std dev of the normal prior on theta
	public double likelihoodSD;	// std dev for D
	public RealMatrix theta;
	public RealMatrix D; 	// time sequence of datapoints (the final one that we will be reconstructing/learning)
	public RealMatrix X; 	// time sequence of datapoints during gibbs sampling
	public RealMatrix I;	// experimental matrix (ones for values that are not observed)
	RandomMatrices m;	
	public RealMatrix MAPtheta; // matrix of the thetas computed through MAP estimator
	public RealMatrix MAPthetaComp; // matrix of the thetas computed through MAP estimator with completed missing values
	public RealMatrix currentValTheta; 	// matrix of the thetas during gibbs sampling
	
	public Sim(int nbSteps, int nbArms){
		this.nbSteps = nbSteps;
		this.nbArms = nbArms;
		this.theta = new Array2DRowRealMatrix(new double[nbArms][nbArms]);
		this.D = new Array2DRowRealMatrix(new double[nbSteps][nbArms]);
		this.X = new Array2DRowRealMatrix(new double[nbSteps][nbArms]);
		this.I = new Array2DRowRealMatrix(new double[nbSteps][nbArms]);
		
		this.MAPtheta = new Array2DRowRealMatrix(new double[nbArms][nbArms]);
		this.MAPthetaComp = new Array2DRowRealMatrix(new double[nbArms][nbArms]);
		this.currentValTheta = new Array2DRowRealMatrix(new double[nbArms][nbArms]);
		
		this.priorThetaSD = 1; 
		this.likelihoodSD = 0.1;
		// Order matters: generateD reads theta, and initCurrentVal reads both D and I.
		this.generateTheta();
		this.generateD();
		this.generateMissingIndexes();
		this.initCurrentVal();
	}
	
	// initiate the thetas
	public void generateTheta(){
		NormalDistribution dist = new NormalDistribution(0, this.priorThetaSD);
		for(int i = 0; i < this.nbArms; i++){
			for(int j = 0; j < this.nbArms; j++){
				this.theta.setEntry(i, j, dist.sample());
			}
		}
		
		// to generate a rotation matrix
		double angle = Math.PI*Math.random();
		// The angle lies in [0, π); for two arms this makes theta a pure rotation, whose
		// eigenvalues have modulus 1, so the noiseless trajectory neither grows nor shrinks.
		this.theta.setEntry(0, 0, Math.cos(angle));
		this.theta.setEntry(0, 1, -Math.sin(angle));
		this.theta.setEntry(1, 0, Math.sin(angle));
		this.theta.setEntry(1, 1, Math.cos(angle));
	}
	
	// uses theta to generate D
	public void generateD(){
		NormalDistribution dist = new NormalDistribution(0, this.likelihoodSD);
		for(int i = 0; i < this.nbArms; i++){
			this.D.setEntry(0, i, dist.sample());
		}
		// Each mean is row i of theta dotted with the previous row; theta [[0,-1],[1,0]] and
		// previous row (0.2, 0.1) give means (-0.1, 0.2).
		for(int t=1; t < this.nbSteps; t++){
			for(int i = 0; i < this.nbArms; i++){
				double mean = 0;
				for(int j = 0; j < this.nbArms; j++){
					mean += this.theta.getEntry(i, j)*this.D.getEntry(t-1, j);
				}
				dist = new NormalDistribution(mean, this.likelihoodSD);
				this.D.setEntry(t, i, dist.sample());
			}
		}
	}
	
	// randomly "deletes" different values in the data
	public void generateMissingIndexes(){
		Distributions b = new Distributions();
		for(int t = 0; t < this.nbSteps; t++){
			if(b.nextBoolean(0.5)){
				this.I.setEntry(t, 0, 1);
			}
			else this.I.setEntry(t, 1, 1);
		}
	}
	
	// initiate X
	public void initCurrentVal(){
		// Copying D keeps observed entries at their true values; only flagged ones become noise
		// draws, and the theta chain starts from a prior draw independent of the true theta.
		X = D.copy();
		for(int t = 0; t < this.nbSteps; t++){
			for(int i = 0; i < this.nbArms; i++){
				if(this.I.getEntry(t, i)==1){
					NormalDistribution dist = new NormalDistribution(0, this.likelihoodSD);
					this.X.setEntry(t, i, dist.sample());
				}
			}
		}
		for(int i = 0; i < this.nbArms; i++){
			for(int j = 0; j < this.nbArms; j++){
				NormalDistribution dist = new NormalDistribution(0, this.priorThetaSD);
				this.currentValTheta.setEntry(i,j, dist.sample());
			}
		}
	}
	
	/* Computes the MAP estimate of the theta matrix
	 * @param Data: can be D or X
	 * @param M: can be curentTheta or MAPtheta
	 */
	public void computeMAP(RealMatrix Data, RealMatrix M){
		RealMatrix Id = new Array2DRowRealMatrix(new double[this.nbArms][this.nbArms]);
		for(int i = 0; i < this.nbArms; i++){
			for(int j = 0; j < this.nbArms; j++){
				if(i==j) Id.setEntry(i, j, 1);
				else Id.setEntry(i, j, 0);
				}
			}
		// Predictors are rows 0 to nbSteps-2 of columns 0 and 1, targets the same columns one step
		// later; 200 steps give 199 pairs.
		RealMatrix subD = Data.getSubMatrix(0,this.nbSteps-2,0,1);
		RealVector subX = Data.getColumnVector(0).getSubVector(1, this.nbSteps-1);
		RealVector subY = Data.getColumnVector(1).getSubVector(1, this.nbSteps-1);
	
		// A is the posterior covariance (SᵀS/σ² + I/τ²)⁻¹ with σ = likelihoodSD and τ =
		// priorThetaSD; with σ = 0.1 and τ = 1 the data term is weighted 100 against a prior
		// weight of 1.
		RealMatrix A = new LUDecomposition(subD.transpose().multiply(subD).scalarMultiply(1/Math.pow(this.likelihoodSD,2)).add(
				Id.scalarMultiply(1/Math.pow(this.priorThetaSD,2)))
				).getSolver().getInverse();
		
		// Each row of M is the posterior mean A·Sᵀ·y/σ², row 0 regressing column 0 and row 1
		// column 1.
		M.setRowVector(0,
				A.multiply(subD.transpose().scalarMultiply(1/Math.pow(this.likelihoodSD,2))).operate(subX));
		M.setRowVector(1,
				A.multiply(subD.transpose().scalarMultiply(1/Math.pow(this.likelihoodSD,2))).operate(subY));
	}
	
	/*
	 *  Performs one gibbs pass over all time steps and samples missing values for X
	 */
	public void gibbsPass(){
		// sample X
		for(int t = 0; t<this.nbSteps; t++){
			int missingIndex = -1;
			for(int i = 0; i < this.nbArms; i++){
				if(this.I.getEntry(t,i)==1) missingIndex = i; 
			}
			// X is updated step by step first, so later steps condition on already resampled
			// neighbours, and theta is then drawn from the updated X.
			if(missingIndex >= 0) this.sampleMissingX(t, missingIndex);
		}
		//sample theta
		this.sampleTheta();
	}
	
	/*
	 * Samples missingIndex at a specific timestep t
	 */
	public void sampleMissingX(int t, int missingIndex){
		double alpha = this.currentValTheta.getRowVector(0).getEntry(0);
		double beta = this.currentValTheta.getRowVector(0).getEntry(1);
		double gamma = this.currentValTheta.getRowVector(1).getEntry(0);
		double delta = this.currentValTheta.getRowVector(1).getEntry(1);
		double mean = 0.0;
		double var = 0.0;
		if(missingIndex==0){
			// A hidden x_{t,0} enters its own forward prediction and, through alpha and gamma,
			// both predictions of step t+1, giving precision (1+alpha²+gamma²)/σ². With alpha =
			// gamma = 0 the variance is σ² and the mean reduces to beta·x_{t-1,1}.
			var = this.likelihoodSD*this.likelihoodSD/(1+Math.pow(alpha, 2)+Math.pow(gamma, 2));
			// At t=0 there is no previous step; row 0 of D has mean 0 and the same σ, so the
			// forward term drops out while the denominator stays.
			if(t==0){
				mean = (alpha*this.X.getEntry(t+1, 0)+
				gamma*this.X.getEntry(t+1, 1)-(
						+alpha*beta+gamma*delta
				)*this.X.getEntry(t, 1))/(1+Math.pow(alpha, 2)+Math.pow(gamma, 2));
			}
			else if(t==this.nbSteps-1){
				// At the last step no later value depends on this entry, so the conditional is the
				// forward prediction with full noise variance.
				var = this.likelihoodSD*this.likelihoodSD;
				mean = alpha*this.X.getEntry(t-1, 0)+beta*this.X.getEntry(t-1, 1);
			}
			else mean = (alpha*this.X.getEntry(t+1, 0)+
					gamma*this.X.getEntry(t+1, 1)-(
							alpha*beta+gamma*delta
					)*this.X.getEntry(t, 1)
					+alpha*this.X.getEntry(t-1, 0)+beta*this.X.getEntry(t-1, 1))/(1+Math.pow(alpha, 2)+Math.pow(gamma, 2));
		}
		if(missingIndex==1){
			// Mirror of the column 0 case: beta and delta weight the hidden x_{t,1} in step t+1,
			// while gamma and delta give its forward prediction.
			var = this.likelihoodSD*this.likelihoodSD/(1+Math.pow(beta, 2)+Math.pow(delta, 2));
			if(t==0){
				mean = (beta*this.X.getEntry(t+1, 0)+
				delta*this.X.getEntry(t+1, 1)-(
						alpha*beta+gamma*delta
				)*this.X.getEntry(t, 0))/(1+Math.pow(beta, 2)+Math.pow(delta, 2));
			}
			else if(t==this.nbSteps-1){
				var = this.likelihoodSD*this.likelihoodSD;
				mean = gamma*this.X.getEntry(t-1, 0)+delta*this.X.getEntry(t-1, 1);
			}
			else mean = (beta*this.X.getEntry(t+1, 0)+
					delta*this.X.getEntry(t+1, 1)-(
							alpha*beta+gamma*delta
					)*this.X.getEntry(t, 0)
					+gamma*this.X.getEntry(t-1, 0)+delta*this.X.getEntry(t-1, 1))/(1+Math.pow(beta, 2)+Math.pow(delta, 2));
		}
		// NormalDistribution takes a standard deviation, hence the square root.
		NormalDistribution dist = new NormalDistribution(mean, Math.sqrt(var));
		this.X.setEntry(t,missingIndex,dist.sample());
	}
	
	/*
	 * Samples all of theta
	 */
	public void sampleTheta(){
		RealMatrix Id = new Array2DRowRealMatrix(new double[this.nbArms][this.nbArms]);
		for(int i = 0; i < this.nbArms; i++){
			for(int j = 0; j < this.nbArms; j++){
				if(i==j) Id.setEntry(i, j, 1);
				else Id.setEntry(i, j, 0);
				}
			}
		RealMatrix subD = this.X.getSubMatrix(0,this.nbSteps-2,0,1);
		RealVector subX = this.X.getColumnVector(0).getSubVector(1, this.nbSteps-1);
		RealVector subY = this.X.getColumnVector(1).getSubVector(1, this.nbSteps-1);
	
		RealMatrix A = subD.transpose().multiply(subD).scalarMultiply(1/Math.pow(this.likelihoodSD,2)).add(
				Id.scalarMultiply(1/Math.pow(this.priorThetaSD,2)));
		RealMatrix invA = new LUDecomposition(A).getSolver().getInverse();
		
		// Both rows use the same predictors and noise level, so they share invA as covariance and
		// differ only in the mean, computed as in computeMAP but from X.
		MultivariateNormalDistribution dist = new MultivariateNormalDistribution(
				invA.multiply(subD.transpose().scalarMultiply(1/Math.pow(this.likelihoodSD,2))).operate(subX).toArray(), 
				invA.getData());
		this.currentValTheta.setRowVector(0,new ArrayRealVector(dist.sample()));
		
		dist = new MultivariateNormalDistribution(
				invA.multiply(subD.transpose().scalarMultiply(1/Math.pow(this.likelihoodSD,2))).operate(subY).toArray(), 
				invA.getData());
		this.currentValTheta.setRowVector(1,new ArrayRealVector(dist.sample()));
	}
	
	
	// For displaying
	@Override
	public String toString(){
		String sTheta = "";
		for(int i = 0; i < this.nbArms; i++){
			sTheta += "Arm "+i+" "+this.theta.getRowVector(i)+"\n";
		}
		String sData = "";
		for(int t = 0; t < this.nbSteps; t++){
		}
		String sIndex = "";
		for(int t = 0; t < this.nbSteps; t++){
			sIndex += "t="+t+" "+this.I.getRowVector(t)+"\n";
		}
		String sMAPTheta = "";
		for(int i = 0; i < this.nbArms; i++){
			sMAPTheta += "Arm "+i+" "+this.MAPtheta.getRowVector(i)+"\n";
		}
		String sMAPThetaComp = "";
		for(int i = 0; i < this.nbArms; i++){
			sMAPThetaComp += "Arm "+i+" "+this.MAPthetaComp.getRowVector(i)+"\n";
		}
		String sCurrentTheta = "";
		for(int i = 0; i < this.nbArms; i++){
			sCurrentTheta += "Arm "+i+" "+this.currentValTheta.getRowVector(i)+"\n";
		}
		return "D true: \n"+sData+"\nIndex true: \n"+sIndex+"\nTheta:  \n"+sTheta+"\nMAPTheta true: \n"+sMAPTheta+"\nMAPTheta Comp: \n"+sMAPThetaComp+"\nCurrentTheta true: \n"+sCurrentTheta;
	}
	
	public static void main(String[] args) {
		Sim s = new Sim(200,2);
		s.computeMAP(s.D, s.MAPtheta);
		// i runs from 0 to 1000 inclusive, so 1001 passes; MAPthetaComp then uses the final
		// imputed X alone, not an average over passes.
		for(int i = 0; i <= 1000; i++){
			s.gibbsPass();
		}
		s.computeMAP(s.X, s.MAPthetaComp);
		System.out.println(s.toString());
		// Prints the Frobenius distance from the true theta of the complete-data estimate, then of
		// the imputed-data estimate.
		System.out.println(s.theta.subtract(s.MAPtheta).getFrobeniusNorm());
		System.out.println(s.theta.subtract(s.MAPthetaComp).getFrobeniusNorm());
	}

}
