package experiments;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;

/**
 * Precision at each level k: the share of reference users among the k best scored users (among
 * all of them when fewer are scored). Averaged over the contaminations. With ignoreInits, the
 * initial users are left out.
 */
public class PrecisionForLevel extends EvalMeasure {

	private int[] levels;
	private boolean ignoreInits;

	public PrecisionForLevel(Set<String> allUsers, int[] levels, boolean ignoreInits) {
		if (allUsers != null)
			this.allUsers = new HashSet<String>(allUsers);
		this.levels = levels;
		this.ignoreInits = ignoreInits;
	}

	@Override
	public String getName() {
		return "PrecisionForLevel";
	}

	@Override
	public Result eval(Hyp hyp) {
		HashSet<String> truth = truth(hyp, ignoreInits);
		double[] prec = new double[levels.length];
		for (TreeMap<Long, HashMap<String, Double>> c : hyp.getContaminations()) {
			ArrayList<String> r = ranking(scores(hyp, c, ignoreInits));
			for (int k = 0; k < levels.length; k++) {
				int n = Math.min(levels[k], r.size()), hits = 0;
				for (int i = 0; i < n; i++)
					if (truth.contains(r.get(i)))
						hits++;
				prec[k] += (n > 0) ? hits / (double) n : 0;
			}
		}
		Result res = new Result(getName(), "");
		for (int k = 0; k < levels.length; k++)
			res.addScore("P@" + levels[k], prec[k] / hyp.getContaminations().size());
		return res;
	}
}
