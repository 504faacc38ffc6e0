package thibault.SNCollect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;

/**
 * Base of the policies whose arms (ArmContext) have a common context observed only for the arms
 * of observedArms. The shared linear model on the common context is the ridge regression
 * A0 = regParam I + sum x x^T, b0 = sum r x, beta = A0^-1 b0; each subclass updates it in its
 * updateParameters, and increments nbIt there.
 */
public abstract class PolicyContextPartiallyHidden {

	public ArrayList<ArmContext> arms = new ArrayList<ArmContext>();
	public HashSet<ArmContext> lastSelected = new HashSet<ArmContext>();
	public HashSet<ArmContext> observedArms = new HashSet<ArmContext>();
	public HashMap<String, ArmContext> mapNamesArms = new HashMap<String, ArmContext>();
	public double MAX_SCORE = GlobVar.MAX_SCORE;
	// iteration, from 1 (log(nbIt) in the bounds)
	public int nbIt = 1;
	public int sizeFeaturesCom;
	public int sizeFeaturesInd;
	public double regParam;

	public RealMatrix A0;
	public RealMatrix invA0;
	public RealVector b0;
	public RealVector beta;

	public PolicyContextPartiallyHidden(int sizeFeaturesCom, int sizeFeaturesInd, double regParam) {
		this.sizeFeaturesCom = sizeFeaturesCom;
		this.sizeFeaturesInd = sizeFeaturesInd;
		this.regParam = regParam;
		initMatrix();
	}

	/**
	 * The shared model back to its prior: A0 = regParam I, b0 = 0.
	 */
	public void initMatrix() {
		A0 = MatrixUtils.createRealIdentityMatrix(sizeFeaturesCom).scalarMultiply(regParam);
		invA0 = MatrixUtils.createRealIdentityMatrix(sizeFeaturesCom).scalarMultiply(1.0 / regParam);
		b0 = new ArrayRealVector(sizeFeaturesCom);
		beta = new ArrayRealVector(sizeFeaturesCom);
	}

	public abstract void updateScores();

	public abstract void updateParameters();

	/**
	 * The nbToSelect arms of best score into a new set, ties broken at random.
	 */
	public void select(int nbToSelect) {
		lastSelected = PolicyBase.best(arms, nbToSelect);
	}

	public void reinitPolicy() {
		arms = new ArrayList<ArmContext>();
		lastSelected = new HashSet<ArmContext>();
		observedArms = new HashSet<ArmContext>();
		mapNamesArms = new HashMap<String, ArmContext>();
		nbIt = 1;
		initMatrix();
	}
}
