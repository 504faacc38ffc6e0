/*
 * Identity transformer: learning does nothing, and transform returns the given map unchanged.
 */
package indexation;

import java.util.HashMap;

class NoTransform extends TextTransformer {

	@Override
	public void learn() {
	}

	@Override
	public HashMap<Integer, Double> transform(HashMap<Integer, Double> text) {
		return text;
	}

}
