package experiments;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Result of an evaluation: named scores, and the results it gathers (a measure list adds the
 * result of each of its measures).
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

	public void add(Result r) {
		results.add(r);
	}

	public void addScore(String score, double value) {
		scores.put(score, value);
	}

	/**
	 * "name label score=value ...", then each gathered result on its own line, indented.
	 */
	@Override
	public String toString() {
		StringBuilder s = new StringBuilder(name + "\t" + label);
		for (String k : scores.keySet()) {
			s.append("\t" + k + "=" + scores.get(k));
		}
		for (Result r : results) {
			s.append("\n\t" + r.toString().replace("\n", "\n\t"));
		}
		return s.toString();
	}
}
