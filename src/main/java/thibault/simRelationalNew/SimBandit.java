package thibault.simRelationalNew;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.math3.distribution.MultivariateNormalDistribution;
import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;

public class SimBandit {
//**********************************
//**********************************
// Bandit - Launcher
//**********************************
//**********************************

	//Environnement Variables

	public int nbSteps;
	/**
	 * Number of arms; it also sets the size of theta, so theta has nbArms rows and nbArms columns.
	 */
	public int nbArms;
	/**
	 * Number of arms chosen each step; RandPolicy caps it at nbArms.
	 */
	public int nbToPlay;
	/**
	 * Row of D and X being played; the Gibbs samplers treat rows before it as history.
	 */
	public int currentStep;
	
	
	/**
	 * Running total of D entries for the arms played so far; each policy run resets it to zero.
	 */
	double sumRwd;
	/**
	 * Arm index to score, shared by the ranking policies; every key from 0 to nbArms-1 is
	 * overwritten each step, so old scores never carry over.
	 */
	HashMap<Integer, Double> scores;

	//Priors

	public double priorThetaSD=1.0;
	/**
	 * Noise standard deviation of the autoregression, used both to generate D and in every Gibbs
	 * conditional.
	 */
	public double likelihoodSD = 0.1;


	//Model Parameters & Data
	RealMatrix Id;
	public RealMatrix theta; //Truth Model params
	public RealMatrix D; //Truth observed SPC semple
	public RealMatrix X; //Collected data
	/**
	 * An entry of 1.0 marks an arm not played at that step, whose X value is a placeholder that
	 * the Gibbs step resamples.
	 */
	public RealMatrix I; //Missing Indics
	public RealMatrix MAPtheta;
	public RealMatrix MAPthetaComp;
	
	public RealMatrix currentValTheta; //Current Gibbs sample of theta
	
	

	//******************************
	//******************************
	// INIT & GENERATE 
	//******************************
	//******************************
	
	//sort function (ascending by value)
	public static <K, V extends Comparable<? super V>> 
	Map<K, V> sortByValue(Map<K, V> map) 
	{ 
		// A LinkedHashMap keeps insertion order, so the sorted order survives in the returned map;
		// callers rely on this when they cast it to HashMap and iterate.
		Map<K, V> result = new LinkedHashMap<>(); 
		Stream<Map.Entry<K, V>> st = map.entrySet().stream(); 

		st.sorted(Map.Entry.<K, V> comparingByValue()) 
		.forEachOrdered(e -> result.put(e.getKey(), e.getValue())); 

		return result; 
	}
	
	/**
	 * The steps run in order: the identity matrix, then the true theta, then D, which needs theta,
	 * then a prior draw for the sampled theta.
	 */
	public SimBandit(int _nbSteps, int _nbArms, int _nbToPlay) {
		this.nbSteps=_nbSteps;
		this.nbArms=_nbArms;
		this.nbToPlay=_nbToPlay;
		theta=new Array2DRowRealMatrix(new double[_nbArms][_nbArms]);
		D=new Array2DRowRealMatrix(new double[_nbSteps][_nbArms]);
		X=new Array2DRowRealMatrix(new double[_nbSteps][_nbArms]);
		I=new Array2DRowRealMatrix(new double[_nbSteps][_nbArms]);
		MAPtheta=new Array2DRowRealMatrix(new double[_nbArms][_nbArms]);
		MAPthetaComp=new Array2DRowRealMatrix(new double[_nbArms][_nbArms]);
		currentValTheta=new Array2DRowRealMatrix(new double[_nbArms][_nbArms]);
		Id=new Array2DRowRealMatrix(new double[_nbArms][_nbArms]);
		scores = new HashMap<>  ();
		genereatId();
		generateTheta();
		generateD();

		initCurrentVal();
		
	}
	/**
	 * Fills Id with the identity matrix; the theta samplers use it to add the prior precision.
	 */
	public void genereatId(){
		for (int i = 0; i < nbArms; i++) {
			for (int j = 0; j < nbArms; j++) {
				if(i==j) {
					Id.setEntry(i, j, 1.0);
				}else {
					Id.setEntry(i, j, 0.0);
				}
			}
		}
	}

