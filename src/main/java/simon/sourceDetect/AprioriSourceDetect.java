/*
 * Learns, for each candidate source user, how many training cascades that user started, and uses
 * those counts as source scores. learn fills the counts from a PropagationStructLoader, and save
 * and load move them to and from a tab-separated file at model_file. detect reads the observed
 * infection times from a SourceDetectStructure and writes the scores back into it. Either learn or
 * load must run before detect. allHiddenMode decides whether observed users are candidates too.
 */
package simon.sourceDetect;

import core.Structure;
import core.User;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import sytaVia.PropagationStruct;
import sytaVia.PropagationStructLoader;

public class AprioriSourceDetect implements SourceDetectInterface{
	
	/**
	 * Maps each candidate user to the count of cascades that user started; learn or load fills it.
	 */
	private HashMap<String, Double> apriori;
	private HashSet<String> obs;
	private HashSet<String> hid;
	private String model_file;
	/**
	 * When true, observed users are candidates as well, both when counting and when scoring.
	 */
	private boolean allHiddenMode;
	

	public AprioriSourceDetect(HashSet<String> obs, HashSet<String> hid, String model_file) {
		this(obs, hid, false, model_file);
	}
	
	public AprioriSourceDetect(HashSet<String> obs, HashSet<String> hid, boolean allHidden, String model_file) {
		apriori=new HashMap<String, Double>();
		this.obs=obs;
		this.hid=hid;
		this.model_file=model_file;
		allHiddenMode=allHidden;
	}

	public void save() throws IOException
	{
		File file = new File(model_file);
		File dir = file.getParentFile();
		// Creates missing parent directories so the PrintStream can open the file.
		if (dir != null) {dir.mkdirs();}
		PrintStream p = new PrintStream(file);
		
		for(String u:apriori.keySet())
		{
			// Writes one line per user, with the name and count separated by a tab, which is the
			// format load parses.
			p.println(u+"\t"+apriori.get(u));
		}	
		p.close();
	}
	
	public void load() throws IOException
	{
		File file=new File(model_file);
		BufferedReader f=new BufferedReader(new FileReader(file));
		int nbpar=0;
		String s=f.readLine();
		// Reading stops at end of file or at the first empty line; entries are added to the map
		// without clearing it first.
		while(s!=null && !s.isEmpty())
		{
			String []t=s.split("\t");
			apriori.put(t[0], Double.parseDouble(t[1]));
			s=f.readLine();
		}
		f.close();
	}


	@Override
	public void detect(Structure s) {
        SourceDetectStructure sds = (SourceDetectStructure) s;
		HashMap<String, Double> times = sds.getObsTimes();
		// Earliest observed infection time; it stays Double.MAX_VALUE when nothing is observed, so
		// then no observed user matches it.
		double minTime=Double.MAX_VALUE;
		for(String u:times.keySet())
		{
			minTime=Math.min(minTime,times.get(u));
		}
		HashMap<String, Double> scores=new HashMap<String, Double>();
		if (allHiddenMode)
		{
			for(String u : apriori.keySet())
			{
				// A candidate is scored if it was not observed, or if it was observed at the
				// earliest time. For example, observed times {a:2, b:5} keep a and drop b.
				if (!times.containsKey(u) || times.get(u)==minTime)
				{
					scores.put(u, apriori.get(u));
					if (times.containsKey(u) && times.get(u)==minTime)
					{
						scores.put(u, apriori.get(u)*1.0);
					}
				}
			}
		}else
		{
			// Only the hidden users are scored here, each with its learned count.
			for(String hidden: hid)
			{
				scores.put(hidden, apriori.get(hidden));
			}
		}
		
        sds.setSourcesScores(scores);
	}



	public void learn(PropagationStructLoader ploader) {
		HashMap<Integer,PropagationStruct> trainCascades = ploader.getCascades();
		// Every candidate starts at zero, so users who never started a training cascade still get
		// a score.
		for (String u:hid)
		{
			apriori.put(u,0.0);
		}
		if (allHiddenMode)
		{
			for (String u:obs)
			{
				apriori.put(u,0.0);
			}
		}
		for (int i:trainCascades.keySet())
		{
			PropagationStruct ps=trainCascades.get(i);
			// The first entry of the cascade's initial list counts as its source, and users
			// outside the candidate set are ignored. For example, three cascades started by "a"
			// give a=3.0.
			String s=ps.getArrayInit().get(0);
			if (apriori.containsKey(s))
			{
				apriori.put(s, apriori.get(s)+1);
			}
		}
		
	}

	@Override
	public String toString()
	{
		return "Apriori";
	}

	@Override
	public Set<String> getObsUsers() {
		// Returns a copy, so callers cannot change this detector's sets.
		return new HashSet<String>(obs);
	}

	@Override
	public Set<String> getHidUsers() {
		return new HashSet<String>(hid);
	}
	
	public static void main(String []args)
	{
		String DB="weibo";
		String C="cascades_1_partial_100_minSize_10unsureSource_3";
		String C2="cascades_2_partial_100_minSize_10_6";
		String U="users_7";
		boolean allHiddenMode=true;
		PropagationStructLoader ploader=new PropagationStructLoader(DB, C, 1, 1.0, 1, 1, 20000);
		HashSet<String> obs=new HashSet<String>();
		HashSet<String> hid=new HashSet<String>();
		
		User.reinitUsers();
		User.loadUsersFrom(DB, U);
		
		int totreussi=0;
		int totrate=0;
		int nbU=0;
		for(String u: User.users.keySet()) {
			// Users are split by the parity of their name length: "12" goes to obs and "123" goes
			// to hid.
			if (u.length() % 2 == 0) {

				obs.add(u);
				System.out.println("adding "+u+" to obs");
			} else {
				hid.add(u);
				System.out.println("adding "+u+" to hid");
			}
			nbU++;
		}
		// The model path encodes the database, the cascade collection and the mode; learning must
		// come before save.
		AprioriSourceDetect bc=new AprioriSourceDetect(obs, hid, allHiddenMode, "sourceDetectModels/apriori"+DB+C+"allHidden"+allHiddenMode);
		bc.learn(ploader);
		try {
			bc.save();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public String getmodelfile() {
		return model_file;
	}
	
	
}
