/*
 * Simulates a linear autoregressive series whose transition matrix is a random 3-D rotation, hides
 * a random subset of its cells, and recovers the matrix with a Gibbs sampler. The constructor
 * fills theta, then D from theta, then the flag matrix I, then X and currentValTheta from D and I,
 * so each generator relies on the one before it. gibbsPass alternately redraws flagged cells of X
 * and the rows of currentValTheta, and both steps read and write these shared fields. computeMAP
 * gives the closed-form posterior mean of the transition matrix for any data matrix; main applies
 * it to the complete D and to the imputed X for comparison.
 */
package thibault.simRelationalNew;

import org.apache.commons.math3.distribution.MultivariateNormalDistribution;
import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;

import statistics.Distributions;

public class SimBis {

	public int nbSteps;
	public int nbArms;
	
	/**
	 * Standard deviation of the zero-mean Gaussian prior on each transition entry; only its
	 * inverse square enters the posterior precision.
	 */
	public double priorThetaSD = 1.0;
	/**
	 * Noise standard deviation of each step; with 0.1 the data term of the posterior precision is
	 * scaled by 1/0.01 = 100.
	 */
	public double likelihoodSD = 0.1;
		
	/**
	 * True transition matrix, nbArms by nbArms; row i holds the weights that arm i puts on each
	 * arm of the previous step.
	 */
	public RealMatrix theta;
	public RealMatrix D;
	/**
	 * Working copy of D in which flagged cells hold sampled values instead of the true ones.
	 */
	public RealMatrix X;
	/**
	 * Holds 1 where a cell of D is treated as hidden and 0 elsewhere; it is built once and fixes
	 * which cells the sampler redraws.
	 */
	public RealMatrix I;
	
	public RealMatrix MAPtheta;
	public RealMatrix MAPthetaComp;
	/**
	 * Latest Gibbs draw of the transition matrix, read by sampleMissingX and replaced row by row
	 * in sampleTheta.
	 */
	public RealMatrix currentValTheta;
	
	public double p = 0.3;//probability that an index is missing
	
	public SimBis(int nbSteps, int nbArms){
		this.nbSteps = nbSteps;
		this.nbArms = nbArms;
		
		this.theta = new Array2DRowRealMatrix(new double[nbArms][nbArms]);
		this.D = new Array2DRowRealMatrix(new double[nbSteps][nbArms]);
		this.X = new Array2DRowRealMatrix(new double[nbSteps][nbArms]);
		this.I = new Array2DRowRealMatrix(new double[nbSteps][nbArms]);
		
		this.MAPtheta = new Array2DRowRealMatrix(new double[nbArms][nbArms]);
		this.MAPthetaComp = new Array2DRowRealMatrix(new double[nbArms][nbArms]);
		this.currentValTheta = new Array2DRowRealMatrix(new double[nbArms][nbArms]);
		
		this.generateTheta();
		this.generateD();
		this.generateMissingIndexes();
		this.initCurrentVal();
	}
	
	/**
	 * Builds theta as the product of rotations about the three coordinate axes, so its 3x3 block
	 * is orthogonal and keeps vector norms. It writes indexes 0 to 2, so nbArms must be at least
	 * 3, and for larger nbArms the extra rows and columns stay zero.
	 */
	public void generateTheta(){
		
		double angle1 = 2*Math.PI*(Math.random());
		double angle2 = 2*Math.PI*(Math.random());
		double angle3 = 2*Math.PI*(Math.random());
		
		RealMatrix m1 = new Array2DRowRealMatrix(new double[nbArms][nbArms]);
		RealMatrix m2 = new Array2DRowRealMatrix(new double[nbArms][nbArms]);
		RealMatrix m3 = new Array2DRowRealMatrix(new double[nbArms][nbArms]);
		
		for(int i = 0; i<nbArms; i++){
			for(int j = 0; j<nbArms; j++){
				
			}
		}
		
		m1.setEntry(0, 0, 1);
		m1.setEntry(1, 1, Math.cos(angle1));
		m1.setEntry(1, 2, -Math.sin(angle1));
		m1.setEntry(2, 1, Math.sin(angle1));
		m1.setEntry(2, 2, Math.cos(angle1));
		
		m2.setEntry(1, 1, 1);
		m2.setEntry(0, 0, Math.cos(angle2));
		m2.setEntry(0, 2, Math.sin(angle2));
		m2.setEntry(2, 0, -Math.sin(angle2));
		m2.setEntry(2, 2, Math.cos(angle2));
		
		m3.setEntry(2, 2, 1);
		m3.setEntry(0, 0, Math.cos(angle3));
		m3.setEntry(0, 1, -Math.sin(angle3));
		m3.setEntry(1, 0, Math.sin(angle3));
		m3.setEntry(1, 1, Math.cos(angle3));
		
		theta = m1.multiply(m2.multiply(m3));
	}
	
