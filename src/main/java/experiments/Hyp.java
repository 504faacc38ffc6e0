package experiments;

import core.Model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

import sytaVia.PropagationStruct;

/**
 * A hypothesis: the contaminations a model predicted for a cascade (one per iteration), next to
 * the reference ref; init holds the initial contaminations the model started from. Subclasses
 * run the model and fill ref and contaminations.
 */
public abstract class Hyp {

	protected Model model;
	protected PropagationStruct pstruct;
	protected int nbIterations;
	protected TreeMap<Long, HashMap<String, Double>> ref;
	protected TreeMap<Long, HashMap<String, Double>> init;
	protected ArrayList<TreeMap<Long, HashMap<String, Double>>> contaminations = new ArrayList<TreeMap<Long, HashMap<String, Double>>>();

	public Hyp(PropagationStruct pstruct, Model model, int nbIterations) {
		this.pstruct = pstruct;
		this.model = model;
		this.nbIterations = nbIterations;
		this.init = pstruct.getInitContaminated();
	}

	public TreeMap<Long, HashMap<String, Double>> getRef() {
		return ref;
	}

	public ArrayList<TreeMap<Long, HashMap<String, Double>>> getContaminations() {
		return contaminations;
	}

	public Model getModel() {
		return model;
	}

	/**
	 * Each user's score summed over the time steps.
	 */
	public static HashMap<String, Double> scores(TreeMap<Long, HashMap<String, Double>> inf) {
		HashMap<String, Double> s = new HashMap<String, Double>();
		if (inf != null)
			for (HashMap<String, Double> h : inf.values())
				for (Map.Entry<String, Double> e : h.entrySet())
					s.merge(e.getKey(), e.getValue(), Double::sum);
		return s;
	}

	/**
	 * The users of the initial contaminations.
	 */
	public HashSet<String> getInitUsers() {
		return new HashSet<String>(scores(init).keySet());
	}
}
