package experiments;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;

/**
 * Mean rank (and mean reciprocal rank, MRR) of the reference users when all possible users
 * (allUsers, the scored users and the reference ones) are ranked by the score of a contamination
 * (0 when absent); tied users share their mean rank. Averaged over the contaminations. With
 * ignoreInits, the initial users are left out.
 */
public class MeanRank extends EvalMeasure {

	private boolean ignoreInits;

	public MeanRank(Set<String> allUsers, boolean ignoreInits) {
		if (allUsers != null)
			this.allUsers = new HashSet<String>(allUsers);
		this.ignoreInits = ignoreInits;
	}

	@Override
	public String getName() {
		return "MeanRank";
	}

	@Override
	public Result eval(Hyp hyp) {
		HashSet<String> truth = truth(hyp, ignoreInits);
		double rank = 0, rr = 0;
		for (TreeMap<Long, HashMap<String, Double>> c : hyp.getContaminations()) {
			HashMap<String, Double> s = scores(hyp, c, ignoreInits);
			HashSet<String> users = universe(hyp, s, truth, ignoreInits);
			double[] sorted = new double[users.size()];
			int i = 0;
			for (String u : users)
				sorted[i++] = s.getOrDefault(u, 0.0);
			Arrays.sort(sorted);
			for (String u : truth) {
				double su = s.getOrDefault(u, 0.0);
				int low = bound(sorted, su, false), high = bound(sorted, su, true);
				double r = 1 + (sorted.length - high) + (high - low - 1) / 2.0;
				rank += r / truth.size();
				rr += 1 / r / truth.size();
			}
		}
		int n = truth.isEmpty() ? 0 : hyp.getContaminations().size();
		Result res = new Result(getName(), "");
		res.addScore(getName(), rank / n);
		res.addScore("MRR", rr / n);
		return res;
	}

	/**
	 * The first index of the sorted array whose value is above v (strict) or not below v.
	 */
	private static int bound(double[] sorted, double v, boolean strict) {
		int lo = 0, hi = sorted.length;
		while (lo < hi) {
			int m = (lo + hi) / 2;
			if (sorted[m] < v || (strict && sorted[m] == v))
				lo = m + 1;
			else
				hi = m;
		}
		return lo;
	}
}