	/**
	 * Draws D as a first-order vector autoregression: row 0 is pure noise, and each later row is
	 * theta times the previous row plus independent Gaussian noise with SD likelihoodSD.
	 */
	public void generateD(){
		
		NormalDistribution dist = new NormalDistribution(0, likelihoodSD);
		for(int i = 0; i<nbArms; i++){
			D.setEntry(0, i, dist.sample());
		}
		for(int t = 1; t<nbSteps; t++){
			for(int i = 0; i<nbArms; i++){
				double mean = 0;
				for(int j = 0; j<nbArms; j++){
					mean += theta.getEntry(i, j)*D.getEntry(t-1,j);
				}
				dist = new NormalDistribution(mean, likelihoodSD);
				D.setEntry(t, i, dist.sample());
			}
		}
	}
	
	/**
	 * Sets I(t,i) to 1 whenever distributions.nextBoolean(p) is true; other cells keep the zero
	 * from construction, and a second call can only add flags, not clear them.
	 */
	public void generateMissingIndexes(){
		Distributions distributions = new Distributions();
		for(int t = 0; t< nbSteps; t++){
			for(int i =0; i<nbArms; i++){
				if(distributions.nextBoolean(p)){
					I.setEntry(t, i, 1);
				}	
			}	
		}
	}
	
	/**
	 * Seeds the sampler: flagged cells of X get fresh N(0, likelihoodSD) draws in place of their
	 * true values, and every entry of currentValTheta gets an N(0, priorThetaSD) draw.
	 */
	public void initCurrentVal(){
		// X becomes a copy, so writes to X do not reach D.
		X = D.copy();
		for(int t = 0; t< nbSteps; t++){
			for(int i =0; i<nbArms; i++){
				if(I.getEntry(t, i) == 1){
					NormalDistribution dist = new NormalDistribution(0, likelihoodSD);
					X.setEntry(t, i, dist.sample());
				}	
			}	
		}
		
		for(int i =0; i<nbArms; i++){
			for(int j =0; j<nbArms; j++){
				NormalDistribution dist = new NormalDistribution(0, priorThetaSD);
				currentValTheta.setEntry(i, j, dist.sample());
			}
		}
	}
	
