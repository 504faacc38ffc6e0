/*
 * A linear-threshold propagation model. learn sets an integer threshold for each user from
 * training cascades, based on how many of the user's predecessors were infected before it. save
 * and load persist the thresholds as tab-separated lines, and the neighbour sets are rebuilt from
 * User links. infer spreads an infection in rounds: a user is infected once enough predecessors
 * from earlier rounds are infected, and each user is scored 1/round. main learns on one cascade
 * collection, evaluates on another, then saves.
 */
package simon.sytaVia;

import core.Structure;
import core.User;

import experiments.EvalDiffusion;
import experiments.EvalPropagationModelConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;

import sytaVia.PropagationModel;
import sytaVia.PropagationStruct;
import sytaVia.PropagationStructLoader;

public class LT implements PropagationModel {

	private HashMap<String,Integer> thresholds;
	private String modelfile;
	private HashMap<String,Set<String>> predecesseurs=new HashMap<String,Set<String>> ();
	private HashMap<String,Set<String>> successeurs=new HashMap<String,Set<String>> ();
	private String userscol,db;
	
	public LT(String model) {
		super();
		this.modelfile=model;
	}
	
	/**
	 * Also stores each user's predecessor and successor sets, which infer needs; load takes them
	 * again from the links loaded in User.
	 */
	public void learn(PropagationStructLoader ploader,String usersDb,String usersCollection){
		//Learns a threshold for each user from the cascades
		thresholds=new HashMap<String,Integer>();
		User.loadUsersFrom(usersDb, usersCollection);
		User.loadAllLinksFrom(usersDb, usersCollection);
		HashMap<Integer, PropagationStruct> cascades=ploader.getCascades();
		
		int nbUsersDone=0;
		for(String u:User.users.keySet()){
			System.out.println("Processing user "+nbUsersDone+" / "+User.users.size());
			nbUsersDone++;
			Set<String> pred=User.users.get(u).getPredecesseurs().keySet();
			int N=pred.size();
			// Indexed by the number of predecessors infected before the user, from 0 to N.
			int []inCas=new int[N+1];
			int[] outCas=new int[N+1];
			int[] lossVal=new int[N+1];
			predecesseurs.put(u, new HashSet<String>(User.users.get(u).getPredecesseurs().keySet()));
			successeurs.put(u, new HashSet<String>(User.users.get(u).getSuccesseurs().keySet()));
			for(Integer i:cascades.keySet()){
				HashMap<String,Long> p=cascades.get(i).getInfectionTimes();
				long t;
				// If the user is absent from the cascade, t is MAX_VALUE, so every predecessor in
				// the cascade counts.
				if(p.containsKey(u))t=p.get(u);
				else t=Long.MAX_VALUE;
				int nbBefore=0;
				// The strict < means predecessors infected at the same time as u do not count.
				for(String v:p.keySet())
					if(p.get(v)<t && pred.contains(v))nbBefore++;
				// inCas[k] counts cascades where u was infected after k predecessors, and
				// outCas[k] counts cascades where u stayed uninfected with k predecessors
				// infected.
				if(p.containsKey(u))inCas[nbBefore]++;
				else outCas[nbBefore]++;
			}
			//Here I find the max value for the threshold to maximize the likelyhood of (I-O)
			//Let l(s)=\sum_{k\leq s} I(k)-O(k) : we find s such that l is minimal
			int s=N; int minIn=N,minOut=0,maxIn=N,maxOut=0;
			// Index N is excluded. minIn stays N if no cascade infected u, and maxOut is the
			// largest count seen among uninfected cascades.
			for(int j=0;j<N;j++){
				if(inCas[j]!=0 && minIn==N)minIn=j;
				if(outCas[j]!=0&& minOut==0)minOut=j;
				if(inCas[j]!=0)maxIn=j;
				if(outCas[j]!=0)maxOut=j;
			}
			// The search never starts at a threshold of 0.
			minIn=minIn==0?1:minIn;minOut=minOut==0?1:minOut;
			// The threshold is searched only when some uninfected cascade saw more prior
			// predecessors than the first infected one. Otherwise s=maxOut, which is 0 if no
			// uninfected cascade saw any.
			if(maxOut>minIn){
				lossVal[minIn]=0;
				int minLossVal=0;
				s=minIn;
				for(int j=minIn+1;j<=maxOut;j++){//loss value computing : the look + previous one : no double computing
					// Running sum of the loss; the >= below means the latest tie wins. Example:
					// minIn=1, maxOut=3, inCas[1]=2, outCas[2]=3, all other counts 0. Then
					// lossVal[2]=2 and lossVal[3]=-3*2+2=-4, so s=3.
					lossVal[j]=(inCas[j-1]-outCas[j-1])*(j-1)+lossVal[j-1];
					if(minLossVal>=lossVal[j]){minLossVal=lossVal[j];s=j;}
				}
				System.out.println("2 : "+maxOut+">"+minIn+" -> "+s);
			}else {
				
				s=maxOut;
				System.out.println("1 : "+maxOut+"<="+minIn+" -> "+s);
			}
			thresholds.put(u, s);					
		}
		
		

	}
	
	

