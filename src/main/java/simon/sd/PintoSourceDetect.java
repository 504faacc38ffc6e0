package simon.sd;

import core.Structure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.la4j.inversion.GaussJordanInverter;
import org.la4j.matrix.Matrix;
import org.la4j.matrix.dense.Basic2DMatrix;

/*
 * Source detection scoring each candidate source on its BFS (shortest path)
 * tree, from the delays between the observed infection times.
 */
public class PintoSourceDetect implements SourceDetectInterface {

	protected HashMap<String, HashSet<String>> graph;
	protected double meandelay;
	protected double varDelay;
	protected HashMap<String, HashSet<String>> invGraph;

	public PintoSourceDetect(HashMap<String, HashSet<String>> graph, double meandelay, double varDelay) {
		this.graph = graph;
		this.meandelay = meandelay;
		this.varDelay = varDelay;
	}

	public PintoSourceDetect() {
		this.graph = new HashMap<String, HashSet<String>>();
		meandelay = 1;
		varDelay = 1;
	}
	// next are used for memoisation of distances in the BFS-trees
	HashMap<String, Integer> allreadyComputedDist = new HashMap<String, Integer>();
	/**
	 * These caches are cleared by importFromIC when it replaces graph.
	 * Keys join the source and node names with ':'.
	 */
	HashMap<String, Integer> allreadyComputedCommon = new HashMap<String, Integer>();
	HashMap<String, HashMap<String, Pair>> allreadyComputedTrees = new HashMap<>();

	/*
	 * calls the appropriate functions which compute the shortest paths trees
	 * and a closed form score for each possible source; the variance matrix
	 * is built but not used in the score.
	 * 
	 * @see
	 * simon.sd.SourceDetectInterface#detect(core.Structure)
	 */
	// warning works only for the binary graph case.
	@Override
	public void detect(Structure s) {
		SourceDetectStructure sds = ((SourceDetectStructure) s);
		HashMap<String, Double> times = sds.getObsTimes();
		// With a single observation there are no delays to compare, so a simpler rule scores the
		// candidates.
		if (times.size() == 1) {
			detectForOne(s);
			return;
		}
		ArrayList<Map.Entry<String, Double>> sortedTimes = new ArrayList<Map.Entry<String, Double>>(times.entrySet());
		// Sorted by increasing observed time, so index 0 is the earliest observed node (u0), the
		// reference for all depth differences below.
		sortedTimes.sort(new entryComp(1));
		HashMap<String, Double> scores = new HashMap<String, Double>();
		Integer N = times.size();
		Set<String> possibleSources = computeReachable(times.keySet());
		// A candidate must reach every observed node and have its own entry in graph.
		possibleSources.retainAll(graph.keySet());
		for (String source : possibleSources) {
			HashMap<String, Pair> tree = computeBfsLengths(source);
			// The first tree built for a source is kept until importFromIC replaces the graph. Random
			// tie-breaking in the BFS therefore happens only once per source.
			allreadyComputedTrees.putIfAbsent(source, tree);
			double score = 0;

			Basic2DMatrix usT = new Basic2DMatrix(1, N - 1);
			Basic2DMatrix var = new Basic2DMatrix(N - 1, N - 1);
			Basic2DMatrix d = new Basic2DMatrix(N - 1, 1);
			Basic2DMatrix minusHalfUs = new Basic2DMatrix(N - 1, 1);

			// computes all the different variables and then the expected score
			boolean impossibleTimes = false;
			for (String u : times.keySet()) {
				// A source whose tree lacks an observed node gets no score at all.
				impossibleTimes |= !tree.containsKey(u);
			}
			if (impossibleTimes) // at least one t_u not in the tree
				continue;
			for (int i = 0; i < N - 1; i++) {
				String ui1 = sortedTimes.get(i + 1).getKey();
				String u0 = sortedTimes.get(0).getKey();

				// Expected delay between u0 and u_{i+1} is the mean delay times their depth
				// difference. For example, depths 1 and 3 with meandelay 1 give 2.
				usT.set(0, i, meandelay * (tree.get(ui1).i - tree.get(u0).i));

				// These are offsets of the observed times from u0.
				d.set(i, 0, sortedTimes.get(i + 1).getValue() - sortedTimes.get(0).getValue());

				for (int j = 0; j < N - 1; j++) {
					if (i == j) {
						// The diagonal is the tree path length between u0 and u_{i+1}, scaled by
						// varDelay.
						int dist = computeDist(source, tree, u0, ui1);
						var.set(i, j, varDelay * dist);
						allreadyComputedDist.putIfAbsent(source + ":" + u0 + ":" + ui1, dist);
					} else {
						String uj1 = sortedTimes.get(j + 1).getKey();
						int common = computeCommonLinks(source, tree, ui1, uj1, u0);
						var.set(i, j, varDelay * computeCommonLinks(source, tree, ui1, uj1, u0));
						allreadyComputedCommon.putIfAbsent(source + ":" + ui1 + ":" + uj1 + ":" + u0, common);
					}
				}
				// Holding -us/2 here makes the score us^T (d - us/2).
				minusHalfUs.set(i, 0, -0.5 * meandelay * (tree.get(ui1).i - tree.get(u0).i));
			}
			new GaussJordanInverter(var);
			try {
				// In main's first case (e at 1, d at 2) the candidates are a and f. Source a has
				// us = 3-1 = 2 and d = 1, so it scores 2*(1-1) = 0. Source f has us = 2-1 = 1, so
				// it scores 1*(1-0.5) = 0.5, and f ranks higher.
				Matrix r = usT.multiply(d.add(minusHalfUs));
				scores.put(source, r.get(0, 0));
			} catch (IllegalArgumentException e) {
				System.out.println("skipping, can't inverse");
			}

		}

		System.out.println("WARNING:ignoring var !");
		sds.setSourcesScores(scores);
	}