	/**
	 * Writes into M the posterior mean of the transition matrix under the Gaussian prior,
	 * regressing each arm's values at steps 1..nbSteps-1 on all arms at steps 0..nbSteps-2. With A
	 * = subDᵀsubD/σ² + Id/τ² and B = A⁻¹subDᵀ/σ², row i of M is B times column i shifted by one
	 * step; all rows share B because they share the predictors. nbSteps must be at least 2.
	 */
	public void computeMAP(RealMatrix Data, RealMatrix M){
		RealMatrix Id = new Array2DRowRealMatrix(new double[nbArms][nbArms]);
		for(int i = 0; i<nbArms; i++){
			for(int j = 0; j<nbArms; j++){
				if(i ==j){
					Id.setEntry(i, j, 1);
				}
				else{
					Id.setEntry(i, j, 0);
				}
			}
		}
		
		// Rows 0 to nbSteps-2 act as predictors, since the last row has no successor to predict.
		RealMatrix subD = Data.getSubMatrix(0, nbSteps-2, 0, nbArms-1);
		RealMatrix invA = new LUDecomposition(subD.transpose().multiply(subD).scalarMultiply((1/Math.pow(likelihoodSD,2)))
				.add(Id.scalarMultiply(1/Math.pow(priorThetaSD, 2)))).getSolver().getInverse();
		RealMatrix B = invA.multiply(subD.transpose().scalarMultiply(1/Math.pow(likelihoodSD,2)));
		
		for(int i = 0; i<nbArms; i++){
			// Targets are steps 1..nbSteps-1, aligned so that row r of subD predicts entry r of
			// subX.
			RealVector subX = Data.getColumnVector(i).getSubVector(1, nbSteps-1);
			M.setRowVector(i, B.operate(subX));
		}
	}
	
	/**
	 * One sweep of the sampler: missing cells are redrawn in time order, each using the latest
	 * values of its neighbours, and then the transition matrix is redrawn given the completed X.
	 */
	public void gibbsPass(){
		
		for(int t = 0; t<nbSteps; t++){
			// Every flagged arm of step t is redrawn in turn.
			for(int i =0; i<nbArms; i++){
				if(I.getEntry(t, i) == 1){
					this.sampleMissingX(t, i);
				}
			}
			
		}
		
		this.sampleTheta();
		
	}
	
	/**
	 * Draws X(t, missingIndex) from its Gaussian conditional given the other cells of steps t-1, t
	 * and t+1 and the current transition matrix.
	 */
	public void sampleMissingX(int t, int missingIndex){
	
		// The variance is likelihoodSD² var, var = 1/(1 + |c|²) with c the column missingIndex of
		// the current theta; for a unit-norm column var is 0.5.
		double var = 1/(1+(currentValTheta.getColumnVector(missingIndex).
				dotProduct(currentValTheta.getColumnVector(missingIndex))));
		
		double mean = 0;
		RealVector v = new ArrayRealVector(new double[nbArms]);
		
		// v is theta·x_t with the missing arm's term left out, i.e. the columns of theta weighted
		// by the other arms of step t.
		for(int i =0; i<nbArms; i++){
			if(i != missingIndex){
				v = v.add(currentValTheta.getColumnVector(i).mapMultiply(X.getEntry(t, i)));
			}
		}
		
		// Together with the successor term added below, this becomes c·(x_{t+1} − v), the residual
		// of step t+1 projected on column c.
		mean = -v.dotProduct(currentValTheta.getColumnVector(missingIndex));
				
		// At step 0 there is no previous step; the 1 in var then stands for the zero-mean start
		// distribution of row 0.
		if(t == 0){
			mean += (currentValTheta.getColumnVector(missingIndex).dotProduct(X.getRowVector(t+1)));
		}
		else{
			// At the last step there is no successor, so the mean is only the prediction from step
			// t-1 and the variance is the plain noise variance.
			if(t ==  nbSteps-1){
				mean =  (currentValTheta.getRowVector(missingIndex).dotProduct(X.getRowVector(t-1)));
				var = 1;
			}
			else{
				mean += (currentValTheta.getColumnVector(missingIndex).dotProduct(X.getRowVector(t+1))+
						currentValTheta.getRowVector(missingIndex).dotProduct(X.getRowVector(t-1)));
			}
		}
		// Example: with var = 0.5 and an accumulated mean of 0.4, the draw is normal with mean 0.2
		// and SD sqrt(0.5)·0.1 ≈ 0.071.
		mean *= var;
		NormalDistribution dist = new NormalDistribution(mean, Math.sqrt(var)*likelihoodSD);
		X.setEntry(t, missingIndex, dist.sample());
		
		
	}
	
