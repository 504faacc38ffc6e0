/*
 * Counts, over the cascades handed in through addPs before start, how often each ordered user pair
 * "u;v" had v infected strictly after u (aPuisBpos) and how often v could have followed u at all
 * (aPotentialB). The caller reads both public maps once the thread has ended and sums them across
 * threads.
 */
package simon.sd;

import core.User;

import java.util.HashMap;
import java.util.HashSet;

import sytaVia.PropagationStruct;

public class NaiveLearnThread extends Thread {
	
	private HashSet<PropagationStruct> pss = new HashSet<PropagationStruct>();
	
	public HashMap<String, Integer> aPuisBpos = new HashMap<String, Integer>();
	public HashMap<String, Integer> aPotentialB = new HashMap<String, Integer>();
	
	public void addPs(PropagationStruct ps) {
		pss.add(ps);
	}
	
	public void run() {
		int idx = 0;
		for (PropagationStruct ps : pss) {
			idx ++;
			System.out.println("Thread learning cas " + idx + "/" + pss.size());
			HashMap<String, Long> inf = ps.getInfectionTimes();
			for (String u : inf.keySet()) {
				for (String v : User.users.keySet()) {
					int comp = u.compareTo(v);
					if (!aPotentialB.containsKey(u+";"+v)) aPotentialB.put(u+";"+v, 0);
					Integer aPotB = aPotentialB.get(u+";"+v);
					if (comp == 0) continue;
					else if (inf.containsKey(v)) {
						// A v infected at the same time as u or earlier adds to neither count.
						if (inf.get(v) > inf.get(u)) {
							aPotentialB.put(u+";"+v, aPotB+1);
							if (!aPuisBpos.containsKey(u+";"+v)) aPuisBpos.put(u+";"+v, 0);
							Integer aPuisB = aPuisBpos.get(u+";"+v);
							aPuisBpos.put(u+";"+v, aPuisB + 1);
						}
					}
					else aPotentialB.put(u+";"+v, aPotB+1);
				}
			}
		}
	}
}
