package thibault.simRelationalBanditSecondVersion;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Base of the relational bandit policies: scores the arms from their current contexts, then
 * plays the best scored ones.
 */
public abstract class PolicyRelational {
	/**
	 * Score of an arm never played, so that each arm is tried before the bounds are compared.
	 */
	public static final double MAX_SCORE = 2000000;
	public int nbIt;
	public ArrayList<ArmRelational> arms;
	public HashSet<ArmRelational> lastSelected;

	public PolicyRelational() {
		this.nbIt = 1;
		this.arms = new ArrayList<ArmRelational>();
		this.lastSelected = new HashSet<ArmRelational>();
	}

	public abstract void updateScore();

	/**
	 * Adds the last reward of each selected arm to its counts, then moves to the next step.
	 */
	public void updateArmParameters() {
		for (ArmRelational a : lastSelected) {
			a.sumRewards += a.lastReward;
			a.numberPlayed++;
		}
		nbIt++;
	}

	/**
	 * Puts the nbToSelect arms of highest score in lastSelected; ties go to the first in arms.
	 */
	public void select(int nbToSelect) {
		ArrayList<ArmRelational> sorted = new ArrayList<ArmRelational>(arms);
		sorted.sort((a, b) -> Double.compare(b.score, a.score));
		lastSelected = new HashSet<ArmRelational>(sorted.subList(0, Math.min(nbToSelect, sorted.size())));
	}

	/**
	 * Back to the state before the first step; the arms are kept but forget what they learned.
	 */
	public void reinitPolicy() {
		nbIt = 1;
		lastSelected = new HashSet<ArmRelational>();
		for (ArmRelational a : arms)
			a.reinit();
	}

	@Override
	public abstract String toString();
}
