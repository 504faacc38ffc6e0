package elleTro;

import java.util.HashMap;

/**
 * Embedding trainers stepped one batch at a time through optimizeNext. Methods taking a hash name
 * an embedding by its string key.
 */
public interface EmbeddingsModel{


	public void optimizeNext(Optimizer optimizer, int batchsize);

	public double getGlobalLoss();

	public double getLoss();
	
	public void reinitLoss();

	/**
	 * Get words embeddings
	 */
	public HashMap<String,double[]> getEmbeddings();

	/**
	 * Get the similarities between embeddings
	 */
	public HashMap<String, Double> getSims(String hash);
	
	/**
	 * Get attractivity of embeddings
	 */
	public HashMap<String, Double> getAttractivities(String hash);

	/**
	 * Get the last line search's coefficient
	 */
	public double getLastLine();
	
	/**
	 * Allow to set an embedding as discard.
	 */
	public void setDiscard(String hash, int disc);
	
	/**
	 * Return the list of discarded embeddings.
	 */
	public HashMap<String,Integer> getDiscards();
	
}
