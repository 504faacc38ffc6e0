package simon.sd;

import core.Structure;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import sytaVia.PropagationStructLoader;

/**
 * Source detection on the transmission rates of a NetRate network (Gomez-Rodriguez et al.): a
 * candidate source s is scored by the log-likelihood of the observed infection times when s is
 * infected first, maximised over nbTimes possible times of s, timeStep, 2*timeStep... before the
 * first observed infection. An observed user i adds log(sum of the hazards of the users infected
 * before it) plus the log-survivals of its infection to each of them; each infected user adds the
 * log-survivals, up to the last observed time, of its links to the users not infected.
 * Laws (the model's law): 0 exponential, 1 power law (minimal delay delta), 2 Rayleigh.
 * Model file: lines key=value (law, delta), then one line "u TAB v TAB rate(u,v)" per link.
 */
public class GomezSourceDetector implements SourceDetectInterface {

	private int nbTimes;
	private double timeStep;
	private String modelFile;
	private HashSet<String> obs;
	private HashSet<String> hid;
	private int law = 0;
	private double delta = 1;
	private HashMap<String, HashMap<String, Double>> rates = new HashMap<String, HashMap<String, Double>>();
	private HashSet<String> users = new HashSet<String>();

	public GomezSourceDetector(int nbTimes, double timeStep, String netRateModelFile, HashSet<String> obs, HashSet<String> hid) {
		this.nbTimes = nbTimes;
		this.timeStep = timeStep;
		this.modelFile = netRateModelFile;
		this.obs = new HashSet<String>(obs);
		this.hid = new HashSet<String>(hid);
	}

	/**
	 * The rates are those NetRate learned: they are read from the model file (ploader is not used
	 * and may be null).
	 */
	public void learn(PropagationStructLoader ploader) {
		rates.clear();
		users.clear();
		try (BufferedReader r = new BufferedReader(new FileReader(modelFile))) {
			for (String l = r.readLine(); l != null; l = r.readLine()) {
				String[] t = l.split("\t");
				if (t.length == 3) {
					rates.computeIfAbsent(t[0], k -> new HashMap<String, Double>()).put(t[1], Double.parseDouble(t[2]));
					users.add(t[0]);
					users.add(t[1]);
				}
				else if (l.startsWith("law="))
					law = Integer.parseInt(l.substring(4).trim());
				else if (l.startsWith("delta="))
					delta = Double.parseDouble(l.substring(6).trim());
			}
		} catch (IOException e) {
			throw new RuntimeException("Cannot read NetRate model " + modelFile, e);
		}
	}

	private double rate(String u, String v) {
		HashMap<String, Double> h = rates.get(u);
		Double a = (h == null) ? null : h.get(v);
		return (a == null) ? 0 : a;
	}

	private double hazard(double a, double d) {
		if (d <= 0 || (law == 1 && d < delta))
			return 0;
		return (law == 1) ? a / d : (law == 2) ? a * d : a;
	}

	private double logSurvival(double a, double d) {
		if (d <= 0 || (law == 1 && d < delta))
			return 0;
		return (law == 1) ? -a * Math.log(d / delta) : (law == 2) ? -a * d * d / 2 : -a * d;
	}

	/**
	 * Candidates: the users of the model with no observed time, only the hidden ones when hid is
	 * not empty.
	 */
	@Override
	public void detect(Structure s) {
		SourceDetectStructure sds = (SourceDetectStructure) s;
		HashMap<String, Double> times = sds.getObsTimes();
		double minTime = Double.MAX_VALUE, maxTime = -Double.MAX_VALUE;
		for (double t : times.values()) {
			minTime = Math.min(minTime, t);
			maxTime = Math.max(maxTime, t);
		}
		HashMap<String, Double> scores = new HashMap<String, Double>();
		for (String source : users) {
			if (times.containsKey(source) || (!hid.isEmpty() && !hid.contains(source)))
				continue;
			double best = Double.NEGATIVE_INFINITY;
			for (int k = 1; k <= nbTimes; k++) {
				HashMap<String, Double> inf = new HashMap<String, Double>(times);
				inf.put(source, minTime - k * timeStep);
				best = Math.max(best, logLikelihood(inf, source, maxTime));
			}
			scores.put(source, best);
		}
		sds.setSourcesScores(scores);
	}

	private double logLikelihood(HashMap<String, Double> inf, String source, double horizon) {
		double ll = 0;
		for (Map.Entry<String, Double> i : inf.entrySet()) {
			double h = 0;
			for (Map.Entry<String, Double> j : inf.entrySet()) {
				double a = rate(j.getKey(), i.getKey()), d = i.getValue() - j.getValue();
				h += hazard(a, d);
				ll += logSurvival(a, d);
			}
			// The source needs no hazard; a tiny floor keeps an infection no earlier user explains
			// from making every candidate -Infinity.
			if (!i.getKey().equals(source))
				ll += Math.log(Math.max(h, 1e-12));
			HashMap<String, Double> out = rates.get(i.getKey());
			if (out != null)
				for (Map.Entry<String, Double> m : out.entrySet())
					if (!inf.containsKey(m.getKey()))
						ll += logSurvival(m.getValue(), horizon - i.getValue());
		}
		return ll;
	}

	@Override
	public Set<String> getObsUsers() {
		return new HashSet<String>(obs);
	}

	@Override
	public Set<String> getHidUsers() {
		return new HashSet<String>(hid);
	}

	@Override
	public String getmodelfile() {
		return modelFile;
	}

	@Override
	public String toString() {
		return "NetRate";
	}
}
