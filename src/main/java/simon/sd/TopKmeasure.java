package simon.sd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TopKmeasure implements Measure {

	/**
	 * the measure is 1 if the score of the true source is among the K highest
	 * scores
	 */
	private int K;

	public TopKmeasure(int k) {
		this.K = k;
	}

	@Override
	public double compute(SourceDetectStructure x) {
		String source = x.getActualSource();
		HashMap<String, Double> scores = x.getSourcesScores();
		ArrayList<Map.Entry<String, Double>> set = new ArrayList<Map.Entry<String, Double>>(scores.entrySet());
		// The default entryComp sorts decreasing, so the highest scores come first. Ties keep map
		// iteration order.
		set.sort(new entryComp());
		// With fewer than K scores all are checked; a source with no score gives 0.
		for (int i = 0; i < K && i < set.size(); i++) {
			if(set.get(i).getKey().equals(source))
				return 1;
		}
		return 0;
	}

	@Override
	public String toString() {
		return "Top "+this.K;
	}

}
