/*
 * Measures how well source detectors rank the hidden participants of a cascade when only part of
 * it is shown. run loads test cascades and keeps each post with probability percentSeen. It then
 * passes the seen posts to every model's detect and drops the scores of seen users. The remaining
 * users are scored by mean average precision, by a rank correlation with the true infection times
 * and by precision at 10. Per-model averages over the cascades used are written to resfile.
 */
package simon.sourceDetect;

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

/**
 * 
 * This class gathers the necessary methods to test source detection models in a cascade completion setting.
 *
 */
public class EvalCascadeCompletion {
	
	
	/**
	 * Detectors in evaluation order; the score arrays in run are indexed by position in this list.
	 */
	private ArrayList<SourceDetectInterface> models;
	private String resfile;
	private String dB;
	private String cascades_col;
	private int step;
	private int nbCas;
	private int minSize;
	/**
	 * Probability that a post is shown to the detectors; for example, 0.8 shows about four posts
	 * in five.
	 */
	private Double percentSeen;
	
	
	public EvalCascadeCompletion(ArrayList<SourceDetectInterface> models,Double percentSeen, String resfile,String dB,String cascades_col, int step, int nbCas, int minSize)
	{
		this.models=models;
		this.resfile=resfile;
		this.dB=dB;
		this.cascades_col=cascades_col;
		this.step=step;
		this.nbCas=nbCas;
		this.minSize=minSize;
		this.percentSeen=percentSeen;
		
	}
	
	/**
	 * Pairwise rank correlation, in [-1, 1], between the score ranking and the true infection
	 * order. Every infected user gets a rank, with Double.MIN_VALUE used when the user has no
	 * score.
	 */
	private double computeRankCor(HashMap<String, Double> scores, HashMap<String, Long> times)
	{
		HashMap<String, Double> scores2=new HashMap<String, Double>();
		for(String u:times.keySet())
		{
			scores2.put(u, scores.containsKey(u)?scores.get(u):Double.MIN_VALUE);
		}
		ArrayList<Entry<String, Double>> set=new ArrayList<Entry<String, Double>>(scores2.entrySet());
		Collections.sort(set, new entryComp());
		HashMap<String, Integer> ranks=new HashMap<String, Integer>();
		int rank=0;
		for(int i=0;i<set.size();i++)
		{
			ranks.put(set.get(i).getKey(),i);
		}
		
		// Ground truth is ordered by infection time with entryCompLong(1). Each pair (e before f)
		// agrees when e is also ranked before f.
		ArrayList<Entry<String, Long>> setground=new ArrayList<Entry<String, Long>>(times.entrySet());
		Collections.sort(setground, new entryCompLong(1));	
		
		int n=setground.size();
		int i=0;
		int nbOk=0;
		
		for(Entry<String, Long> e:setground)
		{
			i++;
			for(Entry<String, Long> f:setground.subList(i, n))
			{
				if (ranks.get(e.getKey())<ranks.get(f.getKey()))
				{
					nbOk++;
				}
			}
		}
		n=n*(n-1)/2;
		
		// With nbOk agreeing pairs out of n, this gives (agreeing minus disagreeing) divided by n.
		// For example, 3 users with every pair agreeing give nbOk=3, n=3 and a result of 1.
		return (2*nbOk-n)/(double)n;
	}
	
	/**
	 * Average precision: at each relevant user's position i, adds the hits so far divided by i,
	 * then divides by the number of relevant users, so relevant users never scored count as zero.
	 * For example, truth {a,b} ranked a, x, b gives (1 + 2/3)/2 ≈ 0.83.
	 */
	private double computeMap(HashMap<String, Double> scores, HashSet<String> truth)
	{
		ArrayList<Entry<String, Double>> set=new ArrayList<Entry<String, Double>>(scores.entrySet());
		Collections.sort(set, new entryComp());
		int i=0;
		int p=0;
		double res=0;
		for(Entry<String, Double> e:set)
		{
			i++;
			if (truth.contains(e.getKey()))
			{
				p++;
				res+=p/(double)i;
			}
		}
		return res/(double)truth.size();
	}
	
	
	private double computePrecisionK(HashMap<String, Double> scores, HashSet<String> truth, int K)
	{
		ArrayList<Entry<String, Double>> set=new ArrayList<Entry<String, Double>>(scores.entrySet());
		Collections.sort(set, new entryComp());
		int i=0;
		int p=0;
		for(Entry<String, Double> e:set)
		{
			i++;
			if (truth.contains(e.getKey()))
			{
				p++;
			}
			if (i>=K)
			{
				break;
			}
		}
		// Dividing by min(i, K) makes lists shorter than K use their own length. For example, 4
		// scored users with 2 relevant and K=10 give 0.5.
		double n=(double) Math.min(i, K);
		return p/n;
	}
	
