/*
 * Stand-in for JGibbLDA's Model (the library is not served by Maven Central): what
 * Inferencer.inference returns, with only the topic mixtures the project reads.
 */
package jgibblda;

public class Model {
	/** theta[m][k]: share of topic k in the m-th document given to inference (rows sum to 1). */
	public double[][] theta;
}