	/**
	 * Writes a 2x2 rotation by a random angle into the top-left corner only, so nbArms must be at
	 * least 2; with more arms, the other entries stay zero.
	 */
	public void generateTheta() {
		double angle1=2*Math.PI*Math.random();
		double angle2=2*Math.PI*Math.random();
		double angle3=2*Math.PI*Math.random();
		theta.setEntry(0, 0, Math.cos(angle1));
		theta.setEntry(0, 1, -Math.sin(angle1));
		theta.setEntry(1, 0, Math.sin(angle1));
		theta.setEntry(1, 1, Math.cos(angle1));
	}


	/**
	 * Row 0 is pure noise, and each later row is drawn around theta times the previous row. For
	 * example, with theta a rotation by angle a and D[t-1] = (1, 0), the mean of D[t] is (cos a,
	 * sin a).
	 */
	public void generateD() {
		NormalDistribution dist = new NormalDistribution(0, likelihoodSD);
		//generate D at time 0
		for (int i = 0; i < nbArms; i++) {
			D.setEntry(0, i, dist.sample());
		}
		
	//generate D of sample t 
		for(int t=1;t<nbSteps;t++){
			for (int i = 0; i < nbArms; i++) {
				double mean=0.0;
				for (int j = 0; j < nbArms; j++) {
					mean=mean+theta.getEntry(i, j)*D.getEntry(t-1, j);
				}
				dist = new NormalDistribution(mean, likelihoodSD);
				D.setEntry(t, i, dist.sample());
			}
		}
	}




	/**
	 * Starts the sampled theta as an independent N(0, priorThetaSD) draw per entry, so each policy
	 * run begins from a fresh prior sample.
	 */
	public void initCurrentVal() {
		for (int i = 0; i < nbArms; i++) {
			for (int j = 0; j < nbArms; j++) {
				NormalDistribution dist = new NormalDistribution(0, priorThetaSD);
				currentValTheta.setEntry(i,j, dist.sample());
			}
		}
	}
	
	/**
	 * One Gibbs sweep: first the flagged X entries in rows 0 to currentStep-1 given the current
	 * theta, then theta given the updated X.
	 */
	public void gibbsPass() {
		//Step1 :  for t < currentStep and missing Index
		for(int t=0;t<currentStep;t++) {
			// Every flagged arm in a row is resampled.
			for (int i = 0; i < nbArms; i++) {
				if(I.getEntry(t, i)==1.0) {
					sampleMissingX( t,  i);
				}
			}
		}

		//Step2 : sample theta
		sampleTheta();
		
	}
	
