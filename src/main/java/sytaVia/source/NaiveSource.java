package sytaVia.source;

import core.Structure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import sytaVia.NaiveLink;
import sytaVia.PropagationStruct;
import sytaVia.SourceModel;

/**
 * Source detection over the link probabilities of a NaiveLink: a candidate source s (a user with
 * probabilities, not among the observed infected users) scores the sum of log p(s,v) over the
 * observed infected users v, plus, when negatives are used, the sum of log(1-p(s,v)) over the
 * other users v it has a probability towards (p mapped into [0.00001,0.99991]).
 */
public class NaiveSource implements SourceModel {

	private NaiveLink nl;
	private boolean negatives = true;
	private boolean loaded = false;

	public NaiveSource(NaiveLink nl) {
		this.nl = nl;
	}

	public NaiveSource(NaiveLink nl, boolean negatives) {
		this(nl);
		this.negatives = negatives;
	}

	/**
	 * Candidate sources by decreasing score, each given as its likelihood over the best one's,
	 * exp(score - best score), in (0,1]: the measures take positive scores as predictions.
	 */
	@Override
	public LinkedHashMap<String, Double> infer(Structure struct) {
		if (!loaded)
			load();
		HashMap<String, HashMap<String, Double>> probas = nl.getProbas();
		HashMap<String, Long> times = ((PropagationStruct) struct).getInfectionTimes();
		ArrayList<Map.Entry<String, Double>> scores = new ArrayList<Map.Entry<String, Double>>();
		for (String s : probas.keySet()) {
			if (times.containsKey(s))
				continue;
			HashSet<String> us = new HashSet<String>(times.keySet());
			if (negatives)
				us.addAll(probas.get(s).keySet());
			double score = 0;
			for (String v : us) {
				double p = probas.get(s).getOrDefault(v, 0.0) * 0.9999 + 0.00001;
				score += times.containsKey(v) ? Math.log(p) : Math.log(1 - p);
			}
			scores.add(Map.entry(s, score));
		}
		scores.sort(Map.Entry.<String, Double>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey()));
		LinkedHashMap<String, Double> ret = new LinkedHashMap<String, Double>();
		for (Map.Entry<String, Double> e : scores)
			ret.put(e.getKey(), Math.exp(e.getValue() - scores.get(0).getValue()));
		return ret;
	}

	@Override
	public void load() {
		nl.load();
		loaded = true;
	}

	@Override
	public void save() {
		nl.save();
	}

	@Override
	public String toString() {
		return "NaiveSource" + (negatives ? "" : "_noNeg") + "_" + nl.getModelFile();
	}
}
