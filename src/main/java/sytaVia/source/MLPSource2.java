/*
 * Learns and applies vector embeddings for finding the source of an information cascade. Users
 * infected at time 1 or earlier in a training cascade get sender vectors, and users infected later
 * get rows in the linear module observed. The dists chain maps a row of infected-receiver
 * indicators through observed, negates it (optionally scaled to a barycentre by moy), adds it to
 * the candidate sender vectors and takes L2 norms, so each sender gets a distance; infer turns
 * these into scores of 1/distance. Training needs prepareLearning (run by learn) before forward,
 * which alternates between a hinge-loss term comparing a random cascade's true source with the
 * other senders and, when lambda is nonzero, a term measuring how far receiver embeddings lie from
 * their cascade's barycentre. Parameters, counters and the current input are shared fields;
 * backward and updateParams act on whichever term forward last placed in global, and load and
 * save(rep,fic) read and write a line-based text model file.
 */
package sytaVia.source;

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
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import mlp.CPUAddVecs;
import mlp.CPUAverageRows;
import mlp.CPUHingeLoss;
import mlp.CPUL2Norm;
import mlp.CPULinear;
import mlp.CPUMatrix;
import mlp.CPUParams;
import mlp.CPURepeatRows;
import mlp.CPUSelectRows;
import mlp.CPUSparseLinear;
import mlp.CPUSparseMatrix;
import mlp.CPUSum;
import mlp.CPUTimesVals;
import mlp.DescentDirection;
import mlp.GPULinear;
import mlp.GPUTimesVals;
import mlp.LineSearch;
import mlp.MLPModel;
import mlp.Matrix;
import mlp.Module;
import mlp.Optimizer;
import mlp.Parameter;
import mlp.Parameters;
import mlp.SequentialModule;
import mlp.TableModule;
import mlp.Tensor;

import sytaVia.MultiSetsPropagationStructLoader;
import sytaVia.PropagationStruct;
import sytaVia.PropagationStructLoader;
import sytaVia.SourceModel;

import utils.ArgsParser;
import utils.CopyFiles;
import utils.Keyboard;

public class MLPSource2 extends MLPModel implements SourceModel
{
	private static final long serialVersionUID=1L;
	
	/**
	 * Training cascades keyed by cascade id, taken from the loader; cascades_ids holds the same
	 * keys as a list so that a random index can pick one.
	 */
	protected HashMap<Integer,PropagationStruct> train_cascades;
	/**
	 * Per-user weight maps from the loader; their key set decides which users may get sender or
	 * receiver entries, and save writes them in the User_Profiles block.
	 */
	protected HashMap<String,HashMap<Integer,Float>> train_users;

	protected ArrayList<String> users;
	protected ArrayList<Integer> cascades_ids;
	protected HashMap<String,HashMap<Integer,Long>> users_cascades;
	/**
	 * Average cascade memberships per user: three users in 2, 1 and 3 cascades give 6 memberships
	 * over 3 users, so 2.
	 */
	protected float nbCascadesPerUser;
	/**
	 * Input reused by every forward; backward passes it again, so it must still hold the input of
	 * the last forward when backward runs.
	 */
	private Tensor currentInput;
	/**
	 * Sender modules touched by the last forward, keyed "source_"+user so a sender drawn twice in
	 * one batch is listed once; getUsedParams and updateParams read it.
	 */
	private HashMap<String,Module> lastUsed;	
	protected HashMap<String,CPUParams> senders;
	/**
	 * Receiver user to index, the index being the column of the indicator input and the row of
	 * that user's embedding in observed. Indices are assigned as receivers.size() on insertion, so
	 * the insertion order kept by LinkedHashMap equals index order; save writes keys in that order
	 * and load renumbers them by position.
	 */
	protected LinkedHashMap<String,Integer> receivers;
	
	/**
	 * Stack of candidate sender vectors fed to dists; it is refilled through addParametersFrom
	 * after reinitCursor, so output row order follows the order of those calls.
	 */
	CPUParams candidates;
	SequentialModule dists;
	CPUSum diffDists;
	CPUSelectRows selectRows;
	String argLine="";
	/**
	 * Best mean loss seen by save(); NaN until read from an existing best file or set by a save.
	 */
	double best=Float.NaN;
	Module moy=null;
	Module moynorm=null;	
	Module observed;
	boolean gpu=false;

	private int nbDims = 2;
	/**
	 * Bounds applied to every sender and observed parameter by majParBounds; load and main can
	 * replace them.
	 */
	private float parSup = 100000F; 
	private float parInf=-100000F;
	
	private boolean prepared=false;
	/**
	 * When on and batchSize is 1, each forward prints the dists output and waits for keyboard
	 * input; any answer other than "n" turns it off for the rest of the run.
	 */
	private boolean debugMode=true;

	protected String last_save="";
	protected String model_name="";
	
	protected String step;
	
	/**
	 * Users with infection time at most 1 in some training cascade; only these get sender vectors.
	 * A user may be in both this set and usersInfected.
	 */
	protected HashSet<String> potentialSources;
	/**
	 * Users with infection time above 1 in some training cascade; for a new model only these
	 * become receivers.
	 */
	protected HashSet<String> usersInfected;

	
	/**
	 * When on, the receiver sum from observed is multiplied by moy or moynorm with factors
	 * 1/count, giving a barycentre rather than a sum.
	 */
	protected boolean barymode=false;
	private boolean addNegs=false;
	/**
	 * Probability of keeping each later-infected user when forwardRanking subsamples a cascade; 1
	 * disables subsampling.
	 */
	protected float ratioObsForlearn=1F;
	
	/**
	 * Ranking forwards in this run, driving the print, save and reset periods in forward;
	 * nbForwardsTot also includes forwards restored from a loaded model's nbIterations line.
	 */
	private int nbForwards=0;
	/**
	 * Values summed into sumLoss since the last reset; getLoss and both save methods divide by it.
	 */
	private int nbSum=0;	
	/**
	 * Periods in forwards for resetting sums, printing and saving; main sets nbEstimations and
	 * freqSave from the same option.
	 */
	private int nbEstimations = 1000000;
	private int nbAffiche = 1000000;
	private int freqSave = 1000000;
	private double lastLoss=0.;
	private double sumLossTot=0;
	private double sumLoss=0;
	double lastLine=0;	
	private int nbForwardsTot =0;
	
	/**
	 * True only during the save made by learn before optimizing, which writes a startingPoint
	 * marker into the iterations file.
	 */
	private boolean startingPoint=true;	
	/**
	 * Thread CPU time in nanoseconds at construction, advanced by whole seconds at each
	 * save(rep,fic).
	 */
	long tempsT1 = ManagementFactory.getThreadMXBean().getCurrentThreadCpuTime();
	long timeTot = 0;
	
	
	boolean modeReg=false;
	/**
	 * Cascades drawn per forward; each one adds a full set of sender rows to candidates.
	 */
	int batchSize = 1;
	