	public void run() throws IOException
   {
		  System.out.println("Starting");
		  // The last loader argument is nbCas·2^(minSize−2); for example, nbCas 200 and minSize 10
		  // give 51200.
		  PropagationStructLoader psl=new PropagationStructLoader(dB, cascades_col, step, 1, 1, 1, nbCas*(int)Math.pow(2, minSize-2));
		  HashMap<Integer, PropagationStruct> cascades_test=psl.getCascades();
		  double nbEffectiveCas=0;
	  	  File file = new File(resfile);
	  	  File dir = file.getParentFile();
	  	  if (dir != null) {dir.mkdirs();}
		  PrintStream p = new PrintStream(file);
		  try {
		  double [] maps=new double[models.size()];
		  double [] rkcs=new double[models.size()];
		  double [] pk10s=new double[models.size()];
		  for(int ic:cascades_test.keySet())
		  {
			 
			 // Cascades with fewer infected users than minSize are skipped and are not counted.
			 if (cascades_test.get(ic).getInfectionTimes().size()<minSize)
			 {
				 continue;
			 }
			 PropagationStruct ps=cascades_test.get(ic);
			 HashSet<Post> posts=new HashSet<Post>();
			 HashSet<String> usersSeen=new HashSet<String>();
			 HashSet<String> usersToFind=new HashSet<String>();
			 for(Post p1:ps.getCascade().getPosts())
			 {
				 // Each post is seen or hidden independently, so results vary between runs. A user
				 // with posts on both sides ends up in both sets.
				 if (Math.random()<this.percentSeen)
				 {
					 posts.add(p1);
					 usersSeen.add(p1.getOwner().getName());	
				 }else
				 {
					 usersToFind.add(p1.getOwner().getName());
				 }
			 }
			 
			 // A cascade is used only if at least one user is seen and at least one is left to
			 // find.
			 if (usersSeen.size()<1 || usersToFind.size()==0)
			 {
				 continue;
			 }
			 
			 nbEffectiveCas++;
			 // The detectors get only the seen posts, rebuilt as an artificial cascade.
			 SourceDetectStructure sds=new SourceDetectStructure(new PropagationStruct(new ArtificialCascade(0,"", posts, new HashMap<Integer, Double>()), step, 1), null);
			 System.out.println("Testing cascades "+nbEffectiveCas);
			 int i=0;
			 for(SourceDetectInterface mod:models)
			{
				mod.detect(sds);
				for(String u:usersSeen)
				{
					// Seen users are removed so that only unseen users are ranked by the three
					// measures.
					sds.getSourcesScores().remove(u);
				}
				
				double map=computeMap(sds.getSourcesScores(),usersToFind);
				double rkc=computeRankCor(sds.getSourcesScores(), ps.getInfectionTimes());
				double pk10=computePrecisionK(sds.getSourcesScores(), usersToFind, 10);
				
				maps[i]+=map;
				rkcs[i]+=rkc;
				pk10s[i]+=pk10;
				i++;
			}
			 // Stops once nbCas cascades have been evaluated, even if more were loaded.
			 if (nbEffectiveCas>=nbCas)
			 {
				 break;
			 }
		 }
		  
		  int i=0;
		  for(SourceDetectInterface mod:models)
		  {
			  // The output lists each model's file, then the setting, then one tab-separated line
			  // per model: its name, mean MAP, mean rank correlation and mean precision at 10.
			  p.println(mod.getmodelfile());
		  }
		  p.println(dB+" "+cascades_col+" "+percentSeen+" seen of minSize "+minSize);
		  for(SourceDetectInterface mod:models)
		  {
			  p.println(mod+"\t"+maps[i]/nbEffectiveCas+"\t"+rkcs[i]/nbEffectiveCas+"\t"+pk10s[i]/nbEffectiveCas);
			  i++;
		  }
		  } finally { p.close(); }
	   }


