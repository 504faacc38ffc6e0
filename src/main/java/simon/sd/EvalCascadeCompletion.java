/*
 * Measures how well source detectors recover the hidden part of a cascade. run loads test
 * cascades, keeps each post of a large enough cascade with probability percentSeen, builds an
 * artificial cascade from the kept posts and lets every model score users on it. Scores of seen
 * users are removed, then mean average precision over the hidden users, pairwise rank agreement
 * with the true infection order and precision at 10 are summed per model and averaged over the
 * cascades actually used. Hiding uses Math.random, so repeated runs differ.
 */
package simon.sd;

import cascades.ArtificialCascade;

import core.Post;
import core.User;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map.Entry;

import sytaVia.PropagationStruct;
import sytaVia.PropagationStructLoader;

public class EvalCascadeCompletion {
	private ArrayList<SourceDetectInterface> models;
	private String resfile;
	private String dB;
	private String cascades_col;
	private int step;
	private int nbCas;
	private int minSize;
	private Double percentSeen;
	
	
	public EvalCascadeCompletion(ArrayList<SourceDetectInterface> models,Double percentSeen,String resfile, String dB, String cascades_col,int step,int nbCas,int minSize){
		this.models=models;
		this.resfile=resfile;
		this.dB=dB;
		this.cascades_col=cascades_col;
		this.step=step;
		this.nbCas=nbCas;
		this.minSize=minSize;
		this.percentSeen=percentSeen;
		
	}
	
	// pairwise rank agreement between the score ranking and the true infection order, in [-1,1]
	private double computeRankCor(HashMap<String,Double> scores,HashMap<String,Long> times){
		HashMap<String,Double> scores2 = new HashMap<String,Double>();
		for(String u: times.keySet()){
			// Truth users with no score get Double.MIN_VALUE, the smallest positive double, so
			// every truth user has a rank and the lookups below never miss.
			scores2.put(u, scores.containsKey(u)?scores.get(u):Double.MIN_VALUE);
		}
		
		ArrayList<Entry<String,Double>> set = new ArrayList<Entry<String,Double>>(scores2.entrySet());
		Collections.sort(set,new entryComp());
		HashMap<String,Integer> ranks = new HashMap<String,Integer>();
		int rank = 0;
		for(int i = 0 ; i< set.size();i++){
			ranks.put(set.get(i).getKey(), i);
		}
		
		ArrayList<Entry<String,Long>> setground = new ArrayList<Entry<String,Long>>(times.entrySet());
		Collections.sort(setground,new entryCompLong(1));
		
		int n = setground.size();
		
		int i = 0;
		int nbOk=0;
		for(Entry<String,Long> e: setground){
			i++;
			// Counts pairs where the earlier user in the true order also holds the lower position
			// in the sorted scores.
			for(Entry<String,Long> f: setground.subList(i, n)){
				if(ranks.get(e.getKey())<ranks.get(f.getKey())){
					nbOk++;
				}
			}
		}
		
		n=n*(n-1)/2;
		
		// With P = n(n-1)/2 pairs the result is (2*nbOk-P)/P: for 3 users, all 3 pairs in order
		// gives 1, none gives -1; fewer than two users gives NaN.
		return (double)(2*nbOk-n)/n;
		
	}
	
	
	private double computeMap(HashMap<String,Double> scores,HashSet<String> truth){
		ArrayList<Entry<String,Double>> set = new ArrayList<Entry<String,Double>>(scores.entrySet());
		Collections.sort(set,new entryComp());
		
		int i = 0;
		int p=0;
		double res=0;
		
		// Sums precision at each position holding a hidden user, then divides by the number of
		// hidden users; e.g. truth {a,b}, ranking a,x,b gives (1/1+2/3)/2 ≈ 0.83, and truth users
		// with no score only lower it.
		for(Entry<String,Double> e: set){
			i++;
			if(truth.contains(e.getKey())){
				p++;
				res+=(double)p/i;
			}
		}
		res/=truth.size();
		return res;
	}
	
