/*
 * Counts, over its own cascades, how often one user's infection is followed by another's. For each
 * ordered pair keyed "u;v", `aPotentialB` counts cascades where u is infected and v is infected
 * later or not at all. `aPuisBpos` counts only those where v is infected later. Cascades are added
 * with `addPs` before the thread starts, and the public maps are complete only after `run`
 * returns.
 */
package simon.sourceDetect;

import core.User;

import java.util.HashMap;
import java.util.HashSet;

import sytaVia.PropagationStruct;

public class NaiveLearnThread extends Thread {

	private HashSet<PropagationStruct> pss;

	public NaiveLearnThread() {
		pss = new HashSet<PropagationStruct>();
		aPuisBpos = new HashMap<String, Integer>();
		aPotentialB = new HashMap<String, Integer>();
	}

	public HashMap<String, Integer> aPuisBpos;

	public HashMap<String, Integer> aPotentialB;

	public void addPs(PropagationStruct ps) {
		pss.add(ps);
	}

	@Override
	public void run() {
		int idx = 0;
		for (PropagationStruct ps : pss) {
			idx++;
			System.out.println("Thread learning cas " + idx + "/" + pss.size());
			HashMap<String, Long> inf = ps.getInfectionTimes();
			for (String u : inf.keySet()) {
				// Every infected user is paired with every user in the global registry, so the
				// cost grows with infected times registered users.
				for (String v : User.users.keySet()) {
					int comp = u.compareTo(v);
					if (!aPotentialB.containsKey(u + ";" + v))
						aPotentialB.put(u + ";" + v, 0);
					Integer aPotB = aPotentialB.get(u + ";" + v);
					// A user paired with itself is skipped, after its "u;u" entry has already been
					// created with 0.
					if (comp == 0)
						continue;
					// A v infected at the same time as, or before, u adds to neither count.
					if (inf.containsKey(v)) {
						if (inf.get(v) > inf.get(u)) {
							aPotentialB.put(u + ";" + v, aPotB + 1);
							if (!aPuisBpos.containsKey(u + ";" + v)) {
								aPuisBpos.put(u + ";" + v, 0);
							}
							Integer aPuisB = aPuisBpos.get(u + ";" + v);
							aPuisBpos.put(u + ";" + v, aPuisB + 1);
						}
					} else {
						aPotentialB.put(u + ";" + v, aPotB + 1);
					}
				}
			}

		}
	}
}
