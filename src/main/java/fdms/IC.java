/*
 * Loads information cascades from a text file, one cascade per line, written as user:time pairs
 * separated by semicolons. Each cascade is kept both as a user-to-time map and as a time-ordered
 * map of user sets. A second pass walks the ordered form to record, for each user, the users
 * infected strictly later with a random initial probability, the cascades where that happens,
 * co-occurrence counts and the cascades the user belongs to.
 */
package fdms;

import core.Env;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeMap;

public class IC {

	// IC probability 
	HashMap<String,HashMap<String, Double>> pij;
	
	// the network cascades
	ArrayList<HashMap<String, Double>> times;
	/**
	 * Per cascade, maps each infection time to the users infected then; the TreeMap keeps times
	 * ascending.
	 */
	ArrayList<TreeMap<Double,HashSet<String>>> episodes;
	
	/**
	 * pos[u][v] holds the indices of cascades where v is infected strictly after u.
	 */
	HashMap<String,HashMap<String, HashSet<Integer>>> pos;
	/**
	 * ensemble[u][v] is raised once for each pair of entries of u and v in the same cascade,
	 * whatever their order in time.
	 */
	HashMap<String,HashMap<String, Integer>> ensemble;
	/**
	 * Indices of the cascades each user appears in.
	 */
	HashMap<String,HashSet<Integer>> epusers;

	
	public IC(String filename)
	{
		String line;
		BufferedReader r=null;
		
	    pij=new HashMap<String,HashMap<String, Double>>();
	    times = new ArrayList<HashMap<String, Double>>();
	    episodes=new ArrayList<TreeMap<Double,HashSet<String>>>();
	    pos=new HashMap<String,HashMap<String, HashSet<Integer>>>();
	    ensemble=new HashMap<String,HashMap<String, Integer>>();
	    epusers=new HashMap<String,HashSet<Integer>>();
	    
	    
		
		try {
			r = new BufferedReader(new FileReader(filename));
			
			// first we read the cascades and build the dictionary episodes that, for each cascade, stores a set of couple (user, time)
			while ((line=r.readLine())!=null)
			{
				HashMap<String, Double> tt=new HashMap<String, Double>();
				TreeMap<Double,HashSet<String>> ep=new TreeMap<Double,HashSet<String>>();
				// A blank line, or a pair with no ':', makes l[1] fail, which aborts construction
				// with a RuntimeException.
				String[] s=line.split(";");
				for (int i=0;i<s.length;i++)
				{
					String[] l=s[i].split(":");
					Double t=Double.valueOf(l[1]);
				    tt.put(l[0], t);
				    HashSet<String> tep=ep.get(t);
				    if (tep==null)
				    {
				    	tep=new HashSet<String>();
				    	ep.put(t, tep);
				    }
				    tep.add(l[0]);
	
				}
				times.add(tt);
				episodes.add(ep);
			}
			
			// de là, on associe pour chaque utilisateur ses diffusions possibles et on initialise les probas d'infection	
			int id=0;
			for (TreeMap<Double,HashSet<String>> ep: episodes)
			{
				for (Double t : ep.keySet()) 
					for (String u : ep.get(t)) {
						HashMap<String, Double> piju = pij.get(u);
					    if (piju==null)
					    {
					    	piju=new HashMap<String,Double>();
					    	pij.put(u, piju);
					    }	
					    
						HashMap<String, HashSet<Integer>> posu = pos.get(u);
					    if (posu==null)
					    {
					    	posu=new HashMap<String, HashSet<Integer>>();
					    	pos.put(u, posu);
					    }
					    
					    HashMap<String,Integer> ensu = ensemble.get(u);
					    if (ensu==null)
					    {
					    	ensu=new HashMap<String,Integer>();
					    	ensemble.put(u, ensu);
					    }
					    
					    
					    HashSet<Integer> epuseru=epusers.get(u);
					    if (epuseru==null)
					    {
					    	epuseru=new HashSet<Integer>();
					    	epusers.put(u, epuseru);
					    }
					    
					    epuseru.add(id);
						
					    
						for (Double t2 : ep.keySet())
							for (String u2 : ep.get(t2))
							{
								// The comparison is strict, so users infected at the same time are
								// not linked. For a:1;b:2;c:2, a gets links to b and c, while b
								// and c get none.
								if (t2>t)
								{
									// A later occurrence of the same pair redraws and overwrites
									// the value, so pij[u] holds each successor once.
									piju.put(u2, Env.random());
									
									HashSet<Integer> c=posu.get(u2);
									if (c==null)
									{
										c=new HashSet<Integer>();
										posu.put(u2, c);
									}
									c.add(id);
								}
								if (!u2.equals(u))
								{
									Integer n=ensu.get(u2);

									if (n==null)
										n=0;
									
									ensu.put(u2, n+1);
								}
							}
					}

				// id advances once per cascade, so it matches the index in episodes and times.
				id++;
			}	
			
			
			// nb is the number of distinct (u, v) links.
			int nb=0;
			for (HashMap<String, Double> piju : pij.values())
				nb+=piju.size();
			
			System.out.println(nb+" liens charges");

			
			r.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		finally
		{
			if (r!=null)
				try { r.close(); } catch (IOException e) {}
		}
		
	
	
		
	}
	
	
	public void learn()
	{
		ArrayList<TreeMap<Double, HashSet<String>>> set=new ArrayList<TreeMap<Double, HashSet<String>>>();
		
		for (int i=0;i<100;i++)
		{
			
		}
	}
	
	public static void main(String[] args) {
		IC ic = new IC("C:/Users/user/svn/project/Gate/Cours/FDMS/2015/TME/TME3/cascades_train.txt");
		
		
		
	}
	

}
