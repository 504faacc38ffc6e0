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
	
}
