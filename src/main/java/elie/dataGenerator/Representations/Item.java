package elie.dataGenerator.Representations;

import java.util.ArrayList;

/*
 * An item: the items that may follow it, its representation, its id and its effect on the
 * representation of the user who takes it (-1: sets the feature false, +1: sets it true, 0: none)
 */
public class Item {
	
	private ArrayList<Integer> successors;
	private Representation rep;
	private int id;
	private ArrayList<Integer> effect;
	
	public Item(ArrayList<Integer> successors, Representation rep, int id, ArrayList<Integer> effect) {
		this.successors = successors;
		this.rep = rep;
		this.id = id;
		this.effect = effect;
	}
	
	public ArrayList<Integer> getSuccessors() {
		return successors;
	}
	
	public Representation getRep() {
		return rep;
	}
	
	public ArrayList<Integer> getEffect() {
		return effect;
	}
}