	CPUParams zero;
	CPURepeatRows repeat; 
	
	/**
	 * Weight of the barycentre term; 0 makes forward run only the ranking term.
	 */
	float lambda=0F;
	SequentialModule norm;
	SequentialModule mainTerm;
	double sumNormTot = 0;
	double sumNorm = 0;
	/**
	 * Per-row barycentre factors of the last forward; null unless barymode.
	 */
	Matrix lastVals = null;
	CPUAverageRows avNorm; 
	
	/**
	 * Defaults to no negative inputs and full observation.
	 */
	public MLPSource2(int nbDims) {
		this(nbDims, false, 1F);
	}
	
	public MLPSource2(int nbDims, boolean addNegs, float ratioObserved) 
	{
		this(nbDims,addNegs,ratioObserved,false);
	}
	
	/**
	 * Only stores configuration and empty maps; the module graph is built later by buildStruct,
	 * from prepareLearning for a new model or from load.
	 */
	public MLPSource2(int nbDims, boolean addNegs, float ratioObserved,boolean modeReg) 
	{
		super(new Parameters(),"");

		senders = new HashMap<>();
		receivers = new LinkedHashMap<>();
		this.modeReg = modeReg;
		this.nbDims = nbDims;
		this.addNegs=addNegs;
		this.ratioObsForlearn=ratioObserved;
		potentialSources=new HashSet<>(); 
		usersInfected=new HashSet<>();	
	}
	
	
	/**
	 * Stores the path only; the nbDims of 1 is replaced when load reads the nbDims line or the
	 * first sender row.
	 */
	public MLPSource2(String model_file)
	{
		this(1,false,1F,false);
		this.model_file = model_file;
	}
	
	public String getModelFile(){
		return model_file;
	}
	/**
	 * Used as the label of forward's loss printouts.
	 */
	public String getName() {
		String sm ="MLPSource2 nbDims=" + nbDims + (barymode ? " barymode" : "") + " addNegs:"+addNegs+" ratioLearn:"+ratioObsForlearn;
		return sm;
	}
	
	/**
	 * Builds dists as a table of the candidate sender vectors and the receiver branch (observed,
	 * times -1, and in barymode the moy scale), then CPUAddVecs adds the negated receiver vector
	 * to the candidates and CPUL2Norm gives one distance per candidate row. candidates and
	 * observed are sized from senders and receivers, so both maps must be filled before this runs.
	 */
	public void buildStruct(){
		
		candidates = new CPUParams(senders.size(),nbDims);
		// GPULinear on gpu, dense CPULinear when addNegs fills uninfected columns with -1,
		// otherwise CPUSparseLinear for 0/1 input.
		if(gpu){
			observed = new GPULinear(receivers.size(),nbDims);
		}
		else if(addNegs){
			observed = new CPULinear(receivers.size(),nbDims);
		}
		else{
			observed = new CPUSparseLinear(receivers.size(),nbDims);			
		}
		
		observed.setName("Observed");
		
		SequentialModule pos = new SequentialModule();

		pos.addModule(observed);
		if(gpu){
			pos.addModule(new GPUTimesVals(nbDims,-1));
			// moy starts with a 1 x nbDims factor matrix; infer sets one scalar and forwardRanking
			// a per-row matrix before each forward.
			if(barymode){		
				moy = new GPUTimesVals(nbDims,new CPUMatrix(1,nbDims));
				moy.setName("moy gpu");
				pos.addModule(moy);
			}
		}
		else{
			pos.addModule(new CPUTimesVals(nbDims,-1));
			if(barymode){		
				moy = new CPUTimesVals(nbDims,new CPUMatrix(1,nbDims));
				moy.setName("moy cpu");
				pos.addModule(moy);
			}
		
		}
		TableModule distTable = new TableModule();
		distTable.setName("distTable");
		distTable.addModule(candidates);
		distTable.addModule(pos);
		dists = new SequentialModule();	
		dists.addModule(distTable);
		CPUAddVecs add = new CPUAddVecs(nbDims);


		dists.addModule(add);
		dists.addModule(new CPUL2Norm(nbDims));
		
		
	}


	/**
	 * Scores every sender for a cascade whose time-1 sources are hidden. Each infected user that
	 * is a receiver sets its column to 1 in a single input row (others stay 0, or -1 with
	 * addNegs); users unknown as receivers are ignored. The result maps each sender to 1/distance
	 * in senders' iteration order, so a distance of 0.5 gives 2 and a distance of 0 gives
	 * infinity.
	 */
	@Override
	public LinkedHashMap<String, Double> infer(Structure struct) {
			
		LinkedHashMap<String,Double> ret = new LinkedHashMap<>();
		// Loading lazily also builds dists, which the forward below needs.
		if(!loaded)
		{
			System.out.println("Load Model...");
			load();
			
		}
		
		candidates.reinitCursor();
		PropagationStruct pstruct = (PropagationStruct)struct;
		Tensor tensor = new Tensor(1);
		TreeMap<Long,HashMap<String,Double>> infections = pstruct.getInfections();
		// A time-1 entry would put the sources into the input, so such a structure is refused.
		if(infections.get(1l)!=null){
			throw new RuntimeException(this+" inference: Sources already exist in input structure !");
		}
		
		float val = 0F;
		int nbI=0;
		// With addNegs the barycentre divides by the total receiver count; otherwise only the
		// infected receivers found are counted, so 4 of them give a factor of 0.25.
		if(addNegs){
			val = -1;
			nbI = receivers.size();
		}
		Matrix in = new CPUMatrix(1,receivers.size(),val);
		tensor.setMatrix(0, in);
		
		for(Map.Entry<Long,HashMap<String,Double>> e : infections.entrySet()){
			HashMap<String,Double> l = e.getValue();
			for(String u : l.keySet()){
				Integer i = receivers.get(u);
				if(i == null){
					continue;
				}
				if(addNegs){
				}
				else{
					nbI+=1;
				}
				in.setValue(0, i, 1);
			}
		}	
		ArrayList<String> cc = new ArrayList<>();

		// Names are listed in the same order as candidate rows are added, which lets output row n
		// be matched to the nth name below.
		for(Map.Entry<String,CPUParams> e : senders.entrySet()) {
			String u = e.getKey();
			CPUParams cu = senders.get(u);
			candidates.addParametersFrom(cu);
			cc.add(u);
			
		}
		if(barymode){
			if(gpu){
				((GPUTimesVals)moy).setVals(1/(float)nbI);
			}
			else{
				((CPUTimesVals)moy).setVals(1/(float)nbI);
			}
		}


		dists.forward(tensor);
		Matrix out = dists.getOutput().getMatrix(0);
	
		int n=0;
		for(String u : cc){
			float v = out.getValue(n,0);
			n++;	
			ret.put(u, 1/(double)v);
		}    
		
		return ret;
	}
	
	
	@Override
	public String toString()
	{
		return "MLPSource2_"+model_file;
	}	


