/*
 * Ranks the candidate sources of a cascade from the observed infection times of some nodes. detect
 * keeps the nodes from which every observed node is reachable and builds a randomized BFS tree
 * from each one. It scores each candidate by comparing the tree depths of the observed nodes with
 * their time gaps from the earliest observation. A single observation is handled by detectForOne
 * instead. Trees, tree distances and shared-link counts are memoized per root between calls;
 * importFromIC replaces the graph and clears them. Scores are written back into the
 * SourceDetectStructure.
 */
package simon.sourceDetect;

import core.Structure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.la4j.inversion.GaussJordanInverter;
import org.la4j.matrix.dense.Basic2DMatrix;

public class PintoSourceDetect implements SourceDetectInterface{

	/**
	 * graph maps each node to its direct successors; invGraph is built from it on demand and maps
	 * each node to its predecessors.
	 */
	protected HashMap<String,HashSet<String>> graph;
	/**
	 * meandelay turns depth differences into expected time gaps; varDelay scales the entries of
	 * the covariance matrix var.
	 */
	protected double meandelay;
	protected double varDelay;
	protected HashMap<String,HashSet<String>> invGraph;

	public PintoSourceDetect(HashMap<String,HashSet<String>> graph, double meandelay, double varDelay)
	{
		this.graph=graph;
		this.meandelay=meandelay;
		this.varDelay=varDelay;
	}
	public PintoSourceDetect()
	{
		graph=new HashMap<String,HashSet<String>>();
		meandelay=1;
		varDelay=1;
	}

	/**
	 * Memo caches keyed by "root:u:v" style strings. They are cleared only by importFromIC, so
	 * entries persist across detect calls.
	 */
	HashMap<String,Integer> allreadyComputedDist=new HashMap<String,Integer>();
	HashMap<String,Integer> allreadyComputedCommon=new HashMap<String,Integer>();

	/**
	 * BFS tree per root. computeBfsLengths returns this cached tree, so later calls for the same
	 * root reuse the same random parent choices. That keeps the cached distances and shared-link
	 * counts consistent with the tree.
	 */
	HashMap<String,HashMap<String,Pair>> allreadyComputedTrees=new HashMap<String,HashMap<String,Pair>>();



	@Override
	public void detect(Structure s) {
		SourceDetectStructure sds=(SourceDetectStructure) s;
		HashMap<String,Double>  times=sds.getObsTimes();
		if(times.size()==1)
		{
			detectForOne(s);
			return;
		}
		ArrayList<Map.Entry<String,Double>> sortedTimes=new ArrayList<Map.Entry<String,Double>>(times.entrySet());
		// entryComp(1) sorts ascending, so index 0 is the earliest observation u0 and every gap is
		// measured from it.
		sortedTimes.sort( new entryComp(1) );
		
		HashMap<String,Double>  scores=new HashMap<String,Double> ();
		Integer N=times.size();
		// Candidates are ancestors of every observed node that also have an outgoing entry in
		// graph. With no observations this set is empty and the scores stay empty.
		Set<String> possibleSources=computeReachable(times.keySet());
		possibleSources.retainAll(graph.keySet());
		for(String source:possibleSources)
		{

			HashMap<String,Pair> tree=computeBfsLengths(source);
			allreadyComputedTrees.putIfAbsent(source, tree);

			double score=0;
			// Each observation after u0 gives one row: usT holds meandelay times its depth
			// difference to u0, and var holds tree-path covariances.
			org.la4j.matrix.Matrix usT=new Basic2DMatrix(1,N-1); 
			org.la4j.matrix.Matrix var=new Basic2DMatrix(N-1,N-1);
			org.la4j.matrix.Matrix d=new Basic2DMatrix(N-1,1);
			org.la4j.matrix.Matrix minusHalfUs=new Basic2DMatrix(N-1,1);
			boolean impossibleTimes=false;
			for(String u:times.keySet())
			{
				impossibleTimes=impossibleTimes || !tree.containsKey(u);
			}
			
			// skip sources from which some observed node is not reachable
			if(impossibleTimes)
			{
				continue;
			}
			for(int i=0;i<N-1;i++)
			{
				String ui1=sortedTimes.get(i+1).getKey();
				String u0=sortedTimes.get(0).getKey();
				usT.set(0, i, meandelay*(tree.get(ui1).i-tree.get(u0).i));
				// Gaps from u0. Times 1, 2, 5 give d = [1, 4].
				d.set(i,0,sortedTimes.get(i+1).getValue()-sortedTimes.get(0).getValue());
				for(int j=0;j<N-1;j++)
				{
					if(i==j)
					{
						// The diagonal entry is the tree path length between u0 and this
						// observation. It is cached under source:u0:ui1 so later detect calls
						// reuse it.
						int dist=computeDist(source, tree, u0, ui1);
						var.set(i, j,varDelay*dist);
						allreadyComputedDist.putIfAbsent(source+":"+u0+":"+ui1, dist);

					}
					else
					{
						String uj1=sortedTimes.get(j+1).getKey();
						// Off-diagonal entries count the links shared by the tree paths from u0 to
						// the two observations.
						int common=computeCommonLinks(source,tree,ui1,uj1,u0);
						var.set(i, j,varDelay*computeCommonLinks(source,tree,ui1,uj1,u0));
						allreadyComputedCommon.putIfAbsent(source+":"+ui1+":"+uj1+":"+u0, common);
					}

				}
				// minusHalfUs is -usT/2, so the score below is usT·(d - usT/2).
				minusHalfUs.set(i,0,-0.5*meandelay*(tree.get(ui1).i-tree.get(u0).i));


			}
			// the inverse of var is not used in the score
			new GaussJordanInverter(var);

			try
			{
				// In main's graph with e at 1 and d at 2, source a has depths 1 and 3, giving
				// usT=[2], d=[1] and score 2*(1-1)=0. Source f has depths 1 and 2, giving
				// 1*(1-0.5)=0.5, so f ranks higher.
				org.la4j.matrix.Matrix r=usT.multiply(d.add(minusHalfUs));
				scores.put(source,r.get(0, 0));
			}
			catch(IllegalArgumentException e)
			{
				System.out.println("skipping, can't inverse");
			}



		}
		System.out.println("WARNING:ignoring var !");
		sds.setSourcesScores(scores);
		return;

	}

