/*
 * Ranks candidate cascade sources under an independent-cascade model loaded through IC. load()
 * must run first; it fills probs with edge probabilities, optionally keeping only those at or
 * above minProb. detect() takes candidate sources from ReachableSourceDetect over the reversed
 * graph and runs a Dijkstra-style search from each. Edge weight is -log(probability), or one hop
 * in jordanMode. Each source is scored from its distances to the observed users. Distances are
 * cached in pathLengths under "source;target" keys and kept across calls, and save() writes them
 * out.
 */
package simon.sourceDetect;

import core.Structure;
import core.User;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import sytaVia.IC;
import sytaVia.PropagationStructLoader;

public class ICSourceDetect implements SourceDetectInterface {

	private IC ic;
	private HashMap<String, Double> pathLengths = new HashMap<String, Double>();
	/**
	 * Sources whose distances are already in pathLengths, so computeShortestPaths returns at once
	 * for them.
	 */
	private HashSet<String> alreadyComputedShortPathSources = new HashSet<String>();
	/**
	 * probs.get(u).get(v) is the probability of an edge from u to v.
	 */
	private HashMap<String, HashMap<String, Double>> probs;
	private boolean allHiddenMode = true;
	public boolean completionMode = false;
	public boolean smartLinks = false;
	
	public HashMap<String, HashMap<String, Double>> getProbs() {
		return probs;
	}
	
	/**
	 * Maps v to every u that has an edge u->v; built once from probs on the first computeReachable
	 * call.
	 */
	private HashMap<String, HashSet<String>> invGraph;

	public boolean jordanMode = false; // when activated, distance = nb hops
	@Override
	public void detect(Structure s) {
		
		// complete() clears this flag around its own call of detect, so that call takes the normal
		// path.
		if(completionMode)
		{
			complete(s);
			return;
		}
		
		double minTime = Double.MAX_VALUE;
		SourceDetectStructure sds = (SourceDetectStructure) s;
		HashMap<String, Double> times = sds.getObsTimes();
		for (String u : times.keySet()) {
			minTime = Math.min(minTime, times.get(u));
		}
		

		
		HashMap<String, Double> scores = new HashMap<String, Double>();

		if (!allHiddenMode) {
			throw new RuntimeException("No allHidden not implemented yet");
		} else {
			Set<String> possibleSources = computeReachable(times.keySet());
			if(possibleSources.size()==0){System.out.println("arf, possible vide !");}
			// In normal mode the score is minus the summed distance to all observed users, so
			// closer sources rank higher; for example, distances 0.5 and 1.2 give -1.7.
			for (String source : possibleSources) {
				computeShortestPaths(source);
				double score = 0;
				for (String v : times.keySet()
						) {
					if (jordanMode) {
						// In jordanMode the score is the largest hop count to an observed user,
						// starting from 0.
						score = Math.max(
								score,
								(pathLengths.get(source + ";" + v))
								);
					} else {
						score -= pathLengths.get(source + ";" + v);
					}
				}
				// An observed user that cannot be reached leaves an infinite distance, and such a
				// source is dropped in normal mode.
				if (score != Double.NEGATIVE_INFINITY) {
					if (jordanMode){
						// Negated so a smaller hop count ranks higher; Math.random() is below 1,
						// so it only breaks ties between equal integer counts, e.g. 3 hops gives a
						// score in (-4, -3].
						scores.put(source, -score-Math.random());
					}
					else{
						scores.put(source, score);
					}
				}
			}
			
		}
		
		sds.setSourcesScores(scores);
	}
	
	
	private void complete(Structure s) {
		completionMode = false;
		detect(s);
		completionMode = true;
		SourceDetectStructure sds = (SourceDetectStructure) s;
		HashMap<String, Double> scores = new HashMap<String, Double>();
		double sumScores = 0.0;
		for(String name : scores.keySet()){
			sumScores += scores.get(name);
		}
		HashMap<String, Double> newScores = new HashMap<String, Double>();
		for (String source : newScores.keySet()) {
			computeShortestPaths(source);
			double SourceProb = scores.get(source)/sumScores;
			if (jordanMode) {
				// CODE NOT CORRECT ???
				for(String target : invGraph.keySet()){
					double d = (newScores.containsKey(target))?newScores.get(target):0.0;
				}
			} else {
				throw new RuntimeException("Not implemented");
			}
			
		}
		
	}


	@Override
	public Set<String> getObsUsers() {
		return null;
	}

	private Set<String> computeReachable(Set<String> set) {
		if(invGraph == null)
		{
			reverseGraph();
		}
		ReachableSourceDetect rsd = new ReachableSourceDetect(null,invGraph);
		return rsd.getReachableSources(set);
	}


	private void reverseGraph() {
		invGraph = new HashMap<String, HashSet<String>>();
		for(String u : probs.keySet()){
			for(String v : probs.get(u).keySet()){
				if(!invGraph.containsKey(v)){
					invGraph.put(v, new HashSet<String>());
				}
				invGraph.get(v).add(u);
			}
		}
	}

