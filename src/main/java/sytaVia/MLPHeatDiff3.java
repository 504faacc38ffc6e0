/*
 * Learns a point in an nbDims-dimensional space for each user, a per-user Rayleigh scale (seuil)
 * and two shared constants, conductivity and scale, so that a heat formula turns the distances and
 * delays between users into the heat that reaches a user. It then uses the learned model to
 * simulate cascades. For training, prepareLearning creates the vectors and wires the module graph,
 * and learn hands the model to an optimizer. Each forward samples one user of one cascade and
 * scores a scaled negative log-likelihood: the Rayleigh density when the user was infected, the
 * survival function otherwise. getUsedParams and updateParams touch only the modules recorded for
 * that sample, plus conductivity and scale. Inference computes sender-to-receiver distances
 * through getDists, caches them in dists and draws infection times up to maxT; models round-trip
 * through a tab-separated text file with key=value headers and tagged sections.
 */
package sytaVia;

import core.Env;
import core.Structure;
import core.User;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import mlp.CPUAddVals;
import mlp.CPUAverageRows;
import mlp.CPUCopyMatrix;
import mlp.CPUIncompleteGamma;
import mlp.CPUL2Norm;
import mlp.CPULog;
import mlp.CPUMatrix;
import mlp.CPUParams;
import mlp.CPUPower;
import mlp.CPUSum;
import mlp.CPUTermByTerm;
import mlp.CPUTimesVals;
import mlp.DescentDirection;
import mlp.LineSearch;
import mlp.Matrix;
import mlp.Module;
import mlp.Optimizer;
import mlp.Parameter;
import mlp.Parameters;
import mlp.SequentialModule;
import mlp.TableModule;
import mlp.Tensor;

import org.apache.commons.math3.special.Gamma;

import statistics.Distributions;

import utils.ArgsParser;
import utils.CopyFiles;
import utils.DeepCopy;

public class MLPHeatDiff3 extends MLP {
    
  
    private static final long serialVersionUID = 1L;
	/**
	 * Input passed to every forward and backward call; replaced by a new Tensor(0) in inferTimes
	 * and prepareLearning.
	 */
	private Tensor currentInput;
	
	/**
	 * Modules used by the current sample, keyed by user name plus a _receiver, _seuil or _sender
	 * suffix; getUsedParams and updateParams work only on these.
	 */
	private HashMap<String, Module> lastUsed;
	/**
	 * Receiver vectors, one 1 x nbDims module per user; only these users are sampled in training
	 * or scheduled in simulation.
	 */
	protected HashMap<String, CPUParams> receivers;
	/**
	 * Sender vectors per user; when dualPoint is false this is the very same map object as
	 * receivers, so one vector both sends and receives.
	 */
	protected HashMap<String, CPUParams> senders;
	
	/**
	 * Per-user 1 x 1 Rayleigh scale copied into means for that user's sample; its lower bound is
	 * rInf.
	 */
	protected HashMap<String, CPUParams> seuils;
	
	
	CPUParams candidates;
	
	TableModule observed;

	CPUParams conductivity;
	CPUParams scale;
	CPUSum diffDists;

	String argLine="";
	
	/**
	 * Lowest average loss written to the best file; NaN until read from an existing best file or
	 * set by save().
	 */
	double best = Double.NaN;
	CPUTimesVals moy = null;
	
	
    private int nbDims = 2;
    private boolean dualPoint = true;
    private float parSup = 100000;										// upper bound for user vector parameters
    private float parInf = - 100000;									// lower bound ..
    private float rInf= 0.000000001f;										// lower bound for seuil
    private boolean prepared = false;
    private boolean debugMode = true;
    
    protected String last_save= "";
    protected String model_name = "";
    
    protected String step;
	protected HashSet<String> potentialSources;
    

    
	protected HashSet<String> usersInfected;
	protected boolean addNegs = false;
	
	
	/**
	 * -2 means unset, in which case prepareLearning takes the latest training infection time;
	 * simulations stop at maxT and training scores never-infected users at maxT+1.
	 */
	long maxT = -2;												
	
	
	
    
		private int nbForwards = 0;
		private int nbSum = 0;
		/**
		 * Periods counted in forward calls for resetting the loss sums, printing and saving; main
		 * sets freqSave equal to nbEstimations.
		 */
		private int nbEstimations = 1000000;
		private int nbAffiche = 1000000;
		private int freqSave = 1000000;
		private double lastLoss = 0;
		/**
		 * sumLossTot covers every forward of this run, sumLoss and nbSum only those since the last
		 * reset.
		 */
		private double sumLossTot = 0;
		private double sumLoss = 0;
		double lastLine = 0.0;

		/**
		 * Forward count across runs: restored from nbIterations by load and written to the
		 * iterations file.
		 */
		private int nbForwardsTot = 0;
		/**
		 * True only around the save in learn, which marks that iterations line as the starting
		 * point.
		 */
		private boolean startingPoint = true;
		
		/**
		 * Sums of the heat output for infected and non-infected samples since the last reset,
		 * printed as averages.
		 */
		double infHeat = 0.0;
		double noninfHeat = 0.0;
		
	    /**
	     * Thread CPU time reference in nanoseconds, advanced by whole seconds at each save;
	     * timeTot holds the seconds counted so far.
	     */
	    long tempsT1 = ManagementFactory.getThreadMXBean().getCurrentThreadCpuTime();
	   long timeTot = 0;
		
		
		/**
		 * Number of simulations averaged by inferTimes.
		 */
		int nbSimul = 1;
		
		CPUParams zero;
       
		 /**
		  * Cache from a sender to its distance for each receiver, filled during simulation and
		  * cleared by inferTimes.
		  */
		 HashMap<String,HashMap<String,Float>> dists;
		
		/**
		 * Two parameter slots, sender rows then receiver rows, one row per pair; dist subtracts
		 * them and takes the L2 norm of each row.
		 */
		TableModule points;
		SequentialModule dist;
		/**
		 * Per-row factor 1/(4t), set by setTime before each forward.
		 */
		CPUTimesVals timesHeat;
		SequentialModule heats;
		TableModule prod;
		
	/**
	 * When positive, simulations add under maxT a probability for every user left uninfected.
	 */
	int inferMode = 0;
	
	
	float shape = 10;
	
	/**
	 * Log Rayleigh density of the heat, placed in slot 0 of global for infected samples.
	 */
	SequentialModule density;
	
	/**
	 * Log Rayleigh survival of the heat, placed in slot 0 of global for non-infected samples.
	 */
	SequentialModule cumulative;
	
	CPUAverageRows sumHeats;
	
	/**
	 * 1 x 1 slot filled with the sampled user's seuil, the Rayleigh scale m used by both heads.
	 */
	CPUParams means;
	
    
    /**
     * Builds an empty model; vectors, seuils and modules come later from prepareLearning or load.
     */
    public MLPHeatDiff3(int nbDims, boolean dualPoint)	{
    	super("");
		senders = new HashMap<String,CPUParams>();
		receivers =  new HashMap<String,CPUParams>();
		seuils = new HashMap<String,CPUParams>();
		
		
		this.nbDims=nbDims;
		this.dualPoint=dualPoint;
		usersInfected = new HashSet<String>();
		
	}
	
	/**
	 * The nbDims and dualPoint passed on here are provisional: load reads both from the file.
	 */
	public MLPHeatDiff3(String model_file)	{
		this(1, true);
		this.model_file=model_file;
		
	}

	/**
	 * nbSimul sets how many runs inferTimes averages, and inferMode whether maxT probabilities are
	 * added.
	 */
	public MLPHeatDiff3(String model_file, int nbSimul, int inferMode)	{
		this(1, true);
		this.model_file=model_file;
		
		this.inferMode=inferMode;
		this.nbSimul=nbSimul;
	}
	
	
	@Override
	public String getModelFile() {
		return model_file;
	}
    
    @Override
	public String getName()	{
		String sm = "MLPHeatDiff3 nbDims="+nbDims+" dualPoint="+dualPoint;
		return sm;
	}
    
