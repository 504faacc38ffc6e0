package thibault.SNCollect;

import java.util.HashSet;

/*
 * A policy that selects all the arms from the begining. 
 * Also doesn't update the score (taking them constant). 
 * We just need to record the rewards and the number of plays. 
 * This allows to have a measure of reward for all the arms, and the
 * best arm. 
 */
class BestArmFinder extends PolicyBase {

	public BestArmFinder() {
		super();
		NameOtpArmToPlay = new HashSet<String>();
		
	}

	public void updateScores() {
		return;
	}

	public void select(int nbToSelect) {
		// Every arm is selected each round whatever nbToSelect is, so all arms collect plays and
		// rewards.
		lastSelected = new HashSet<Arm>(arms);
	}
	
	public String toString() {
		return "BestArmFinder";
	}

}
