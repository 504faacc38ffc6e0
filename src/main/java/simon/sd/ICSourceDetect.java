package simon.sd;

import core.Structure;
import core.User;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import sytaVia.IC;

/**
 * Computes the most likely source from a set of observed infections users and their infection times.
 *
 */
public class ICSourceDetect implements SourceDetectInterface {

	/**
	 * Model on which the path computation is realized.
	 **/
	private IC ic;
	/**
	 * Stores the length of the most likely paths from a user to another.
	 **/
	private HashMap<String, Double> pathLengths = new HashMap<String,Double>();
	
	/**
	 * List of all users already considered as possible sources (done to reduce 
	 * unecessary calculus) 
	 **/
	private HashSet<String> alreadyComputedShortPathSources = new HashSet<String>();

	/**
	 * Edge probabilities as probs.get(u).get(v) for an edge from u to v. Set by load(), which must
	 * run before detect, learn or computeCentralities.
	 */
	private HashMap<String, HashMap<String, Double>> probs;
	/**
	 * Sources detection can be done from an hidden set of early infected people (considering also
	 * the people who got infected later), or simply considering that the most likely source is an
	 * early infected person.
	 * If true, infections times are used, if false only "initialized" propagations are considered
	 * to guess the source on cascades.
	 */
	private boolean allHiddenMode = true;

	
	/**
	 * In this scenario, the idea is that we know the early infected people completely, but only a subpart of the infected people 
	 * the complete function will try to guess the complete set, then estimate the source from it and return the proba of later 
	 * infection for each user.
	 * 1 stands for an utilization of Jordan Centralities to complete. 2 is for a completion through probs.
	 */
	public int completionMode = 0;
	
	public boolean smartLinks = false;	

	/**
	 * For each user v, the users with an edge into v. Only users with at least one incoming edge
	 * are keys. Built once from probs and not rebuilt if probs changes later.
	 */
	private HashMap<String, HashSet<String>> invGraph;
	public boolean jordanMode = false;
	private double minProb;

	
	public ICSourceDetect(String modelFile, double minProb)
	{
		ic = new IC(modelFile,0);
		this.minProb = minProb;
	}
	
	public HashMap<String, HashMap<String, Double>> getProbs() {
		return probs;
	}

	/**
	 * Computes, for all observed users, the most likely source of the observed infection.
	 */
	@Override
	public void detect(Structure s) {
		if(completionMode >0)
		{
			complete(s);
			return;
		}

		double minTime = Double.MAX_VALUE;
		//Computes the min time of infection of the known infections
		SourceDetectStructure sds = (SourceDetectStructure) s;
		HashMap<String, Double> times = sds.getObsTimes();
		for(String u : times.keySet())
		{
			minTime = Math.min(minTime, times.get(u));
		}
		
		HashMap<String, Double> scores = new HashMap<String, Double>(); 
		double score = 0;
		
		if(allHiddenMode)
		{
			//Computes the set of users which can reach any user earlier than itself
			Set<String> possibleSources = computeReachable(times.keySet());
			if(possibleSources.size()==0)
			{
				System.out.println("arf, possible vide !");
			}
			for(String source : possibleSources)
			{
				score = 0;
				// Lengths are cached per source and stored in pathLengths under the key
				// source+";"+target.
				computeShortestPaths(source);
				for(String v : times.keySet())
				{
					if(jordanMode)
					{
						// Jordan mode keeps the largest hop count to any observed user. Otherwise
						// the score is minus the sum of -log path probabilities, which is the
						// log-likelihood of the most likely paths.
						score = Math.max(score, pathLengths.get(source+";"+v));
					}
					else
					{
						score -= pathLengths.get(source+";"+v);
					}
				}
				// Only the summed score can reach negative infinity here, when some observed user
				// is unreachable from source. Such sources get no score.
				if(score == Double.NEGATIVE_INFINITY) continue;
				// The added random value in [0,1) breaks ties. Jordan hop counts are integers, so
				// it never reorders distinct ones; summed log scores get none.
				// Jordan scores are negated so that a smaller eccentricity ranks higher.
				if(jordanMode)
					scores.put(source, -score-Math.random());
				else
					scores.put(source, score);
			}
		}
		else
		{
			throw new RuntimeException("No allHidden not implemented yet");
		}
		
		sds.setSourcesScores(scores);
	}