	@Override
	public void load() throws IOException {
		// Reads "user<TAB>threshold" lines into a fresh thresholds map; each user's predecessor and
		// successor sets come from the links loaded in User (User.loadAllLinksFrom), as in learn.
		File file=new File(this.modelfile);
		try(BufferedReader f=new BufferedReader(new FileReader(file))){
			thresholds=new HashMap<String,Integer>();
			String l=f.readLine();
			while(l!=null){
				// Each line must hold a user and an integer threshold. The user must already exist
				// in User, or getUser cannot supply its links.
				String t[]=l.split("\\t");
				thresholds.put(t[0], Integer.parseInt(t[1]));
				predecesseurs.put(t[0], new HashSet<String>(User.getUser(t[0]).getPredecesseurs().keySet()));
				successeurs.put(t[0], new HashSet<String>(User.getUser(t[0]).getSuccesseurs().keySet()));
				l=f.readLine();
			}
		}

	}

	@Override
	public void save() throws IOException {
		File file=new File(this.modelfile);
		File dir=file.getParentFile();
		// getParentFile is null for a bare file name, so only a path that contains a directory
		// creates one.
		if(dir!=null)dir.mkdirs();
		try(PrintStream p=new PrintStream(file)){
			for(String u:thresholds.keySet())
				p.println(u+"\t"+thresholds.get(u));
		}
		
	}

	@Override
	public int infer(Structure struct) {
		PropagationStruct ps=(PropagationStruct) struct;
		
		HashMap<String,Integer> infected=new HashMap<String,Integer>();
		HashSet<String> infectedNew=new HashSet<String>();
		HashSet<String> toEvaluate=new HashSet<String>();
		HashSet<String> toEvaluateNew=new HashSet<String>();
		
		//fill toEvaluate with the successors of the initial infections
		for(String u:ps.getArrayInit()){
			// Initial users are infected at round 1, and their successors are the first
			// candidates.
			infected.put(u, 1);
			toEvaluate.addAll(successeurs.get(u));
		}
		// Already infected users are never re-evaluated.
		toEvaluate.removeAll(infected.keySet());
		//while stuff to evaluate do evaluate
		int t=1;
		// Every round that continues has infected at least one new user, so the loop stops once a
		// round infects nobody.
		while(!toEvaluate.isEmpty()){
			System.out.println(infected);
			t++;
			toEvaluateNew.clear();infectedNew.clear();
			for(String s:toEvaluate){
				HashSet<String> preds=new HashSet<String>(predecesseurs.get(s));
				// infected is only updated after the loop, so only predecessors from earlier
				// rounds count and all candidates in a round are tested together.
				preds.retainAll(infected.keySet());
				// A user with threshold 0 is infected as soon as it is reached as a successor.
				if(preds.size()>=thresholds.get(s)){
					infectedNew.add(s);
					toEvaluateNew.addAll(successeurs.get(s));
				}
			}
			toEvaluate.clear();toEvaluate.addAll(toEvaluateNew);
			for(String s:infectedNew){
				infected.put(s,t);
			}
			toEvaluate.removeAll(infected.keySet());
		}
		/**
		 * Creates the propagation structure
		 */
		TreeMap<Long,HashMap<String,Double>> inf=new TreeMap<Long, HashMap<String,Double>>();
		// Key 0 is left empty, and every infected user goes under key 1 with score 1/round:
		// initial users get 1.0, round 2 gets 0.5, round 3 gets about 0.33.
		inf.put(0l, new HashMap<String,Double>());
		inf.put(1l, new HashMap<String,Double>());
		for(String u:infected.keySet()){
			double score=1./infected.get(u);
			inf.get(1L).put(u,score);
		}
		ps.setInfections(inf);
		
		return 0;
	}

	@Override
	public int inferSimulation(Structure struct) {
		// Simulation is the same as infer.
		return infer(struct);
	}

	@Override
	public HashSet<String> getUsers() {
		return new HashSet<>(thresholds.keySet());
	}

	@Override
	public int getContentNbDims() {
		return 0;
	}
	
	public static void main(String[] args) {
		String db="digg";
		String train="cascades_1";
		String test ="cascades_2";
		String users="users_1";
		LT lt=new LT("tmplt");
		lt.learn(new PropagationStructLoader(db, train, 1L,1.,-1,0,20000), db,users);
		EvalPropagationModelConfig ev=new EvalPropagationModelConfig(db, test, users);
		ev.addModel(lt, 1);
		EvalDiffusion.run(ev, "tmpres");
		try {
			// The learned thresholds are written to "tmplt" only after the evaluation has run.
			lt.save();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
