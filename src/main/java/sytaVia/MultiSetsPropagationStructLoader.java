package sytaVia;

import cascades.Cascade;

import java.util.TreeMap;

/**
 * A PropagationStructLoader over several sets of cascades of the same collection: ratioInits,
 * nbMaxInits, start and nbC are comma-separated lists, the i-th values giving the i-th set (a
 * list shorter than the longest one repeats its last value). A single value of each loads one
 * set, as PropagationStructLoader does. The getters return the lists as given.
 */
public class MultiSetsPropagationStructLoader extends PropagationStructLoader {

	public MultiSetsPropagationStructLoader(String db, String col, long step, String ratioInits, String nbMaxInits, String start, String nbC) {
		this.db = db;
		this.collection = col;
		this.step = "" + step;
		this.ratioInits = ratioInits;
		this.nbMaxInits = nbMaxInits;
		this.start = start;
		this.nbC = nbC;
		String[][] sets = {ratioInits.split(","), nbMaxInits.split(","), start.split(","), nbC.split(",")};
		int n = 0;
		for (String[] s : sets)
			n = Math.max(n, s.length);
		TreeMap<Integer, Cascade> all = readCascades();
		for (int i = 0; i < n; i++)
			load(all, step, Double.parseDouble(value(sets[0], i)), Integer.parseInt(value(sets[1], i)),
					Integer.parseInt(value(sets[2], i)), Integer.parseInt(value(sets[3], i)));
	}

	private static String value(String[] list, int i) {
		return list[Math.min(i, list.length - 1)].trim();
	}
}