    /**
     * Builds a new dist graph whose output row i is the norm of the difference between row i of
     * the two point slots; getDists replaces the slots and forwardSample resizes and refills them
     * before each forward.
     */
    private void buildDists() {
		points = new TableModule();
		points.addModule(new CPUParams(1,nbDims));
		points.addModule(new CPUParams(1,nbDims));
		points.setName("points "+points.name);
		
		dist = new SequentialModule();
		dist.addModule(points);
		dist.addModule(new CPUSum(nbDims,2,new float[] {1,-1}));
		dist.addModule(new CPUL2Norm(nbDims));
		
		dist.setName("dist "+dist.name);
		
    }
    
    /**
     * For each source row, with D = dist times scale, k = conductivity, t the elapsed time and n =
     * nbDims, computes π^(-n/2)/4 · D^(1-n/2)/k · g(D/(4tk)), where g is the incomplete gamma
     * module of order n/2-1, then collapses the rows into one heat.
     */
    private void buildHeats() {
    	heats = new SequentialModule();
		
		TableModule tabd = new TableModule();
		tabd.addModule(dist);
		tabd.addModule(scale);
		heats.addModule(tabd);
		heats.addModule(new CPUTermByTerm(1));
		
		// Two copies of D, one for each branch of the table below.
		heats.addModule(new CPUCopyMatrix(1,2));
		
		TableModule tab = new TableModule();
		SequentialModule seq1 = new SequentialModule();
		
		TableModule tab1 = new TableModule();
		// D^(1-n/2): with n=3 and D=4 this is 4^(-0.5) = 0.5.
		tab1.addModule(new CPUPower(1,-nbDims/2f+1));
		SequentialModule seqk = new SequentialModule();
		seqk.addModule(conductivity);
		seqk.addModule(new CPUPower(1,-1));
		tab1.addModule(seqk);
		seq1.addModule(tab1);
		seq1.addModule(new CPUTermByTerm(1));
		
		// Constant π^(-n/2)/4, about 0.0449 for n=3.
		seq1.addModule(new CPUTimesVals(1,(float) (Math.pow(Math.PI, -nbDims/2.)/4)));
		
		SequentialModule seq2 = new SequentialModule();
		TableModule tab2 = new TableModule();
		// Starts at 0.25, as for t=1; setTime replaces it with one value per row.
		timesHeat = new CPUTimesVals(1,0.25f);
		tab2.addModule(timesHeat); //1/(4t)
		// Reuses the 1/k value of seqk instead of a second conductivity branch.
		tab2.addModule(seqk.forwardSharedModule());
		seq2.addModule(tab2);
		seq2.addModule(new CPUTermByTerm(1));
		
		CPUIncompleteGamma g = new CPUIncompleteGamma(1,2,nbDims/2f-1);
		g.setName("g "+g.name);
		seq2.addModule(g);
		
		tab.addModule(seq1);
		tab.addModule(seq2);
		heats.addModule(tab);
		heats.addModule(new CPUTermByTerm(1));
		heats.setName("heats "+heats.name);
		
		// Turns the per-source rows of a sample into the single heat value that forwardSample
		// reads at (0,0).
		sumHeats = new CPUAverageRows(1,2);
		heats.addModule(sumHeats);
		// Maps h to 0.999h + 0.0005, so a zero heat becomes 0.0005 and its log in the density head
		// stays finite, about -7.6.
		heats.addModule(new CPUTimesVals(1,0.999f));
		heats.addModule(new CPUAddVals(1,0.0005f));
    }
    
    private void buildLogDensityRaighley() {
    	// log of the Rayleigh density of the heat h with scale m : log(h) - 2 log(m) - h²/(2m²)
    	
		density = new SequentialModule();
		density.addModule(heats);
		
		density.addModule(new CPUCopyMatrix(1,2));
		
		TableModule tab = new TableModule();
		
		
		density.addModule(tab);
		
		// The table is filled after being added; its three outputs are summed into the log
		// density. With h=1 and m=1: 0 - 0 - 0.5 = -0.5.
		density.addModule(new CPUSum(1,3));
		
		CPULog lg = new CPULog(1);
		lg.setName("density first term "+lg.name);
		tab.addModule(lg);
		
		
		SequentialModule seqMeans1 = new SequentialModule();
		// means here and means.forwardSharedModule() in the third term both read the same seuil.
		seqMeans1.addModule(means);
		seqMeans1.addModule(new CPULog(1));
		seqMeans1.addModule(new CPUTimesVals(1,-2));
		seqMeans1.setName("density second term "+seqMeans1.name);
		tab.addModule(seqMeans1);
		
		
		SequentialModule ratio = new SequentialModule();
		TableModule tab2 = new TableModule();
		tab2.addModule(new CPUPower(1,2));
		SequentialModule seqMeans2 = new SequentialModule();
		seqMeans2.addModule(means.forwardSharedModule());
		seqMeans2.addModule(new CPUPower(1,-2));
		tab2.addModule(seqMeans2);
		
		ratio.addModule(tab2);
		ratio.addModule(new CPUTermByTerm(1));
		ratio.addModule(new CPUTimesVals(1,-0.5f));
		
		tab.addModule(ratio);
		ratio.setName("density third term "+ratio.name);
		
		density.setName("density "+density.name);
    }
    
    private void buildLog1MoinsCumulRaighley() {
    	// log of the Rayleigh survival function of the heat h with scale m : -h²/(2m²)
    	
    	cumulative = new SequentialModule();
		
		TableModule tab = new TableModule();
		
		tab.addModule(new CPUPower(1,2));
		
		SequentialModule seqMeans = new SequentialModule();
		seqMeans.addModule(means);
		seqMeans.addModule(new CPUPower(1,-2));
		tab.addModule(seqMeans);
	
		// Uses the same heats graph as density, so both heads see one heat per sample; with h=2
		// and m=1 the log survival is -2.
		cumulative.addModule(heats);
		cumulative.addModule(tab);
		cumulative.addModule(new CPUTermByTerm(1));
		cumulative.addModule(new CPUTimesVals(1,-0.5f));
		
		cumulative.setName("cumulative "+cumulative.name);
    }
    
    /**
     * Must run after conductivity and scale exist, because buildHeats wires them in; means is
     * created anew on each build. global starts with the density head, and learn and forwardSample
     * later swap slot 0.
     */
    private void buildLearnStruct() {
    	
    	means = new CPUParams(1,1);
    	means.setName("Means");
    	
    	buildDists();
    	buildHeats();
    	buildLogDensityRaighley();
    	buildLog1MoinsCumulRaighley();
    	
      	global = new SequentialModule();
      	
      	global.addModule(density);
    
      	global.addModule(new CPUAverageRows(1,2));
    	
      	// The loss is -0.001 times the averaged log-likelihood: a log density of -0.5 gives
      	// 0.0005.
      	global.addModule(new CPUTimesVals(1,-0.001f));
    	
    	global.setName("global "+global.name);
    	
    }
    
    /**
     * Works on a copy, so tdiff stays usable for the retry in forwardSample; a delay of 2 gives
     * the factor 0.125.
     */
    private void setTime(Matrix tdiff) {
    	if (Env.debug)
    		System.out.println("Time Diff : "+tdiff);
		Matrix t1  = tdiff.copy();
		t1.pow(-1);
		t1.times(0.25f);
		timesHeat.setVals(t1);
	}
	
    

	/**
	 * Loads the model if needed, then runs inferTimes with the nbSimul set at construction.
	 */
	@Override
	public int infer(Structure struct) {
		if (!loaded) {
			System.out.println("Load Model...");
			load();
		}
		 inferTimes(struct);
		return 0;
	}
	
	/**
	 * Forces one simulation; nbSimul stays 1 for later calls too.
	 */
	@Override
	public int inferSimulation(Structure struct) {
		nbSimul=1;
		inferTimes(struct);
		return 0;
	}
	
