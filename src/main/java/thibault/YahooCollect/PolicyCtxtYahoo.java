package thibault.YahooCollect;

import java.util.ArrayList;
import java.util.HashSet;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealVector;

/** Abstract policy of the Yahoo! collects
 * The collect fills possibleArmsNames (arms offered this round) and featuresVect (the user),
 * then calls updateScores, select, and updateParameters once lastSelected.lastReward is known.
 * Arms are created by the collect and added to arms and armsNames.
 */
public abstract class PolicyCtxtYahoo {

	public int sizeFeaturesInd;
	public double regParam;
	public int nbIt = 0;
	
	public ArrayList<ArmContextYahoo> arms = new ArrayList<ArmContextYahoo>();
	public HashSet<String> armsNames = new HashSet<String>();
	public ArrayList<ArmContextYahoo> possibleArms = new ArrayList<ArmContextYahoo>();
	public HashSet<String> possibleArmsNames = new HashSet<String>();
	
	/** Context of the current round */
	public RealVector featuresVect;
	/** Arm chosen in the current round */
	public ArmContextYahoo lastSelected;
	
	public PolicyCtxtYahoo(int sizeFeaturesInd, double regParam) {
		this.sizeFeaturesInd = sizeFeaturesInd;
		this.regParam = regParam;
		featuresVect = new ArrayRealVector(sizeFeaturesInd);
	}
	
	/** Compute scores of the possible arms (and fill possibleArms) */
	public abstract void updateScores();
	
	/** Learn from lastSelected.lastReward */
	public abstract void updateParameters();
	
	/** Select the best scored arm of possibleArms (the first one on ties) */
	public void select(int nbArms) {
		lastSelected = null;
		for (ArmContextYahoo a : possibleArms) {
			if (lastSelected == null || a.score > lastSelected.score)
				lastSelected = a;
		}
	}
	
	/** Forget arms and learnt parameters, before a new run */
	public void reinitPolicy() {
		arms = new ArrayList<ArmContextYahoo>();
		armsNames = new HashSet<String>();
		possibleArms = new ArrayList<ArmContextYahoo>();
		possibleArmsNames = new HashSet<String>();
		featuresVect = new ArrayRealVector(sizeFeaturesInd);
		lastSelected = null;
		nbIt = 0;
	}
	
	@Override
	public abstract String toString();
}
