package experiments;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Scores of an evaluation (measure name to value), with the results it gathers.
 */
public class Result {

	private String name;
	private String label;
	private LinkedHashMap<String, Double> scores = new LinkedHashMap<String, Double>();
	private ArrayList<Result> results = new ArrayList<Result>();

	public Result(String name, String label) {
		this.name = name;
		this.label = label;
	}

	public void addScore(String name, double value) {
		scores.put(name, value);
	}

	public void add(Result r) {
		results.add(r);
	}

	/**
	 * Its own scores, then those of the results it gathers.
	 */
	public LinkedHashMap<String, Double> getScores() {
		LinkedHashMap<String, Double> all = new LinkedHashMap<String, Double>(scores);
		for (Result r : results)
			all.putAll(r.getScores());
		return all;
	}

	@Override
	public String toString() {
		String s = name + " " + label + " :";
		for (Map.Entry<String, Double> e : getScores().entrySet())
			s += " " + e.getKey() + "=" + e.getValue();
		return s;
	}
}