	/**
	 * Averages the infection records of nbSimul runs of inferSimulationTimes: each run adds
	 * value/nbSimul for a user at a step, so a user recorded with 1 at step 5 in 3 of 4 runs ends
	 * at 0.75. dists is cleared so distances follow the current vectors, and buildDists must run
	 * first because getDists forwards through dist.
	 */
	public int inferTimes(Structure struct) {
    	
		// Load model
		if (!loaded) {
			System.out.println("Load Model...");
			load();
		}
    	
		buildDists();
		
		
    	 currentInput = new Tensor(0);
    	 
    	 System.out.println("Inference...");
    	 
    	 dists = new HashMap<>();
    	 
		PropagationStruct pstruct = (PropagationStruct) struct;

			Tensor tensor = new Tensor(0);
			currentInput = tensor;
			
			TreeMap<Long,HashMap<String,Double>> moyContaminated = new TreeMap<Long,HashMap<String,Double>>() ;
			
			for (int i=0;i <nbSimul ;i++) {
				
				// Each run replaces pstruct's infections, which are read back right below.
				inferSimulationTimes(pstruct);

				TreeMap<Long,HashMap<String,Double>> infections = pstruct.getInfections();
				for (Long t:infections.keySet()) {
					HashMap<String,Double> us = infections.get(t);
					HashMap<String,Double> h = moyContaminated.get(t);
					if (h == null) {
						h = new HashMap<String,Double>();
						moyContaminated.put(t,h);
					}
					for (String u:  us.keySet()) {
						
						Double n = h.get(u);
						
						double v = us.get(u)/nbSimul;
						h.put(u, (n == null ? v : n+v));
					}
				}
				
			}
			
			pstruct.setInfections(moyContaminated);

		return 0;
	}	
	
	/**
	 * Event-driven simulation with real-valued times. Initially contaminated users are queued; the
	 * earliest queued user u is recorded at its truncated time, and if u has a sender vector,
	 * every receiver not yet dequeued may be rescheduled from u. Stops when the queue is empty or
	 * its head is at or past maxT.
	 */
	public int inferSimulationTimes(Structure struct) {
    	
		// Load model
		if (!loaded) {
			load();
		}
    	
		Distributions distribs = new Distributions((long)(Env.random() * Long.MAX_VALUE));
		
		PropagationStruct pstruct = (PropagationStruct) struct;
		
		TreeMap<Long,HashMap<String,Double>> contaminated = pstruct.getInitContaminated();
		
		TreeMap<Long,HashMap<String,Double>> infections = new 	TreeMap<Long,HashMap<String,Double>>();
		
		
		HashSet<String> usersInfectedWithT = new HashSet<String>(PropagationStruct.getPBeforeT(contaminated).keySet());
		
		// Receivers not yet taken from the queue; only they can be scheduled or rescheduled.
		HashSet<String> users = new HashSet<String>(receivers.keySet());
		HashMap<String,Long> distTimes  = new HashMap<String,Long>();
		HashSet<String> infCurrent = new HashSet<String>();
		
		// ftimes : users waiting to be processed, ordered by infection time
		HashMap<String,Double> times = new  HashMap<String,Double>();
		ArrayList<String> ftimes = new ArrayList<String>();
		double currentT = 0;
		// contaminated is a TreeMap, so the queue starts in ascending time order.
		for (Long t: contaminated.keySet()) {
			HashMap<String,Double> infectedStep = contaminated.get(t);
			for (String s: infectedStep.keySet()) {
				times.put(s,(double) t);
				ftimes.add(s);
				users.remove(s);
			}
		}
		
		HashMap<String,Double> sums = new HashMap<String,Double>();
		
		while (true) {
			String u = "";
			double t = 0;
			if (ftimes.size() > 0) {
				u = ftimes.get(0);
				t = times.get(u);
				// A user leaves users only when dequeued, so a scheduled user can still be
				// rescheduled until then.
				if (t < maxT) {
					users.remove(u);
				}else {
					System.out.println("break. next at " +t);
					break;
				}
			}else {
				System.out.println("break. ftimes vide");
				break;
			}
			// Times are truncated to whole steps: 3.7 is recorded under 3.
			HashMap<String, Double> infectedStep = infections.get((long)t);
			if (infectedStep == null) {
				infectedStep  = new HashMap<String, Double> ();
				infections.put((long)t, infectedStep);
			}
			infectedStep.put(u,1.);
			ftimes.remove(0);
			
			if (senders.containsKey(u)) {
			// Distances from u are computed once per inference run and then reused.
			HashMap<String,Float> w = dists.get(u);
			if (w == null) {
				w = getDists(u);
				dists.put(u, w);
			}
			
			for (String user:users) {
				
				Double sum = sums.get(user);
				sum = sum == null?0:sum;
								
				Float v = w.get(user);
				v = v == null?0:v;
				// Weight of u for this user is distance^(1-n/2); with n=3 and distance 4 it is
				// 0.5.
				v = (float)Math.pow(v, -nbDims/2f+1);
				// sums keeps each user's total weight over all senders dequeued so far; the
				// inferMode block divides by it.
				sum += v;
				sums.put(user, sum);
				if (sum == 0) {
					throw new RuntimeException("Sum 0 for user "+user);
				}
				double p = Env.random();
				
				// u takes over as the user's source with probability v over the running total, as
				// in weighted reservoir sampling: weights 1 then 3 give the second sender a 3/4
				// chance to replace the first.
				double su = v / sum;
				
				if (p - su <= 0) {
					
					// The delay is 1 over a nextGamma(n/2-1, 4/d) draw and is added to u's own
					// time; for n=3 the first argument is 0.5.
					double x = (distribs.nextGamma(nbDims/2. - 1, 4.0/w.get(user)));
					
					x = 1/x;
					
					x += times.get(u); 
					
					
					System.out.println(user+" from "+u+"="+x+ " ("+w.get(user)+", "+v+")");
					
			
					
					// A draw at or past maxT leaves the user's current schedule as it is.
					if (x < maxT) {
						
						// A new draw replaces any earlier schedule, even a sooner one, and the
						// removal keeps each user in the queue at most once.
						Double oldt = times.get(user);
							times.put(user, x);
							if (oldt != null) {
								// cancel previous infection
								ftimes.remove(user);
							}
						// The linear scan keeps ftimes sorted by time and puts ties before
						// existing entries: with times 2, 5, 7 and x=5 the user goes to index 1.
						int i = 0;
						 for (String s:ftimes) {
						 double ts = times.get(s);
						 if (x <= ts) {
						 break;
						 }
						 i++; 
						 	}
						
						ftimes.add(i,user);
					}
				}
			}
			
			}
		}
		
		System.out.println("maxT = "+maxT+" times ="+times);
		
		// For each user never dequeued, p sums over users in times that have a sender vector:
		// weight over the user's total weight, times the upper regularized gamma Q(n/2-1,
		// d/(4·(maxT − time))). The result is stored under maxT.
		if (inferMode > 0) {
			HashMap<String, Double> infectedStep = new HashMap<String, Double>();
			for (String user:users) {
				double p = 0;
				for (String before : times.keySet()) {
					
					// skip users without a sender vector
					if (!senders.containsKey(before)) continue; 
					
					
					double diff = maxT - times.get(before);
					double d = dists.get(before).get(user);
					double f = Gamma.regularizedGammaQ(nbDims/2. - 1, d/(4 * diff) );
					
					double w = Math.pow(d, -nbDims / 2f +1);
					p +=   (w / sums.get(user) *f);
					
				}
				
				infectedStep.put(user, p);
			}
			infections.put(maxT, infectedStep);
			
		}
		
		pstruct.setInfections(infections);

		return 0;
	}	
	
