package thibault.SNCollect;

import core.Post;

/**
 * The count part of the cos+count rewards: a post counts 1 when it holds at least nbMinTerms
 * terms (its term weights), else 0.
 */
public class ModelCount {

	public int nbMinTerms;

	public ModelCount(int nbMinTerms) {
		this.nbMinTerms = nbMinTerms;
	}

	public double eval(Post p) {
		return (p.getWeights().size() >= nbMinTerms) ? 1.0 : 0.0;
	}

	@Override
	public String toString() {
		return "ModelCount_" + nbMinTerms;
	}
}