	// Gibbs update of the missing entry X[t][index] given theta and the neighbouring rows
	public void sampleMissingX(int t, int index) {
		// Conditional precision is (1 + c·c)/σ², where c is column index of theta. For example, c
		// = (0.6, 0.8) and σ = 0.1 give variance 0.01/2 = 0.005.
		double variance = Math.pow(likelihoodSD,2.0) 
				/ (1+currentValTheta.getColumnVector(index).dotProduct(currentValTheta.getColumnVector(index)));
		double mean=0.0;
		RealVector v=new ArrayRealVector(new double[nbArms]);
		for (int i = 0; i < nbArms; i++) {
			if(i!=index) {
				v=v.add((currentValTheta.getColumnVector(i)).mapMultiply(X.getEntry(t, i)));
			}
		}
		// Subtracts the contribution of the other arms in row t, so that c·(X[t+1] minus those
		// terms) isolates this entry's effect on the next row.
		mean=-v.dotProduct(currentValTheta.getColumnVector(index));
		

		// The first row has no predecessor and the last sampled row has no successor, so each end
		// keeps only one term; the last row is drawn from its predecessor alone.
		if(t==0) {
			mean=mean+currentValTheta.getColumnVector(index).dotProduct(X.getRowVector(t+1));
			mean=mean/(1+currentValTheta.getColumnVector(index).dotProduct(currentValTheta.getColumnVector(index)));
		}
		else if(t==currentStep-1) {
			mean=currentValTheta.getRowVector(index).dotProduct(X.getRowVector(t-1));
			variance=Math.pow(likelihoodSD,2.0) ;
		}else {
			mean=mean+currentValTheta.getColumnVector(index).dotProduct(X.getRowVector(t+1))
					+currentValTheta.getRowVector(index).dotProduct(X.getRowVector(t-1));
			mean=mean/(1+currentValTheta.getColumnVector(index).dotProduct(currentValTheta.getColumnVector(index)));
		}
		NormalDistribution dist = new NormalDistribution(mean, Math.sqrt(variance));
		X.setEntry(t, index, dist.sample());
	}
	// Gibbs update of each row of theta from its Gaussian posterior given X
	public void sampleTheta() {
		// Bayesian linear regression of rows 1..currentStep-1 on rows 0..currentStep-2; it needs
		// currentStep of at least 2 for the submatrix to exist.
		RealMatrix subD = X.getSubMatrix(0, currentStep-2, 0, nbArms-1);
		// Posterior precision A = Xᵀ X/σ² + Id/σp²; its inverse is the shared covariance of every
		// theta row.
		RealMatrix invA=new LUDecomposition(subD.transpose().multiply(subD)
				.scalarMultiply(1/Math.pow(likelihoodSD,2.0))
				.add(Id.scalarMultiply(1/Math.pow(priorThetaSD,2.0)))
				).getSolver().getInverse();
		RealMatrix B=invA.multiply(subD.transpose().scalarMultiply(1/Math.pow(likelihoodSD,2.0)));
		for (int i = 0; i < nbArms; i++) {
			// getSubVector takes a start and a length, so this is rows 1 to currentStep-1 of
			// column i, the targets matching subD's rows.
			RealVector subX=X.getColumnVector(i).getSubVector(1, currentStep-1);
			MultivariateNormalDistribution dist = new MultivariateNormalDistribution((B.operate(subX).toArray()), invA.getData());
			currentValTheta.setRowVector(i, new ArrayRealVector(dist.sample()));
		}
	}
	
	/**
	 * Unlike gibbsPass, this also samples the whole of row currentStep, the not-yet-played step,
	 * and then fits theta using that row too.
	 */
	public void gibbsPass2() {
		//Step1 :  for t < currentStep and missing Index
		for(int t=0;t<currentStep;t++) {
			for (int i = 0; i < nbArms; i++) {
				if(I.getEntry(t, i)==1.0) {
					sampleMissingX2( t,  i);
				}
			}
		}
		//also for t+1
		for(int i=0;i<nbArms;i++) {
			// Every arm in row currentStep is resampled, not only the flagged ones, so this row
			// ends up as a draw from the predictive distribution under the current theta.
			sampleMissingX2( currentStep,  i);
		}

		//Step2 : sample theta
		sampleTheta2();
		
	}
	
