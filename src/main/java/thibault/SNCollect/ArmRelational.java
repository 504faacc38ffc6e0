/*
 * An Arm variant that also keeps a weight map keyed by name, a reward list and context maps; all
 * start empty except the weight map.
 */
package thibault.SNCollect;

import core.Env;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class ArmRelational extends Arm implements Serializable {
	
	private static final long serialVersionUID = 3740002942589067626L;
	public HashMap<String, Double> thetas = new HashMap<String, Double>();
	public ArrayList<Double> rewardsList;
	public HashMap<String, Double> currentContext;
	public ArrayList<HashMap<String, Double>> contextsList;
	
	public ArmRelational(String name) {
		super(name);
		// The weight map starts with a single entry, keyed by the arm's own name and drawn from
		// Env.random().
		this.thetas.put(name, Env.random()); 
		this.rewardsList = new ArrayList<Double>();
		this.currentContext = new HashMap<String, Double>();
		this.contextsList = new ArrayList<HashMap<String, Double>>();
	}	

}
