/*
 * Finds the nodes that could have started a cascade: a candidate must reach every observed node,
 * found by walking the reversed graph. detect ranks candidates by out-degree, with small random
 * jitter. invGraph is rebuilt lazily by reverseGraph whenever it is null; importFromIC clears it,
 * and loadGraphFromDB fills both maps in one pass.
 */
package simon.sourceDetect;

import core.Structure;
import core.User;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class ReachableSourceDetect implements SourceDetectInterface {

	protected HashMap<String,HashSet<String>> graph;
	protected HashMap<String,HashSet<String>> invGraph;

	public ReachableSourceDetect()
	{

	}
	/**
	 * getReachableSources reads only invGraph when it is set, so graph may be null if invGraph is
	 * given. detect and reverseGraph do read graph.
	 */
	public ReachableSourceDetect(HashMap<String,HashSet<String>> graph,HashMap<String,HashSet<String>> invGraph)
	{
		this.graph=graph;
		this.invGraph=invGraph;
	}

	@Override
	public void detect(Structure s) {
		SourceDetectStructure sds=(SourceDetectStructure) s;
		HashMap<String,Double>  times=sds.getObsTimes();

		Set<String> reachable=getReachableSources(times.keySet());
		HashMap<String,Double>  scores=new HashMap<String,Double> ();
		for(String source:reachable)
		{
			// Out-degrees are integers, so jitter in [0,0.5) only breaks ties; degree 3 scores in
			// [3,3.5).
			scores.put(source, graph.get(source).size()+Math.random()*.5);
		}
		sds.setSourcesScores(scores);
	}

	
	/**
	 * Keeps links whose value is at least minLinkVal. Every loaded user gets an entry in graph,
	 * but only nodes with a kept incoming link get one in invGraph.
	 */
	public void loadGraphFromDB(String db, String users, int minLinkVal)
	{
		User.loadUsersFrom(db, users);
		User.reinitAllLinks();
		User.loadAllLinksFrom(db, users);
		invGraph=new HashMap<String,HashSet<String>>();
		graph=new HashMap<String,HashSet<String>>();
		for(String u:User.users.keySet())
		{
			graph.put(u, new HashSet<String>());
			for(String v:User.getUser(u).getSuccesseurs().keySet())
			{
				if(User.getUser(u).getSuccesseurs().get(v).getVal()>=minLinkVal )
				{
					if(!invGraph.containsKey(v))
					{
						invGraph.put(v,new HashSet<String>());
					}
					graph.get(u).add(v);
					invGraph.get(v).add(u);
				}
			}
		}
	}
	public void reverseGraph()
	{
		invGraph=new HashMap<String,HashSet<String>>();
		for(String u:graph.keySet())
		{
			for(String v:graph.get(u))
			{
				if(!invGraph.containsKey(v))
				{
					invGraph.put(v,new HashSet<String>());
				}
				invGraph.get(v).add(u);
			}
		}
	}

	public void importFromIC(ICSourceDetect ic,double minprob) {
		HashMap<String, HashMap<String, Double>> probs = ic.getProbs();
		graph = new HashMap<String, HashSet<String>>();
		invGraph=null;
		for (String u : probs.keySet())
		{
			graph.put(u, new HashSet<String>());
			for (String v : probs.get(u).keySet())
			{
				if (probs.get(u).get(v) >= minprob)
				{
					graph.get(u).add(v);
				}
			}
		}
	}

	/**
	 * Intersects the ancestor sets of all targets and returns early once the set is empty. Empty
	 * targets give an empty set.
	 */
	public Set<String> getReachableSources(Set<String> targets)
	{
		HashSet<String> reachable=new HashSet<String>();
		boolean first=true;
		for(String infected:targets)
		{
			if(first)
			{
				reachable.addAll(getReachableSources(infected));
				first=false;
			}
			else
				reachable.retainAll(getReachableSources(infected));
			if(reachable.isEmpty())
				return reachable;
		}
		return reachable;
	}

	/**
	 * Breadth-first walk over predecessors from target, returning every node with a path to it.
	 * The target itself is included only if it lies on a cycle, and a target with no predecessors
	 * yields an empty set.
	 */
	private Set<String> getReachableSources(String target) {
		if(invGraph==null)
		{
			reverseGraph();
		}
		if (!invGraph.containsKey(target))
			return new HashSet<String>(0);
		HashSet<String> sources = new HashSet<String>(invGraph.get(target));
		HashSet<String> addedSources = new HashSet<String>(invGraph.get(target));
		HashSet<String> newAddedSources =  new HashSet<String>();
		while (addedSources.size() > 0)
		{
			for (String s : addedSources)
			{
				if(!invGraph.containsKey(s))
					continue;
				for (String s2 : invGraph.get(s))
				{
					if (!sources.contains(s2))
					{
						sources.add(s2);
						newAddedSources.add(s2);
					}
				}
			}
			// The frontier sets are reused: the next level replaces the current one and the buffer
			// is emptied.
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
	public String toString()
	{
		return "reachDeg";
	}
	
	public HashMap<String,HashSet<String>> getInvGraph()
	{
		return invGraph;
	}

	public HashMap<String,HashSet<String>> getGraph() {
		return graph;
	}
}