	private void complete(Structure s) {
		if(!jordanMode)
		{
			throw new RuntimeException("Not implemented");
		}
		// Mode 0 makes the nested detect compute plain scores instead of recursing here. If detect
		// throws, completionMode stays 0.
		int buff = completionMode;
		completionMode = 0;
		detect(s);
		completionMode = buff;
		
		SourceDetectStructure sds = (SourceDetectStructure) s;
		HashMap<String, Double> scores = sds.getSourcesScores();
		//First we compute the set of users maximizing the score/ probability
		
		double sumScores = 0;
		double maxScore = Double.NEGATIVE_INFINITY;
		double minScore = Double.POSITIVE_INFINITY;
		for(String name : scores.keySet())
		{
			sumScores += scores.get(name);
			maxScore = Math.max(maxScore, scores.get(name));
			minScore = Math.min(minScore, scores.get(name));
		}
		
		//Then using completion mode 2, we consider that the real source is one of those.
		HashMap<String, Double> newScores = new HashMap<String, Double>();
		if(completionMode == 2)
		{
			
			for(String source : scores.keySet())
			{
				computeShortestPaths(source);
				// Example with Jordan scores -2, -3 and -5: sumScores is -10 and minScore is -5,
				// giving weights 0.3, 0.2 and 0. The weights need not sum to 1.
				double SourceProb = (-minScore+scores.get(source))/(-sumScores);
				if(jordanMode)
				{
					// invGraph is non-null here because the nested detect built it. Targets
					// without incoming edges get no score.
					for(String target : invGraph.keySet())
					{
						double currentScore = 0;
						if(newScores.containsKey(target)) currentScore = newScores.get(target);
						// An unreachable target adds negative infinity.
						currentScore += SourceProb * -pathLengths.get(source+";"+target);
						newScores.put(target, currentScore);
					}
				}
				else
				{
					throw new RuntimeException("Not implemented");
				}
			}
		}
		else //Otherwise we average over the users maximizing the proba. 
		{
			HashSet<String> maxUsers = new HashSet<String>(); //Users maximizing the proba
			for(String name : scores.keySet())
			{
				// Scores carry random noise from detect, so this exact match usually keeps a
				// single user.
				if(scores.get(name) == maxScore) maxUsers.add(name);
			}
			for(String source : maxUsers)//We add paths and scores of nodes
			{
				for(String target : invGraph.keySet())
				{
					double currentScore = 0;
					if(newScores.containsKey(target)) currentScore = newScores.get(target);
					// No computeShortestPaths call is needed because detect already cached paths
					// for every scored source.
					currentScore += (1.0/maxUsers.size()) * -pathLengths.get(source+";"+target);
					newScores.put(target, currentScore);
				}
			}
		}
		
		sds.setSourcesScores(newScores);
	}

	
	@Override
	public Set<String> getObsUsers() {
		return null;
	}

	private Set<String> computeReachable(Set<String> set) {
				
		if(invGraph == null) reverseGraph();
		ReachableSourceDetect rsd = new ReachableSourceDetect(null,invGraph);
		
		return rsd.getReachableSources(set);
	}

	/**
	 * Writes, for each user with incoming edges, its largest path length to those users. An
	 * unreachable user gives Infinity.
	 */
	public void computeCentralities(String filename) throws FileNotFoundException {

		if(invGraph == null) reverseGraph();
		PrintStream ps = new PrintStream(filename);
		int i = 0;
		for(String s : invGraph.keySet())
		{
			double x = 0;
			i++;
			System.out.println("Centrality "+i+"/"+invGraph.size());
			computeShortestPaths(s);
			for(String v : invGraph.keySet())
			{
				x = Math.max(x,pathLengths.get(s+";"+v));
			}
			ps.println(s+"\t"+x);
		}
		ps.close();
	}

	private void reverseGraph(){
		invGraph = new HashMap<String, HashSet<String>>();
		
		for(String u : probs.keySet())
		{
			for(String v : probs.get(u).keySet())
			{
				if(!invGraph.containsKey(v))
				{
					invGraph.put(v, new HashSet<String>());
				}
				invGraph.get(v).add(u);
			}
		}
		
	}

