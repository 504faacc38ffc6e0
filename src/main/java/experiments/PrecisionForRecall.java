package experiments;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;

/**
 * Interpolated precision at nbLevels recall levels (1/nbLevels, 2/nbLevels, ..., 1): the best
 * precision of the ranking of the scored users (highest score first) once that recall of the
 * reference is reached, 0 if it never is. Averaged over the contaminations. With ignoreInits, the
 * initial users are left out.
 */
public class PrecisionForRecall extends EvalMeasure {

	private int nbLevels;
	private boolean ignoreInits;

	public PrecisionForRecall(Set<String> allUsers, int nbLevels, boolean ignoreInits) {
		if (allUsers != null)
			this.allUsers = new HashSet<String>(allUsers);
		this.nbLevels = nbLevels;
		this.ignoreInits = ignoreInits;
	}

	@Override
	public String getName() {
		return "PrecisionForRecall";
	}

	@Override
	public Result eval(Hyp hyp) {
		HashSet<String> truth = truth(hyp, ignoreInits);
		double[] prec = new double[nbLevels];
		for (TreeMap<Long, HashMap<String, Double>> c : hyp.getContaminations()) {
			ArrayList<String> r = ranking(scores(hyp, c, ignoreInits));
			double[] best = new double[nbLevels];
			int hits = 0;
			for (int i = 0; i < r.size(); i++)
				if (truth.contains(r.get(i))) {
					hits++;
					for (int k = 0; k < nbLevels; k++)
						if (hits >= (k + 1) * truth.size() / (double) nbLevels - 1e-9)
							best[k] = Math.max(best[k], hits / (i + 1.0));
				}
			for (int k = 0; k < nbLevels; k++)
				prec[k] += best[k];
		}
		Result res = new Result(getName(), "");
		for (int k = 0; k < nbLevels; k++)
			res.addScore("P@R" + Math.round(100.0 * (k + 1) / nbLevels) / 100.0,
					truth.isEmpty() ? Double.NaN : prec[k] / hyp.getContaminations().size());
		return res;
	}
}
