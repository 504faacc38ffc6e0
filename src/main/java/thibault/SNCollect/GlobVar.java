/*
 * Mutable static settings shared across the package: a score ceiling, file locations for
 * classifiers and topic models, and the class and language labels to look for.
 */
package thibault.SNCollect;

public class GlobVar {

	/**
	 * Policies such as DiscountCUCB give this score to arms never played.
	 */
	public static double MAX_SCORE = 2000000;

	public static String textClassifierLoc = "./src/thibault/classifiers/classifierText";
	public static String sentimentClassifierLoc = "./src/thibault/classifiers/classifierSentiment";

	public static String classToFind = "politic";
	public static String classToFind1 = "religion";
	public static String langToFind = "en";
	public static String LDADirUS = "./src/thibault/modelUS";
	public static String LDADirBertin = "./src/thibault/modelBertin";
	public static String LDANameUS = "model-final-US";
	public static String LDANameBertin = "model-final-bertin";

}