	/**
	 * Step-based variant on whole time steps. In each round, every open receiver gathers the
	 * weights of the users newly infected at currentT, draws at most one of them as its source and
	 * is rescheduled from it. The next round moves to the earliest pending step, and the loop ends
	 * when none is below maxT.
	 */
	public int inferSimulationTimes2(Structure struct) {
		
		// Load model
		if (!loaded) {
			load();
		}
		
		Distributions distribs = new Distributions((long)(Env.random() * Long.MAX_VALUE));
		
		PropagationStruct pstruct = (PropagationStruct) struct;
		
		TreeMap<Long,HashMap<String,Double>> contaminated = pstruct.getInitContaminated();
		
		TreeMap<Long,HashMap<String,Double>> infections = new TreeMap<Long,HashMap<String,Double>>();
		
		
		HashSet<String> usersInfectedWithT = new HashSet<String>(PropagationStruct.getPBeforeT(contaminated).keySet());
		
		HashSet<String> users = new HashSet<String>(receivers.keySet());
		HashMap<String,Long> distTimes  = new HashMap<String,Long>();
		HashSet<String> infCurrent = new HashSet<String>();
		
		HashMap<String,Long> times = new HashMap<String,Long>();
		TreeSet<Long> ftimes = new TreeSet<Long>();
		ArrayList<String> newInfected = new ArrayList<String>();
		long currentT = 0;
		for (Long t: contaminated.keySet()) {
			// Deep copies let this map be edited without changing the structure's initial
			// infections.
			HashMap<String,Double> infectedStep = DeepCopy.deepClone(contaminated.get(t));
			infections.put(t, infectedStep);
			for (String s: infectedStep.keySet()) {
				times.put(s, t);
				users.remove(s);
				newInfected.add(s);
			}
			currentT = t;
		}
		
		HashMap<String,Double> sums = new HashMap<String,Double>();
		
		boolean ok = false;
		while (!ok) {
			ftimes.remove(currentT);
			System.out.println("currentT="+currentT+" newInf="+newInfected);
			
			for (String user:users) {
				Double sum = sums.get(user);
				sum = sum == null?0:sum;
				
				// one weight per newly infected user, used for the concurrent draw below
				ArrayList<Float> newComponents = new ArrayList<Float>();
				for (String u : newInfected) {
					HashMap<String,Float> w = dists.get(u);
					if (w == null) {
						w = getDists(u);
						dists.put(u, w);
					}
					Float v = w.get(user);
					v = v == null?0:v;
					v = (float)Math.pow(v, -nbDims/2f+1);
					newComponents.add(v);
					sum += v;
				}
				sums.put(user, sum);
				if (sum == 0) {
					throw new RuntimeException("Sum 0 for user "+user);
				}
				// p picks the newly infected source whose slice of the running total it falls in,
				// or none: with new weights 1 and 3 and a total of 8, p=0.3 picks the second (4/8)
				// and p=0.7 picks none.
				double p = Env.random();
				double su = 0;
				int i = 0;
				String selected = null;
				for (Float u : newComponents) {
					su += u;
					double v = su / sum;
					if (p - v <= 0) {
						selected = newInfected.get(i);
						break;
					}
					i++;
				}
				System.out.println(user+" from "+selected);
				
				if (selected != null) {
					Long old = times.get(user);
					// Cancelling removes the old entry, and removes the step itself from
					// infections and ftimes once it is empty.
					if (old != null) {
						// cancel previous infection
						infections.get(old).remove(user);
						if (infections.get(old).size() == 0) {
							infections.remove(old);
							ftimes.remove(old);
						}
						times.remove(user);
					}
					double x = distribs.nextGamma(nbDims/2. - 1, 4.0/dists.get(selected).get(user));
					x = 1/x;
					x += times.get(selected);
					System.out.println(user+" from "+selected+"="+x);
					// The cast truncates toward zero, so 6.9 lands on step 6.
					long t = (long) x;
					if (t < maxT) {
						HashMap<String,Double> infectedStep = infections.get(t);
						if (infectedStep == null) {
							infectedStep = new HashMap<String,Double>();
							infections.put(t, infectedStep);
						}
						infectedStep.put(user, 1.);
						times.put(user, t);
						ftimes.add(t);
					}
				}
			}
			
			// With no pending step currentT becomes Long.MAX_VALUE, which is not below maxT, so
			// the final branch ends the loop.
			currentT = Long.MAX_VALUE;
			if (ftimes.size() > 0) {
				currentT = ftimes.first();
			}
			
			if (currentT < maxT) {
				// The newly infected are the users at the new step minus the previous round's, and
				// they leave the open set.
				ArrayList<String> old = newInfected;
				HashSet<String> inf = new HashSet<String>(infections.get(currentT).keySet());
				for (String s : old) {
					inf.remove(s);
				}
				newInfected = new ArrayList<String>(inf);
				users.removeAll(newInfected);
			} else {
				System.out.println("maxT = "+maxT+" times ="+times);
				if (inferMode > 0) {
					HashMap<String, Double> infectedStep = new HashMap<String, Double>();
					for (String user:users) {
						double p = 0;
						for (String before : times.keySet()) {
							if (!senders.containsKey(before)) continue;
							long diff = maxT - times.get(before);
							double d = dists.get(before).get(user);
							double f = Gamma.regularizedGammaQ(nbDims/2. - 1, d/(4.0 * diff));
							double w = Math.pow(d, -nbDims / 2f +1);
							p += (w / sums.get(user) * f);
						}
						infectedStep.put(user, p);
					}
					infections.put(maxT, infectedStep);
				}
				ok = true;
			}
		}
		
		System.out.println(infections);
		pstruct.setInfections(infections);
		
		return 0;
	}
	
	
	/**
	 * Returns the dist output from init's sender vector to each other receiver, keyed by receiver,
	 * or an empty map when init has no sender vector or no other receiver exists. It replaces both
	 * slots of points, so buildDists must have run and earlier slot contents are lost.
	 */
	public HashMap<String,Float> getDists(String init) {
		
			ArrayList<String> users = new ArrayList<String>(receivers.keySet());
			HashMap<String,Float> ret = new HashMap<String,Float>();
			
			
			ArrayList<String> lreceivers = new ArrayList<String>();
			int nbLignes = 0;
			if (senders.containsKey(init)) {
			
				for (String user:users) {
					
					if (user.equals(init)) continue;
					
					lreceivers.add(user);
					nbLignes++;
				}
			}
				
				if (nbLignes > 0) {
					CPUParams modUs = new CPUParams(nbLignes,nbDims);
					CPUParams modInit = new CPUParams(nbLignes,nbDims);
					
					CPUParams mi = null;
					mi = senders.get(init);	
					
					CPUParams msi = null;
					
					// Each pass adds one copy of init's vector and the vector of receiver i, in
					// lreceivers order, so output row i is the distance to that receiver.
					for (int i = 0; i < nbLignes; i++) {
						modInit.addParametersFrom(mi);
						
						String uk = lreceivers.get(i);
						modUs.addParametersFrom(receivers.get(uk));
					}
					
					
					points.setModule(0,modInit);
					points.setModule(1,modUs);
					
					dist.forward(currentInput);
					Tensor res  =dist.getOutput();
					Matrix m = res.getMatrix(0);
					for (int i = 0; i < nbLignes; i++) {		
						System.out.println( "dist "+init+" => "+senders.get(init).getParameters());
						System.out.println( "dist "+lreceivers.get(i)+" => "+receivers.get(lreceivers.get(i)).getParameters());
						System.out.println( "dist "+init+" => "+lreceivers.get(i)+" = "+m.getValue(i,0));
						ret.put(lreceivers.get(i),m.getValue(i,0));
					}
				}
			return ret;
	
	}
	

	/**
	 * Users seen infected in the training cascades, filled by prepareLearning.
	 */
	@Override
	public HashSet<String> getUsers() {
			return usersInfected;
		}

	@Override
	public int getContentNbDims() {
		return 0;
	}
	
	

	
	/**
	 * Slashes in the path become underscores: a/b/last with inferMode 0 gives
	 * MLPHeatDiff3_inferMode=0_a_b_last.
	 */
	@Override
	public String toString()	{
		String sm = model_file.replaceAll("/", "_");
		return "MLPHeatDiff3_inferMode="+inferMode+"_"+sm;
	}

