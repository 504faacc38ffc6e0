package thibault.SNCollect;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Base of the policies whose arms take the last rewards of the observed arms as context.
 * Subclasses score the arms and learn their weights; select keeps the best ones and counts
 * the iterations.
 */
public abstract class PolicyRelational {

	public ArrayList<ArmRelational> arms = new ArrayList<ArmRelational>();
	public HashSet<ArmRelational> lastSelected = new HashSet<ArmRelational>();
	public HashSet<ArmRelational> observedArms = new HashSet<ArmRelational>();
	// score of the unplayed arms
	public double maxScore = GlobVar.MAX_SCORE;
	public int nbIt = 0;

	public abstract void updateScores();

	public abstract void updateParameters();

	/**
	 * The nbToSelect arms of best score into a new set, ties broken at random.
	 */
	public void select(int nbToSelect) {
		lastSelected = PolicyBase.best(arms, nbToSelect);
		nbIt++;
	}

	public void reinitPolicy() {
		arms = new ArrayList<ArmRelational>();
		lastSelected = new HashSet<ArmRelational>();
		observedArms = new HashSet<ArmRelational>();
		nbIt = 0;
	}
}
