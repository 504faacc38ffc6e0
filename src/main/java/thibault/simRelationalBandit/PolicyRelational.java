package thibault.simRelationalBandit;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Base of the relational bandit policies: updateScore scores the arms from their current
 * contexts; updateArmParameters learns from the rewards of the arms in lastSelected.
 */
public abstract class PolicyRelational {
	public int nbIt;
	public ArrayList<ArmRelational> arms;
	public HashSet<ArmRelational> lastSelected;

	public PolicyRelational() {
		this.nbIt = 1;
		this.arms = new ArrayList<ArmRelational>();
		this.lastSelected = new HashSet<ArmRelational>();
	}

	public abstract void updateScore();
	public abstract void updateArmParameters();
}
