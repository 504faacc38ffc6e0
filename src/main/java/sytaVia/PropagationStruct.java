package sytaVia;

import cascades.Cascade;

import core.Post;
import core.Structure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.TreeMap;

/**
 * A cascade seen as a propagation: infections maps each time step to the users infected at that
 * step (user to score, 1.0 in an observed cascade). A post at timestamp ts falls in step
 * (ts-t0)/step+1, t0 being the cascade's first timestamp, so time step 1 holds the sources; a user
 * counts once, at its first post. The initial contaminations (the seeds models start from) are
 * the first ceil(ratioInits*n) infected users in time order (then by name), at most nbMaxInits of
 * them when nbMaxInits > 0; they are kept apart, so they survive setInfections.
 */
public class PropagationStruct implements Structure {

	private Cascade cascade;
	private long step;
	private TreeMap<Long, HashMap<String, Double>> infections = new TreeMap<Long, HashMap<String, Double>>();
	private TreeMap<Long, HashMap<String, Double>> initContaminated = new TreeMap<Long, HashMap<String, Double>>();
	private HashMap<Integer, Float> diffusion = new HashMap<Integer, Float>();
	// Candidate users (set by the loader: every user it saw); null means the infected users.
	Collection<String> possibleUsers;
	// Caches of what infections give, cleared when they change.
	private HashMap<String, Long> infectionTimes;
	private ArrayList<String> arrayContamined;

	public PropagationStruct(Cascade cascade, long step, double ratioInits) {
		this(cascade, step, ratioInits, -1);
	}

	public PropagationStruct(Cascade cascade, long step, double ratioInits, int nbMaxInits) {
		this.cascade = cascade;
		this.step = step;
		long t0 = Long.MAX_VALUE;
		for (Post p : cascade.getPosts())
			t0 = Math.min(t0, p.getTimeStamp());
		HashMap<String, Long> times = new HashMap<String, Long>();
		for (Post p : cascade.getPosts()) {
			long t = (p.getTimeStamp() - t0) / step + 1;
			Long old = times.get(p.getOwner().getName());
			if (old == null || t < old)
				times.put(p.getOwner().getName(), t);
		}
		for (Map.Entry<String, Long> e : times.entrySet())
			stepOf(infections, e.getValue()).put(e.getKey(), 1.0);
		ArrayList<String> ordered = getArrayContamined();
		int nb = (int) Math.ceil(ratioInits * ordered.size() - 1e-9);
		if (nbMaxInits > 0)
			nb = Math.min(nb, nbMaxInits);
		for (int i = 0; i < nb && i < ordered.size(); i++)
			stepOf(initContaminated, times.get(ordered.get(i))).put(ordered.get(i), 1.0);
		for (Map.Entry<Integer, Double> e : cascade.getContent().entrySet())
			diffusion.put(e.getKey(), e.getValue().floatValue());
	}

	/**
	 * Deep copy: infections and initial contaminations are copied, the cascade is shared.
	 */
	public PropagationStruct(PropagationStruct ps) {
		cascade = ps.cascade;
		step = ps.step;
		infections = copy(ps.infections);
		initContaminated = copy(ps.initContaminated);
		diffusion = new HashMap<Integer, Float>(ps.diffusion);
		possibleUsers = ps.possibleUsers;
	}

	private static TreeMap<Long, HashMap<String, Double>> copy(TreeMap<Long, HashMap<String, Double>> inf) {
		TreeMap<Long, HashMap<String, Double>> c = new TreeMap<Long, HashMap<String, Double>>();
		for (Map.Entry<Long, HashMap<String, Double>> e : inf.entrySet())
			c.put(e.getKey(), new HashMap<String, Double>(e.getValue()));
		return c;
	}

	private static HashMap<String, Double> stepOf(TreeMap<Long, HashMap<String, Double>> inf, long t) {
		HashMap<String, Double> h = inf.get(t);
		if (h == null) {
			h = new HashMap<String, Double>();
			inf.put(t, h);
		}
		return h;
	}

	public Cascade getCascade() {
		return cascade;
	}

	public TreeMap<Long, HashMap<String, Double>> getInfections() {
		return infections;
	}

	public void setInfections(TreeMap<Long, HashMap<String, Double>> infections) {
		this.infections = infections;
		infectionTimes = null;
		arrayContamined = null;
	}

	/**
	 * Removes the infections (and initial contaminations) of time step t.
	 */
	public void removeTimeStep(long t) {
		infections.remove(t);
		initContaminated.remove(t);
		setInfections(infections);
	}

	/**
	 * User to the first time step it is infected at.
	 */
	public HashMap<String, Long> getInfectionTimes() {
		if (infectionTimes == null) {
			infectionTimes = new HashMap<String, Long>();
			for (Map.Entry<Long, HashMap<String, Double>> e : infections.entrySet())
				for (String u : e.getValue().keySet())
					infectionTimes.putIfAbsent(u, e.getKey());
		}
		return infectionTimes;
	}

	/**
	 * The infected users (initial ones included) in time order, then by name.
	 */
	public ArrayList<String> getArrayContamined() {
		if (arrayContamined == null)
			arrayContamined = ordered(infections);
		return arrayContamined;
	}

	/**
	 * The initial contaminations in time order, then by name: get(0) is the source.
	 */
	public ArrayList<String> getArrayInit() {
		return ordered(initContaminated);
	}

	private static ArrayList<String> ordered(TreeMap<Long, HashMap<String, Double>> inf) {
		LinkedHashSet<String> l = new LinkedHashSet<String>();
		for (HashMap<String, Double> h : inf.values()) {
			ArrayList<String> s = new ArrayList<String>(h.keySet());
			s.sort(null);
			l.addAll(s);
		}
		return new ArrayList<String>(l);
	}

	public TreeMap<Long, HashMap<String, Double>> getInitContaminated() {
		return initContaminated;
	}

	public void setInits(TreeMap<Long, HashMap<String, Double>> inits) {
		initContaminated = inits;
	}

	/**
	 * The initial contaminations as one map, user to score.
	 */
	public HashMap<String, Double> getHashInit() {
		HashMap<String, Double> h = new HashMap<String, Double>();
		for (HashMap<String, Double> s : initContaminated.values())
			h.putAll(s);
		return h;
	}

	public Collection<String> getPossibleUsers() {
		return (possibleUsers != null) ? possibleUsers : getInfectionTimes().keySet();
	}

	/**
	 * Content of the cascade, term id to weight.
	 */
	public HashMap<Integer, Float> getDiffusion() {
		return diffusion;
	}

	/**
	 * Users infected at any step, with their accumulated score (at most 1).
	 */
	public static HashMap<String, Double> getPBeforeT(TreeMap<Long, HashMap<String, Double>> inf) {
		return getPBeforeT(inf, Long.MAX_VALUE);
	}

	/**
	 * Users infected strictly before step t, with their accumulated score (at most 1).
	 */
	public static HashMap<String, Double> getPBeforeT(TreeMap<Long, HashMap<String, Double>> inf, Long t) {
		HashMap<String, Double> p = new HashMap<String, Double>();
		for (HashMap<String, Double> h : inf.headMap(t, false).values())
			for (Map.Entry<String, Double> e : h.entrySet())
				p.merge(e.getKey(), e.getValue(), (a, b) -> Math.min(1.0, a + b));
		return p;
	}

	@Override
	public String toString() {
		return "cascade " + cascade.getID() + " " + infections;
	}
}
