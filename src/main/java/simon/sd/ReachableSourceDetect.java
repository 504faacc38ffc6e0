/*
 * Answers which nodes can reach every observed node by walking the reversed graph backward from
 * each observed node and intersecting the resulting ancestor sets. detect then scores the
 * remaining candidates by out-degree with a small random term added. The graph comes from the
 * constructor, loadGraphFromDB or importFromIC. invGraph maps each node to its predecessors and is
 * rebuilt from graph whenever it is null.
 */
package simon.sd;

import core.Structure;
import core.User;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class ReachableSourceDetect implements SourceDetectInterface {

	protected HashMap<String, HashSet<String>> graph;
	protected HashMap<String, HashSet<String>> invGraph;

	public ReachableSourceDetect() {

	}

	/**
	 * graph may be null for callers that only query reachability, as PintoSourceDetect does,
	 * because a non-null invGraph is used without being rebuilt.
	 */
	public ReachableSourceDetect(HashMap<String, HashSet<String>> graph, HashMap<String, HashSet<String>> invGraph) {
		super();
		this.graph = graph;
		this.invGraph = invGraph;
	}

	/*
	 * scores each node from which all observed nodes are reachable by its
	 * out-degree plus a small random term.
	 * 
	 * @see
	 * simon.sd.SourceDetectInterface#detect(core.Structure)
	 */
	@Override
	public void detect(Structure s) {

		SourceDetectStructure sds = ((SourceDetectStructure) s);
		HashMap<String, Double> times = sds.getObsTimes();
		Set<String> reachable = this.getReachableSources(times.keySet());
		HashMap<String, Double> scores = new HashMap<String, Double>();

		for (String source : reachable) {
			// The random term lies in [0, 0.5), so it only breaks ties between equal degrees. For
			// example, degree 3 scores within [3, 3.5) and never outranks degree 4.
			scores.put(source, graph.get(source).size() + Math.random() * 0.5);
		}

		sds.setSourcesScores(scores);
	}

	/*
	 * the graph is filtered in the sense that it only takes links with a value
	 * >= minLinkVal
	 */
	public void loadGraphFromDB(String db, String users, int minLinkVal) {
		User.loadUsersFrom(db, users);
		User.reinitAllLinks();
		User.loadAllLinksFrom(db, users);
		// Both maps are filled in the same pass, so no lazy reversal is needed afterwards.
		this.invGraph = new HashMap<String, HashSet<String>>();
		this.graph = new HashMap<String, HashSet<String>>();
		for (String u : User.users.keySet()) {
			graph.put(u, new HashSet<String>());
			for (String v : User.getUser(u).getSuccesseurs().keySet()) {
				// A link is kept only if its value is at least minLinkVal.
				if (User.getUser(u).getSuccesseurs().get(v).getVal() >= minLinkVal) // aka p = 1
				{
					if (!invGraph.containsKey(v))
						invGraph.put(v, new HashSet<String>());
					graph.get(u).add(v);
					invGraph.get(v).add(u);
				}
			}
		}
	}

	/**
	 * Nodes without predecessors get no entry in invGraph.
	 */
	public void reverseGraph() {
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
		HashMap<String, HashMap<String, Double>> probs = ic.getProbs();
		this.graph = new HashMap<String, HashSet<String>>();
		// Clearing invGraph forces the next query to reverse the new graph instead of using the
		// previous one.
		invGraph=null;
		for (String u : probs.keySet()) {
			graph.put(u, new HashSet<String>());
			for (String v : probs.get(u).keySet()) {
				if (probs.get(u).get(v) >= minprob)
					graph.get(u).add(v);
			}
		}
	}

	/**
	 * Empty targets give an empty set, and the loop stops as soon as the intersection is empty.
	 * Example: with links a→b, b→c, c→d, a→e, f→e, f→g and g→d, the ancestors of d are {a,b,c,f,g}
	 * and those of e are {a,f}, so targets {d,e} give {a,f}.
	 */
	public Set<String> getReachableSources(Set<String> targets) {
		HashSet<String> reachable = new HashSet<>();

		boolean first = true;
		for (String infected : targets) {
			if (first) {
				reachable.addAll(getReachableSources(infected));
				first = false;
			} else
				reachable.retainAll(getReachableSources(infected));
			if (reachable.isEmpty())
				break;
		}
		return reachable;
	}

	/**
	 * Expands a frontier of predecessors level by level until no new node appears. The target
	 * itself is included only when it lies on a cycle.
	 */
	private Set<String> getReachableSources(String target) {
		if (this.invGraph == null) {
			reverseGraph();
		}
		// A node with no predecessors has no possible source.
		if (!invGraph.containsKey(target))
			return new HashSet<String>(0);
		HashSet<String> sources = new HashSet<String>(invGraph.get(target));
		HashSet<String> addedSources = new HashSet<String>(invGraph.get(target));
		HashSet<String> newAddedSources = new HashSet<String>();
		while (addedSources.size() > 0) {
			for (String s : addedSources) {
				if (!invGraph.containsKey(s))
					continue;
				for (String s2 : invGraph.get(s)) {
					if (!sources.contains(s2)) {
						sources.add(s2);
						newAddedSources.add(s2);
					}
				}
			}
			addedSources.clear();
			addedSources.addAll(newAddedSources);
			newAddedSources.clear();

		}
		return sources;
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

	@Override
	public String toString() {
		return "reachDeg";
	}

	public HashMap<String, HashSet<String>> getInvGraph() {
		return invGraph;
	}

	public HashMap<String, HashSet<String>> getGraph() {
		return graph;
	}

}
