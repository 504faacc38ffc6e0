package thibault.indexBertin;

import actionsBD.MongoDB;

import indexation.TextTransformer;

import java.util.HashMap;

/**
 * 
 * 
 * Abstract class for token transformation models
 * 
 * 
 *
 */

public abstract  class TextTransformerThib extends TextTransformer {
	
	/**
	 * Fits the model that transform later applies; call it before transform.
	 */
	public abstract void learn();

	/**
	 * 
	 * Transform the termFreqVector using the learnt model
	 */
	public abstract HashMap<Integer, Double> transform(HashMap<Integer, Double> TermFreqVector);
	
	
	/**
	 * Same contract as transform, but also receives a MongoDB handle to draw on.
	 */
	public abstract HashMap<Integer, Double> transformBis(MongoDB dbCompanies, HashMap<Integer, Double> TermFreqVector);
	
	
	/**
	 * 
	 * Overriding toString method(just to simplify)
	 */
	@Override
	public String toString() {
		// Gives "class " followed by the fully qualified name of the runtime subclass, so each
		// model prints its own type.
		return getClass().toString();
	}
	

	


}