	/**
	 * Prepares data and modules, writes a starting-point save whose loss is NaN because no sums
	 * exist yet (0/0 in double), marks the model loaded so later infer calls do not reload, then
	 * hands the model to the optimizer.
	 */
	public void learn(PropagationStructLoader ploader,Optimizer optim)
	{
		prepareLearning(ploader);		
		System.out.println(global.toString());
		global.setName("global");
		System.out.println(global.toString());
		global.showStructure();
		mainTerm.showStructure();

		startingPoint=true;
		// startingPoint is true only around this call, so only this line of the iterations file
		// carries the marker.
		save();
		startingPoint=false;
		loaded=true;

		optim.optimize(this);
	}
	
	/**
	 * Order matters: an existing model file is loaded first so receivers keep their saved indices;
	 * the loader's cascades then define potential sources and infected users; new senders are
	 * allocated; for a new model receivers, dists and observed are created; bounds are applied;
	 * finally mainTerm and norm are assembled on the shared dists and observed. global ends as
	 * norm, so forward's first call runs the ranking term.
	 */
	public void prepareLearning(PropagationStructLoader ploader)
	{
		
		if(model_file.length() != 0 && !loaded){
				load();			
		}
		String format = "dd.MM.yyyy_H.mm.ss";
		SimpleDateFormat formater = new SimpleDateFormat(format);

		Date date = new Date();	

		// The name ends in a timestamp, but save() uses only its parent directory, so runs with
		// the same loader and settings share the last, best and iterations files there.
		model_name ="sytaVia/MLPSource2_Dims-"+nbDims+"_step-"+ploader.getStep()+"_db-"+ploader.getDb()+"_cascadesCol-"+ploader.getCollection() + 
				"_start"+ploader.getStart()+"_nbC"+ploader.getNbC()+"/addNegs"+addNegs+"_ratioObserved"+ratioObsForlearn+(barymode ? "_barymode":"")+
				"_parInf"+parInf+"_parSup"+parSup+"_gpu"+gpu+"_lambda"+lambda+"/"+formater.format(date);

		System.out.println("learn : "+model_name);
		
		System.out.println("load data:"+ploader);
		train_cascades = ploader.getCascades();
		train_users = ploader.getUsers_profiles();
		users_cascades = ploader.getUsers_cascades();
		nbCascadesPerUser = 0F;

		for (String us : users_cascades.keySet()) {
			nbCascadesPerUser += users_cascades.get(us).size();
		}
		
		// An infection time above 1 makes a user a receiver candidate, 1 or below a potential
		// source; across cascades a user can land in both sets.
		for(PropagationStruct prop : train_cascades.values()){
			HashMap<String,Long> times = prop.getInfectionTimes();
			for(String u : times.keySet()){
				if(times.get(u)>1){
					usersInfected.add(u);
				}
				else{
					potentialSources.add(u);
				}
			}
		}
		
		// ouvre les profils
		users = new ArrayList<>(train_users.keySet());
		// Memberships are counted over users_cascades but divided by the number of profile users.
		nbCascadesPerUser = 1 * nbCascadesPerUser / users.size();
		cascades_ids = new ArrayList<>(train_cascades.keySet());
		step = ploader.getStep();
		System.out.println("Step : "+step);

		System.out.println("Nb users : "+users.size());
		System.out.println("Nb cascades = "+cascades_ids.size());
		System.out.println("learn : "+model_name);

		currentInput = new Tensor(0);
		
		// Receivers are added only for a new model, because a loaded observed was built in load
		// with the saved receiver count; senders are added for any new potential source even on a
		// loaded model.
		for(String user : users){	
			
			if(!loaded){
				if(!receivers.containsKey(user) && usersInfected.contains(user))
					receivers.put(user,receivers.size());
			}
			if(!senders.containsKey(user) && potentialSources.contains(user))
			{
				CPUParams mod = new CPUParams(1,nbDims);
				
				mod.setName(user+"_sender");
				params.allocateNewParamsFor(mod,0,parInf,parSup);
				senders.put(user,mod);
			}
		}

		if(!loaded){
			buildStruct();
			params.allocateNewParamsFor(observed,-0.1F,0.1F,parInf,parSup);
		
		}

		majParBounds();
		// Each batch entry adds all senders as candidate rows: 50 senders and a batch of 4 need
		// 200 rows.
		candidates.setNbVecs(senders.size()*batchSize);
		
		mainTerm = new SequentialModule();

		// Row indices are replaced on each forwardRanking with the rows of the non-source senders.
		selectRows = new CPUSelectRows(1,new ArrayList<Integer>(),true);
			
		mainTerm.addModule(dists);
		mainTerm.addModule(selectRows);

		TableModule tab = new TableModule();
		mainTerm.addModule(tab);
		// The two branches scale by 1/nbDims and -1/nbDims before CPUAddVecs sums them and
		// CPUHingeLoss takes the result; with nbDims 2 the factors are 0.5 and -0.5.
		tab.addModule(new CPUTimesVals(1,1/(float)nbDims));
		tab.addModule(new CPUTimesVals(1,-1/(float)nbDims));
		CPUAddVecs add = new CPUAddVecs(1);
		mainTerm.addModule(add);
		mainTerm.addModule(new CPUHingeLoss(1));

		System.out.println("moy: "+moy);	

		// distance of the observed embeddings to their barycentre
		norm = new SequentialModule();
		
		TableModule tnorm = new TableModule();
		// Both norm branches use parametersSharedModule of observed; updateParams updates observed
		// and then calls paramsChanged on norm.
		Module inmod=observed.parametersSharedModule();
		inmod.setName("Inmod "+inmod.name);

		tnorm.addModule(inmod);

		

		SequentialModule bary = new SequentialModule();
		Module barys = observed.parametersSharedModule();
		barys.setName("Barys "+barys.name);
		System.out.println(barys);
		bary.addModule(barys);
		
		
		if(gpu){
			bary.addModule(new GPUTimesVals(nbDims,-1));
			if(barymode){		
				moynorm = new GPUTimesVals(nbDims,new CPUMatrix(1,nbDims));
				bary.addModule(moynorm);					
				moynorm.setName("moynorm gpu ");
			}
		}
		else{
			bary.addModule(new CPUTimesVals(nbDims,-1));
			if(barymode){		
				moynorm = new CPUTimesVals(nbDims,new CPUMatrix(1,nbDims));
				bary.addModule(moynorm);					
				moynorm.setName("moynorm cpu ");
			}
		
		}
		
		
		// Repeat counts are set per forward in forwardDistBarycentre, one per cascade, so each
		// barycentre row is repeated once per infected receiver of that cascade.
		repeat = new CPURepeatRows(nbDims,new ArrayList<Integer>());
		bary.addModule(repeat);
		
		
		tnorm.addModule(bary);
		norm.addModule(tnorm);
		tnorm.setName("tnorm "+tnorm.name);
		CPUAddVecs addnorm = new CPUAddVecs(nbDims);
		norm.addModule(addnorm);
		norm.addModule(new CPUL2Norm(nbDims));
		// Distances are divided by nbDims and averaged by CPUAverageRows before tlambda multiplies
		// by lambda; forwardDistBarycentre reads its loss from avNorm, i.e. before the lambda
		// factor.
		CPUTimesVals dnorm = new CPUTimesVals(1,1/(float)nbDims);
		dnorm.setName("dnorm");
		 avNorm = new CPUAverageRows(1,2); 
		norm.addModule(dnorm);
		norm.addModule(avNorm);
		CPUTimesVals tlambda = new CPUTimesVals(1,lambda);
		tlambda.setName("tlambda");
		norm.addModule(tlambda);
		

		// Starting on norm makes the first forward switch to the ranking term.
		global=norm;

		prepared=true;
		
	}	