	/**
	 * Prints the graph with each head, puts the survival head in slot 0, saves the untrained model
	 * as the starting point, then hands the model to the optimizer; forwardSample sets slot 0
	 * again for each sample.
	 */
	public void learn(PropagationStructLoader ploader,Optimizer optim) {
		
		prepareLearning(ploader);
		
		System.out.println("Structure with density");
		
		
		global.showStructure();
		
		global.setModule(0,cumulative);
		
		System.out.println("Structure with cumulative");
		global.showStructure();
		
		startingPoint=true;
		save();
		startingPoint=false;
		
		loaded=true;
	
		optim.optimize(this);

	}
	
	@Override
	public void prepareLearning(PropagationStructLoader ploader) {

		if ((model_file.length() != 0) && (!loaded))
			load();
		
		String format = "dd.MM.yyyy_H.mm.ss";
		SimpleDateFormat formater = new SimpleDateFormat(format);
		Date date = new Date();

		System.out.println("learn : " +model_name);

		super.prepareLearning(ploader);

		System.out.println("load data:"+ploader);

		// maxT still -2 means neither load nor an earlier call set it, so it becomes the largest
		// infection time over all training cascades.
		boolean adaptMaxT = false;
		if (maxT == -2) {
			adaptMaxT = true;
		}
		
		HashSet<String> usersReceived = new HashSet<>();
		
		for (PropagationStruct prop : train_cascades.values()) {
			Long ti = prop.getInfections().firstKey();
			HashMap<String,Long> times = prop.getInfectionTimes();
			for (String u : times.keySet()) {
				usersInfected.add(u);
				
				// A user infected after the cascade's first time counts as having received;
				// first-time users only send.
				if (times.get(u) > ti) {
					usersReceived.add(u);
				}
			}
			
			TreeMap<Long, HashMap<String, Double>> inf = prop.getInfections();
			
			for (Long t : inf.keySet()) {
				if (adaptMaxT) { 
					if ( t > maxT) {
						maxT = t.longValue();
					}
				}
			}
		}
		
		// save() writes into the parent of this path, so runs with the same settings share the
		// last, best and iterations files there.
		model_name = "sytaVia/MLPHeatDiff3_Dims-"+nbDims+"_step-"+ploader.getStep()+"_db-"+ploader.getDb()+"_cascadesCol-"+ploader.getCollection()+"_start"+ploader.getStart()+"_nbC"+ploader.getNbC()+"/dP"+dualPoint+"_parInf"+parInf+"_parSup"+parSup+"_rInf"+rInf+"_maxT"+maxT+"/"+formater.format(date);
		
		System.out.println("learn : " +model_name);
		
		currentInput = new Tensor(0);

		// A loaded one-point model switched to dualPoint gets its own sender map.
		if (dualPoint && senders == receivers) {
			senders = new HashMap<String,CPUParams>();
		}
		
		for (String user : users){
			if (!receivers.containsKey(user)) {
				// In dual mode only receiving users get a receiver vector and a seuil starting at
				// 2; in single mode every infected user does, because that one vector also sends.
				if ( (dualPoint && usersReceived.contains(user)) || (!dualPoint && usersInfected.contains(user))) {
					CPUParams mod = new CPUParams(1,nbDims);
					mod.setName(user);						
					params.allocateNewParamsFor(mod,0f,1/(float)nbDims,parInf,parSup);
					receivers.put(user, mod);
					
					CPUParams seuil = new CPUParams(1,1);
					seuil.setName(user+"_seuil");	
					params.allocateNewParamsFor(seuil,2f);
					seuils.put(user, seuil);
				}
			}
			// In dual mode every infected user gets a sender vector, whether or not it ever
			// received.
			if (dualPoint && !senders.containsKey(user) && usersInfected.contains(user)){
				CPUParams mod = new CPUParams(1,nbDims);
				mod.setName(user+"_sender");
				params.allocateNewParamsFor(mod,0f,parInf,parSup);
				senders.put(user, mod);
			}
		}
		
		
		// In single mode senders becomes the receivers map itself, so later additions show up in
		// both.
		if (!dualPoint) {
			senders = receivers;
		}
		
		// Values from a loaded model are kept; a new model starts with conductivity 0.1 and scale
		// 1.
		if (conductivity == null) {
			conductivity = new CPUParams(1,1);
			params.allocateNewParamsFor(conductivity, 0.1f,Float.MIN_VALUE,Float.MAX_VALUE);
		}
		
		if (scale == null) {
			scale = new CPUParams(1,1);
			params.allocateNewParamsFor(scale, 1f,Float.MIN_VALUE,Float.MAX_VALUE);
		}

		buildLearnStruct();
		
		params.setMaxMove(0.01f);

		prepared = true;
	}


