package experiments;

import java.util.HashMap;
import java.util.TreeMap;

/**
 * Expected number of contaminated users of a prediction (the sum of the users' scores, each at
 * most 1), averaged over the contaminations, and the number of users of the reference.
 */
public class NbContaminated extends EvalMeasure {

	@Override
	public String getName() {
		return "NbContaminated";
	}

	@Override
	public Result eval(Hyp hyp) {
		double nb = 0;
		for (TreeMap<Long, HashMap<String, Double>> c : hyp.getContaminations())
			for (double s : Hyp.scores(c).values())
				nb += Math.min(1, s);
		Result res = new Result(getName(), "");
		res.addScore(getName(), nb / hyp.getContaminations().size());
		res.addScore("NbRef", Hyp.scores(hyp.getRef()).size());
		return res;
	}
}
