package experiments;

import core.Env;
import core.Model;
import core.Structure;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import sytaVia.PropagationStruct;
import sytaVia.PropagationStructLoader;

/**
 * Evaluation of a model on test cascades: getHyp runs the model on a cascade (null skips the
 * cascade) and the measures score the hypothesis.
 */
public abstract class EvalDiffusion implements Experiment {

	protected Model model;
	protected EvalDiffusionConfig evalConfig;
	protected int nbIterations;
	protected EvalMeasureList measures;
	protected String name;
	protected String output;

	public EvalDiffusion(Model mod, EvalDiffusionConfig evalConfig, int nbIterations, EvalMeasureList mes, String name, String output) {
		this.model = mod;
		this.evalConfig = evalConfig;
		this.nbIterations = nbIterations;
		this.measures = mes;
		this.name = name;
		this.output = output;
	}

	public abstract Hyp getHyp(PropagationStruct pstruct, Model model, int nbIterations);

	/**
	 * The measures of the model's hypothesis on a PropagationStruct, null if the cascade is skipped.
	 */
	@Override
	public Result go(Structure structure) {
		Hyp hyp = getHyp((PropagationStruct) structure, model, nbIterations);
		return (hyp == null) ? null : measures.eval(hyp);
	}

	/**
	 * Evaluates every model of conf on the test cascades: collection pars cascadesCol of database
	 * pars db, read with pars step (default 1), ratioInits (1.0), nbMaxInits (-1), the first
	 * nbCascades (-1: all). Cascades with fewer than ignoreDiffInitFinallyLessThan infected users
	 * besides the initial ones are left out. With discardUsers d > 0, infected users outside time
	 * step 1 are hidden: the round(d*n) first of the n infected ones in a random order when
	 * fromInfectedDiscard is true, else each with probability d; the random order is drawn once
	 * for the run when discardUsersFixe is true, for each cascade otherwise.
	 * Writes to output, after a line with the settings, one line per model: the evaluation, the
	 * model, the number of cascades evaluated and each measure's mean over them (a measure
	 * undefined on a cascade, NaN, is left out of its mean).
	 */
	public static void run(EvalDiffusionConfig conf, String output) {
		HashMap<String, String> pars = conf.pars;
		PropagationStructLoader loader = new PropagationStructLoader(pars.get("db"), pars.get("cascadesCol"),
				Long.parseLong(pars.getOrDefault("step", "1")), Double.parseDouble(pars.getOrDefault("ratioInits", "1.0")),
				Integer.parseInt(pars.getOrDefault("nbMaxInits", "-1")), 1, Integer.parseInt(pars.getOrDefault("nbCascades", "-1")));
		System.out.println("load data: " + loader);
		int minDiff = Integer.parseInt(pars.getOrDefault("ignoreDiffInitFinallyLessThan", "0"));
		double discard = Double.parseDouble(pars.getOrDefault("discardUsers", "0"));
		HashMap<String, Double> order = new HashMap<String, Double>();
		ArrayList<PropagationStruct> cascades = new ArrayList<PropagationStruct>();
		for (Integer id : new TreeMap<Integer, PropagationStruct>(loader.getCascades()).keySet()) {
			PropagationStruct ps = loader.getCascades().get(id);
			if (ps.getInfectionTimes().size() - ps.getHashInit().size() < minDiff)
				continue;
			if (discard > 0) {
				if (!Boolean.parseBoolean(pars.get("discardUsersFixe")))
					order.clear();
				ArrayList<String> inf = new ArrayList<String>(ps.getInfectionTimes().keySet());
				inf.removeAll(ps.getInfections().getOrDefault(1L, new HashMap<String, Double>()).keySet());
				inf.sort(null);
				for (String u : inf)
					order.computeIfAbsent(u, k -> Env.random());
				inf.sort((a, b) -> Double.compare(order.get(a), order.get(b)));
				HashSet<String> hidden = new HashSet<String>();
				for (int i = 0; i < inf.size(); i++)
					if (Boolean.parseBoolean(pars.get("fromInfectedDiscard")) ? i < Math.round(discard * inf.size()) : order.get(inf.get(i)) < discard)
						hidden.add(inf.get(i));
				TreeMap<Long, HashMap<String, Double>> seen = new TreeMap<Long, HashMap<String, Double>>();
				for (Map.Entry<Long, HashMap<String, Double>> e : ps.getInfections().entrySet()) {
					HashMap<String, Double> h = new HashMap<String, Double>(e.getValue());
					h.keySet().removeAll(hidden);
					if (!h.isEmpty())
						seen.put(e.getKey(), h);
				}
				ps.setInfections(seen);
			}
			cascades.add(ps);
		}
		EvalMeasureList measures = conf.getMeasures();
		File file = new File(output);
		if (file.getAbsoluteFile().getParentFile() != null)
			file.getAbsoluteFile().getParentFile().mkdirs();
		try (PrintStream out = new PrintStream(file)) {
			out.println(conf.getEvalType() + " " + new TreeMap<String, String>(pars) + " : " + cascades.size() + " cascades");
			for (Map.Entry<Model, Integer> m : conf.getModels().entrySet()) {
				EvalDiffusion ev = conf.getEvalInstance(m.getKey(), conf, m.getValue(), measures, m.getKey().toString(), output);
				LinkedHashMap<String, Double> sums = new LinkedHashMap<String, Double>();
				HashMap<String, Integer> nbs = new HashMap<String, Integer>();
				int nb = 0;
				for (PropagationStruct ps : cascades) {
					Result r = ev.go(ps);
					if (r == null)
						continue;
					nb++;
					for (Map.Entry<String, Double> e : r.getScores().entrySet())
						if (!e.getValue().isNaN()) {
							sums.merge(e.getKey(), e.getValue(), Double::sum);
							nbs.merge(e.getKey(), 1, Integer::sum);
						}
				}
				String line = ev.getDescription() + "\t" + ev.name + "\t" + nb + " cascades";
				for (Map.Entry<String, Double> e : sums.entrySet())
					line += "\t" + e.getKey() + "=" + e.getValue() / nbs.get(e.getKey());
				out.println(line);
				System.out.println(line);
			}
		} catch (FileNotFoundException e) {
			throw new RuntimeException("Cannot write " + output, e);
		}
	}
}
