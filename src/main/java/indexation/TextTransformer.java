package indexation;

import java.util.HashMap;

/**
 * A model transforming term-frequency vectors (term id to weight): learn it, then transform.
 */
public abstract class TextTransformer {

	public abstract void learn();

	public abstract HashMap<Integer, Double> transform(HashMap<Integer, Double> TermFreqVector);
}
