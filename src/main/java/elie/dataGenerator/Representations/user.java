package elie.dataGenerator.Representations;

import java.util.ArrayList;

/*
 * A user: the items taken so far (trace) and the user's representation, changed by each item taken
 */
public class user {
	
	private ArrayList<Integer> trace;
	private Representation rep;
	
	public user(ArrayList<Integer> trace, Representation rep) {
		this.trace = trace;
		this.rep = rep;
	}
	
	/**
	 * Takes item: adds it to the trace and applies its effect to the representation.
	 */
	public void move(int item, ArrayList<Integer> effect) {
		trace.add(item);
		for (int i = 0; i < effect.size(); i++) {
			if (effect.get(i) != 0) {
				rep.set(i, effect.get(i) > 0);
			}
		}
	}
	
	public ArrayList<Integer> getTrace() {
		return trace;
	}
}