	/*
	 * uses a reachability detector to restrict the possible sources to the
	 * nodes from which every observed node can be reached.
	 */
	private Set<String> computeReachable(Set<String> set) {
		if (this.invGraph == null) {
			reverseGraph();
		}
		// Only the reversed graph is passed, and getReachableSources reads invGraph alone.
		ReachableSourceDetect rsd = new ReachableSourceDetect(null, invGraph);
		return rsd.getReachableSources(set);
	}

	/*
	 * Compute the links reversed
	 */
	private void reverseGraph() {
		// Nodes without predecessors get no key in invGraph.
		this.invGraph = new HashMap<String, HashSet<String>>();
		for (String u : this.graph.keySet()) {
			for (String v : this.graph.get(u)) {
				if (!invGraph.containsKey(v))
					invGraph.put(v, new HashSet<String>());
				invGraph.get(v).add(u);
			}
		}
	}

	/*
	 * discard probabilities less than minprob
	 */
	public void importFromIC(ICSourceDetect ic, double minprob) {
		// The threshold is inclusive. Every u in probs keeps a key even if all its links are
		// dropped.
		HashMap<String, HashMap<String, Double>> probs = ic.getProbs();
		this.graph = new HashMap<String, HashSet<String>>();
		this.invGraph = null;
		allreadyComputedDist.clear();
		allreadyComputedCommon.clear();
		allreadyComputedTrees.clear();
		for (String u : probs.keySet()) {
			graph.put(u, new HashSet<String>());
			for (String v : probs.get(u).keySet()) {
				if (probs.get(u).get(v) >= minprob)
					graph.get(u).add(v);
			}
		}
	}

	/*
	 * detect the probable sources for 1 observation node.
	 */
	private void detectForOne(Structure s) {
		SourceDetectStructure sds = ((SourceDetectStructure) s);
		Set<String> possibleSources = computeReachable(sds.getObsTimes().keySet());
		possibleSources.retainAll(graph.keySet());
		HashMap<String, Double> scores = new HashMap<String, Double>();
		for (String t : possibleSources) {
			if (!this.graph.containsKey(t))
				continue;
			// Only direct predecessors of the observed node score 1, all equally. Other reachable
			// nodes get no entry.
			if (this.graph.get(t).containsAll(sds.getObsTimes().keySet())) // if the node is a direct predecessor
			{
				scores.put(t, 1.);
			}
		}
		sds.setSourcesScores(scores);
	}

	/**
	 * computes recursively the length of the shortest path between infected
	 * nodes
	 * 
	 * @param root The source of the propagation;
	 * @param l the HashMap linking each node of a tree to its depth and its
	 *            father in the shortest path tree.
	 * @param u first node
	 * @param v second node
	 * @return the length of the path between u and v in the tree
	 */
	private int computeDist(String root, HashMap<String, Pair> l, String u, String v) {
		// Requires u and v in l. Lookup uses the exact order root:u:v, matching what detect
		// stores.
		if (allreadyComputedDist.containsKey(root + ":" + u + ":" + v))
			return allreadyComputedDist.get(root + ":" + u + ":" + v);
		if (u.compareTo(v) == 0) // if we reached the common node
		{
			return 0;
		}
		// At equal depth both climb to their fathers, adding 2 links. Otherwise the deeper one
		// climbs by 1. In the chain a-b-c-d with a-e, dist(e,d) is 2 (d to b) plus 2 (e and b to
		// a), giving 4.
		if (l.get(u).i == l.get(v).i) {
			return computeDist(root, l, l.get(u).s, l.get(v).s) + 2;
		} else if (l.get(u).i > l.get(v).i) {
			return computeDist(root, l, l.get(u).s, v) + 1;
		} else {
			return computeDist(root, l, u, l.get(v).s) + 1;
		}
	}

