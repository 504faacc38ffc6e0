/*
 * Combines several detectors by rank rather than raw score. Each model writes its scores into the
 * shared structure. They are sorted with entryComp and turned into ranks, and each user's ranks
 * are summed, weighted by the model's map value. Users whose total is zero are dropped.
 */
package simon.sd;

import core.Structure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MixedSourceDetect implements SourceDetectInterface {

	int nbModels;
	
	private HashMap<SourceDetectInterface, Double> mods;
	boolean debug = false;
	double seuil = 1;
	
	public MixedSourceDetect(HashMap<SourceDetectInterface, Double> mods)
	{
		this.mods = mods;
		nbModels = mods.size();
	}
	
	public MixedSourceDetect(HashMap<SourceDetectInterface, Double> mods, double seuil)
	{
		this.mods = mods;
		nbModels = mods.size();
		this.seuil = seuil;
	}
	
	@Override
	public void detect(Structure s) {
		SourceDetectStructure sds = (SourceDetectStructure) s;
		HashMap<String,Double> scores = new HashMap<String,Double>();
		HashSet<String> users = new HashSet<String>();
		for(Map.Entry<SourceDetectInterface, Double> e : mods.entrySet())
		{
			e.getKey().detect(sds);
			users.addAll(sds.getSourcesScores().keySet());
			ArrayList<Map.Entry<String, Double>> set = new ArrayList<Map.Entry<String, Double>>(sds.getSourcesScores().entrySet());
			set.sort(new entryComp());
			int i = set.size();
			HashMap<String,Double> newset = new HashMap<String, Double>(i);
			// The first entry in entryComp order gets the set size and the last gets 1, e.g. three
			// users get 3, 2, 1.
			for(Map.Entry<String, Double> e2 : set) newset.put(e2.getKey(), (double) i--);
			// Users seen under earlier models but unscored now add 0.
			for(String u : users)
			{
				if(! scores.containsKey(u))
				{
					scores.put(u, 0d);
				}
				double d = scores.get(u);
				double d2 = 0d;
				
				if(newset.containsKey(u))
					d2 = newset.get(u);
				// In debug mode the rank replaces the total instead of adding to it. For a model
				// whose name contains "Naive", the total is kept when the top score divided by the
				// second exceeds seuil.
				if(debug)
				{
					if(e.getKey().toString().contains("Naive"))
					{
						if(!(set.size() > 1 && (1d / (set.get(1).getValue()/set.get(0).getValue())) > seuil))
							d = d2;
					}
					else
						d = d2;
				}
				else
				{
					d += d2 * e.getValue();
				}
				scores.put(u , d);
				
				if(d ==0 ) scores.remove(u);
			}
		}
		sds.setSourcesScores(scores);
	}

	@Override
	public String getmodelfile() {
		String s = "";
		for(SourceDetectInterface m : mods.keySet())
		{
			s += "+"+m.getmodelfile();
		}
		return s+"seuil"+seuil;
	}

	@Override
	public Set<String> getObsUsers() {
		return null;
	}

	@Override
	public Set<String> getHidUsers() {
		return null;
	}
}
