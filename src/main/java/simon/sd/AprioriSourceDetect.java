/*
 * Ranks candidate source users by a prior: the number of training cascades each one initiated.
 * learn seeds a zero count for every hidden user, and in all-hidden mode for every observed user
 * too, then adds one per cascade whose first initiator is already a key. save writes the counts to
 * model_file as user-tab-count lines and load reads them back into the same map. detect only reads
 * that map, so learn or load must run first or no score is produced.
 */
package simon.sd;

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
	 * Per-user initiator counts; the only model state, shared by learn, save, load and detect.
	 */
	private HashMap<String,Double> apriori = new HashMap<String,Double>();
	private HashSet<String> obs;
	private HashSet<String> hid;
	private String model_file;
	private boolean allHiddenMode;
	
	public AprioriSourceDetect(HashSet<String> obs,HashSet<String> hid,String model_file){
		this(obs, hid, false, model_file);
	}
	public AprioriSourceDetect(HashSet<String> obs,HashSet<String> hid,boolean allHidden,String model_file){
		this.obs=obs;
		this.hid=hid;
		this.model_file=model_file;
		this.allHiddenMode=allHidden;
	}

	public void save() throws IOException{
		File file = new File(model_file);
		File dir = file.getParentFile();
		if(dir != null)
			dir.mkdirs();
		PrintStream p = new PrintStream(file);
		
		// Line order follows the map's iteration order, which is unspecified; load does not depend
		// on it.
		for(String u: apriori.keySet()){
			p.println(u+"\t"+apriori.get(u));
		}
		p.close();
	}
	public void load() throws IOException{
		File file = new File(model_file);
		BufferedReader f = new BufferedReader(new FileReader(file));
		int nbpar = 0;
		String s = f.readLine();
		
		// Reading stops at end of file or at the first empty line; each line needs a tab followed
		// by a parseable number, and a repeated user keeps its last value.
		while(!"".equals(s) && s!=null){
			String[] t = s.split("\t");
			apriori.put(t[0],Double.parseDouble(t[1]));
			s = f.readLine();
		}

		f.close();
	}

	@Override
	public void detect(Structure s) {
		SourceDetectStructure sds = (SourceDetectStructure)s;
		HashMap<String,Double> times = sds.getObsTimes();
		
		// Earliest observed infection time; with no observations every counted user is unobserved
		// and kept below.
		double minTime = Double.MAX_VALUE;
		for(String u: times.keySet()){
			minTime=Math.min(minTime, times.get(u));
		}
		
		HashMap<String,Double> scores = new HashMap<String,Double>();
		if(allHiddenMode){
			// observed users are only candidates if they were infected first
			for(String u:apriori.keySet()){
				// Keeps unobserved users plus observed users at the earliest time, e.g. times
				// {a:3, b:5} keeps a, drops b, and keeps every unobserved user.
				if(!times.containsKey(u) || times.get(u)==minTime){
					scores.put(u,apriori.get(u));
					if(times.containsKey(u) && times.get(u)==minTime){
						scores.put(u,apriori.get(u)*1.0 );
					}
				}
			}
		}else{
			for(String hidden : hid){
				// A hidden user absent from the counts gets a null score.
				scores.put(hidden, apriori.get(hidden));
			}
		}
		sds.setSourcesScores(scores);
		
	}
	public void learn(PropagationStructLoader ploader) {
		HashMap<Integer,PropagationStruct> trainCascades = ploader.getCascades();
		
		for(String u : hid)
			apriori.put(u, 0.0);
		if(allHiddenMode)
			for(String u : obs)
				apriori.put(u, 0.0);
		
		// count how often each user is the initiator of a training cascade
		for(int i : trainCascades.keySet()){		
			PropagationStruct ps = trainCascades.get(i);
			String s = ps.getArrayInit().get(0);
			// Initiators not seeded above are skipped, so the model covers only the given user
			// sets.
			if(apriori.containsKey(s))
				apriori.put(s,apriori.get(s)+1.0);
		}
		
	}
	public String toString(){
		return "Apriori";
	}
	@Override
	public Set<String> getObsUsers() {
		return new HashSet<String>(obs);
	}
	@Override
	public Set<String> getHidUsers() {
		return new HashSet<String>(hid);
	}
	
	
	public static void main(String [] args){
		
		String DB = "lastfm_songs";
		String C = "cascades_1_partial_100_minSize_5unsureSource_1";
		String C2 = "cascades_3";
		String U  = "users_1";
		final boolean allHiddenMode = true;
		
		PropagationStructLoader ploader = new PropagationStructLoader(DB, C, 1, 1, 1, 1, 200000);
		
		HashSet<String> obs = new HashSet<String>();
		HashSet<String> hid = new HashSet<String>();
		
		User.reinitUsers();
		User.loadUsersFrom(DB, U);
		
		int totreussi = 0;
		int totrate = 0;
		int nbU = 0;
		
		
		for(String u:User.users.keySet()){
			// Users split by parity of name length: even goes to observed, odd to hidden.
			if(u.length()%2==0){
				obs.add(u);
				System.out.println("adding "+u+" to obs");
			}
			else{
				hid.add(u);
				System.out.println("adding "+u+" to hid");
			}
			nbU++;
		}
		
		AprioriSourceDetect bc = new AprioriSourceDetect(obs,hid,allHiddenMode,"sourceDetectModels/apriori"+DB+C+"allHidden"+allHiddenMode);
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