	/**
	 * Reads the format written by save(String,String). Key=value lines set the settings, and tag
	 * pairs switch between receiver, sender, seuil and profile sections, whose lines hold a user
	 * followed by tab-separated values. dualPoint ends up true only if a Sender_Modules section is
	 * present.
	 */
	@Override
	public void load() {
		String filename = model_file;
		System.out.println("Load "+model_file);
		User.reinitAllLinks();
		receivers = new HashMap<String,CPUParams>();
		senders = new HashMap<String,CPUParams>();
		dualPoint = false;
		
		seuils = new HashMap<String,CPUParams>();
		params = new Parameters();
		
		try (BufferedReader r  = new BufferedReader(new FileReader(filename))) {
		    String line;
		    boolean modules_mode = false;
		    boolean dual_mode = false;
		    boolean seuils_mode = false;
		    boolean profiles = false;


		    // -1 means unknown: an nbDims= line sets it, or failing that the length of the first
		    // vector read.
		    nbDims=-1;
		    
		    while ((line=r.readLine())!=null) {
		       
		      if (line.contains("<User_Modules>")){
		    	  modules_mode = true;
		    	  continue;
		      }
		      
		      if (line.contains("</User_Modules>")){
		    	  modules_mode = false;
		    	  continue;
		      }
		      
		      if (line.contains("<Sender_Modules>")){
		    	  dual_mode = true;
		    	  dualPoint = true;
		    	  continue;
		      }
		      
		      if (line.contains("</Sender_Modules>")){
		    	  dual_mode = false;
		    	  continue;
		      }
		      
		     if (line.contains("<Seuil_Modules>")){
		    	  seuils_mode = true;
		    	  continue;
		      }
		      
		      if (line.contains("</Seuil_Modules>")){
		    	  seuils_mode = false;
		    	  continue;
		      }
		      
		      if (line.contains("<User_Profiles>")){
				  profiles = true;
				  continue;
			  }
		      
		      if (line.contains("</User_Profiles>")){
				  profiles = false;
				  continue;
			  }
		      
		    
		      
		      if (modules_mode){
		    	  
		    	
		    	  String[] tokens = line.split("\t");
		    	    	
			      String user = tokens[0];
			      int nbd = tokens.length-1;
			      float[] vals = new float[nbd];
			      for (int i=1;i< tokens.length;i++) {
			    	  vals[i-1] = Float.valueOf(tokens[i]);
			      }
			      
			      if (this.nbDims < 0 ) {
			    	  nbDims  = vals.length;
			      }
			      
			      CPUParams cpuPars = new CPUParams(1,nbDims);
			      
			      params.allocateNewParamsFor(cpuPars,vals,parInf,parSup);
			      
			      receivers.put(user, cpuPars);
			      
			      cpuPars.paramsChanged();
			      continue;
		      }
		      
		      
		      if (dual_mode){
		    	  dualPoint = true;
		    	  
		    	  String[] tokens = line.split("\t");
		    	    	
			      String user = tokens[0];
			      float[] vals = new float[tokens.length-1];
			      for (int i=1;i< tokens.length;i++) {
			    	  vals[i-1] = Float.valueOf(tokens[i]);
			      }
			      if (nbDims < 0 ) {
			    	  nbDims  = vals.length;
			      }
			      CPUParams cpuPars = new CPUParams(1,nbDims);
			      
			      params.allocateNewParamsFor(cpuPars,vals,parInf,parSup);
			      
			      senders.put(user, cpuPars);
			      
			      cpuPars.paramsChanged();
			      continue;
		      }
		      
		    
		    if (seuils_mode){
		    	
		    	String[] tokens = line.split("\t");
			      String user = tokens[0];
			      CPUParams cpuPars = new CPUParams(1,1);
			      
			      params.allocateNewParamsFor(cpuPars,Float.valueOf(tokens[1]));
			      
			      seuils.put(user, cpuPars);
			      cpuPars.paramsChanged();
			      continue;
		    }
		    
		    
		     if (profiles){
		    	  
		    	  String[] tokens = line.split("\t");
			      String user = tokens[0];
			      HashMap<Integer,Float> weights = new HashMap<>();
			      for (int i=1;i< tokens.length;i++) {
			    	  String[] els = tokens[i].split("=");
			    	  int st = Integer.parseInt(els[0]);
			    	 float val = Float.valueOf(els[1]);
			    	  weights.put(st, val);
			      }
			      continue;
		    }
		    
		      // Header keys are matched by prefix, and only on lines outside the sections.
		      if (line.startsWith("nbIterations")){
		    	  String[] sline = line.split("=");
		    	  nbForwardsTot = Integer.valueOf(sline[1]);
		      }
		      
		      if (line.startsWith("cpuTime")){
		    	  String[] sline = line.split("=");
		    	  timeTot = Long.valueOf(sline[1]);
		      }
		      	
		      if (line.startsWith("maxT")){
		    	  String[] sline = line.split("=");
		    	  maxT = Long.valueOf(sline[1]);
		      }
		      
		      
		      if (line.startsWith("nbDims")){
		    	  String[] sline = line.split("=");
		    	  nbDims = Integer.parseInt(sline[1]);
		      }
		      
		      if (line.startsWith("parInf")){
		    	  String[] sline = line.split("=");
		    	  parInf = Float.valueOf(sline[1]);
		      }
		      
		      if (line.startsWith("parSup")){
		    	  String[] sline = line.split("=");
		    	  parSup = Float.valueOf(sline[1]);
		      }
		      
		      if (line.startsWith("rInf")){
		    	  String[] sline = line.split("=");
		    	  rInf = Float.valueOf(sline[1]);
		      }
		     
		      if (line.startsWith("conductivity")){
		    	  String[] sline = line.split("=");
		    	  float v = Float.valueOf(sline[1]);
		    	  conductivity = new CPUParams(1,1);
		    	  params.allocateNewParamsFor(conductivity, v,Float.MIN_VALUE,Float.MAX_VALUE);
		      }
		      
		      if (line.startsWith("scale")){
		    	  String[] sline = line.split("=");
		    	  float v = Float.valueOf(sline[1]);
		    	  scale = new CPUParams(1,1);
		    	  params.allocateNewParamsFor(scale, v,Float.MIN_VALUE,Float.MAX_VALUE);
		      }
		  }

		  // Reapplies parInf, parSup and rInf to every loaded vector and seuil.
		  majParBounds();
		  
		  
		  if (!dualPoint) {
			  senders = receivers;
		  }

		  loaded= true;
		  
		  System.out.println("size embeddings loaded ="+receivers.size());
		
		  // model_name becomes the file path, so later saves go to the directory of this file.
		  model_name = model_file;
		} catch (IOException e) {
			throw new RuntimeException("Load model => Probleme lecture modele "+filename+"\n "+e);
		}
	}

	/**
	 * Writes the model as last, copies it to best when its average loss beats the stored best, and
	 * appends a line of iteration count, loss and CPU seconds to iterations.
	 */
	@Override
	public void save() {
		File f = new File(model_name);
		
		File dir = f.getParentFile();
		
		File fileOut = new File (dir.getAbsolutePath()+"/last");

		save(dir.getAbsolutePath(),"last");
		
		// Average loss since the last reset; with nbSum 0 this is 0/0, NaN, which is the case at
		// the starting-point save.
		double loss = sumLoss * 1. / (nbSum * 1.f);
		
		try {
			
			// best is read from an existing best file only while unknown, so a resumed run
			// compares against the earlier best.
			if (Double.isNaN(best)) {
				File fOut = new File(dir.getAbsolutePath()+"/best");
				if (fOut.exists()) {
					try (BufferedReader r  = new BufferedReader(new FileReader(fOut))) {
				    String line;
				    while ((line=r.readLine())!=null) {
				    	if (line.startsWith("Loss")){
				    		String[] sline = line.split("=");
				    		best = Float.valueOf(sline[1]);
				    		break;
				    	}
				    }
				    }
				}    
			}
			
			// NaN never compares lower, so while best is NaN every save copies last to best.
			if (Double.isNaN(best) || loss < best) {
				dir = f.getParentFile();
				File fOut = new File(dir.getAbsolutePath()+"/best");
				CopyFiles.copyFile(fileOut, fOut);
				best = loss;
			} 
			
			fileOut = new File (dir.getAbsolutePath()+"/iterations");
			
			boolean conc = true;
			
			// A fresh run (nbForwardsTot 0) truncates iterations; otherwise the line is appended.
			if (nbForwardsTot == 0) {
				conc = false;
			}
			
			
			FileWriter fw = new FileWriter(fileOut,conc);
			BufferedWriter bw = new BufferedWriter(fw);
			try (PrintWriter pw = new PrintWriter(bw)) {
			
			if (startingPoint) {
				pw.println("startingPoint");
			}
			pw.println(nbForwardsTot+"\t"+loss+"\t"+timeTot);
			}
			
		} catch (IOException e) {

			e.printStackTrace();
			throw new RuntimeException("Probleme sauvegarde modele "+fileOut.getAbsolutePath()+"\n "+e);
		}
	}
	public void save(String rep){
		save(rep,"model");
	}

	/**
	 * Writes the model to rep/fic and makes that file model_file; timeTot is advanced before it is
	 * written.
	 */
	public void save(String rep,String fic){
		 model_file = rep+"/"+fic;

		PrintStream p = null;
		double loss = sumLoss * 1. / (nbSum * 1.f);
		
		System.out.println("Saved Loss = "+loss+" "+model_file);
		
		long tempsT2 = ManagementFactory.getThreadMXBean().getCurrentThreadCpuTime();

		
		// Adds whole seconds of thread CPU time: 2.5e9 ns to 4.2e9 ns adds 1 s, and the 0.7 s
		// left over is carried to the next save.
		long secs = (tempsT2-tempsT1)/1000000000L;
		timeTot = timeTot+secs;
		tempsT1 = tempsT1+secs*1000000000L;

		try {
			
			File file = new File(model_file);
			
			File dir = file.getParentFile();
			
			if (dir != null) {
				dir.mkdirs();
			}
			
			p = new PrintStream(file);
			
			p.println("Loss="+loss);
			p.println("commandLine="+argLine);
	    	p.println("nbIterations="+nbForwardsTot);
	    	p.println("cpuTime="+timeTot);
	    	p.println("nbDims="+nbDims);
	    	
	    	StringBuilder sb = new StringBuilder();
	
		    	// These keys must keep the prefixes that load matches.
		    	p.println("maxT="+maxT);
		    	p.println("parInf="+parInf);    p.println("parSup="+parSup); p.println("rInf="+rInf);
		    	p.println("conductivity="+conductivity.getParamList().get(0).getVal());
		    	p.println("scale="+scale.getParamList().get(0).getVal());
		    	
		    	
		// Receiver Modules   	
				p.println("<User_Modules>");
				
					for (String user :  receivers.keySet()){
						sb = new StringBuilder();
		    		
			    		CPUParams mod = receivers.get(user);
			    		Parameters pars = mod.getParamList();
			    		
			    		sb.append(user);
			    		for (int i=0;i<pars.size();i++) {
			    			sb.append("\t"+pars.get(i).getVal());
			    		}
			    		
			    		p.println(sb.toString());
			    			    		
			    	}
					p.println("</User_Modules>");
					
		// Sender Modules if dual		
			if (dualPoint) {
				p.println("<Sender_Modules>");
				
				for (String user :  senders.keySet()){
					sb = new StringBuilder();
	    		
		    		CPUParams mod = senders.get(user);
		    		Parameters pars = mod.getParamList();
		    		
		    		sb.append(user);
		    		for (int i=0;i<pars.size();i++) {
		    			sb.append("\t"+pars.get(i).getVal());
		    		}
		    		
		    		p.println(sb.toString());
		    			    		
		    	}
				p.println("</Sender_Modules>");
			}
				
					
		// Seuils Modules	
				
				p.println("<Seuil_Modules>");
				
				for (String user :  seuils.keySet()){
					sb = new StringBuilder();
	    		
		    		CPUParams mod = seuils.get(user);
		    		Parameters pars = mod.getParamList();
		    		
		    		sb.append(user);
		    		for (int i=0;i<pars.size();i++) {
		    			sb.append("\t"+pars.get(i).getVal());
		    		}
		    		
		    		p.println(sb.toString());
		    			    		
		    	}
				p.println("</Seuil_Modules>");
				
				
		// Users profiles
			p.println("<User_Profiles>");
				
				// Profiles come from train_users, each a user followed by step=value pairs.
				for (String user :  train_users.keySet()){
					
					sb = new StringBuilder();
		    		
		    		sb.append(user);
		    		
		    		HashMap<Integer,Float> w = train_users.get(user);
		    		
		    		for (Integer st : w.keySet()) {
		    			sb.append("\t"+st+"="+w.get(st));	
		    		}
		    	
		    		p.println(sb.toString());
		    	}
				p.println("</User_Profiles>");

		} catch (IOException e) {
		e.printStackTrace();
		throw new RuntimeException("Probleme sauvegarde modele "+model_file+"\n "+e);
		}
		finally{
		if (p!= null){
			p.close();
		}
		}
		 
	}