	/**
	 * Rebuilds the model from a file written by save(rep,fic): key=value lines restore counters
	 * and options, receivers and params give the observed layer, and the Sender_Modules block
	 * gives one vector per sender. Lines matching no key, such as Loss and commandLine, are
	 * skipped. observed is built and allocated only after the whole file is read, since
	 * buildStruct needs the final receivers, senders and nbDims.
	 */
	@Override
	public void load()
	{
		// importe les parametres du modèle
		
		String filename = model_file;
		System.out.println("Load "+model_file);
		User.reinitAllLinks();
		receivers = new LinkedHashMap<>();
		senders = new HashMap<>();
		float[] pars = null;
		params= new Parameters();

		try(BufferedReader r = new BufferedReader(new FileReader(filename)))
		{	

			String line;
			boolean modules_mode=false;
			boolean senders_mode=false;
			boolean profiles = false;
			// Starting at -1 lets the first sender row set nbDims from its value count if no
			// nbDims line came before it.
			nbDims=-1;
			while( (line=r.readLine()) != null)
			{
				if(line.contains("<Sender_Modules>")){
					senders_mode=true;
					continue;
				}
				else if(line.contains("</Sender_Modules>"))
				{
					senders_mode=false;
					continue;
				}
				else if(line.contains("<User_Profiles>"))
				{
					profiles=true;
					continue;
				}
				else if(line.contains("</User_Profiles>"))
				{
					profiles=false;
					continue;
				}
				
				if(senders_mode){
					// A row "u1\t0.1\t-0.3" gives user u1 a vector of 2 values.
					String[] tokens = line.split("\t");
					String user = tokens[0];
					float[] vals = new float[tokens.length-1];
					for(int i=1;i<tokens.length;i++)
					{					
						vals[i-1] = Float.valueOf(tokens[i]);
					}
					if(nbDims<0)
						nbDims=vals.length;
					CPUParams cpuPars = new CPUParams(1,nbDims);
					params.allocateNewParamsFor(cpuPars,vals,parInf,parSup);
					senders.put(user, cpuPars);
					cpuPars.paramsChanged();
				}
				else if(profiles){
					String[] tokens = line.split("\t");
					String user = tokens[0];
					HashMap<Integer,Float> weights = new HashMap<>();
					for(int i=1;i<tokens.length;i++)
					{					
						String[] els = tokens[i].split("=");
						int st = Integer.parseInt(els[0]);
						
						float val = Float.valueOf(els[1]);
						weights.put(st, val);
					}
				}
				else if(line.startsWith("nbIterations"))
				{
					// Restoring nbForwardsTot makes a resumed run append to its iterations file
					// rather than overwrite it.
					String[] sline = line.split("=");
					nbForwardsTot = Integer.valueOf(sline[1]);
					
				}
				else if(line.startsWith("cpuTime"))
				{
					String[] sline = line.split("=");
					timeTot = Long.valueOf(sline[1]);
					
				}
				else if(line.startsWith("nbDims"))
				{
					String[] sline = line.split("=");
					nbDims= Integer.parseInt(sline[1]);
				}
				else if(line.startsWith("addNegs"))
				{
					String[] sline = line.split("=");
					addNegs= Boolean.valueOf(sline[1]);
				}
				else if(line.startsWith("barymode"))
				{
					String[] sline = line.split("=");
					barymode= Boolean.valueOf(sline[1]);
				}
				else if(line.startsWith("parInf"))
				{
					String[] sline = line.split("=");
					parInf= Float.valueOf(sline[1]);
				}
				else if(line.startsWith("parSup"))
				{
					String[] sline = line.split("=");
					parSup= Float.valueOf(sline[1]);
				}
				else if(line.startsWith("receivers"))
				{
					// Indices come from list position; String.split drops the trailing empty
					// string left by save's final ';', so "a;b;" gives a at 0 and b at 1.
					String[] sline = line.split("=");
					sline= sline[1].split(";");
					for(int i=0;i<sline.length;i++)
					{
						receivers.put(sline[i], i);					
					}
					
				}
				else if(line.startsWith("params"))
				{
					// Flat list of observed's values in getParamList order, allocated into
					// observed after the loop.
					String[] sline = line.split("=");
					
					sline= sline[1].split(";");
					pars = new float[sline.length];
					for(int i=0;i<sline.length;i++)
					{
						pars[i]=Float.valueOf(sline[i]);						
					}		
				}
				
			}
			loaded=true;		

			buildStruct();
			
			params.allocateNewParamsFor(observed,pars,parInf,parSup);
			
			System.out.println("size embeddings loaded ="+receivers.size());
			majParBounds();
			model_name=model_file;
		


		}
		catch(IOException e){throw new RuntimeException("Load model => Probleme lecture modele "+filename+"\n "+e);}

	}
	