	/**
	 * invGraph is built on first use and kept until importFromIC replaces the graph.
	 */
	private Set<String> computeReachable(Set<String> set) {
		if(invGraph==null)
			reverseGraph();
		// Only invGraph is read here, so no forward graph is passed.
		ReachableSourceDetect rsd=new ReachableSourceDetect(null,invGraph);
		return rsd.getReachableSources(set);
	}
	/**
	 * Nodes with no incoming edge get no entry in invGraph.
	 */
	private void reverseGraph() {
		invGraph=new HashMap<String,HashSet<String>>();
		for(String u:graph.keySet())
		{
			for(String v:graph.get(u))
			{
				if(!invGraph.containsKey(v))
					invGraph.put(v,new HashSet<String>());
				invGraph.get(v).add(u);
			}
		}
	}
	/**
	 * Keeps an edge u->v when its probability is at least minprob; every u in probs gets an entry,
	 * possibly empty. invGraph and the three caches are reset because they were derived from the
	 * previous graph.
	 */
	public void importFromIC(ICSourceDetect ic, double minprob) {
		HashMap<String, HashMap<String, Double>> probs = ic.getProbs();
		graph = new HashMap<String, HashSet<String>>();
		invGraph = null;
		allreadyComputedTrees.clear();
		allreadyComputedDist.clear();
		allreadyComputedCommon.clear();
		for(String u:probs.keySet())
		{
			graph.put(u,new HashSet<String>());
			for(String v:probs.get(u).keySet())
			{
				if(probs.get(u).get(v)>=minprob)
					graph.get(u).add(v);
			}
		}
	}
	/**
	 * With one observed node, a candidate scores 1.0 only when that node is one of its direct
	 * successors. Other ancestors get no score.
	 */
	private void detectForOne(Structure s) {
		SourceDetectStructure sds=(SourceDetectStructure) s;
		Set<String> possibleSources=computeReachable(sds.getObsTimes().keySet());
		possibleSources.retainAll(graph.keySet());
		HashMap<String,Double> scores=new HashMap<String,Double>();
		for(String source:possibleSources)
		{
			if(graph.containsKey(source) && graph.get(source).containsAll(sds.getObsTimes().keySet()))
				scores.put(source, 1.0);
		}
		sds.setSourcesScores(scores);
	}
	/**
	 * Tree path length found by climbing parent links. The deeper node moves up one step (+1), and
	 * two distinct nodes at the same depth both move up (+2). The root's parent is itself, so
	 * climbing ends there. From root a in main's graph, e has depth 1 and d depth 3: d→c +1, c→b
	 * +1, then b and e both reach a +2, total 4. Both nodes must be in l. The cache is read here
	 * but filled by detect.
	 */
	private int computeDist(String root, HashMap<String,Pair> l, String u, String v) {
		if(allreadyComputedDist.containsKey(root+":"+u+":"+v))
			return allreadyComputedDist.get(root+":"+u+":"+v);
		if(u.compareTo(v)==0)
			return 0;
		else if(l.get(u).i==l.get(v).i)
		{
			return computeDist(root,l,l.get(u).s,l.get(v).s)+2;
		}
		else if(l.get(u).i>l.get(v).i)
		{
			return computeDist(root,l,l.get(u).s,v)+1;
		}
		else
		{
			return computeDist(root,l,u,l.get(v).s)+1;
		}
	}