	/**
	 * Redraws each row of currentValTheta from its Gaussian posterior given the completed X: the
	 * mean is computed as in computeMAP, and the covariance is invA, shared by every row, with the
	 * rows drawn independently.
	 */
	public void sampleTheta(){
	
	RealMatrix Id = new Array2DRowRealMatrix(new double[nbArms][nbArms]);
	for(int i = 0; i<nbArms; i++){
		for(int j = 0; j<nbArms; j++){
			if(i ==j){
				Id.setEntry(i, j, 1);
			}
			else{
				Id.setEntry(i, j, 0);
			}
		}
	}
	
	RealMatrix subD = X.getSubMatrix(0, nbSteps-2, 0, nbArms-1);
	RealMatrix invA = new LUDecomposition(subD.transpose().multiply(subD).scalarMultiply((1/Math.pow(likelihoodSD,2)))
			.add(Id.scalarMultiply(1/Math.pow(priorThetaSD, 2)))).getSolver().getInverse();
	RealMatrix B = invA.multiply(subD.transpose().scalarMultiply(1/Math.pow(likelihoodSD,2)));
	
	for(int i = 0; i<nbArms; i++){
		RealVector subX = X.getColumnVector(i).getSubVector(1, nbSteps-1);
		MultivariateNormalDistribution dist = new MultivariateNormalDistribution(
				B.operate(subX).toArray(),
				invA.getData());
		// B and invA are fixed before the loop, so replacing row i does not change the draws for
		// later rows.
		currentValTheta.setRowVector(i, new ArrayRealVector(dist.sample()));
	}
	
	
	}
	
	/**
	 * Joins D, the true theta, the two MAP estimates and the last sampled theta under labelled
	 * headings, one row per line.
	 */
	@Override
	public String toString(){
		String sTheta = "";
		for(int i = 0; i<nbArms; i++){
			sTheta += "Arm "+i+" "+theta.getRowVector(i)+"\n";
		}
		String sData = "";
		for(int t = 0; t<nbSteps; t++){
			sData += "t="+t+" "+D.getRowVector(t)+"\n";
		}
		
		String sIndex = "";
		for(int t = 0; t<nbSteps; t++){
		}
		
		String sMAPTheta = "";
		for(int i = 0; i<nbArms; i++){
			sMAPTheta += "Arm "+i+" "+MAPtheta.getRowVector(i)+"\n";
		}
		
		String sMAPThetaComp = "";
		for(int i = 0; i<nbArms; i++){
			sMAPThetaComp += "Arm "+i+" "+MAPthetaComp.getRowVector(i)+"\n";
		}
		
		String sCurrentTheta = "";
		for(int i = 0; i<nbArms; i++){
			sCurrentTheta += "Arm "+i+" "+currentValTheta.getRowVector(i)+"\n";
		}
		
		return "D true: \n"+sData+
				"\nIndex true: \n"+sIndex+
				"\nTheta:  \n"+sTheta+
				"\nMAPTheta true: \n"+sMAPTheta+
				"\nMAPTheta Comp: \n"+sMAPThetaComp+
				"\nCurrentTheta true: \n"+sCurrentTheta;
	}
	
	/**
	 * Runs 500 steps with 3 arms and estimates the transition matrix once from the complete data,
	 * then again from the imputed data after 1001 Gibbs sweeps. It prints the Frobenius distance
	 * of each estimate from the true matrix.
	 */
	public static void main(String[] args){
		SimBis s = new SimBis(500, 3);
		
		s.computeMAP(s.D, s.MAPtheta);
		
		for(int i = 0; i<1001; i++){
			s.gibbsPass();
		}
		
		s.computeMAP(s.X, s.MAPthetaComp);
		
		System.out.println(s.toString());
		System.out.println(s.theta.subtract(s.MAPtheta).getFrobeniusNorm());
		System.out.println(s.theta.subtract(s.MAPthetaComp).getFrobeniusNorm());
	}
	
	
	
	
}
