package experiments;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

/**
 * Classe abstraite pour les différentes mesures
 *
 */
public abstract class EvalMeasure implements Serializable {

	/**
	 * Liste des utilisateurs possibles
	 * Utile pour certaines mesures (ex : MRR de prédiction d'infections, qui nécessite de pouvoir considérer tous les utilisateurs possibles)
	 */
	protected HashSet<String> allUsers = new HashSet<String>();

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

	/**
	 * The users of the reference of hyp, without the initial ones when ignoreInits.
	 */
	protected static HashSet<String> truth(Hyp hyp, boolean ignoreInits) {
		HashSet<String> t = new HashSet<String>(Hyp.scores(hyp.getRef()).keySet());
		if (ignoreInits)
			t.removeAll(hyp.getInitUsers());
		return t;
	}

	/**
	 * Each user's score in a predicted contamination (summed over its time steps), without the
	 * initial users when ignoreInits.
	 */
	protected static HashMap<String, Double> scores(Hyp hyp, TreeMap<Long, HashMap<String, Double>> c, boolean ignoreInits) {
		HashMap<String, Double> s = Hyp.scores(c);
		if (ignoreInits)
			s.keySet().removeAll(hyp.getInitUsers());
		return s;
	}

	/**
	 * The users with a positive score, by decreasing score, then by name.
	 */
	protected static ArrayList<String> ranking(HashMap<String, Double> scores) {
		ArrayList<String> r = new ArrayList<String>();
		for (Map.Entry<String, Double> e : scores.entrySet())
			if (e.getValue() > 0)
				r.add(e.getKey());
		r.sort((a, b) -> (scores.get(a).equals(scores.get(b))) ? a.compareTo(b) : Double.compare(scores.get(b), scores.get(a)));
		return r;
	}

	/**
	 * allUsers, the scored users and the truth, without the initial users when ignoreInits.
	 */
	protected HashSet<String> universe(Hyp hyp, HashMap<String, Double> scores, HashSet<String> truth, boolean ignoreInits) {
		HashSet<String> u = new HashSet<String>(allUsers);
		u.addAll(scores.keySet());
		u.addAll(truth);
		if (ignoreInits)
			u.removeAll(hyp.getInitUsers());
		return u;
	}

}
