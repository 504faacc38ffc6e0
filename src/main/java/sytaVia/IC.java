package sytaVia;

import core.Env;
import core.Link;
import core.Structure;
import core.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Independent Cascade model: a user infected at step t gets one chance to infect each of its
 * successors v at step t+1, with probability p(u,v).
 * learn estimates the probabilities from training cascades by expectation-maximisation. The
 * candidate links are those of the users graph with a weight of at least linkThreshold, or, when
 * linkThreshold <= 0, every pair (u,v) where v follows u in some cascade. In a cascade, a link
 * u->v is tried when u is infected and v is not infected before it (not at all, or later); the try
 * succeeds when v is infected at most contaMaxDelay steps after u (any delay if contaMaxDelay < 0).
 * Model file: lines key=value (the learning settings), then one line "u TAB v TAB p" per link.
 */
public class IC implements PropagationModel {

	private String modelFile;
	private long nbSimul = 1;
	private int inferMode = 0;
	private int maxDelay = -1;
	private boolean loaded = false;
	private LinkedHashMap<String, String> settings = new LinkedHashMap<String, String>();
	private HashMap<String, HashMap<String, Double>> probas = new HashMap<String, HashMap<String, Double>>();

	/**
	 * A model to load from modelFile; infer averages nbSimul simulations.
	 */
	public IC(String modelFile, long nbSimul, int inferMode) {
		this.modelFile = modelFile;
		this.nbSimul = nbSimul;
		this.inferMode = inferMode;
	}

	public IC(String modelFile, int inferMode) {
		this(modelFile, 1L, inferMode);
	}

	/**
	 * A model to learn, whose file name learn makes from its settings.
	 */
	public IC(int maxDelay) {
		this.maxDelay = maxDelay;
	}

	/**
	 * Learns the probabilities in nbIter iterations, starting from values drawn in [parInf,parSup].
	 * addNeg is added to the number of tries of each link; lambdaReg penalises the probabilities,
	 * by an L1 penalty when regType is 1 (subtracted from the expected successes), by an L2-like
	 * shrinking otherwise (added to the tries). unbiased, globalExtern and individualExtern are
	 * recorded in the model's name and settings only.
	 */
	public void learn(PropagationStructLoader ploader, String usersDb, String usersCol, int nbIter, double linkThreshold,
			double parInf, double parSup, double addNeg, double unbiased, int regType, double lambdaReg,
			double globalExtern, double individualExtern) {
		if (modelFile == null)
			modelFile = "sytaVia/ICmodel_step" + ploader.getStep() + "_ratioInits-" + ploader.getRatioInits() + "_nbMaxInits-"
					+ ploader.getNbMaxInits() + "_db-" + ploader.getDb() + "_cascadesCol-" + ploader.getCollection() + "_start"
					+ ploader.getStart() + "_nbC" + ploader.getNbC() + "/users" + usersCol + "_linkThreshold" + linkThreshold
					+ "_contaMaxDelay" + maxDelay + "_addNeg-" + addNeg + "_unbiased-" + unbiased + "_l1reg-" + regType
					+ "_lambdaReg-" + lambdaReg + "_globalExtern-" + globalExtern + "_individualExtern-" + individualExtern;
		settings.clear();
		settings.put("contaMaxDelay", "" + maxDelay);
		settings.put("nbIterations", "" + nbIter);
		settings.put("linkThreshold", "" + linkThreshold);
		settings.put("users", usersDb + "/" + usersCol);
		settings.put("cascades", ploader.toString());

		HashMap<String, HashSet<String>> cand = new HashMap<String, HashSet<String>>();
		if (linkThreshold > 0) {
			User.reinitAllLinks();
			User.loadAllLinksFrom(usersDb, usersCol);
			for (User u : User.users.values())
				for (Map.Entry<String, Link> e : u.getSuccesseurs().entrySet())
					if (e.getValue().getVal() >= linkThreshold)
						cand.computeIfAbsent(u.getName(), k -> new HashSet<String>()).add(e.getKey());
		} else {
			for (PropagationStruct ps : ploader.getCascades().values()) {
				HashMap<String, Long> times = ps.getInfectionTimes();
				for (String u : times.keySet())
					for (String v : times.keySet())
						if (success(times.get(u), times.get(v)))
							cand.computeIfAbsent(u, k -> new HashSet<String>()).add(v);
			}
		}

		// Tries of each link, and each infection with the users that may have caused it.
		HashMap<String, HashMap<String, Double>> tries = new HashMap<String, HashMap<String, Double>>();
		ArrayList<String> infected = new ArrayList<String>();
		ArrayList<ArrayList<String>> parents = new ArrayList<ArrayList<String>>();
		for (PropagationStruct ps : ploader.getCascades().values()) {
			HashMap<String, Long> times = ps.getInfectionTimes();
			HashMap<String, ArrayList<String>> par = new HashMap<String, ArrayList<String>>();
			for (String u : times.keySet()) {
				long tu = times.get(u);
				for (String v : cand.getOrDefault(u, new HashSet<String>())) {
					Long tv = times.get(v);
					if (tv != null && tv <= tu)
						continue;
					tries.computeIfAbsent(u, k -> new HashMap<String, Double>()).merge(v, 1.0, Double::sum);
					if (tv != null && success(tu, tv))
						par.computeIfAbsent(v, k -> new ArrayList<String>()).add(u);
				}
			}
			for (Map.Entry<String, ArrayList<String>> e : par.entrySet()) {
				infected.add(e.getKey());
				parents.add(e.getValue());
			}
		}

		probas = new HashMap<String, HashMap<String, Double>>();
		for (Map.Entry<String, HashMap<String, Double>> e : tries.entrySet())
			for (String v : e.getValue().keySet())
				probas.computeIfAbsent(e.getKey(), k -> new HashMap<String, Double>()).put(v, parInf + (parSup - parInf) * Env.random());
		for (int it = 0; it < nbIter; it++) {
			// E step: the expected number of infections each link caused.
			HashMap<String, HashMap<String, Double>> succ = new HashMap<String, HashMap<String, Double>>();
			for (int i = 0; i < infected.size(); i++) {
				String v = infected.get(i);
				double none = 1;
				for (String u : parents.get(i))
					none *= 1 - getProba(u, v);
				if (none >= 1)
					continue;
				for (String u : parents.get(i))
					succ.computeIfAbsent(u, k -> new HashMap<String, Double>()).merge(v, getProba(u, v) / (1 - none), Double::sum);
			}
			// M step
			for (Map.Entry<String, HashMap<String, Double>> e : tries.entrySet())
				for (Map.Entry<String, Double> t : e.getValue().entrySet()) {
					double s = succ.getOrDefault(e.getKey(), new HashMap<String, Double>()).getOrDefault(t.getKey(), 0.0);
					double n = t.getValue() + addNeg;
					double p = (regType == 1) ? Math.max(0, s - lambdaReg) / n : s / (n + lambdaReg);
					probas.get(e.getKey()).put(t.getKey(), Math.min(1.0, p));
				}
		}
		for (HashMap<String, Double> h : probas.values())
			h.values().removeIf(p -> p <= 0);
		loaded = true;
	}

