/*
 * Scores the shared true features of two packed representations; ItemSet.getNext weights
 * successors with it.
 */
package elie.dataGenerator.tools;

import elie.dataGenerator.Representations.Representation;

public class toolbox {
	
	/**
	 * Number of features true in both representations.
	 */
	public static int andScore(Representation a, Representation b) {
		long[] x = a.getBits(), y = b.getBits();
		int score = 0;
		// Words past the shorter array cannot share a feature.
		for (int i = 0; i < Math.min(x.length, y.length); i++) {
			score += Long.bitCount(x[i] & y[i]);
		}
		return score;
	}
}
