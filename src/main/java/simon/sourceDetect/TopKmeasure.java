/*
 * Scores a detection 1 when the actual source is among the K highest-scored candidates, else 0.
 */
package simon.sourceDetect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TopKmeasure implements Measure {

	private int K;

	public TopKmeasure(int k)
	{
		this.K=k;
	}
	
	@Override
	public double compute(SourceDetectStructure x) {
		String source=x.getActualSource();
		HashMap<String,Double>  scores=x.getSourcesScores();
		ArrayList<Map.Entry<String,Double>> set= new ArrayList<Map.Entry<String,Double>>(scores.entrySet());
		// The default entryComp sorts descending, so the first K entries are the best scores.
		set.sort(new entryComp());
		for(int i=0;i<K && i<set.size();i++)
			if(set.get(i).getKey().equals(source))
				return 1;
		return 0;
	}
	@Override
	public String toString()
	{
		return "Top "+K;
	}

}
