/*
 * Combines several source detectors by running each one on the same structure and turning its
 * scores into rank points. In the order `entryComp` gives, a model's n scored users get n, n-1 and
 * so on down to 1 point. In debug mode, the default, each model's points replace the running
 * total, though a model whose name contains "Naive" keeps the earlier total when its top score
 * beats the second by more than `seuil`. Otherwise points are summed with each model's weight.
 * Model order follows the `HashMap` iteration.
 */
package simon.sourceDetect;

import core.Structure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MixedSourceDetect implements SourceDetectInterface {

	int nbModels;
	private HashMap<SourceDetectInterface, Double> mods;
	boolean debug = true;
	/**
	 * Ratio threshold, used only in debug mode for "Naive" models.
	 */
	double seuil = 1.0;

	public MixedSourceDetect(HashMap<SourceDetectInterface, Double> mods) {
		this.mods = mods;
		nbModels = mods.size();
	}

	public MixedSourceDetect(HashMap<SourceDetectInterface, Double> mods,
			double seuil) {
		this.mods = mods;
		nbModels = mods.size();
		this.seuil = seuil;
	}

	@Override
	public void detect(Structure s) {
		SourceDetectStructure sds = (SourceDetectStructure) s;
		HashMap<String, Double> scores = new HashMap<String, Double>();

		HashSet<String> users = new HashSet<String>();
		for (Map.Entry<SourceDetectInterface, Double> e : mods.entrySet()) {
			// Each `detect` overwrites the structure's scores, so they are read right after the
			// call.
			e.getKey().detect(sds);
			users.addAll(sds.getSourcesScores().keySet());
			ArrayList<Map.Entry<String, Double>> set = new ArrayList<Map.Entry<String, Double>>(
					sds.getSourcesScores().entrySet());
			set.sort(new entryComp());
			// For 3 scored users this gives 3, 2 and 1 points, with the best first.
			int i = set.size();
			HashMap<String, Double> newset = new HashMap<String, Double>(i);
			for (Map.Entry<String, Double> e2 : set) {
				newset.put(e2.getKey(), (double) i--);
			}
			for (String u : users) {
				if (!scores.containsKey(u)) {
					scores.put(u, 0.0);
				}
				double d = scores.get(u);
				double d2 = newset.containsKey(u) ? newset.get(u) : 0.;
				if (debug) {
					// With `seuil` 1.0, a top score 0.8 and a second 0.4, 1/(0.4/0.8) = 2 > 1, so
					// `d` keeps the earlier total.
					if (e.getKey().toString().contains("Naive")) {
						if (set.size() <= 1
								|| !(1. / (set.get(1).getValue() / set.get(0)
										.getValue()) > seuil))
							d = d2;
					} else
						d = d2;
				} else {
					d += d2 * e.getValue();
				}
				scores.put(u, d);
				// Users whose total is zero are dropped and get no score.
				if (d == 0) {
					scores.remove(u);
				}
			}
		}
		sds.setSourcesScores(scores);
	}

	@Override
	public String getmodelfile() {
		String s = "";
		// The name joins each model's file name with "+" in map order and ends with the threshold.
		for (SourceDetectInterface m : mods.keySet()) {
			s += "+" + m.getmodelfile();
		}
		return s + "seuil" + seuil;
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