	/**
	 * When x is the root, the result is (du+dv-dist(u,v))/2; for example, depths 3 and 2 at
	 * distance 3 give 1. Otherwise x climbs one link (+1) while it is deeper than both. When it is
	 * not, the deeper of u and v, or both when level, climbs without adding. u or v equal to x
	 * gives 0, and u equal to v gives dist(u,x).
	 */
	private int computeCommonLinks(String root, HashMap<String,Pair> l, String u, String v, String x) {
		
		if(allreadyComputedCommon.containsKey(root+":"+u+":"+v+":"+x))
			return allreadyComputedCommon.get(root+":"+u+":"+v+":"+x);
		int du=l.get(u).i;
		int dv=l.get(v).i;
		int dx=l.get(x).i;
		String su=l.get(u).s;
		String sv=l.get(v).s;
		String sx=l.get(x).s;
		if(dx==0)
		{
			return(dv + du - computeDist(root, l, u, v))/2;
		}
		else if (u.equals(x) || v.equals(x))
		{
			return 0;
		}
		else if (u.equals(v))
		{
			return computeDist(root, l, u, x);
		}
		else if(dx>du&&dx>dv)
		{
			return computeCommonLinks(root, l, u, v, sx)+1;
		}
		else if(du>dv)
		{
			return computeCommonLinks(root, l, su, v, x);
		}
		else if(du<dv)
		{
			return computeCommonLinks(root, l, u, sv, x);
		}
		else
		{
			return computeCommonLinks(root, l, su, sv, x);

		}
	}
	/**
	 * Level-by-level BFS along outgoing edges from root. Each reached node maps to a Pair of its
	 * level and the node that first reached it; the root maps to level 0 and itself. Shuffling
	 * makes the parent choice among same-level predecessors random. Nodes unreachable from root
	 * are absent.
	 */
	private HashMap<String, Pair> computeBfsLengths(String root) {
		if(allreadyComputedTrees.containsKey(root))
			return allreadyComputedTrees.get(root);
		HashMap<String,Pair> l=new HashMap<String,Pair>();
		l.put(root, new Pair(0,root));
		int i=1;
		HashSet<String> added=new HashSet<String>();
		added.add(root);
		HashSet<String> newAdded;
		while(!added.isEmpty())
		{
			newAdded=new HashSet<String>();
			for(String u:shuffle(added))
			{
				// A node with no outgoing entry ends its branch.
				if(!graph.containsKey(u))
					continue;
				for(String v:shuffle(graph.get(u)))
				{
					if(!l.containsKey(v)) 
					{
						l.putIfAbsent(v,new Pair(i,u));
						newAdded.add(v);
					}
				}
			}
			i++;
			added=newAdded;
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
	
	/**
	 * Builds a seven-node graph and prints scores for two observation sets. The second widens the
	 * gap from e to d to 4, which gives a 2*(4-1)=6 and f 1*(4-0.5)=3.5, so a ranks first.
	 */
	public static void main(String[] args)
	{
		HashMap<String,HashSet<String>> graph=new HashMap<String,HashSet<String>>();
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
				
		
		PintoSourceDetect psd=new PintoSourceDetect(graph,1,1);
		HashMap<String,Double> obsTimes=new HashMap<String,Double>();
		obsTimes.put("e",1.0);
		obsTimes.put("d",2.0);
		SourceDetectStructure sds=new SourceDetectStructure(obsTimes,"a");
		psd.detect(sds);
		System.out.println(sds.getSourcesScores());
		obsTimes.put("e",1.0);
		obsTimes.put("d",5.0);
		sds=new SourceDetectStructure(obsTimes,"a");
		psd.detect(sds);
		System.out.println(sds.getSourcesScores());
		
		
		
	}
	
	
	/**
	 * Fisher–Yates shuffle into a new list, using a fresh Random on each call.
	 */
	private ArrayList<String> shuffle(Set<String> s)
	{
		ArrayList<String> l=new ArrayList<String>(s);
		int n=l.size();
		Random rng = new Random();
		for(int i=n-1;i>0;i--)
		{
			int j=rng.nextInt(i+1);
			String li=l.get(i);
			l.set(i,l.get(j));
			l.set(j, li);
		}
		return l;
	}
	
	@Override
	public String toString()
	{
		return "PintoSrcD";
	}
}
