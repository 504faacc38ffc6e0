package sytaVia;

import core.Link;
import core.Model;
import core.User;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

/**
 * Link probabilities counted from cascades. Time oriented: p(u,v) is the number of cascades where
 * v is infected after u, over that number plus the number of cascades where u is infected and v
 * is not. Not oriented: the Jaccard index of the sets of cascades of u and of v, in both
 * directions. Only pairs seen at least once are kept.
 * Model file: one line "u TAB v TAB p" per pair.
 */
public class NaiveLink implements Model {

	private String modelFile;
	private HashMap<String, HashMap<String, Double>> probas = new HashMap<String, HashMap<String, Double>>();

	public NaiveLink(String modelFile) {
		this.modelFile = modelFile;
	}

	/**
	 * Counts over the cascades of ploader. The users of usersDb/usersCol are the ones a user may
	 * fail to reach; when linkThreshold > 0, only pairs linked in that users graph (by a link of
	 * weight at least linkThreshold) are counted.
	 */
	public void learn(PropagationStructLoader ploader, String usersDb, String usersCol, double linkThreshold, boolean timeOriented) {
		User.loadUsersFrom(usersDb, usersCol);
		if (linkThreshold > 0) {
			User.reinitAllLinks();
			User.loadAllLinksFrom(usersDb, usersCol);
		}
		probas.clear();
		HashMap<String, HashMap<String, Double>> pos = new HashMap<String, HashMap<String, Double>>();
		HashMap<String, HashMap<String, Double>> tries = new HashMap<String, HashMap<String, Double>>();
		HashMap<String, Double> nbOcc = new HashMap<String, Double>();
		HashSet<String> users = new HashSet<String>(User.users.keySet());
		for (PropagationStruct ps : ploader.getCascades().values()) {
			HashMap<String, Long> inf = ps.getInfectionTimes();
			for (String u : inf.keySet()) {
				nbOcc.merge(u, 1.0, Double::sum);
				Collection<String> vs = timeOriented ? users : inf.keySet();
				for (String v : vs) {
					if (u.equals(v) || (linkThreshold > 0 && !linked(u, v, linkThreshold, timeOriented)))
						continue;
					Long tv = inf.get(v);
					if (!timeOriented) {
						if (u.compareTo(v) > 0)
							pos.computeIfAbsent(u, k -> new HashMap<String, Double>()).merge(v, 1.0, Double::sum);
					} else if (tv == null || tv > inf.get(u)) {
						tries.computeIfAbsent(u, k -> new HashMap<String, Double>()).merge(v, 1.0, Double::sum);
						if (tv != null)
							pos.computeIfAbsent(u, k -> new HashMap<String, Double>()).merge(v, 1.0, Double::sum);
					}
				}
			}
		}
		for (Map.Entry<String, HashMap<String, Double>> e : pos.entrySet())
			for (Map.Entry<String, Double> f : e.getValue().entrySet()) {
				String u = e.getKey(), v = f.getKey();
				if (timeOriented)
					put(u, v, f.getValue() / tries.get(u).get(v));
				else {
					double p = f.getValue() / (nbOcc.get(u) + nbOcc.get(v) - f.getValue());
					put(u, v, p);
					put(v, u, p);
				}
			}
	}

	private static boolean linked(String u, String v, double threshold, boolean oriented) {
		Link l = User.users.containsKey(u) ? User.users.get(u).getSuccesseurs().get(v) : null;
		Link r = User.users.containsKey(v) ? User.users.get(v).getSuccesseurs().get(u) : null;
		return (l != null && l.getVal() >= threshold) || (!oriented && r != null && r.getVal() >= threshold);
	}

	private void put(String u, String v, double p) {
		probas.computeIfAbsent(u, k -> new HashMap<String, Double>()).put(v, p);
	}

	/**
	 * The live map of probabilities: u to (v to p(u,v)).
	 */
	public HashMap<String, HashMap<String, Double>> getProbas() {
		return probas;
	}

	@Override
	public void save() {
		write(modelFile, new HashMap<String, String>(), probas);
	}

	@Override
	public void load() {
		probas.clear();
		read(modelFile, new HashMap<String, String>(), probas);
	}

	/**
	 * Writes the lines key=value of settings, then one line "u TAB v TAB p" per pair of probas, in
	 * name order (IC's model file too).
	 */
	static void write(String modelFile, Map<String, String> settings, HashMap<String, HashMap<String, Double>> probas) {
		File file = new File(modelFile);
		if (file.getParentFile() != null)
			file.getParentFile().mkdirs();
		try (PrintStream p = new PrintStream(file)) {
			for (Map.Entry<String, String> e : settings.entrySet())
				p.println(e.getKey() + "=" + e.getValue());
			for (String u : new TreeMap<String, HashMap<String, Double>>(probas).keySet())
				for (Map.Entry<String, Double> e : new TreeMap<String, Double>(probas.get(u)).entrySet())
					p.println(u + "\t" + e.getKey() + "\t" + e.getValue());
		} catch (IOException e) {
			throw new RuntimeException("Cannot write model " + modelFile, e);
		}
	}

	/**
	 * Reads such a file: its pairs into probas, its lines key=value into settings.
	 */
	static void read(String modelFile, Map<String, String> settings, HashMap<String, HashMap<String, Double>> probas) {
		try (BufferedReader r = new BufferedReader(new FileReader(modelFile))) {
			for (String l = r.readLine(); l != null; l = r.readLine()) {
				String[] t = l.split("\t");
				if (t.length == 3)
					probas.computeIfAbsent(t[0], k -> new HashMap<String, Double>()).put(t[1], Double.parseDouble(t[2]));
				else if (l.contains("="))
					settings.put(l.substring(0, l.indexOf('=')), l.substring(l.indexOf('=') + 1));
			}
		} catch (IOException e) {
			throw new RuntimeException("Cannot read model " + modelFile, e);
		}
	}

	public String getModelFile() {
		return modelFile;
	}

	@Override
	public String toString() {
		return "NaiveLink_" + modelFile;
	}
}