	/**
	 * computes recursively the length of all common links between path sU and
	 * sV
	 * 
	 * @param root The source of the propagation
	 * @param l the shortest path tree
	 * @param u = sU
	 * @param v = sV
	 * @param x the reference node
	 */
	// dist(le chemin de u avec le chemin de v, le chemin de u avec le chemin de x)
	private int computeCommonLinks(String root, HashMap<String, Pair> l, String u, String v, String x) {
		if (allreadyComputedCommon.containsKey(root + ":" + u + ":" + v + ":" + x))
			return allreadyComputedCommon.get(root + ":" + u + ":" + v + ":" + x);

		// Requires u, v and x in l. Each recursion climbs one of the nodes toward the root, which
		// is its own father.
		int du = l.get(u).i;
		int dv = l.get(v).i;
		int dx = l.get(x).i;
		String su = l.get(u).s;
		String sv = l.get(v).s;
		String sx = l.get(x).s;
		if (dx == 0)
			return (dv + du - computeDist(root, l, u, v)) / 2;

		if (u.equals(x) || v.equals(x))
			return 0;
		if (u.equals(v))
			return computeDist(root, l, u, x);
		if (dx > du && dx > dv)
			return 1 + computeCommonLinks(root, l, u, v, sx);
		if (du > dv)
			return computeCommonLinks(root, l, su, v, x);
		if (du < dv)
			return computeCommonLinks(root, l, u, sv, x);
		return computeCommonLinks(root, l, su, sv, x);
	}

	/**
	 * computes the BFS-tree of the nodes reachable from node "root"
	 * 
	 * @param root
	 * @return each reached node with its depth and its father in the tree
	 */
	private HashMap<String, Pair> computeBfsLengths(String root) {
		// Trees are computed once per source and then shared.
		if (this.allreadyComputedTrees.containsKey(root)) {
			return this.allreadyComputedTrees.get(root);
		}
		HashMap<String, Pair> l = new HashMap<String, Pair>();
		// The root is its own father, which stops the climbs in computeDist.
		l.put(root, new Pair(0, root));
		int i = 1;
		HashSet<String> added = new HashSet<String>();
		added.add(root);
		while (!added.isEmpty()) {
			HashSet<String> newAdded = new HashSet<String>();
			// Shuffling changes only which equal-depth father a node gets; depths are unaffected.
			for (String u : shuffle(added)) {
				if (!graph.containsKey(u))
					continue; // u has no successor
				for (String v : shuffle(graph.get(u))) {
					// The first discovery fixes depth and father, and the node joins the next
					// frontier only once.
					if (!l.containsKey(v)) {
						l.putIfAbsent(v, new Pair(i, u));
						newAdded.add(v);
					}
				}
			}
			i++;
			added = newAdded;
		}
		return l;
	}

	@Override
	public Set<String> getObsUsers() {
		return null;
	}

	@Override
	public Set<String> getHidUsers() {
		return null;
	}

	@Override
	public String getmodelfile() {
		return null;
	}

	public static void main(String[] args) {
		HashMap<String, HashSet<String>> graph = new HashMap<String, HashSet<String>>();
		graph.put("a", new HashSet<String>());
		graph.put("b", new HashSet<String>());
		graph.put("c", new HashSet<String>());
		graph.put("d", new HashSet<String>());
		graph.put("e", new HashSet<String>());
		graph.put("f", new HashSet<String>());
		graph.put("g", new HashSet<String>());
		graph.get("a").add("b");
		graph.get("b").add("c");
		graph.get("c").add("d");
		graph.get("a").add("e");
		graph.get("f").add("e");
		graph.get("f").add("g");
		graph.get("g").add("d");
		PintoSourceDetect psd = new PintoSourceDetect(graph, 1, 1);
		HashMap<String, Double> obsTimes = new HashMap<String, Double>();
		obsTimes.put("e", 1.);
		obsTimes.put("d", 2.);
		SourceDetectStructure sds = new SourceDetectStructure(obsTimes, "a");
		psd.detect(sds);
		System.out.println(sds.getSourcesScores());
		obsTimes.put("e", 1.);
		obsTimes.put("d", 5.);
		sds = new SourceDetectStructure(obsTimes, "a");
		psd.detect(sds);
		System.out.println(sds.getSourcesScores());

	}

	/**
	 * Randomly shuffle the input
	 * 
	 * @param xs the elements to shuffle
	 * @return a list of the elements in random order
	 */
	private ArrayList<String> shuffle(Set<String> xs) {
		// Fisher-Yates shuffle on a copy; the input set is not modified.
		ArrayList<String> l = new ArrayList<String>(xs);
		int n = l.size();
		Random rng = new Random();
		for (int i = n - 1; i > 0; i--) {
			int j = rng.nextInt(i + 1);
			String li = l.get(i);
			l.set(i, l.get(j));
			l.set(j, li);
		}
		return l;
	}
	
	@Override
	public String toString() {
		return "PintoSrcD";
	}

}