	private double computePrecisionK(HashMap<String,Double> scores,HashSet<String> truth, int K){
		ArrayList<Entry<String,Double>> set = new ArrayList<Entry<String,Double>>(scores.entrySet());
		Collections.sort(set,new entryComp());
		
		int i = 0;
		int p=0;
		
		for(Entry<String,Double> e: set){
			i++;
			if(truth.contains(e.getKey())){
				p++;
			}
			if(i>=K)break;
		}
		// Divides by the number of entries examined when fewer than K were scored, e.g. 4 scores
		// with 2 hits gives 0.5 at K=10; an empty map gives NaN.
		double n = Math.min(i,K);
		return p/n;
	}

	
	public void run() throws IOException{
		
		System.out.println("Starting");
		// The load limit grows with minSize, e.g. 200 cascades and minSize 10 allow 200*2^8 =
		// 51200, as smaller cascades are skipped below.
		PropagationStructLoader psl = new PropagationStructLoader(dB,cascades_col,  step, 1., 1, 1, nbCas*(int)Math.pow(2, minSize-2));
		
		HashMap<Integer,PropagationStruct> cascades_test = psl.getCascades();
		
		double nbEffectiveCas = 0.;
		
		File file = new File(resfile);
		File dir = file.getParentFile();
		if(dir != null)
			dir.mkdirs();
		PrintStream p = new PrintStream(file);
		try{
		double [] maps = new double[models.size()];
		double [] rkcs= new double[models.size()];
		double [] pk10s= new double[models.size()];
		
		for(Integer ic : cascades_test.keySet()){
			if(cascades_test.get(ic).getInfectionTimes().size()<minSize)continue;
			PropagationStruct ps = cascades_test.get(ic);
			HashSet<Post> posts = new HashSet<Post>();
			HashSet<String> usersSeen = new HashSet<String>();
			HashSet<String> usersToFind = new HashSet<String>();
			
			// randomly hide part of the cascade; the hidden users must be recovered
			for(Post p1 : ps.getCascade().getPosts()){
				if(Math.random()<percentSeen){
					posts.add(p1);
					usersSeen.add(p1.getOwner().getName());
				}
				else{
					usersToFind.add(p1.getOwner().getName());
				}
			}
			// Skips cascades where nothing was kept or nothing hidden; detectors need observations
			// and computeMap divides by the hidden count.
			if(usersSeen.size()<1 ||usersToFind.size() == 0) continue;
			nbEffectiveCas++;
			// Only kept posts reach the detectors; the original cascade's infection times stay as
			// ground truth.
			SourceDetectStructure sds = new SourceDetectStructure(new PropagationStruct(new ArtificialCascade(0,"", posts, new HashMap<Integer,Double>()),step,1),null);
			
			System.out.println("Testing cascades "+nbEffectiveCas);
			int i =0;
			for(SourceDetectInterface mod: models){
				mod.detect(sds);
				
				// Seen users are dropped from the scores so the metrics rank only candidates for
				// the hidden users.
				for(String u : usersSeen)
				{
					sds.getSourcesScores().remove(u);
				}
				double map = computeMap(sds.getSourcesScores() , usersToFind);
				double rkc = computeRankCor(sds.getSourcesScores(),ps.getInfectionTimes());
				double pk10 = computePrecisionK(sds.getSourcesScores(),usersToFind,10);
				
				maps[i]+= map;
				rkcs[i]+=rkc;
				pk10s[i]+=pk10;
				i++;
			}
			
			// nbEffectiveCas counts only cascades that passed both filters; the averages below
			// divide by it, so zero used cascades gives NaN.
			if(nbEffectiveCas>=nbCas)break;
		}
		int i = 0;
		for(SourceDetectInterface mod:models){
			p.println(mod.getmodelfile());
		}
		p.println(dB+" "+cascades_col+" "+percentSeen+" seen of minSize "+minSize);
		// i indexes the sums in the order the models were scored, giving one tab-separated line of
		// name, MAP, rank agreement and precision at 10 per model.
		for(SourceDetectInterface mod: models){
			p.println(mod+"\t"+ (maps[i]/nbEffectiveCas) +"\t"+
					(rkcs[i]/nbEffectiveCas) +"\t"+
					(pk10s[i]/nbEffectiveCas));
			i++;
		}
		} finally {
			p.close();
		}
	
	}

	
	public static void main(String [] args) throws IOException{
		String DB = "lastfm_songs";
		String C = "cascades_2";
		String C2 = "cascades_1";
		String U  = "users_3";
		String model;
		String modelbis;
		String model2;
		String model3;
		
		model="sourceDetectModels/wsdmbarymodellastfm_songscascades_1_allHidTru_allSourcefalse_pFLearn0.0+_dPtrue_seqfalse_usSlctModefalse_usSlctL0.1usSlctNormfalse_complfalse_complTfalse_nbDim30";
		modelbis = model;
		model2 = "sourceDetectModels/nl"+DB+"_"+C2+"_partial_10000_minSize_2_1_users_5_orientedtrue_myLearnfalse";
		model3 = "sourceDetectModels/apriorilastfm_songscascades_1_partial_100_minSize_5unsureSource_1allHiddentrue";
		
		int minSizeTest = 10;
		double percent = 0.8;
		boolean useJacq=false;
		
		boolean bcComplete = true;
		
		
		int nbU = 0;
		HashSet<String> obs = new HashSet<String>();
		HashSet<String> hid = new HashSet<String>();
		User.reinitUsers();
		User.loadUsersFrom(DB, U);
		for(String u : User.users.keySet()){
			if(u.length()%2==0)
			{
				obs.add(u);
				System.out.println("adding "+u+" to obs");
			}
				
			else{
				hid.add(u);
				System.out.println("adding "+u+" to hid");
			}
			nbU++;
		}
		
		BarySourceDetect bc = new BarySourceDetect(20,true,true,true,true,0.,obs,hid,0.1,1.,1.,true,false,false,0.,false,0,model);
		BarySourceDetect bc2 = new BarySourceDetect(20,true,true,true,true,0.,obs,hid,0.1,1.,1.,true,false,false,0.,false,0,modelbis);
		AprioriSourceDetect ap = new AprioriSourceDetect(obs, hid, true, model3);
		
		// Only bc is switched to complete mode; bc2 reads the same model file without this
		// setting.
		bc.completeMode = bcComplete;
		NaiveLinkSourceDetect nlsd = new NaiveLinkSourceDetect(obs, hid,true,model2);
		nlsd.computeJacquard = useJacq;
		NaiveLinkSourceDetect nlsd2 = new NaiveLinkSourceDetect(obs, hid,true,model2);
		nlsd2.computeJacquard = useJacq;
		nlsd2.completeMode = true;
		HashMap<SourceDetectInterface,Double> modmx= new HashMap<SourceDetectInterface,Double>();
		modmx.put(bc, 1.);
		modmx.put(ap, 1.);
		MixedSourceDetect msd  = new MixedSourceDetect(modmx,1.);
		
		
		ap.load();
		bc.load();
		bc2.load();
		bc.orderLearn=false;
		nlsd.load();
		nlsd2.load();

		// Only bc, bc2 and ap are evaluated, in this order, which is also the row order in the
		// result file.
		ArrayList<SourceDetectInterface> a = new ArrayList<SourceDetectInterface>();
		a.add(bc);
		a.add(bc2);
		a.add(ap);
		ArrayList<Measure> m = new ArrayList<Measure>();
		m.add(new TopKmeasure(1));
		m.add(new TopKmeasure(3));
		m.add(new TopKmeasure(5));
		
		m.add(new TopKmeasure(10));
		m.add(new TopKmeasure(20));
		m.add(new TopKmeasure(100));
		m.add(new TopKmeasure(200));
		m.add(new MeanRank());
		

		EvalCascadeCompletion ev;
		// 80% of posts kept, test cascades of at least 10 infections, step 1, stopping after 200
		// used cascades.
		ev = new EvalCascadeCompletion(a, percent,"temprescc2"+DB,DB,C,1,200,minSizeTest);
		ev.run();
	}
}
