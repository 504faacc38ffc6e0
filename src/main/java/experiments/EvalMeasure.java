package experiments;

import java.io.Serializable;
import java.util.HashSet;

/**
 * Classe abstraite pour les différentes mesures
 *
 */
public abstract class EvalMeasure implements Serializable {

	/**
	 * Liste des utilisateurs possibles
	 * Utile pour certaines mesures (ex : MRR de prédiction d'infections, qui nécessite de pouvoir considérer tous les utilisateurs possibles)
	 */
	protected HashSet<Integer> allUsers = new HashSet<Integer>();

	/**
	 * Each concrete measure supplies its own name; eval below computes the measure's value against
	 * a hypothesis.
	 */
	public abstract String getName();

	/**
	 * Calcule le résultat donné par la mesure, en étant comparé à une hypothèse
	 * @param hyp l'hypothèse
	 * @return le résultat
	 */
	public abstract Result eval(Hyp hyp);

}
