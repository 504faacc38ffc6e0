package mlp;

import java.util.HashMap;

/**
 * Defines basic behaviour of an Embeddings Model
 */
public interface EmbeddingsModel {

	/**
	 * 
	 * @return options
	 */

	public HashMap<String, String[]> getOptions();

	/**
	 * 
	 * @param pos_opt options to set
	 */

	public void setOptions(HashMap<String, String> pos_opt);

	/**
	 * 
	 * @return word embeddings
	 */

	public HashMap<String, float[]> getEmbeddings();

	/**
	 * Associate weights to the Embedding Model for the training.
	 * */

	public void setWeights(HashMap<String, Float> we);

	/**
	 * Computes several MLP optimisation iterations
	 * */
	public void optimizeNext(int niters);

	/**
	 * 
	 * @return the global loss
	 */
	public double getGlobalLoss();
	
	/**
	 * 
	 * @return the loss more useable to see the training evolution.
	 */
	public double getLoss();

	/**
	 * reinit the loss to 0
	 */
	public void reinitLoss();

	/**
	 * 
	 * @param w
	 * @return similarities between all and source w
	 */
	public HashMap<String, Float> getSims(String w);

	/**
	 * 
	 * @param w
	 * @return attractivities between all and source w
	 */
	public HashMap<String, Float> getAttractivities(String w);

	/**
	 * Sets the step size used by the line search, as FactorLine.setLine does.
	 */
	public void setLine(double line);

	/**
	 * Returns the last step size used.
	 */
	public double getLastLine();

	/**
	 * Sets the factor applied to the step on each call, as in FactorLine.setDecFactor.
	 */
	public void setLineDecreasingFactor(double dec);

}
