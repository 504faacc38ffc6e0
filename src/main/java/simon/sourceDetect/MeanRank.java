/*
 * Scores one detection by the 1-based rank of the true source among the scored users, in the order
 * `entryComp` sorts them.
 */
package simon.sourceDetect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MeanRank implements Measure {

	@Override
	public double compute(SourceDetectStructure x) {
		String source = x.getActualSource();
		HashMap<String, Double> scores = x.getSourcesScores();
		ArrayList<Map.Entry<String, Double>> set = new ArrayList<Map.Entry<String, Double>>(
				scores.entrySet());
		set.sort(new entryComp());
		for (int i = 0; i < set.size(); i++) {
			if (set.get(i).getKey().equals(source)) {
				return i + 1;
			}
		}
		// A source with no score is placed one past the last rank.
		return set.size() + 1;
	}

	@Override
	public String toString() {
		return "MeanRank";
	}

}
