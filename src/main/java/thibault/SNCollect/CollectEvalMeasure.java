package thibault.SNCollect;

import experiments.Result;

/**
 * 
 * Classe de base Measure : donne pour chaque itération et croisement pour un t fixé, une mesure quelconque
 *
 */
public abstract class CollectEvalMeasure {
	
	/**
	 * This is the verbosity level. At 1 or more, the list measure prints each sub-result, and at 2
	 * or more it also prints each measure's name.
	 */
	public int verbose = 1;
	
	/**
	 * retourne le nom de la mesure
	 */
	public abstract String getName();
	
	/**
	 * On évalue l'enregistrement d'une manière ou d'une autre, à t fixé
	 * @param recorder
	 * @param t
	 */
	public abstract Result eval(CollectRecorder recorder, long t);

}