	// Same as sampleMissingX, but row currentStep is predicted from the previous row only
	public void sampleMissingX2(int t, int index) {
		double variance = Math.pow(likelihoodSD,2.0) 
				/ (1+currentValTheta.getColumnVector(index).dotProduct(currentValTheta.getColumnVector(index)));
		double mean=0.0;
		RealVector v=new ArrayRealVector(new double[nbArms]);
		for (int i = 0; i < nbArms; i++) {
			if(i!=index) {
				v=v.add((currentValTheta.getColumnVector(i)).mapMultiply(X.getEntry(t, i)));
			}
		}
		mean=-v.dotProduct(currentValTheta.getColumnVector(index));
		

		if(t==0) {
			mean=mean+currentValTheta.getColumnVector(index).dotProduct(X.getRowVector(t+1));
			mean=mean/(1+currentValTheta.getColumnVector(index).dotProduct(currentValTheta.getColumnVector(index)));
		}
		else if(t==currentStep) {
			// Row currentStep has no successor, so it is drawn as theta·X[t-1] with the plain
			// noise variance.
			mean=currentValTheta.getRowVector(index).dotProduct(X.getRowVector(t-1));
			variance=Math.pow(likelihoodSD,2.0) ;
		}else {
			mean=mean+currentValTheta.getColumnVector(index).dotProduct(X.getRowVector(t+1))
					+currentValTheta.getRowVector(index).dotProduct(X.getRowVector(t-1));
			mean=mean/(1+currentValTheta.getColumnVector(index).dotProduct(currentValTheta.getColumnVector(index)));
		}
		
		NormalDistribution dist = new NormalDistribution(mean, Math.sqrt(variance));
		X.setEntry(t, index, dist.sample());
	}
	public void sampleTheta2() {
		// One row longer than in sampleTheta, so the sampled row currentStep also enters the
		// regression.
		RealMatrix subD = X.getSubMatrix(0, currentStep-1, 0, nbArms-1);
		RealMatrix invA=new LUDecomposition(subD.transpose().multiply(subD)
				.scalarMultiply(1/Math.pow(likelihoodSD,2.0))
				.add(Id.scalarMultiply(1/Math.pow(priorThetaSD,2.0)))
				).getSolver().getInverse();
		RealMatrix B=invA.multiply(subD.transpose().scalarMultiply(1/Math.pow(likelihoodSD,2.0)));
		for (int i = 0; i < nbArms; i++) {
			// Length currentStep from index 1 covers rows 1 through currentStep.
			RealVector subX=X.getColumnVector(i).getSubVector(1, currentStep);
			MultivariateNormalDistribution dist = new MultivariateNormalDistribution((B.operate(subX).toArray()), invA.getData());
			currentValTheta.setRowVector(i, new ArrayRealVector(dist.sample()));
		}
	}
	
	

	

	
	

	//******************************
	//******************************
	// BANDIT POLICIES  
	//******************************
	//******************************



	public void launchCollect() {
		// Each block restores the same starting state before its policy, so all three policies
		// face the same theta and D.
		currentStep=0;
		sumRwd=0.0;
		I=new Array2DRowRealMatrix(new double[nbSteps][nbArms]);
		X=new Array2DRowRealMatrix(new double[nbSteps][nbArms]);
		initCurrentVal();
		// Plays steps 0 through nbSteps-2, printing the step and cumulative reward after each one.
		for (int s = 0; s < nbSteps-1; s++) {
			RandPolicy();
			System.out.println(""+currentStep+" "+sumRwd);
			currentStep++;
			
		}
		
		currentStep=0;
		sumRwd=0.0;
		I=new Array2DRowRealMatrix(new double[nbSteps][nbArms]);
		X=new Array2DRowRealMatrix(new double[nbSteps][nbArms]);
		initCurrentVal();
		for (int s = 0; s < nbSteps-1; s++) {
			OptimalPolicy();
			System.out.println(""+currentStep+" "+sumRwd);
			currentStep++;
			
		}
		
		
		currentStep=0;
		sumRwd=0.0;
		I=new Array2DRowRealMatrix(new double[nbSteps][nbArms]);
		X=new Array2DRowRealMatrix(new double[nbSteps][nbArms]);
		initCurrentVal();
		for (int s = 0; s < nbSteps-1; s++) {
			ThompsonPolicy();
			System.out.println(""+currentStep+" "+sumRwd);
			currentStep++;
			
		}
		

	}
	