	/**
	 * Writes "last" in the parent directory of model_name, then compares its mean loss with the
	 * best known one and copies last over best when lower. Finally it writes nbForwardsTot, loss
	 * and CPU seconds as one tab-separated line in the iterations file.
	 */
	@Override
	public void save()
	{

		File f = new File(model_name);
		File dir = f.getParentFile();		
		File fileOut = new File(dir.getAbsolutePath()+"/last");
		save(dir.getAbsolutePath(),"last");
		double loss = sumLoss*1D/(nbSum*1F);
		
		try{

			// Only while best is unknown is the Loss line of an existing best file read, so a
			// resumed run compares against earlier runs.
			if(Double.isNaN(best))
			{
				File fOut = new File(dir.getAbsolutePath()+"/best");	
				if(fOut.exists())
				{
					try(BufferedReader r = new BufferedReader(new FileReader(fOut))) {
					String line;

					while( (line=r.readLine()) != null)
					{
						if(line.startsWith("Loss")){
							String[] sline = line.split("=");
    						best= Float.valueOf(sline[1]);
    						break;
						}						
					}          
					}

				}	
			}
			
			// A NaN best, from no file or a NaN Loss line, makes the copy unconditional.
			if(Double.isNaN(best) || loss<best)
			{				
				// remplace le save du dossier par ce fichier modèle
				dir = f.getParentFile();
				File fOut = new File(dir.getAbsolutePath()+"/best");
				CopyFiles.copyFile(fileOut,fOut);
				best=loss;
				
			}
			fileOut = new File(dir.getAbsolutePath()+"/iterations");
			boolean conc=true;
			// A model with no iterations yet starts a new iterations file; otherwise lines are
			// appended.
			if(nbForwardsTot==0)
			{
				conc=false;
			}
			FileWriter fw = new FileWriter(fileOut,conc);
			BufferedWriter bw = new BufferedWriter(fw);
			PrintWriter pw = new PrintWriter(bw);
			
			if(startingPoint)
			{
				pw.println("startingPoint");
			}
			
			pw.println(nbForwardsTot+"\t"+loss+"\t"+timeTot);		
			pw.close();
		}
		catch(IOException e){
			e.printStackTrace();
			throw new RuntimeException("Probleme sauvegarde modele "+fileOut.getAbsolutePath()+"\n "+e);
		}

	}
	/**
	 * Writes rep/model and, like the two-argument form, moves model_file to that file.
	 */
	public void save(String rep) {
		save(rep,"model");
	}
	
	/**
	 * Sets model_file to rep/fic, so later load or infer calls use the last file written. Writes
	 * option lines, receivers in index order, observed's values, one tab-separated line per sender
	 * and one step=weight line per profile user, in the layout load reads back.
	 */
	public void save(String rep,String fic) {

		model_file = rep+"/"+fic;
		PrintStream p=null;
		double loss = sumLoss*1D/(nbSum*1F);
				
		System.out.println("Saved Loss = "+loss+" "+model_file);

		long tempsT2 = ManagementFactory.getThreadMXBean().getCurrentThreadCpuTime();
		// Adds whole seconds of thread CPU time: 2.5e9 ns to 4.2e9 ns adds 1 s, and the 0.7 s
		// left over is carried to the next save.
		long secs = (tempsT2-tempsT1)/1000000000L;
		timeTot = timeTot+secs;
		tempsT1 = tempsT1+secs*1000000000L;

		try
		{
			File file = new File(model_file);
			File dir = file.getParentFile();
			// Creates the run directory on the first save.
			if(dir!=null)
				dir.mkdirs();
			p = new PrintStream(file);
			p.println("Loss="+loss);	
			p.println("commandLine="+argLine);	
			p.println("nbIterations="+nbForwardsTot);	
			p.println("cpuTime="+timeTot);	
			p.println("nbDims="+nbDims);
			StringBuilder sb;
			
			p.println("addNegs="+addNegs);
			p.println("barymode="+barymode);			
			p.println("parInf="+parInf);
			p.println("parSup="+parSup);
			
			sb = new StringBuilder();
			for(String s : receivers.keySet()){
				sb.append(s+";");
			}
			p.println("receivers="+sb.toString());

			sb = new StringBuilder();
			Parameters pars = observed.getParamList();
			for(int i=0;i<pars.size();i++)
			{
				sb.append(pars.get(i).getVal()+";");
			}
			p.println("params="+sb.toString());
			
			p.println("<Sender_Modules>");
			for(String user : senders.keySet()){
				sb = new StringBuilder();
				CPUParams mod = senders.get(user);
				pars = mod.getParamList();
				sb.append(user);
				for(int i=0;i<pars.size();i++)
				{
					sb.append("\t"+pars.get(i).getVal());
				}
				p.println(sb.toString());				
			}	
			p.println("</Sender_Modules>");
			p.println("<User_Profiles>");
			// train_users is filled in prepareLearning, so this writer runs after it.
			for(String user : train_users.keySet()){
				sb = new StringBuilder();
				sb.append(user);
				HashMap<Integer,Float> w = train_users.get(user);
				for(Integer st : w.keySet())
				{
					sb.append("\t"+st+"="+w.get(st));
				}
				p.println(sb.toString());				
			}	
			p.println("</User_Profiles>");
			
			
		}
		catch(IOException e){
			
			e.printStackTrace();
			throw new RuntimeException("Probleme sauvegarde modele "+model_file+"\n "+e);}
		finally
		{
			if(p!=null){
				p.close();
			}
		}
	}


