package experiments;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

/**
 * Precision, recall and F-measure (weight beta on the recall) of a contamination against the
 * reference, each user counting for its score (at most 1): a prediction of 0/1 scores gives the
 * usual values, probabilities give their expectations. Averaged over the contaminations. With
 * ignoreInits, the initial users are left out.
 */
public class FMeasure extends EvalMeasure {

	private boolean ignoreInits;
	private double beta;

	public FMeasure(boolean ignoreInits, double beta) {
		this.ignoreInits = ignoreInits;
		this.beta = beta;
	}

	@Override
	public String getName() {
		return "F" + beta;
	}

	@Override
	public Result eval(Hyp hyp) {
		HashSet<String> truth = truth(hyp, ignoreInits);
		double prec = 0, rec = 0, f = 0;
		for (TreeMap<Long, HashMap<String, Double>> c : hyp.getContaminations()) {
			double tp = 0, pred = 0;
			for (Map.Entry<String, Double> e : scores(hyp, c, ignoreInits).entrySet()) {
				double s = Math.min(1, e.getValue());
				pred += s;
				if (truth.contains(e.getKey()))
					tp += s;
			}
			double p = (pred > 0) ? tp / pred : 0, r = tp / truth.size();
			prec += p;
			rec += r;
			f += (p + r > 0) ? (1 + beta * beta) * p * r / (beta * beta * p + r) : 0;
		}
		int n = hyp.getContaminations().size();
		Result res = new Result(getName(), "");
		res.addScore("Precision", prec / n);
		res.addScore("Recall", rec / n);
		res.addScore(getName(), f / n);
		return res;
	}
}