	public void save()
	{
		try {
			// The name includes minProb through getmodelfile, so different thresholds write
			// different files.
			PrintStream ps = new PrintStream(new File(getmodelfile()+".shortpath"));
			for(String p : pathLengths.keySet())
			{
				ps.println(p + "\t"+pathLengths.get(p));
			}
			ps.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	public void load()
	{
		ic.load();
		probs = ic.getProbas();

		if(smartLinks)
			smartLinkUsers();
		else if(minProb > 0)
		{
			// Keeps only edges with probability at least minProb. Every source user stays as a key
			// even if all its edges are dropped.
			probs = new HashMap<String,HashMap<String, Double>>();
			for(String u : ic.getProbas().keySet())
			{
				probs.put(u, new HashMap<String, Double>());
				for(String v : ic.getProbas().get(u).keySet())
				{
					if(ic.getProba(u, v) >= minProb)
					{
						probs.get(u).put(v, ic.getProba(u, v));
					}
				}
			}
		}
	}
	
	private void smartLinkUsers() {
		
	}

	@Override
	public Set<String> getHidUsers() {
		return null;
	}

	@Override
	public String getmodelfile() {
		return ic.getModelFile()+"minPROB="+minProb;
	}


	/**
	 * Computes the most likely paths for all nodes from a single node by doing a Dijkstra.
	 * @param source
	 */
	private void computeShortestPaths(String source) {
		
		//Avoid to redo it 
		if(alreadyComputedShortPathSources.contains(source)) return; 
		
		//Initialisation
		HashMap<String, Double> dists = pathLengths;
		// Only users in User.users get a starting distance, so they must be loaded first.
		HashSet<String> usersLeftToExamine = new HashSet<String>();
		for(String u : User.users.keySet())
		{
			dists.put(source+";"+u, Double.POSITIVE_INFINITY);
			usersLeftToExamine.add(u);
		}
		dists.put(source+";"+source, 0d);
		
		//Dijkstra
		while(!usersLeftToExamine.isEmpty())
		{
			// With "<=" some user is always chosen, even when all remaining distances are
			// infinite, so every pass removes one user and the loop ends.
			String minUser = ""; //User in usersLeftoToExamine with minimum dist
			Double minDist = Double.POSITIVE_INFINITY; //Distance from the source to minUser.
			
			for(String u : usersLeftToExamine)
			{
				if(dists.get(source+";"+u) <= minDist)
				{
					minDist = dists.get(source+";"+u);
					minUser = u;
				}
			}
			usersLeftToExamine.remove(minUser);
			if(probs.containsKey(minUser))
			{
				for(String v : probs.get(minUser).keySet())
				{
					//The most likely path is the shortest one when edges are weighted by -log(proba)
					double alt;
					if(jordanMode) //In "jordan mode", every edge has length 1
					{
						alt = minDist+1;
					}
					else
						alt = minDist - Math.log(probs.get(minUser).get(v));
					if(alt < dists.get(source+";"+v))
					{
						dists.put(source+";"+v,alt);
					}
				}
			}
		}
		// The cache is never cleared, so lengths stay as computed even after jordanMode or probs
		// changes.
		alreadyComputedShortPathSources.add(source);
	}

	
	/**
	 * Fills pathLengths with one entry per pair of users.
	 */
	public void learn() {
		for(String u : User.users.keySet())
		{
			computeShortestPaths(u);
		}
	}

	@Override
	public String toString() {
		if(jordanMode) return "jordan__";
		return "ICsrcDet";
	}

	public static void main(String[] args)
	{
		ICSourceDetect sd = new ICSourceDetect("../Propagation4/sytaVia/ICmodel_step1_ratioInits-1.0_nbMaxInits-1_db-lastfm_songs_cascadesCol-cascades_1_start1_nbC-1/usersusers_1_linkThreshold1.0_contaMaxDelay-1_addNeg-0.0_unbiased-0.0_l1reg-1_lambdaReg-0.1_globalExtern-0.0_individualExtern-0.0",0.000001);
		sd.jordanMode = false;
		User.loadUsersFrom("lastfm_songs","users_1");
		sd.load();
		try {
			sd.computeCentralities("icCentrallast");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	



}
