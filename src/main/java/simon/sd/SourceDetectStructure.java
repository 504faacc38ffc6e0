package simon.sd;

import core.Structure;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import sytaVia.PropagationStruct;

/**
 * What a source detector sees of one cascade: the observed infection times (user to time step),
 * and what it writes back: a score per candidate source. The actual source is kept for the
 * measures, also once removeSource has hidden it.
 */
public class SourceDetectStructure implements Structure {

	private HashMap<String, Double> obsTimes;
	private String actualSource;
	private HashMap<String, Double> sourcesScores = new HashMap<String, Double>();
	private HashMap<Integer, Float> content;
	private Set<String> possible;

	/**
	 * The infection times of ps, restricted to the users of obs; a null obs (all hidden mode)
	 * keeps every infected user. The actual source is the first initial user of ps.
	 */
	public SourceDetectStructure(PropagationStruct ps, Set<String> obs) {
		obsTimes = new HashMap<String, Double>();
		for (Map.Entry<String, Long> e : ps.getInfectionTimes().entrySet())
			if (obs == null || obs.contains(e.getKey()))
				obsTimes.put(e.getKey(), e.getValue().doubleValue());
		actualSource = ps.getArrayInit().isEmpty() ? null : ps.getArrayInit().get(0);
	}

	public SourceDetectStructure(HashMap<String, Double> obsTimes, String actualSource) {
		this.obsTimes = new HashMap<String, Double>(obsTimes);
		this.actualSource = actualSource;
	}

	public HashMap<String, Double> getObsTimes() {
		return obsTimes;
	}

	/**
	 * Hides the actual source: its time leaves the observed times.
	 */
	public void removeSource() {
		obsTimes.remove(actualSource);
	}

	public String getActualSource() {
		return actualSource;
	}

	/**
	 * The scores the last detection set (the map itself, not a copy).
	 */
	public HashMap<String, Double> getSourcesScores() {
		return sourcesScores;
	}

	public void setSourcesScores(HashMap<String, Double> scores) {
		this.sourcesScores = scores;
	}

	/**
	 * Content of the cascade (term id to weight), null when not set.
	 */
	public HashMap<Integer, Float> getContent() {
		return content;
	}

	public void setContent(HashMap<Integer, Float> content) {
		this.content = content;
	}

	/**
	 * The candidate sources (those from which every observed user can be reached).
	 */
	public void setPossible(Set<String> possible) {
		this.possible = possible;
	}
}