	/**
	 * Does periodic work, then runs one term. Printing follows nbAffiche; saving follows freqSave
	 * and happens only when the previous step was ranking; sums reset every nbEstimations
	 * forwards, including at 0, while global is norm. Then global flips: from norm, or always when
	 * lambda is 0, to the ranking term, otherwise to the barycentre term.
	 */
	@Override
	public void forward() {

		if(nbForwards%nbAffiche==0 && nbForwards!=0)
		{	
			System.out.println("LastLine = "+lastLine);
			if(global==mainTerm)
				System.out.println(getName()+" Average Loss = "+String.format("%.7f",(sumLossTot/(1D*nbForwards)))+", "+String.format("%.7f",(sumLoss/(1D*nbSum)))+", "+String.format("%.7f",(lastLoss))+ 
						" nbSums="+nbSum+" nbForwards="+nbForwards);
			else
				System.out.println(getName()+" Average Loss = "+String.format("%.7f",(sumNormTot/(1D*nbForwards)))+", "+String.format("%.7f",(sumNorm/(1D*nbSum)))+", "+String.format("%.7f",(lastLoss))+ 
						" nbSums="+nbSum+" nbForwards="+nbForwards);
			


		}
		
		if(nbForwards%freqSave==0 && nbForwards!=0 && global==mainTerm)
		{
			System.out.println("save "+nbForwards);	
			save();
		}

		if(nbForwards%nbEstimations==0 && global==norm)
		{

			sumLoss=0;
			sumNorm=0;
			nbSum=0;
			System.out.println("reinit sum");	

		}

		
		// Cleared each step, so only the senders of this step are updated.
		lastUsed=new HashMap<>();
		
		
		
		if(global==norm || lambda==0){
				global=mainTerm;
				forwardRanking();
		}
		else if(global==mainTerm){
			global=norm;
			forwardDistBarycentre();
		}
		else throw new RuntimeException("Should not be here");
			

		
		if(debugMode && batchSize == 1)
		{
			CPUMatrix m = (CPUMatrix) dists.getOutput().getMatrix(0);
			System.out.println(dists+" "+m);
			
			String k = Keyboard.saisirLigne("next(n) or go(g)");
			if (!k.equals("n")) {
				debugMode = false;
			}
		}
	}

	
	/**
	 * Draws batchSize random cascades. For each, the source's vector enters candidates first and
	 * every other sender follows, the running row numbers of the others going to selectRows: with
	 * 3 senders and a batch of 2, rows 0 and 3 are sources and rows is [1,2,4,5]. Users after the
	 * first time step set 1 in that entry's input row; cascades with at most one time step after
	 * subsampling are redrawn without counting.
	 */
	public void forwardRanking(){
		candidates.reinitCursor();
		int c=1;
		PropagationStruct pstruct= null;
		int nb=0;
		
		ArrayList<Integer> rows = new ArrayList<>();
		int ns=0;	
		Matrix mat = null;
		currentInput.reinit(1," currentInput forwardRanking");
		
		
		float dv=0;
		int nbR= 0;
		if(addNegs){
			dv=-1;
			nbR = receivers.size();
		}
	
		Matrix in = null;
				
		if(addNegs)
			in = new CPUMatrix(batchSize,receivers.size(),dv);
		else
			in = new CPUSparseMatrix(batchSize,receivers.size());
		
		if(barymode){
			mat = new CPUMatrix(batchSize,nbDims);
		}

		
		while(nb<batchSize){

			// selectionne une cascade au hasard
			int x = (int)(Env.random()*cascades_ids.size());
			c = cascades_ids.get(x);

			pstruct = train_cascades.get(c);

			TreeMap<Long,HashMap<String,Double>> infections= pstruct.getInfections();	
			// The first time step is kept whole; each later user is kept when its draw is at most
			// the ratio and gets value 1, and time steps left empty are dropped. With ratio 0.5 a
			// step of 4 users keeps about 2.
			if(ratioObsForlearn<1)
			{				
				TreeMap<Long,HashMap<String,Double>> ninfections= new TreeMap<>();
				boolean first=true;
				for(Map.Entry<Long, HashMap<String, Double>> e : infections.entrySet())
				{					
					Long k = e.getKey();		
					HashMap<String, Double> v = e.getValue();
					if(first){
						// pas de filtre sur la premiere infection
						first = false;
						ninfections.put(k, v);
						continue;
					}
					HashMap<String, Double> nv = new HashMap<>();
					for(String s : v.keySet())
					{						
						float w = (float) Env.random();
						if(w<=ratioObsForlearn){
							nv.put(s,1D);
						}						
					}
					
					if(nv.size()>0)
					{
						ninfections.put(k, nv);
					}
				}
				infections=ninfections;
			}

			if(infections.size()<=1)
			{
				continue;
			}			
			// Exactly one source per cascade is required; otherwise an exception stops training.
			if(infections.firstEntry().getValue().size()>1){
				throw new RuntimeException("More than one source in cascade "+c);
			}
			if(infections.get(1l).size()<1){
				throw new RuntimeException("No source in cascade "+c);
			}
			
			// selectionne une source n+1
			String s = "";
			for(String u : infections.firstEntry().getValue().keySet())
			{
				s=u;
				CPUParams cu = senders.get(u);
				candidates.addParametersFrom(cu);
				lastUsed.put("source_"+u,cu);
				
				ns++;
			}


			// The source is excluded by name, so it appears once per entry, in its first row.
			for(Map.Entry<String, CPUParams> e : senders.entrySet()) {
				String u = e.getKey();
				if(!u.equals(s))
				{
					CPUParams cu = senders.get(u);
					candidates.addParametersFrom(cu);
					lastUsed.put("source_"+u,cu);
					rows.add(ns);
					ns++;
				}							
			}	

			boolean first=true;
			int nn=0;
			int nbIs=0;
			for(Map.Entry<Long,HashMap<String,Double>> e : infections.entrySet()){
				if(first)
				{
					first=false;
					continue;
				}
				HashMap<String,Double> l = e.getValue();
				for(String u : l.keySet()){
					Integer i = receivers.get(u);
					if(i == null){
						continue;
					}
					if(addNegs){
					}
					else{
						nbIs+=1;
					}
					in.setValue(nb, i, 1);
				}
			}
			// Each column of the entry's factor row is 1 over its infected receivers (or over all
			// receivers with addNegs); 4 infected receivers give 0.25.
			if(barymode){
				for(int j=0;j<nbDims;j++)
				{
					if(addNegs){
						mat.setValue(nb, j, 1F/nbR);
					}
					else{
						mat.setValue(nb, j, 1/(float)nbIs);
					}
					
				}
			}
			
			nb++;			
		}
		
		selectRows.setRows(rows);
	
		lastVals = mat;
		if(barymode)
		{
			if(gpu){
				((GPUTimesVals)moy).setVals(mat);;
			}
			else{
				((CPUTimesVals)moy).setVals((CPUMatrix)mat);
			}
			
		}
		if(gpu)
		{
			in = in.copyToGPU();
		}
		currentInput.setMatrix(0, in);
		
		
		global.forward(currentInput);
		
		
		nbForwards++;
		nbForwardsTot++;
		// getLossValue comes from MLPModel; these sums feed getLoss, getGlobalLoss and save.
		lastLoss=getLossValue();
    	sumLoss+=lastLoss;
    	sumLossTot+=lastLoss;
			nbSum++;
	}
	
