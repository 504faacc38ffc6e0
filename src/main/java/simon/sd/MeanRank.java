/*
 * Ranks the actual source among the scored users in entryComp order, 1-based; returns size+1 when
 * it has no score.
 */
package simon.sd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MeanRank implements Measure {

	
	
	@Override
	public String toString() {
		return "MeanRank";
	}

	@Override
	public double compute(SourceDetectStructure x) {
		String source = x.getActualSource();
		HashMap<String,Double> scores = x.getSourcesScores();
		
		ArrayList<Map.Entry<String, Double>> set = new ArrayList<Map.Entry<String, Double>>(scores.entrySet());
		set.sort(new entryComp());
		
		for(int i=0; i<set.size();i++)
		{
			if(set.get(i).getKey().equals(source))
				return i+1;
		}
		return set.size() + 1;
		
	}

}
