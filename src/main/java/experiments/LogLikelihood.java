package experiments;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;

/**
 * Log-likelihood of the reference under a contamination read as infection probabilities (scores
 * at most 1, mapped into [0.00001,0.99991]): log p for each reference user, log(1-p) for each
 * other possible user (allUsers and the scored users). Averaged over the contaminations.
 */
public class LogLikelihood extends EvalMeasure {

	public LogLikelihood(Set<String> allUsers) {
		if (allUsers != null)
			this.allUsers = new HashSet<String>(allUsers);
	}

	@Override
	public String getName() {
		return "LogLikelihood";
	}

	@Override
	public Result eval(Hyp hyp) {
		HashSet<String> truth = truth(hyp, false);
		double ll = 0;
		for (TreeMap<Long, HashMap<String, Double>> c : hyp.getContaminations()) {
			HashMap<String, Double> s = scores(hyp, c, false);
			for (String u : universe(hyp, s, truth, false)) {
				double p = Math.min(1, s.getOrDefault(u, 0.0)) * 0.9999 + 0.00001;
				ll += truth.contains(u) ? Math.log(p) : Math.log(1 - p);
			}
		}
		Result res = new Result(getName(), "");
		res.addScore(getName(), ll / hyp.getContaminations().size());
		return res;
	}
}