	/**
	 * Builds two inputs per batch: matrix 1 holds each cascade's receiver indicators as in
	 * forwardRanking, and matrix 0 one one-hot row per infected receiver, in draw order. repeat
	 * gets each cascade's receiver count so barycentre rows align with receiver rows. No
	 * subsampling is applied and nbForwards is not advanced.
	 */
	public void forwardDistBarycentre(){
		int c=1;
		PropagationStruct pstruct= null;
		int nb=0;
		
		ArrayList<Integer> rows = new ArrayList<>();
		ArrayList<Integer> rep = new ArrayList<>();
		Matrix mat = null;
		currentInput.reinit(2,"currentInput forwardDistBarycentre");
		

		ArrayList<Integer> features = new ArrayList<>();
		
		float dv=0;
		int nbR= 0;
		if(addNegs){
			dv=-1;
			nbR = receivers.size();
		}
	
		Matrix in = null;
				
		if(addNegs)
			in = new CPUMatrix(batchSize,receivers.size(),dv);
		else
			in = new CPUSparseMatrix(batchSize,receivers.size());
		
		if(barymode){
			mat = new CPUMatrix(batchSize,nbDims);
		}

		
		while(nb<batchSize){

			
			int x = (int)(Env.random()*cascades_ids.size());
			c = cascades_ids.get(x);

			pstruct = train_cascades.get(c);

			TreeMap<Long,HashMap<String,Double>> infections= pstruct.getInfections();	

			if(infections.size()<=1)
			{
				continue;
			}			
			if(infections.firstEntry().getValue().size()>1){
				throw new RuntimeException("More than one source in cascade "+c);
			}
			if(infections.get(1l).size()<1){
				throw new RuntimeException("No source in cascade "+c);
			}
			
			
			String s = "";
			boolean first=true;
			int nn=0;
			int nbIs=0;
			for(Map.Entry<Long,HashMap<String,Double>> e : infections.entrySet()){
				if(first)
				{
					first=false;
					continue;
				}
				HashMap<String,Double> l = e.getValue();
				for(String u : l.keySet()){
					Integer i = receivers.get(u);
					if(i == null){
						continue;
					}
					if(addNegs){
					}
					else{
						nbIs+=1;
					}
					in.setValue(nb, i, 1);
						rows.add(i);
						nn++;
				}
			}
			if(barymode){
				for(int j=0;j<nbDims;j++)
				{
					if(addNegs){
						mat.setValue(nb, j, 1F/nbR);
					}
					else{
						mat.setValue(nb, j, 1/(float)nbIs);
					}
					
				}
			}
			
			
			// nn equals the rows this cascade added. Counts 3 and 2 give in2 5
			// rows and barycentre rows repeated [3,2].
			rep.add(nn);
			nb++;			
		}
		

		lastVals = mat;
		
		if(barymode)
		{
			if(gpu){
				((GPUTimesVals)moynorm).setVals(mat);;
			}
			else{
				((CPUTimesVals)moynorm).setVals((CPUMatrix)mat);
			}
		}
		repeat.setNbRepeats(rep);
		
		Matrix in2 = null;				
		// Receiver indices [4,7,2] give three rows with 1 in columns 4, 7 and 2.
		if(addNegs)
			in2 = new CPUMatrix(rows.size(),receivers.size(),0F);
		else
			in2 = new CPUSparseMatrix(rows.size(),receivers.size());
		
		
		for(int i=0;i<rows.size();i++){
			in2.setValue(i,rows.get(i), 1F);
		}
		if(gpu)
		{
			in = in.copyToGPU();
			in2 = in2.copyToGPU();
		}
		currentInput.setMatrix(1, in);
		currentInput.setMatrix(0, in2);
		global.forward(currentInput);
		
		// Read before the lambda factor, and added only to the norm sums, not to nbSum.
		lastLoss = avNorm.getOutput().getMatrix(0).getValue(0, 0);
		
		sumNormTot+=lastLoss;
    	sumNorm+=lastLoss;
		
		
	}
	

	/**
	 * Like forwardDistBarycentre, but matrix 0 has one row per cascade holding a single randomly
	 * chosen infected receiver, both inputs are dense CPUMatrix whatever addNegs is, and the loss
	 * comes from getLossValue. forward does not call it.
	 */
	public void forwardDistBarycentreStochastic(){
		int c=1;
		PropagationStruct pstruct= null;
		int nb=0;
		

		Matrix mat = null;
		currentInput.reinit(2,"currentInput forwardDistBarycentre");
		

		ArrayList<Integer> features = new ArrayList<>();
		
		float dv=0;
		int nbR= 0;
		if(addNegs){
			dv=-1;
			nbR = receivers.size();
		}
	
		Matrix in = new CPUMatrix(batchSize,receivers.size(),dv);

		Matrix in2 = new CPUMatrix(batchSize,receivers.size(),0F);

		
		if(barymode){
			mat = new CPUMatrix(batchSize,nbDims);
		}

		
		while(nb<batchSize){

			
			int x = (int)(Env.random()*cascades_ids.size());
			c = cascades_ids.get(x);

			pstruct = train_cascades.get(c);

			TreeMap<Long,HashMap<String,Double>> infections= pstruct.getInfections();	

			if(infections.size()<=1)
			{
				continue;
			}			
			if(infections.firstEntry().getValue().size()>1){
				throw new RuntimeException("More than one source in cascade "+c);
			}
			if(infections.get(1l).size()<1){
				throw new RuntimeException("No source in cascade "+c);
			}
			
			
			String s = "";
			boolean first=true;
			int nn=0;
			int nbIs=0;
			ArrayList<Integer> ui = new ArrayList<>();
			for(Map.Entry<Long,HashMap<String,Double>> e : infections.entrySet()){
				if(first)
				{
					first=false;
					continue;
				}
				HashMap<String,Double> l = e.getValue();
				for(String u : l.keySet()){
					Integer i = receivers.get(u);
					if(i == null){
						continue;
					}
					ui.add(i);
					if(addNegs){
					}
					else{
						nbIs+=1;
					}
					in.setValue(nb, i, 1);
				}
			}
			if(barymode){
				for(int j=0;j<nbDims;j++)
				{
					if(addNegs){
						mat.setValue(nb, j, 1F/nbR);
					}
					else{
						mat.setValue(nb, j, 1/(float)nbIs);
					}
					
				}
			}
			// one randomly drawn infected receiver per cascade
			int xi = ui.get((int)(Env.random()*ui.size()));
			in2.setValue(nb, xi, 1F);
			
			
			
			
			nb++;			
		}
		

		lastVals = mat;
		
		if(barymode)
		{
			if(gpu){
				((GPUTimesVals)moynorm).setVals(mat);;
			}
			else{
				((CPUTimesVals)moynorm).setVals((CPUMatrix)mat);
			}
		}

		
		if(gpu)
		{
			in = in.copyToGPU();
			in2 = in2.copyToGPU();
		}
		currentInput.setMatrix(1, in);
		currentInput.setMatrix(0, in2);
		global.forward(currentInput);
		
		lastLoss = getLossValue();
		
		sumNormTot+=lastLoss;
    	sumNorm+=lastLoss;
		
		
	}


	/**
	 * Back-propagates through the term the last forward ran, using the same currentInput.
	 */
	@Override
	public void backward() {
		global.backward_updateGradient(currentInput);		
	}

	
	
