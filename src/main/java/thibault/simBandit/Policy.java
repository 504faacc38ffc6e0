package thibault.simBandit;

import java.util.ArrayList;
import java.util.HashSet;

import org.apache.commons.math3.linear.RealVector;

/**
 * nbIt starts at 1; betaStar stays null until a subclass sets it.
 */
public abstract class Policy {
	public int nbIt;
	public ArrayList<Arm> arms;
	/**
	 * Sets, so an arm picked twice is held once.
	 */
	public HashSet<Arm> lastSelected;
	public HashSet<Arm> observedArms;
	public int nbObserved;
	public RealVector betaStar;
	/**
	 * Score of an arm never played, so that each arm is tried before the bounds are compared.
	 */
	public static final double MAX_SCORE = 2000000;

	
	public Policy() {
		this.nbIt = 1;
		this.arms = new ArrayList<Arm>();
		this.lastSelected = new HashSet<Arm>();
		this.observedArms = new HashSet<Arm>();
	}
	
	public abstract void updateScore();
	public abstract void updateArmParameter();
	public abstract void select(int t);
	public abstract void reinitPolicy();
	@Override
	public abstract String toString();

	/**
	 * Puts the nbToSelect arms of highest score in lastSelected; ties go to the first in arms.
	 */
	protected void selectBest(int nbToSelect) {
		ArrayList<Arm> sorted = new ArrayList<Arm>(arms);
		sorted.sort((a, b) -> Double.compare(b.score, a.score));
		lastSelected = new HashSet<Arm>(sorted.subList(0, Math.min(nbToSelect, sorted.size())));
	}

	/**
	 * Adds the last reward of each selected arm to its counts, then moves to the next step.
	 */
	protected void updateCounts() {
		for (Arm a : lastSelected) {
			a.numberPlayed++;
			a.sumRewards += a.lastReward;
			a.sumProdRewards += a.lastReward * a.lastReward;
		}
		nbIt++;
	}

	protected void reinitCounts() {
		nbIt = 1;
		lastSelected = new HashSet<Arm>();
	}
	
}
