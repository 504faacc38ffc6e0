package core;

/**
 * A directed link between two users, with its weight (a count or a strength of the relation).
 */
public class Link {

	private double val;

	public Link(double val) {
		this.val = val;
	}

	public double getVal() {
		return val;
	}
}
