package thibault.SNCollect;

import core.Post;

import java.util.HashMap;

/**
 * A language model: a weight per term id (1 to nbWords). A post is scored by the cosine between
 * its term weights and the model's. Subclasses fill poidsModel and norme (its norm) in setWeights.
 */
public abstract class ModelLanguage {

	HashMap<Integer, Double> poidsModel = new HashMap<Integer, Double>();
	double norme = 0;
	// size of the vocabulary
	int nbWords = 1000;

	abstract void setWeights();

	public double eval(Post p) {
		double prod = 0;
		double normePost = 0;
		for (Integer k : p.getWeights().keySet()) {
			double w = p.getWeights().get(k);
			normePost += w * w;
			prod += w * poidsModel.getOrDefault(k, 0.0);
		}
		return (prod == 0) ? 0 : prod / (Math.sqrt(normePost) * norme);
	}
}