	public void save() {
		try {
			// Writes one "source;target<TAB>distance" line per cached pair to the model name plus
			// ".shortpath"; a missing directory only prints the exception.
			PrintStream ps = new PrintStream(new File(getmodelfile() + ".shortpath"));
			for (String p : pathLengths.keySet()) {
				ps.println(p + "\t" + pathLengths.get(p));
			}
			ps.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void load() {
	
		
		ic.load();
		probs = ic.getProbas();
		
		// smartLinks takes precedence over the minProb filter; with minProb at 0, probs is the map
		// returned by the IC.
		if(smartLinks){
			smartLinkUsers();
		}
		else if(minProb > 0){
			// Rebuilt with an entry for every u, even one whose edges are all filtered out.
			probs = new HashMap<String,HashMap<String,Double>>();
			
			for(String u : ic.getProbas().keySet()){
				probs.put(u, new HashMap<String,Double>());
				for(String v : ic.getProbas().get(u).keySet()){
					if(ic.getProba(u, v) >= minProb)
						probs.get(u).put(v, ic.getProba(u, v));
				}
			}
		}
	}

	private void smartLinkUsers() {
		// Not implemented.
		
	}

	@Override
	public Set<String> getHidUsers() {
		return null;
	}

	public ICSourceDetect(String modelFile, double minProb) {
		ic = new IC(modelFile, 0);
		this.minProb = minProb;
	}

	@Override
	public String getmodelfile() {
		// The minProb suffix keeps saved files for different thresholds apart.
		return ic.getModelFile()+"minPROB="+minProb;
	}
	
	private double minProb;

	/**
	 * Dijkstra from source over every user in User.users, choosing the next user by a linear scan.
	 * Summing -log p along a path minimises the negated log of the product of probabilities; for
	 * example, two edges of 0.5 give -ln 0.25 ≈ 1.386.
	 */
	private void computeShortestPaths(String source) {
		if (alreadyComputedShortPathSources.contains(source)) {
			return;
		}

		HashMap<String, Double> dists = pathLengths;

		HashSet<String> usersLeftToExamine = new HashSet<String>();
		for (String u : User.users.keySet()) {
			dists.put(source + ";" + u, Double.POSITIVE_INFINITY);
			usersLeftToExamine.add(u);
		}
		dists.put(source + ";" + source, 0.0);

		while (!usersLeftToExamine.isEmpty()) {
			String minUser = "";
			Double minDist = Double.POSITIVE_INFINITY;
			for (String u : usersLeftToExamine) {
				// Using <= still picks a user when all remaining distances are infinite, so the
				// loop always ends and unreachable users keep infinity.
				if (dists.get(source + ";" + u) <= minDist) {
					minDist = dists.get(source + ";" + u);
					minUser = u;
				}
			}
			
			usersLeftToExamine.remove(minUser);

			if (probs.containsKey(minUser)) {
				for (String v : probs.get(minUser).keySet()) {
					double alt;
					if(jordanMode){
						alt =  minDist + 1;
					}
					else{
						alt =  minDist - Math.log(probs.get(minUser).get(v));
					}
					if (alt < dists.get(source + ";" + v)) {
						dists.put(source + ";" + v, alt);
					}
				}
			}
		}

		alreadyComputedShortPathSources.add(source);

	}

	/**
	 * Fills the cache from every user so that save() writes all pairs.
	 */
	public void learn() {
		for (String u : User.users.keySet()) {
			computeShortestPaths(u);
		}

	}

	@Override
	public String toString(){
		if(jordanMode){
			return "jordan__";
		}
		
		return "ICsrcDet";
	}
	
	/**
	 * Experiment driver: loads cascades and users, splits users by name length, loads an IC model
	 * with minProb 0, evaluates with top-k and mean-rank measures on a second cascade collection,
	 * then saves the cached distances.
	 */
	public static void main(String[] args) {

		String DB = "memetrackerNew5";
		String U = "users_1";
		String C = "cascades_1";
		String C2 = "cascades_2";

		boolean allHiddenMode = true;

		new PropagationStructLoader(DB, C, 1L, 1.0, 1, 1, 20000);

		HashSet<String> obs = new HashSet<String>();
		HashSet<String> hid = new HashSet<String>();

		
		
		User.reinitUsers();
		User.loadUsersFrom(DB, U);
		
		int totreussi = 0, totrate = 0, nbU = 0;
		for (String u : User.users.keySet()) {
			// Even-length names are observed and odd-length ones hidden, so the split is the same
			// on every run.
			if (u.length() % 2 == 0) {
				obs.add(u);
				System.out.println("adding "+u+" to obs");
			} else {
				hid.add(u);
				System.out.println("adding "+u+" to hid");
			}
			nbU++;
		}

		ICSourceDetect icsd = new ICSourceDetect("sytaVia/ICmodel_step1_ratioInits-1.0_nbMaxInits--1_db-weibo_cascadesCol-cascades_1_start1_nbC-1/usersusers_1_linkThreshold1.0_contaMaxDelay-1_addNeg-0.0_unbiased-0.0_l1reg-1_lambdaReg-0.0_globalExtern-0.0_individualExtern-0.0", 0.0);
		icsd.load();
		ArrayList<Measure> m = new ArrayList<Measure>();
		m.add(new TopKmeasure(1));
		m.add(new TopKmeasure(3));
		m.add(new TopKmeasure(5));
		m.add(new TopKmeasure(10));
		m.add(new TopKmeasure(20));
		m.add(new MeanRank());
		
		ArrayList<SourceDetectInterface> mods = new ArrayList<SourceDetectInterface>();
		mods.add(icsd);
		
		EvalSourceDetectModel ev = new EvalSourceDetectModel(mods, obs, m, "tmpic", true, DB, C2, 1, 1000, true);
		try {
			ev.run();
		} catch (IOException e) {
			e.printStackTrace();
		}
		icsd.save();
		
	}
}