	public void RandPolicy() {
		// nbToPlay distinct arms are played at random, and X is not written.
		HashSet<Integer> indToPlay= new HashSet<Integer>();
		// The bound with Math.min lets the loop end even if nbToPlay exceeds nbArms; duplicate
		// random picks are absorbed by the set.
		while(indToPlay.size()<Math.min(nbToPlay, nbArms)) {
			indToPlay.add((int)(Math.random()*nbArms));
		}
		for (int armToPlay : indToPlay) {
			sumRwd+=D.getEntry(currentStep, armToPlay);
		}
	}
	
	
	public void OptimalPolicy() {
		
		//play the arms with the best prediction from the true theta
		HashSet<Integer> indToPlay= new HashSet<Integer>();
		
		// Step 0 has no previous row, so the arms are ranked at random.
		if(currentStep<1) {
			for (int i = 0; i < nbArms; i++) {
				scores.put(i, Math.random());
			}
		}
		else {
			for (int i = 0; i < nbArms; i++) {
				// Predicted reward of arm i under the true theta, using the previous row, which
				// this policy stores in full.
				scores.put(i, theta.getRowVector(i).dotProduct(X.getRowVector(currentStep-1)));
			}
		}
			// The sorted map is ascending, so the last nbToPlay keys have the highest scores. For
			// example, with 2 arms and 1 to play, only counter 1, the larger score, is taken.
			HashMap<Integer, Double> sortedScores=(HashMap<Integer, Double>) sortByValue(scores);
			int counter=0;
			for(Integer i : sortedScores.keySet()) {
				if(counter>=nbArms-nbToPlay) {
					indToPlay.add(i);
				}
				counter++;
			}
		

			
			for (int ind = 0; ind < nbArms; ind++) {
				if(indToPlay.contains(ind)) {
					sumRwd+=D.getEntry(currentStep, ind);
				}
				// All arms, not only those played, are copied from D, so the next prediction sees
				// the full true row.
				X.setEntry(currentStep, ind, D.getEntry(currentStep, ind));
			}

		}
	

	public void ThompsonPolicy() {
		
		//play the arms with the best sampled value for the current step
		HashSet<Integer> indToPlay= new HashSet<Integer>();
		
		// Random ranking for steps 0 and 1, since sampleTheta2 needs at least rows 0 and 1 to
		// regress on.
		if(currentStep<=1) {
			for (int i = 0; i < nbArms; i++) {
				scores.put(i, Math.random());
			}
		}
		else {
		
			// 200 sweeps, and the last one leaves row currentStep holding a joint draw, which
			// serves as the Thompson sample.
			for (int it =0;it<200;it++) gibbsPass2();
			for (int i = 0; i < nbArms; i++) {
				// Scores are the sampled rewards for the current step under the last theta draw.
				scores.put(i, X.getRowVector(currentStep).getEntry(i));
			}
		}
			HashMap<Integer, Double> sortedScores=(HashMap<Integer, Double>) sortByValue(scores);
			int counter=0;
			for(Integer i : sortedScores.keySet()) {
				if(counter>=nbArms-nbToPlay) {
					indToPlay.add(i);
				}
				counter++;
			}
		

			
			for (int ind = 0; ind < nbArms; ind++) {
				if(indToPlay.contains(ind)) {
					sumRwd+=D.getEntry(currentStep, ind);
					X.setEntry(currentStep, ind, D.getEntry(currentStep, ind));
					I.setEntry(currentStep, ind, 0.0);
				}else {
					// Unplayed arms get a uniform placeholder and are flagged in I, so later Gibbs
					// passes replace it.
					X.setEntry(currentStep, ind, Math.random());
					I.setEntry(currentStep, ind, 1.0);
				}
				
			}

		}
	
	



	//******************************
	//******************************
	// MAIN
	//******************************
	//******************************
	public static void main(String[] args) {

		// Two arms matches the 2x2 rotation that generateTheta writes; one arm is played per step
		// over 200 steps.
		int K = 2;
		int k = 1;
		int T = 200;
		
		int nbSim=1;
		
		for(int i=0;i<nbSim;i++) {
			SimBandit s = new SimBandit(T, K, k);
			System.out.println(s.theta);
			s.launchCollect();
			
			System.out.println();
		}

	}

}
