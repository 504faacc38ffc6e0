package experiments;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;
import java.util.HashMap;

/**
 * Average precision of the ranking of the users a contamination scores (positive scores, highest
 * first) against the users of the reference, averaged over the contaminations. Reference users
 * without a score count as never found. With ignoreInits, the initial users are left out of both.
 */
public class MAP extends EvalMeasure {

	private boolean ignoreInits;

	public MAP(Set<String> allUsers, boolean ignoreInits) {
		if (allUsers != null)
			this.allUsers = new HashSet<String>(allUsers);
		this.ignoreInits = ignoreInits;
	}

	@Override
	public String getName() {
		return "MAP";
	}

	@Override
	public Result eval(Hyp hyp) {
		HashSet<String> truth = truth(hyp, ignoreInits);
		double sum = 0;
		for (TreeMap<Long, HashMap<String, Double>> c : hyp.getContaminations()) {
			ArrayList<String> r = ranking(scores(hyp, c, ignoreInits));
			double ap = 0;
			int hits = 0;
			for (int i = 0; i < r.size(); i++)
				if (truth.contains(r.get(i)))
					ap += (double) (++hits) / (i + 1);
			sum += ap / truth.size();
		}
		Result res = new Result(getName(), "");
		res.addScore(getName(), sum / hyp.getContaminations().size());
		return res;
	}
}