	private boolean success(long tu, long tv) {
		return tv > tu && (maxDelay < 0 || tv - tu <= maxDelay);
	}

	@Override
	public void save() {
		NaiveLink.write(modelFile, settings, probas);
	}

	@Override
	public void load() {
		probas = new HashMap<String, HashMap<String, Double>>();
		settings.clear();
		NaiveLink.read(modelFile, settings, probas);
		if (settings.containsKey("contaMaxDelay"))
			maxDelay = Integer.parseInt(settings.get("contaMaxDelay"));
		loaded = true;
	}

	/**
	 * Averages nbSimul simulations from the initial contaminations: each step maps the users to the
	 * share of simulations that infected them at that step.
	 */
	@Override
	public int infer(Structure struct) {
		if (!loaded)
			load();
		PropagationStruct ps = (PropagationStruct) struct;
		TreeMap<Long, HashMap<String, Double>> moy = new TreeMap<Long, HashMap<String, Double>>();
		for (long i = 0; i < nbSimul; i++)
			for (Map.Entry<Long, HashMap<String, Double>> e : simulate(ps.getInitContaminated()).entrySet())
				for (String u : e.getValue().keySet())
					moy.computeIfAbsent(e.getKey(), k -> new HashMap<String, Double>()).merge(u, 1.0, Double::sum);
		for (HashMap<String, Double> h : moy.values())
			h.replaceAll((u, n) -> n / nbSimul);
		ps.setInfections(moy);
		return 0;
	}

	@Override
	public int inferSimulation(Structure struct) {
		if (!loaded)
			load();
		PropagationStruct ps = (PropagationStruct) struct;
		ps.setInfections(simulate(ps.getInitContaminated()));
		return 0;
	}

	/**
	 * One propagation: the initial users are infected from the start and spread from their step.
	 */
	private TreeMap<Long, HashMap<String, Double>> simulate(TreeMap<Long, HashMap<String, Double>> inits) {
		TreeMap<Long, HashMap<String, Double>> inf = new TreeMap<Long, HashMap<String, Double>>();
		HashSet<String> infected = new HashSet<String>();
		for (Map.Entry<Long, HashMap<String, Double>> e : inits.entrySet()) {
			for (String u : e.getValue().keySet())
				inf.computeIfAbsent(e.getKey(), k -> new HashMap<String, Double>()).put(u, 1.0);
			infected.addAll(e.getValue().keySet());
		}
		for (Long t = inf.isEmpty() ? null : inf.firstKey(); t != null; t = inf.higherKey(t))
			for (String u : new ArrayList<String>(inf.get(t).keySet()))
				for (Map.Entry<String, Double> e : probas.getOrDefault(u, new HashMap<String, Double>()).entrySet())
					if (!infected.contains(e.getKey()) && Env.random() < e.getValue()) {
						infected.add(e.getKey());
						inf.computeIfAbsent(t + 1, k -> new HashMap<String, Double>()).put(e.getKey(), 1.0);
					}
		return inf;
	}

	/**
	 * The live map of probabilities: u to (v to p(u,v)).
	 */
	public HashMap<String, HashMap<String, Double>> getProbas() {
		return probas;
	}

	public double getProba(String u, String v) {
		HashMap<String, Double> h = probas.get(u);
		return (h == null || !h.containsKey(v)) ? 0 : h.get(v);
	}

	public String getModelFile() {
		return modelFile;
	}

	@Override
	public HashSet<String> getUsers() {
		if (!loaded)
			load();
		HashSet<String> users = new HashSet<String>(probas.keySet());
		for (HashMap<String, Double> h : probas.values())
			users.addAll(h.keySet());
		return users;
	}

	@Override
	public int getContentNbDims() {
		return 0;
	}

	@Override
	public String toString() {
		return "IC_" + modelFile + "_nbSimul" + nbSimul + "_inferMode" + inferMode;
	}
}