	/**
	 * Applies parInf and parSup to all vectors, with senders covered only in dual mode; seuils get
	 * only the lower bound rInf, so each scale stays at least rInf.
	 */
	public void majParBounds(){
		for(CPUParams lin : receivers.values()){
			for(Parameter par : lin.getParamList().getParams()){
				par.setLowerBound(parInf);
				par.setUpperBound(parSup);
			}
		}
		
		if (dualPoint) {
			for(CPUParams lin : senders.values()){
				for(Parameter par : lin.getParamList().getParams()){
					par.setLowerBound(parInf);
					par.setUpperBound(parSup);
				}
			}
		}
		
		for(CPUParams lin : seuils.values()){
			for(Parameter par : lin.getParamList().getParams()){
				par.setLowerBound(rInf);
			}
		}
		
	}
	
	/**
	 * Resizes every receiver, and in dual mode every sender, to nbd. The first loop also covers
	 * senders of users that have a receiver, and the second loop handles the remaining senders.
	 */
	public void changeNbDims(int nbd) {
		if (nbd == this.nbDims) {
			return;
		}
		
		this.nbDims = nbd;
		for (String user : receivers.keySet()) {
    		receivers.put(user, resized(user, receivers.get(user), nbd));
    		
			if (dualPoint ) {
	    		senders.put(user, resized(user, senders.get(user), nbd));
			}
		}
		if (dualPoint) {
			for (String user : senders.keySet()) {
				if (receivers.containsKey(user)) continue;
				senders.put(user, resized(user, senders.get(user), nbd));
			}
		}
	}

	/** The module's parameter list resized in place to nbd, wrapped in a new CPUParams. */
	private CPUParams resized(String user, CPUParams mod, int nbd) {
		Parameters pars = mod.getParamList();
		pars.adjustParameters(nbd,parInf,parSup);
		CPUParams nmod = new CPUParams(1,nbd);
		nmod.setName(user);
		nmod.setParameters(pars);
		return nmod;
	}
	

	
	/**
	 * Checks the period counters before sampling: at nbForwards 0 only the reset branch runs, so
	 * the first call starts with zeroed sums.
	 */
	@Override
	public void forward() {
		
		
		if (((nbForwards % nbAffiche) == 0) && (nbForwards != 0)){
			System.out.println("LastLine = "+lastLine);
			System.out.println(getName() + " Average Loss = " +String.format("%.7f",(sumLossTot/(1.0*nbForwards)))+", "+String.format("%.7f",(sumLoss/(1.0*nbSum)))+", "+String.format("%.7f",lastLoss)+" nbSums="+nbSum+" nbForwards="+nbForwards+" infHeat="+(infHeat/nbSum)+" noninfHeat="+(noninfHeat/nbSum));
		}
		
		if (((nbForwards % freqSave) == 0) && (nbForwards != 0)){
			System.out.println("save "+nbForwards);
			save();
		}
		
		if ((nbForwards % nbEstimations) == 0){
			sumLoss = 0;
			nbSum = 0;
			infHeat = 0;
			noninfHeat =0;
			System.out.println("reinit sum");
		}
		

		lastUsed = new HashMap<String,Module>();

		 forwardSample();

	}


	/**
	 * Draws a cascade and a user until the user has a receiver vector and was not infected at the
	 * first step. It fills the point slots with one row per earlier infected source, sets the
	 * delays and the user's seuil, picks the density or survival head and runs global forward,
	 * adding the loss to the running sums.
	 */
	public void forwardSample() {
		
		lastUsed.clear();
		
		PropagationStruct pstruct = null;
		TreeMap<Long,HashMap<String,Double>> infections = null;
		
		
		ArrayList<String> users = null;
		Set<String> inits = null;
		String user = null;
		
		boolean ok = false;
		
		// draw a random cascade and a random receiver not infected at the first step
		while ( !ok) {
			int x =  (int)(Env.random() * cascades_ids.size());
			int c = cascades_ids.get(x);
			pstruct =  train_cascades.get(c);
			infections =  pstruct.getInfections();
			
			users = new ArrayList<>(pstruct.getPossibleUsers());
			inits = pstruct.getHashInit().keySet();
			
			if (inits.size() == 0) continue;
			
			int u = (int) (Env.random() * users.size());
			user = users.get(u);
			
			// Skips users without a receiver vector and users infected at the first step, who act
			// only as sources.
			if (!receivers.containsKey(user) || (infections.firstEntry().getValue().containsKey(user))) continue;
			ok = true;	
		}
		
		HashMap<String,Long> times = pstruct.getInfectionTimes();
		
		if (Env.debug) System.out.println("user = "+user+" times = "+times);
		
		// An infected user is scored at its own time against users infected before it, and an
		// uninfected one at maxT+1 against every infected user of the cascade: with maxT 100 and a
		// source at 40, the delay is 61.
		Set<String> before = null;
		Long t = times.get(user);
		Long at = t;
		if (t == null) {
			before = times.keySet();
			at = maxT + 1;
		}else {
			 before = PropagationStruct.getPBeforeT(infections, t).keySet();
		}
	
		// Both slots are resized to one row per source and filled in the loop below, with the
		// receiver row repeated for each source.
		CPUParams parsi = (CPUParams) points.getModule(0);
		parsi.setNbVecs(before.size());
		CPUParams parsj = (CPUParams) points.getModule(1);
		parsj.setNbVecs(before.size());
		means.setNbVecs(1);
		
		CPUParams parj = receivers.get(user);
		if (parj == null) {
			throw new RuntimeException("Module receiver de "+user+" n existe pas !");
		}
		lastUsed.put(user+"_receiver", parj);

		
		CPUParams sj = seuils.get(user);
		if (sj == null) {
			throw new RuntimeException("Module seuil de "+user+" n existe pas !");
		}
		lastUsed.put(user+"_seuil", sj);

		// The sampled user's seuil becomes the Rayleigh scale for this forward.
		means.addParametersFrom(sj);
		
		means.setName("means");
		

		Matrix time = new CPUMatrix(before.size(), 1);
		int i = 0;
		for (String u : before)  {
			
			Long tu = times.get(u);
			Long diff = at - tu;

			time.setValue(i, 0, diff);
			
			CPUParams pari = senders.get(u);
			
			parsj.addParametersFrom(parj);
			parsi.addParametersFrom(pari);
			
			lastUsed.put(u+"_sender", pari);
			i++;
		}
		
		setTime(time);
		
		boolean infected =  false;
		
		if (t == null)  {
			if (Env.debug) {
				System.out.println("non infect");
			}
			global.setModule(0,cumulative);
		}else {
			if (Env.debug) {
				System.out.println("infect");
			}
			global.setModule(0,density);
			infected = true;
		}
		
		// On failure the forward is repeated once with Env.debug turned on, and it stays on
		// afterwards.
		try {
			global.forward(currentInput);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("retry in debug mode");
			Env.debug = true;
			setTime(time);
			global.forward(currentInput);
		}

		nbForwards ++;
		nbForwardsTot++;
		
		// The heat read here is the value after the 0.999 and 0.0005 shift.
		if (infected) {
			infHeat += heats.getOutput().getMatrix(0).getValue(0, 0);
		} else {
			noninfHeat += heats.getOutput().getMatrix(0).getValue(0, 0);
		}
		lastLoss =  getLossValue();
		
		sumLoss += lastLoss;
		sumLossTot += lastLoss;
		nbSum++;
		 
	}
	
	