	public double getLastLine()
	{
		return lastLine;
	}

	/**
	 * Mean ranking loss over this run's forwards; 0 before any.
	 */
	public double getGlobalLoss(){
		if(nbForwards==0) return 0;
		return sumLossTot/nbForwards;
	}
	
	

	/**
	 * Mean since the last reset; 0 when nothing has been summed.
	 */
	public double getLoss(){

		if(nbSum==0) return 0;
		return sumLoss/nbSum;
	}


	/**
	 * Clears only the since-reset sums; sumLossTot and nbForwards keep counting.
	 */
	public void reinitLoss(){
		sumLoss=0;
		nbSum=0;
	}

	/**
	 * Unlocked senders used by the last forward plus all of observed; after a norm step lastUsed
	 * is empty, so only observed is returned.
	 */
	@Override
	public Parameters getUsedParams() {
		
		Parameters p = new Parameters();
		for(Module mod : lastUsed.values())
		{
			if(!mod.isLocked())
				p.addSubParamList(mod.getParamList());
		}

		p.addSubParamList(observed.getParamList());

		return p;
	}


	/**
	 * Steps with line the unlocked senders listed in lastUsed and observed, calls paramsChanged on
	 * each, then on norm.
	 */
	@Override
	public void updateParams(double line)
	{
		lastLine=line;
		for(String mod : lastUsed.keySet())
		{	
			Module m = lastUsed.get(mod);
			if(!m.isLocked()){
				m.updateParameters(line);	
				m.paramsChanged();
			}
		}
		observed.updateParameters(line);	
		
		observed.paramsChanged();
		
		norm.paramsChanged();
	}
	
	/**
	 * Applies parInf and parSup to every observed and sender parameter; prepareLearning calls it,
	 * so bounds set by main after load still reach loaded parameters.
	 */
	public void majParBounds(){
		
		for(Parameter p : observed.getParamList().getParams()){
			p.setLowerBound(parInf);
			p.setUpperBound(parSup);
		}
		for(CPUParams mod : senders.values())
		{
			
			for(Parameter p : mod.getParamList().getParams()){
				p.setLowerBound(parInf);
				p.setUpperBound(parSup);
			}
		
		}
	}
	
	/**
	 * Parses options, builds or loads a model, applies the options, trains with the optimizer
	 * built from the gradient direction and a factor line search (step l, factor dF), and saves. A
	 * loaded model keeps its saved barymode and addNegs.
	 */
	public static void main(String[] args)
	{
		Env.reinitRandom(1);
		String sargs = "sh run.sh sytaVia.source.MLPSource2 "+String.join(" ",args);
		HashMap<String,String> hargs = ArgsParser.parseArgs(args);
		
		String modelFile = hargs.containsKey("mF") ? hargs.get("mF") : "";
		String db = hargs.containsKey("db") ? hargs.get("db") : "digg";
		String cascades = hargs.containsKey("c") ? hargs.get("c") : "cascades_1";
		int nbDims = hargs.containsKey("nD") ? Integer.parseInt(hargs.get("nD")) : 2;
		int bS = hargs.containsKey("bS") ? Integer.parseInt(hargs.get("bS")) : 1;
		boolean barymode = hargs.containsKey("bM") ? Boolean.valueOf(hargs.get("bM")) : false;
		boolean addNegs = hargs.containsKey("aN") ? Boolean.valueOf(hargs.get("aN")) : false;
		float line = hargs.containsKey("l") ? Float.valueOf(hargs.get("l")) : 0.02f;
		float decFactor = hargs.containsKey("dF") ? Float.valueOf(hargs.get("dF")) : 1f;
		// pI wins over parInf and pS over parSup; the bounds reach the model only when a key is
		// given, otherwise it keeps its field defaults or loaded values.
		float parInf = hargs.containsKey("pI") ? Float.valueOf(hargs.get("pI")) : hargs.containsKey("parInf") ? Float.valueOf(hargs.get("parInf")) : -1000f;
		float parSup = hargs.containsKey("pS") ? Float.valueOf(hargs.get("pS")) : hargs.containsKey("parSup") ? Float.valueOf(hargs.get("parSup")) : 1000f;
		float rL = hargs.containsKey("rL") ? Float.valueOf(hargs.get("rL")) : 1f;
		int nbE = hargs.containsKey("nE") ? Integer.valueOf(hargs.get("nE")) : 1000000;
		int nbA = hargs.containsKey("nA") ? Integer.valueOf(hargs.get("nA")) : 1000;
		String nbC = hargs.containsKey("nbC") ? hargs.get("nbC") : "-1";
		String start = hargs.containsKey("start") ? hargs.get("start") : "1";
		boolean gpu = hargs.containsKey("gpu") ? Boolean.valueOf(hargs.get("gpu")) : false;
		// The default of 1 makes forward alternate ranking and barycentre steps.
		float lambda = hargs.containsKey("lambda") ? Float.valueOf(hargs.get("lambda")) : 1f;


		MLPSource2 mlp;
		
		
			
		if(modelFile.length()==0)
		{
			mlp = new MLPSource2(nbDims,addNegs,rL);
			mlp.gpu=gpu;
		}
		else
		{
			mlp = new MLPSource2(modelFile);	
			mlp.gpu=gpu;
			mlp.load();
		}

		System.out.println("gpu="+gpu);
		mlp.argLine = sargs;
		mlp.batchSize=bS;
		// For a loaded model the structure was already built in load(), so barymode and addNegs
		// keep their loaded values.
		if(modelFile.length()==0)
			mlp.barymode=barymode;
		mlp.ratioObsForlearn=rL;
		if(modelFile.length()==0)
			mlp.addNegs=addNegs;
		mlp.lambda=lambda;

		PropagationStructLoader ploader = new MultiSetsPropagationStructLoader(db,cascades,1L,"1.0","-1",start,nbC);
		if(hargs.containsKey("parInf") || hargs.containsKey("pI")){
			mlp.parInf=parInf;
		}
		if(hargs.containsKey("parSup")||hargs.containsKey("pS")){
			mlp.parSup=parSup;
		}
		mlp.nbEstimations=nbE;
		// Saving and resetting the sums share the nE period.
		mlp.freqSave=nbE;
		mlp.nbAffiche=nbA;
		
		
		System.out.println("parSup="+mlp.parSup);
		Env.setVerbose(0);

		Optimizer opt = Optimizer.getDescent(DescentDirection.getGradientDirection(),LineSearch.getFactorLine(line,decFactor));
		mlp.learn(ploader,opt);
		// Final save once the optimizer returns.
		mlp.save();


	}


}