	/**
	 * Evaluates two barycentric detectors and the apriori detector on 200 cascades of at least 10
	 * users, with 80% of posts seen. Users are split into observed and hidden by the parity of
	 * their name length.
	 */
	public static void main(String []args) throws IOException {
		String DB="lastfm_songs";
		String C="cascades_2";
		String C2="cascades_1";
		String U="users_3";
		String model="sourceDetectModels/wsdmbarymodellastfm_songscascades_1_allHidTru_allSourcefalse_pFLearn0.0+_dPtrue_seqfalse_usSlctModefalse_usSlctL0.1usSlctNormfalse_complfalse_complTfalse_nbDim30";
		String modelbis = model;
		String model2="sourceDetectModels/nllastfm_songs_cascades_1_partial_10000_minSize_2_1_users_5_orientedtrue_myLearnfalse";
		String model3="sourceDetectModels/apriorilastfm_songscascades_1_partial_100_minSize_5unsureSource_1allHiddentrue";
		int minSizeTest=10;
		double percent=0.8;
		boolean useJacq=false;
		boolean bcComplete=true;
		
		

		int nbU = 0;
		HashSet<String> obs = new HashSet<String>();
		HashSet<String> hid = new HashSet<String>();
		User.reinitUsers();
		User.loadUsersFrom(DB, U);
		for (String u : User.users.keySet()) {
			if (u.length() % 2 == 0) {

				obs.add(u);
				System.out.println("adding "+u+" to obs");
			} else {
				hid.add(u);
				System.out.println("adding "+u+" to hid");
			}
			nbU++;
		}
		BarySourceDetect bc=new BarySourceDetect(20, true, true, true, true, 0, obs, hid, 0.1, 1, 1, true, false, false, 0, false, 0, model);
		BarySourceDetect bc2=new BarySourceDetect(20, true, true, true, true, 0, obs, hid, 0.1, 1, 1, true, false, false, 0, false, 0, modelbis);
		AprioriSourceDetect ap=new AprioriSourceDetect(obs, hid, true, model3);
		
		bc.completeMode=bcComplete;
		
		NaiveLinkSourceDetect nlsd=new NaiveLinkSourceDetect(obs, hid, true, model2);
		nlsd.computeJacquard=useJacq;
		
		NaiveLinkSourceDetect nlsd2=new NaiveLinkSourceDetect(obs, hid, true, model2);
		nlsd2.computeJacquard=useJacq;
		nlsd2.completeMode=true;

		
		HashMap<SourceDetectInterface,Double> modmx=new HashMap<SourceDetectInterface,Double>();
		modmx.put(bc, 1.0);
		modmx.put(ap, 1.0);
		
		
		MixedSourceDetect msd=new MixedSourceDetect(modmx,1.0);
		// Models must be loaded here, before run calls detect on them.
		ap.load();
		bc.load();
		bc2.load();
		bc.orderLearn=false;

		nlsd.load();
		nlsd2.load();
		ArrayList<SourceDetectInterface> a=new ArrayList<SourceDetectInterface>();
		a.add(bc);
		a.add(bc2);
		a.add(ap);
		
		ArrayList<Measure> m=new ArrayList<Measure>();
		m.add(new TopKmeasure(1));
		m.add(new TopKmeasure(3));
		m.add(new TopKmeasure(5));
		m.add(new TopKmeasure(10));
		m.add(new TopKmeasure(20));
		m.add(new TopKmeasure(100));
		m.add(new TopKmeasure(200));
		m.add(new MeanRank());
		
		EvalCascadeCompletion ev=new EvalCascadeCompletion(a,percent, "temprescc2"+DB, DB, C, 1, 200, minSizeTest);
		
		ev.run();
	}

	
	
	
	

}