	/**
	 * On failure, turns Env.debug on for good, reruns points.forward and retries the gradient pass
	 * once.
	 */
	@Override
	public void backward() {
		try {
			global.backward_updateGradient(currentInput);
		}  catch (Exception e) {
			e.printStackTrace();
			System.out.println("retry in debug mode");
			Env.debug = true;
			points.forward(currentInput);
			global.backward_updateGradient(currentInput);
		}	
		
	}
	public double getLastLine() {
		return lastLine;
	}
	/**
	 * Mean loss over all forward calls of this run, 0 before the first.
	 */
	public double getGlobalLoss() {
		if (nbForwards == 0) {
			return 0;
		}else {
			return sumLossTot / nbForwards;
		}
	}
	
	/**
	 * Mean loss since the last reset, 0 when no sample has been taken.
	 */
	public double getLoss() {
		if (nbSum == 0) {
			return 0;
		}else {
			return sumLoss / nbSum;
		}
	}

	
	public void reinitLoss() {
		sumLoss = 0;
		nbSum = 0;
	}
	


	/**
	 * Parameters of the unlocked modules of the last sample, plus conductivity and scale, which
	 * every sample uses.
	 */
	@Override
	public Parameters getUsedParams() {

		Parameters p  = new Parameters(); 

		for (Module mod : lastUsed.values()) {

			if (mod.isLocked()) continue;
			p.addSubParamList(mod.getParamList());	
		}
		p.addSubParamList(conductivity.getParamList());
		p.addSubParamList(scale.getParamList());
		
		return p;
	}

	/**
	 * Stores line in lastLine and updates the same set of modules as getUsedParams, telling each
	 * that its parameters changed.
	 */
	@Override
	public void updateParams(double line) {
		 
		lastLine = line;
		
		for (String mod : lastUsed.keySet()) {
			Module m = lastUsed.get(mod);
			
			if (m.isLocked()) continue;
			
			m.updateParameters(line);
			m.paramsChanged();
		}
		conductivity.updateParameters(line);
		conductivity.paramsChanged();
		scale.updateParameters(line);
		scale.paramsChanged();
	}
	
	/**
	 * Parses the options, builds or loads a model, applies overrides and trains. The short and
	 * long option names are alternatives, and the short one wins.
	 */
	public static void main(String[] args) {
		String sargs = "sh run.sh sytaVia.MLPHeatDiff3 "+String.join(" ", args);
		HashMap<String,String> hargs = ArgsParser.parseArgs(args);
		
		String modelFile = hargs.containsKey("mF") ? hargs.get("mF") : "";
		String db = hargs.containsKey("db") ? hargs.get("db") : "digg";
		String cascades = hargs.containsKey("c") ? hargs.get("c") : "cascades_1";
		// 3 by default: the delays' inverse gamma law has shape nD/2-1, which must be positive.
		int nbDims = hargs.containsKey("nD") ? Integer.parseInt(hargs.get("nD")) : hargs.containsKey("nbDims") ? Integer.parseInt(hargs.get("nbDims")) : 3;
		boolean dualPoint = hargs.containsKey("dP") ? Boolean.valueOf(hargs.get("dP")) : hargs.containsKey("dualPoints") ? Boolean.valueOf(hargs.get("dualPoints")) : false;
		double line = hargs.containsKey("l") ? Double.valueOf(hargs.get("l")) : 0.02;
		double decFactor = hargs.containsKey("dF") ? Double.valueOf(hargs.get("dF")) : 0.99999999;
		float parInf = hargs.containsKey("pI") ? Float.valueOf(hargs.get("pI")) : hargs.containsKey("parInf") ? Float.valueOf(hargs.get("parInf")) : -1000f;
		float parSup = hargs.containsKey("pS") ? Float.valueOf(hargs.get("pS")) : hargs.containsKey("parSup") ? Float.valueOf(hargs.get("parSup")) : 1000f;
		float rInf = hargs.containsKey("rI") ? Float.valueOf(hargs.get("rI")) : hargs.containsKey("rInf") ? Float.valueOf(hargs.get("rInf")) : 1e-10f;
		int nbE = hargs.containsKey("nE") ? Integer.valueOf(hargs.get("nE")) : 1000000;
		int nbA = hargs.containsKey("nA") ? Integer.valueOf(hargs.get("nA")) : 1000;
		String nbC = hargs.containsKey("nbC") ? hargs.get("nbC") : "-1";
		String start = hargs.containsKey("start") ? hargs.get("start") : "1";
		
		MLPHeatDiff3 mlp1 = null;
		if (modelFile.length() == 0) {
			mlp1 = new MLPHeatDiff3(nbDims, dualPoint);
		} else {
			mlp1 = new MLPHeatDiff3(modelFile);
			mlp1.load();
		}
		mlp1.argLine = sargs;
		
		PropagationStructLoader ploader = new MultiSetsPropagationStructLoader(db, cascades, 1L, "1.0", "-1", start, nbC);
		
		boolean changed = false;
		if (hargs.containsKey("dualPoints") || hargs.containsKey("dP")) {
			mlp1.dualPoint = dualPoint;
			changed = true;
		}
		if (hargs.containsKey("parInf") || hargs.containsKey("pI")) {
			mlp1.parInf = parInf;
		}
		if (hargs.containsKey("parSup") || hargs.containsKey("pS")) {
			mlp1.parSup = parSup;
		}
		if (hargs.containsKey("rInf") || hargs.containsKey("rI")) {
			mlp1.rInf = rInf;
		}
		// freqSave equals nE, so the model is saved at each loss reset.
		mlp1.nbEstimations = nbE;
		mlp1.freqSave = nbE;
		mlp1.nbAffiche = nbA;
		
		if (hargs.containsKey("nbDims") || hargs.containsKey("nD")) {
			int nbd = mlp1.nbDims;
			if (nbd != nbDims) {
				mlp1.changeNbDims(nbDims);
				changed = true;
			}
		}
		
		// A changed dualPoint or nbDims clears global and reruns prepareLearning, so vectors and
		// modules match the new settings.
		if (changed) {
			mlp1.global.clearListeners();
			mlp1.global.clearModules();
			mlp1.prepareLearning(ploader);
		}
		
		System.out.println("parSup="+mlp1.parSup);
		// Applies any overridden bounds to the vectors already present.
		mlp1.majParBounds();
		
		Env.setVerbose(0);
		
		Optimizer opt = Optimizer.getDescent(DescentDirection.getGradientDirection(), LineSearch.getFactorLine(line, decFactor));
		mlp1.learn(ploader, opt);
		mlp1.save();
	}
	
}
