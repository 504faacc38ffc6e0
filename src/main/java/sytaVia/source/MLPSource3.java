/*
 * Ranks candidate sources of an infection cascade by embedding users in an nbDims space and
 * scoring each candidate by the inverse L2 distance between its embedding and the sum of the
 * observed infected users' embeddings, which barymode weights as an average. prepareLearning fills
 * the sender and receiver index maps from a PropagationStructLoader and builds the shared dists
 * network plus two training terms: mainTerm, a hinge loss that ranks the true source against every
 * other sender, and norm, which measures each infected user's distance to its cascade's barycentre
 * and scales it by lambda. An Optimizer then drives forward, backward, getUsedParams and
 * updateParams, which share currentInput and the global module; forward alternates between the two
 * terms when lambda is nonzero. save writes key=value text files that load reads back to rebuild
 * the same modules and parameter values, and main wires command-line options into this sequence.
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

/**
 * Candidate source model with internal deep learning structure from Mlp package
 * Allows batch training, bary center learning, negative/positive observed infection signals
 *
 */
public class MLPSource3 extends MLPModel implements SourceModel {

	private static final long serialVersionUID = 1L;
	/**
	 * Training cascades by id, filled by prepareLearning; the forward passes draw from them
	 * through cascades_ids.
	 */
	protected HashMap<Integer,PropagationStruct> train_cascades;
	/**
	 * Per-user profiles from the loader; its key set decides which users get rows, and save writes
	 * it back under User_Profiles.
	 */
	protected HashMap<String,HashMap<Integer,Float>> train_users;
	protected ArrayList<String> users;
	protected ArrayList<Integer> cascades_ids;
	protected HashMap<String,HashMap<Integer,Long>> users_cascades;
	/**
	 * Total cascade memberships over all users divided by the number of profiled users, e.g. 30
	 * memberships over 10 users gives 3.
	 */
	protected float nbCascadesPerUser;
	

	/**
	 * Reused by every forward pass and handed to backward, so backward must follow the forward
	 * that filled it.
	 */
	private Tensor currentInput;
	private HashMap<String,Module> lastUsed; 
	/**
	 * User to row index in the candidates layer; insertion order is row order, which save writes
	 * out and load reads back by position.
	 */
	protected LinkedHashMap<String,Integer> senders;
	/**
	 * User to row index in the observed layer, kept in insertion order like senders.
	 */
	protected LinkedHashMap<String,Integer> receivers;
	
	/**
	 * Built by buildStruct, sized by senders; dists is shared by infer and mainTerm.
	 */
	Module candidates;
	SequentialModule dists;
	CPUSum diffDists;
	/**
	 * Its row list is replaced on every ranking pass before the forward call.
	 */
	CPUSelectRows selectRows;
	
	String argLine = "";
	/**
	 * Lowest loss saved so far; NaN means unknown, in which case save first looks for a Loss line
	 * in the existing best file.
	 */
	double best = Double.NaN;
	
	/**
	 * Per-row weights applied after negating the receiver sum; created only in barymode, for dists
	 * and norm respectively.
	 */
	Module moy = null;
	Module moynorm = null;
	Module observed;
	boolean gpu = false;

	private int nbDims = 2;
	/**
	 * Bounds applied to every parameter by majParBounds; load and main may replace them before
	 * learning.
	 */
	private float parSup = 100000;
	private float parInf = -100000;
	
	private boolean prepared = false;
	/**
	 * While true and batchSize is 1, forward prints the distances and waits for a key after each
	 * pass.
	 */
	private boolean debugMode = true;
	
	protected String last_save = "";
	protected String model_name = "";
	protected String step;

	/**
	 * Users infected at time 1 or earlier in some training cascade; they become senders. A user
	 * infected later in another cascade is also in usersInfected and gets a row in both layers.
	 */
	protected HashSet<String> potentialSources;
	protected HashSet<String> usersInfected;
	
	/**
	 * When set, the receiver sum is multiplied by per-row weights, turning it into an average.
	 */
	protected boolean barymode = false;
	/**
	 * When set, receivers that are not infected get -1 instead of 0 in the input row, and the
	 * barycentre weight divides by the number of receivers.
	 */
	private boolean addNegs = false;
	
	/**
	 * Probability of keeping each non-source infection when cascades are thinned for ranking; 1
	 * keeps all.
	 */
	protected float ratioObsForlearn = 1.f;

	

	
	/**
	 * Counts ranking passes only; forward uses it for the display, save and reset periods.
	 */
	private int nbForwards=0;
	private int nbSum = 0;
	/**
	 * Periods, in ranking passes, of sum resets, progress printing and saves.
	 */
	private int nbEstimations = 1000000;
	private int nbAffiche = 1000000;
	private int freqSave = 1000000;
	
	private double lastLoss = 0.;
	private double sumLossTot = 0.;
	/**
	 * Ranking loss since the last reset; nbSum counts the passes behind it and save writes their
	 * ratio.
	 */
	private double sumLoss = 0.;
	double lastLine = 0;
	private int nbForwardsTot = 0;
	private boolean startingPoint = true;
	/**
	 * Start of the current thread CPU-time window in nanoseconds, advanced by save in whole
	 * seconds.
	 */
	long tempsT1 = ManagementFactory.getThreadMXBean().getCurrentThreadCpuTime();
	/**
	 * Accumulated CPU seconds, restored from cpuTime by load.
	 */
	long timeTot = 0;
	
	boolean modeReg = false;
	/**
	 * Number of cascades drawn per forward pass.
	 */
	int batchSize=1;

	CPUParams zero;

	CPURepeatRows repeat;
	/**
	 * Multiplier on norm's output; zero stops forward from ever switching to the norm term.
	 */
	float lambda = 0.f;
	SequentialModule norm;
	SequentialModule mainTerm;

	double sumNormTot = 0.;
	/**
	 * Norm-term loss since the last reset, before lambda scaling.
	 */
	double sumNorm = 0.;
	
	/**
	 * Barycentre weights of the last pass, one row per sampled cascade.
	 */
	Matrix lastVals = null;

	/**
	 * Its output is read as the norm loss, taken before the lambda step.
	 */
	CPUAverageRows avNorm;
	
	
	/**
	 * @param nbDims embedding space dimension
	 */
	public MLPSource3(int nbDims) {
		// Delegates with negative signals off and every infection observed.
		this(nbDims,false,1.f);
	}
	
	/**
	 * @param nbDims embedding space dimension
	 * @param addNegs user negative infection signals
	 * @param ratioObserved probability of observing infection
	 */
	public MLPSource3(int nbDims, boolean addNegs, float ratioObserved) {
		// Delegates with regularization mode off.
		this(nbDims,addNegs,ratioObserved,false);
	}
	
	/**
	 * Mlp candidate source model constructor (Does not assign building block struct)
	 * @param nbDims embedding space dimension
	 * @param addNegs user negative infection signals
	 * @param ratioObserved probability of observing infection
	 * @param modeReg regularization mode flag
	 */
	public MLPSource3(int nbDims, boolean addNegs, float ratioObserved, boolean modeReg) {
		// Starts with empty Parameters; the layers and their parameters come later, from
		// prepareLearning or load.
		super(new Parameters(),"");
		senders = new LinkedHashMap<>();
		receivers = new LinkedHashMap<>();
		this.modeReg = modeReg;
		this.nbDims = nbDims;
		this.addNegs = addNegs;
		this.ratioObsForlearn = ratioObserved;
		potentialSources = new HashSet<>();
		usersInfected = new HashSet<>();
	}
	
	/**
	 * Builds model reading its saved file
	 * @param model_file saved file of a trained model
	 */
	public MLPSource3(String model_file) {
		// The nbDims of 1 is replaced when load reads the nbDims line; infer and prepareLearning
		// call load when the model is not yet loaded.
		this(1,false,1.f,false);
		this.model_file=model_file;
	}
	
	
	public String getModelFile() {
		return model_file;
	}

	/**
	 * Label of the settings that shape the model, e.g. "MLPSource3 nbDims=2 addNegs:false
	 * ratioLearn:1.0".
	 */
	public String getName() {
		String sm = "MLPSource3 nbDims=" + nbDims + (barymode? " barymode": "") 
					+ (" addNegs:" + addNegs)
					+ (" ratioLearn:" + ratioObsForlearn);
		return sm;
	}

	
	/**
	 * Builds dists from the current sizes of senders and receivers and from gpu, addNegs and
	 * barymode, so these must be set first. The new layers have no parameters until
	 * allocateNewParamsFor is called. For each candidate row the output is the L2 norm of the
	 * candidate embedding plus the negated, optionally weighted, receiver embedding sum.
	 */
	public void buildStruct(){
		if(gpu){
			observed = new GPULinear(receivers.size(),nbDims);
			candidates = new GPULinear(senders.size(),nbDims);
		}
		else {
			candidates = new CPUSparseLinear(senders.size(),nbDims);
			// With addNegs the receiver input is dense because of its -1 entries, so a dense
			// CPULinear is used instead of the sparse layer.
			if(addNegs){
				 observed = new CPULinear(receivers.size(),nbDims);
			}
			else {
				observed = new CPUSparseLinear(receivers.size(),nbDims);	
			}
		}
		observed.setName("Observed");
		SequentialModule pos = new  SequentialModule();
		pos.addModule(observed);
		if(gpu){
			pos.addModule(new GPUTimesVals(nbDims,-1f));
			// moy starts with a 1 by nbDims matrix; infer and forwardRanking set its weights
			// before each pass.
			if(barymode){
				moy = new GPUTimesVals(nbDims,new CPUMatrix(1,nbDims));
				moy.setName("moy gpu");
				pos.addModule(moy);
			}
		}
		else {
			pos.addModule(new CPUTimesVals(nbDims,-1f));
			if(barymode){
				moy = new CPUTimesVals(nbDims,new CPUMatrix(1,nbDims));
				moy.setName("moy cpu");
				pos.addModule(moy);
			}
		}
		
		// candidates is added first and pos second, matching the order in which infer and
		// forwardRanking place the one-hot candidate rows (slot 0) and the infection rows (slot 1)
		// in the tensor.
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
	 * Scores every sender for a cascade that holds only non-source infections. The observed users
	 * form one input row and each sender one one-hot row, and the score is 1 over the distance, so
	 * closer candidates rank higher; a zero distance gives Infinity. Loads the model first if
	 * needed.
	 */
	public LinkedHashMap<String,Double> infer(Structure struct){
		LinkedHashMap<String,Double> ret = new LinkedHashMap<>();
		if(!loaded){
			System.out.println("Load Model...");
			load();
		}
		PropagationStruct pstruct = (PropagationStruct)struct;
		Tensor tensor = new Tensor(2);
		TreeMap<Long, HashMap<String, Double>> infections = pstruct.getInfections();
		// In training cascades time step 1 holds the source, so an input that has a step-1 entry
		// is rejected.
		if(infections.get(1l) != null){
			throw new RuntimeException(this + " inference: Sources already exist in input structure !");
		}
		float val = 0.f;
		int nbI = 0;
		// Example: with 5 of 100 receivers infected, the barymode weight is 1/100 with addNegs and
		// 1/5 without.
		if(addNegs) {
			val = -1;
			nbI = receivers.size();
		}
		Matrix in2 = new CPUMatrix(1, receivers.size(),val);
		for(Map.Entry<Long, HashMap<String, Double>> e : infections.entrySet()){
			HashMap<String,Double> l = e.getValue();
			for(String u : l.keySet()){				
				Integer i = receivers.get(u);
				// Infected users with no receiver row are skipped and not counted.
				if(i==null) continue;
				if(!addNegs)
					nbI++;
				in2.setValue(0, i, 1f);
			}
		}
		ArrayList<Integer> cc = new ArrayList<>();
		ArrayList<String> names = new ArrayList<>();
		// Walking the LinkedHashMap keeps names, cc and the output rows in the same order.
		for(Map.Entry<String,Integer> e : senders.entrySet()){
			String u = e.getKey();
			Integer i = e.getValue();
			cc.add(i);
			names.add(u);
		}
		if(barymode){
			if(gpu)
				((GPUTimesVals)moy).setVals(1.f/nbI);
			else
				((CPUTimesVals)moy).setVals(1.f/nbI);
		}
		
		// Row i is one-hot on sender cc.get(i), so output row i belongs to names.get(i).
		Matrix in = new CPUSparseMatrix(cc.size(), senders.size());
		for(int i=0;i<cc.size();i++){
			in.setValue(i, cc.get(i), 1f);
		}
		tensor.setMatrix(0, in);
		tensor.setMatrix(1, in2);
		dists.forward(tensor);
		Matrix out = dists.getOutput().getMatrix(0);
		for(int i=0;i<names.size();i++){
			float v = out.getValue(i, 0);
			ret.put(names.get(i), 1./v);
		}
		return ret;
	}
	
	public String toString(){
		return "MLPSource3_" + model_file;
	}

	/**
	 * Prepares the data and modules, writes a starting save marked startingPoint in the iterations
	 * file, and sets loaded so load and buildStruct are not repeated. It then hands control to the
	 * optimizer, which calls forward, backward and updateParams.
	 */
	public void learn(PropagationStructLoader ploader, Optimizer optim) {
		prepareLearning(ploader);
		System.out.println(global.toString());
		global.setName("global");
		System.out.println(global.toString());
		global.showStructure();
		this.mainTerm.showStructure();
		startingPoint = true;
		save();
		startingPoint = false;
		loaded = true;
		optim.optimize(this);
	}
	
	/**
	 * Must run before any forward pass: it sets the training data, index maps, both terms and
	 * global. model_name, which ends in the date and time, decides the directory save writes to.
	 */
	public void prepareLearning(PropagationStructLoader ploader) {
		// Reloads only when a model file is named; otherwise the model starts fresh.
		if(model_file.length() != 0 && !loaded) {
			this.load();
		}
		String format = "dd.MM.yyyy_H.mm.ss";
		SimpleDateFormat formater = new SimpleDateFormat(format);
		Date date=new Date();
		this.model_name = "sytaVia/MLPSource3_Dims-"+this.nbDims + "_step-" + ploader.getStep()+"_db-" + ploader.getDb() +"_cascadesCol-"+ploader.getCollection()+ "_start"+ ploader.getStart()
		+ "_nbC" + ploader.getNbC()
		+ "/addNegs" + addNegs
		+ "_ratioObserved" + this.ratioObsForlearn
		+ (barymode ? "_barymode" : "")
		+ "_parInf" + this.parInf + "_parSup" + this.parSup 
		+ "_gpu" + gpu 
		+ "_lambda" + lambda
		+ "/"+formater.format(date);
		
		System.out.println("learn : " + this.model_name);
		
		System.out.println("load data:"+ploader);
		train_cascades = ploader.getCascades();
		train_users = ploader.getUsers_profiles();
		users_cascades = ploader.getUsers_cascades();
		
		nbCascadesPerUser = 0;
		for(String us : users_cascades.keySet()){
			nbCascadesPerUser+=users_cascades.get(us).size();
		}
		// Infection time at most 1 marks a potential source, and a later time marks an infected
		// user. Example: a user infected at 1 in one cascade and at 3 in another goes into both
		// sets.
		for(PropagationStruct prop : train_cascades.values()) {
			HashMap<String,Long> times = prop.getInfectionTimes();
			for(String u : times.keySet()) {
				if(times.get(u)>1) {
					this.usersInfected.add(u);
				}
				else {
					this.potentialSources.add(u);
				}
			}
		}
		users = new ArrayList<String>(train_users.keySet());
		nbCascadesPerUser = 1.f*nbCascadesPerUser/users.size();
		cascades_ids = new ArrayList<Integer>(train_cascades.keySet());
		this.step = ploader.getStep();
		System.out.println("Step : " + this.step);
		System.out.println("Nb users : " + users.size());
		System.out.println("Nb cascades = " + cascades_ids.size());
		System.out.println("learn : " + model_name);
		currentInput = new Tensor(0);
		// Only users with a profile get rows, and only for fresh models; a loaded model keeps the
		// maps read from its file.
		for(String user : users){
			if(!loaded && !receivers.containsKey(user) && this.usersInfected.contains(user)){
				receivers.put(user,receivers.size());
			}
			if(!loaded && !senders.containsKey(user) && this.potentialSources.contains(user)){
				senders.put(user,senders.size());
			}
		}
		
		// Only fresh models get new parameters; this must follow buildStruct, which creates the
		// layers.
		if(!loaded){
			buildStruct();
			params.allocateNewParamsFor(candidates, -0.1f, 0.1f, parInf, parSup);
			params.allocateNewParamsFor(observed,-0.1f, 0.1f, parInf, parSup);
		}
		
		// Applies the bounds again so values set by main after load also reach loaded parameters.
		majParBounds();

		// Ranking term: distances, then the rows set per pass, then a branch scaled by 1/nbDims
		// and one by -1/nbDims, summed into a hinge loss.
		mainTerm = new SequentialModule();
		selectRows = new CPUSelectRows(1, new ArrayList<Integer>(),true); 
		mainTerm.addModule(dists);
		mainTerm.addModule(selectRows);
		TableModule tab = new TableModule();
		
		mainTerm.addModule(tab);
		tab.addModule(new CPUTimesVals(1,1.f/nbDims));
		tab.addModule(new CPUTimesVals(1,-1.f/nbDims));
		CPUAddVecs add = new CPUAddVecs(1);
		mainTerm.addModule(add);
		mainTerm.addModule(new CPUHingeLoss(1));	
		System.out.println("moy: "+moy);
		
		// Norm term: inmod embeds each infected user, and bary builds its cascade's negated,
		// optionally weighted, receiver sum, repeated once per infected user. The L2 norm of their
		// sum is divided by nbDims, averaged and multiplied by lambda. Both branches come from
		// observed.parametersSharedModule().
		norm = new SequentialModule();
		TableModule tnorm = new TableModule();
		Module inmod = observed.parametersSharedModule();
		inmod.setName("Inmod " + inmod.name);
		tnorm.addModule(inmod);
		SequentialModule bary = new SequentialModule();
		Module barys = observed.parametersSharedModule();
		barys.setName("Barys " + barys.name);
		System.out.println(barys);
		bary.addModule(barys);
		if(gpu){
			bary.addModule(new GPUTimesVals(nbDims,-1f));
			if(barymode) {
				moynorm = new GPUTimesVals(nbDims,new CPUMatrix(1,nbDims));
				bary.addModule(moynorm);
				moynorm.setName("moynorm gpu ");
			}
		}
		else{
			bary.addModule(new CPUTimesVals(nbDims,-1f));
			if(barymode) {
				moynorm = new CPUTimesVals(nbDims,new CPUMatrix(1,nbDims));
				bary.addModule(moynorm);
				moynorm.setName("moynorm cpu ");
			}
		}
		repeat = new CPURepeatRows(nbDims,new ArrayList<>());
		bary.addModule(repeat);
		tnorm.addModule(bary);
		norm.addModule(tnorm);
		tnorm.setName("tnorm " + tnorm.name);
		CPUAddVecs addnorm = new CPUAddVecs(nbDims);
		norm.addModule(addnorm);
		norm.addModule(new CPUL2Norm(nbDims));
		CPUTimesVals dnorm = new CPUTimesVals(1,1.f/nbDims );
		dnorm.setName("dnorm");
		avNorm = new CPUAverageRows(1,2);
		norm.addModule(dnorm);
		norm.addModule(avNorm);
		CPUTimesVals tlambda = new CPUTimesVals(1, lambda);
		tlambda.setName("tlambda");
		norm.addModule(tlambda);

		// global starts as norm, so the first forward call switches to mainTerm and runs a ranking
		// pass.
		global = norm;
		prepared = true;
	}
	
	
	/**
	 * Reads a file written by save(rep,fic), matching lines by prefix; the lists are separated by
	 * ';'. It then builds the modules with the file's flags, sizes and parameter values. gpu is
	 * not stored, so it must be set before the call. The Loss and commandLine lines are not used.
	 */
	public void load(){
		String filename = this.model_file;
		System.out.println("Load " + this.model_file);
		User.reinitAllLinks();
		receivers = new LinkedHashMap<>();
		senders = new LinkedHashMap<>();
		float[] parsr = null;
		float[] parss = null;
		params = new Parameters();
		try(BufferedReader r = new BufferedReader(new FileReader(filename))){
			String line;
			boolean modules_mode = false;
			boolean senders_mode = false;
			boolean profiles = false;
			// The file must carry an nbDims line, or -1 stays.
			nbDims = -1;
			while((line=r.readLine()) != null) {
				if(line.contains("<User_Profiles>")){
					profiles=true;
				}
				else if(line.contains("</User_Profiles>")){
					profiles=false;
				}
				else if(profiles){
					// Profile lines are a user name followed by tab-separated step=weight pairs.
					String[] tokens = line.split("\t");
					String user = tokens[0];
					HashMap<Integer,Float> weights = new HashMap<>();
					for(int i=1;i<tokens.length;i++){
						String[] els = tokens[i].split("=");
						int st = Integer.parseInt(els[0]);
						float val = Float.valueOf(els[1]);
						weights.put(st, val);
					}
				}
				else if(line.startsWith("nbIterations")){
					String[] sline = line.split("=");	
					nbForwardsTot = Integer.valueOf(sline[1]);
				}
				else if(line.startsWith("cpuTime")){
					String[] sline = line.split("=");
					timeTot = Long.valueOf(sline[1]);
				}
				else if(line.startsWith("nbDims")){
					String[] sline = line.split("=");
					nbDims = Integer.parseInt(sline[1]);
					
				}
				else if(line.startsWith("addNegs")){
					String[] sline = line.split("=");
					addNegs = Boolean.valueOf(sline[1]);
					
				}
				else if(line.startsWith("barymode")){
					String[] sline = line.split("=");
					barymode = Boolean.valueOf(sline[1]);
					
				}
				else if(line.startsWith("parInf")){
					String[] sline = line.split("=");
					parInf = Float.valueOf(sline[1]);
					
				}
				else if(line.startsWith("parSup")){
					String[] sline = line.split("=");
					parSup = Float.valueOf(sline[1]);
					
				}
				else if(line.startsWith("receivers")) {
					// A list's position becomes the row index. Example: "receivers=u1;u2;" maps u1
					// to 0 and u2 to 1, since split drops the trailing empty string.
					String[] sline = line.split("=");
					sline = sline[1].split(";");
					for(int i=0;i<sline.length;i++){
						receivers.put(sline[i], i);
					}
				}
				else if(line.startsWith("senders")) {
					String[] sline = line.split("=");
					sline = sline[1].split(";");
					for(int i=0;i<sline.length;i++){
						senders.put(sline[i], i);
					}
				}
				else if(line.startsWith("paramsReceivers")){
					String[] sline = line.split("=");
					sline = sline[1].split(";");
					parsr = new float[sline.length];
					for(int i=0;i<sline.length;i++){
						parsr[i] = Float.valueOf(sline[i]);
					}
				}
				else if(line.startsWith("paramsSenders")){
					String[] sline = line.split("=");
					sline = sline[1].split(";");
					parss = new float[sline.length];
					for(int i=0;i<sline.length;i++){
						parss[i] = Float.valueOf(sline[i]);
					}
				}
				
			}
			// buildStruct needs both maps filled, and the stored value arrays must fit the sizes
			// of the rebuilt layers.
			this.loaded = true;
			buildStruct();
			params.allocateNewParamsFor(observed,parsr,this.parInf,this.parSup);
			params.allocateNewParamsFor(candidates,parss, this.parInf,this.parSup);
			System.out.println("size embeddings loaded =" + receivers.size());
			
			majParBounds();
			
			this.model_name = this.model_file;
		}
		catch(IOException e){
			throw new RuntimeException("Load model => Probleme lecture modele " + filename + "\n " + e);
		}
		
	}
	
	/**
	 * Writes the model as "last" in model_name's parent directory, copies it to "best" when its
	 * loss beats best, and adds a line to "iterations". model_name must already be set by
	 * prepareLearning or load.
	 */
	public void save(){
		File f = new File(this.model_name);
		File dir = f.getParentFile();
		File fileOut = new File(dir.getAbsolutePath()+"/last");
		this.save(dir.getAbsolutePath(),"last");
		// Before any ranking pass this is 0 over 0, i.e. NaN.
		double loss = sumLoss*1./(nbSum*1f);
		
		try{
			// best is read from the directory's existing best file only while it is still unknown.
			if(Double.isNaN(best)){
				File fOut= new File(dir.getAbsolutePath()+"/best");
				if(fOut.exists()){
					try(BufferedReader r = new BufferedReader(new FileReader(fOut))) {
					String line;
					while((line=r.readLine()) != null) {
						if(line.startsWith("Loss")){
							String[] sline = line.split("=");
							best = Float.valueOf(sline[1]);
							break;
						}
						
					}
					}
				}
			}
			if(Double.isNaN(best) || (loss < best)){
				dir = f.getParentFile();
				File fOut= new File(dir.getAbsolutePath()+"/best");
				CopyFiles.copyFile(fileOut,fOut);
				best = loss;
			}
			fileOut = new File(dir.getAbsolutePath()+"/iterations");
			// A run with no passes counted overwrites the iterations file; otherwise it appends,
			// which includes loaded runs whose counter came from nbIterations.
			boolean conc = true;
			if(nbForwardsTot==0)
				conc = false;
			FileWriter fw = new FileWriter(fileOut,conc);
			BufferedWriter bw = new BufferedWriter(fw);
			PrintWriter pw = new PrintWriter(bw);
			if(startingPoint)
				pw.println("startingPoint");
			// Tab-separated: total ranking passes, loss, CPU seconds.
			pw.println(nbForwardsTot + "\t" + loss+ "\t" +timeTot);
			pw.close();
		}
		catch(IOException e){
			e.printStackTrace();
			throw new RuntimeException("Probleme sauvegarde modele " + fileOut.getAbsolutePath() + "\n " + e);
		}
		
		
	}
	
	/**
	 * Writes the model to rep/model.
	 */
	public void save(String rep){
		this.save(rep,"model");
	}
	
	/**
	 * Writes every setting load reads back and points model_file at the written file. train_users
	 * must be set by prepareLearning, since the profiles are written from it.
	 */
	public void save(String rep,String fic) {
		this.model_file = rep+"/"+fic;
		PrintStream p=null;
		double loss = sumLoss*1./(nbSum*1f);
		System.out.println("Saved Loss = " + loss + " " + model_file);
		long tempsT2 = ManagementFactory.getThreadMXBean().getCurrentThreadCpuTime();
		// Adds whole seconds of thread CPU time: 2.5e9 ns to 4.2e9 ns adds 1 s, and the 0.7 s
		// left over is carried to the next save.
		long secs = (tempsT2-tempsT1)/1000000000L;
		timeTot = timeTot+secs;
		tempsT1 = tempsT1+secs*1000000000L;
		try {
			File file = new File(model_file);
			File dir = file.getParentFile();
			if(dir!=null)
				dir.mkdirs();
			p = new PrintStream(file);
			p.println("Loss=" + loss);
			p.println("commandLine=" + argLine);
			p.println("nbIterations=" + nbForwardsTot);
			p.println("cpuTime=" + timeTot);
			
			p.println("nbDims="+nbDims);
			
			p.println("addNegs="+addNegs);
			
			p.println("barymode="+barymode);
			
			p.println("parInf="+parInf);
			
			p.println("parSup="+parSup);
			
			// Sender names in row order, each followed by ';'; paramsSenders follows in the same
			// layer order.
			StringBuilder sb = new StringBuilder();
			if(senders.size()>0)
				for(String s : senders.keySet()){
					sb.append(s+";");
				}
			p.println("senders="+sb.toString());
			
			sb = new StringBuilder();
			// Values are listed in getParamList order, which load feeds back to
			// allocateNewParamsFor in the same order.
			Parameters pars = candidates.getParamList();
			for(int i=0;i<pars.size();i++){
				sb.append(pars.get(i).getVal()+";");
			}
			p.println("paramsSenders="+sb.toString());
			
			sb = new StringBuilder();
			if(receivers.size()>0)
				for(String s : receivers.keySet()){
					sb.append(s +";");
				}
			p.println("receivers="+sb.toString());
			
			sb = new StringBuilder();
			pars = observed.getParamList();
			for(int i=0;i<pars.size();i++){
				sb.append(pars.get(i).getVal()+";");
			}
			p.println("paramsReceivers="+sb.toString());
			
			p.println("<User_Profiles>");
			for(String user : this.train_users.keySet()){
				sb = new StringBuilder();
				sb.append(user);
				HashMap<Integer,Float> w = this.train_users.get(user);
				for(Integer st : w.keySet()){
					sb.append("\t" + st + "=" + w.get(st));
				}
				p.println(sb.toString());
			}
			p.println("</User_Profiles>");
			
		}
		catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException("Probleme sauvegarde modele " + model_file + "\n " + e);
		}
		finally{
			if(p!=null) p.close();
		}
		
		
		
	}
	
	

	/**
	 * The display, save and reset checks use nbForwards and the global left by the previous call;
	 * only then is the term chosen. With lambda 1 the calls run ranking, norm, ranking and so on;
	 * with lambda 0 every call runs ranking, so the sums reset only on the first call.
	 */
	public void forward(){
		// Example: with nbAffiche 1000 and lambda nonzero, the count 1000 prints twice, because
		// the norm call in between leaves nbForwards unchanged.
		if(((nbForwards % nbAffiche) ==0) && (nbForwards != 0)) {
			System.out.println("LastLine = " + lastLine);
			if(global==mainTerm)
				System.out.println(getName() + " Average Loss = " + String.format("%.7f",sumLossTot*1./(nbForwards*1.))+", "+String.format("%.7f",sumLoss*1./(nbSum*1.))+", "+String.format("%.7f",lastLoss) +
						" nbSums=" + nbSum + " nbForwards=" + nbForwards);
			else
				System.out.println(getName() + " Average Loss = " + String.format("%.7f",sumNormTot*1./(nbForwards*1.))+", "+String.format("%.7f",sumNorm*1./(nbSum*1.))+", "+String.format("%.7f",lastLoss) +
						" nbSums=" + nbSum + " nbForwards=" + nbForwards);
		}
		if(((nbForwards % freqSave) ==0) && (nbForwards != 0) && global==mainTerm) {
			System.out.println("save " + nbForwards);
			this.save();
		}
		if((nbForwards % nbEstimations) ==0 && global==norm) {
			sumLoss = 0;
			sumNorm = 0;
			nbSum = 0;
			System.out.println("reinit sum");
		}
		
		lastUsed =  new HashMap<>();
		// alternates between the norm term and the ranking term when lambda is set
		if(global!=norm && lambda != 0){
			if(global != mainTerm)
				 throw new RuntimeException("Should not be here");
			global = norm;
			forwardDistBarycentre();
		}
		else{
			global = mainTerm;
			forwardRanking();
		}
		if(debugMode&& batchSize==1){
			CPUMatrix m = (CPUMatrix)dists.getOutput().getMatrix(0);
			System.out.println(dists+" " +m );
			// Any answer other than n ends the pauses for the rest of the run.
			String k = Keyboard.saisirLigne("next(n) or go(g)");
			if(!k.equals("n"))
				debugMode = false;
		}
		
	}
	

	
	/**
	 * Draws batchSize cascades with replacement, builds one-hot candidate rows and infection rows,
	 * runs mainTerm and adds to the loss sums. A cascade left with only its source step is
	 * redrawn, so at least one cascade must keep a later step.
	 */
	public void forwardRanking(){
		int c = 1;
		PropagationStruct pstruct = null;
		int nb = 0;
		ArrayList<Integer> rows = new ArrayList<>();
		ArrayList<Integer> sends = new ArrayList<>();
		int ns = 0;
		Matrix mat = null;
		currentInput.reinit(2, " currentInput forwardRanking");
		float dv = 0;
		int nbR = 0;
		if(addNegs){
			dv=-1;
			nbR = receivers.size();
		}
		Matrix in2=null;
		if(addNegs)
			in2 = new CPUMatrix(batchSize,receivers.size(),dv);
		else
			in2 = new CPUSparseMatrix(batchSize,receivers.size());
		if(barymode) {
			mat= new CPUMatrix(batchSize, nbDims);
		}
		while(nb<batchSize) {
			int x = (int)(Env.random()*cascades_ids.size());
			c=cascades_ids.get(x);
			pstruct = train_cascades.get(c);
			TreeMap<Long, HashMap<String, Double>> infections = pstruct.getInfections();
			// Thinning keeps the first time step whole and keeps each later user when a draw is at
			// most ratioObsForlearn. Kept users get value 1, and steps left empty are dropped.
			if(ratioObsForlearn < 1) {
				TreeMap<Long, HashMap<String, Double>> ninfections = new TreeMap<>();
				boolean first=true;
				for(Map.Entry<Long, HashMap<String, Double>> e : infections.entrySet()){
					Long k = e.getKey();
					HashMap<String,Double> v = e.getValue();
					if(first) {
						first = false;
						ninfections.put(k, v);
						continue;
					}
					
					HashMap<String,Double> nv = new HashMap<>();
					for(String s : v.keySet()) {
						float w = (float) Env.random();
						if(w<=ratioObsForlearn) {
							nv.put(s, 1.);
						}
					}
				
					if(nv.size()>0) {
						ninfections.put(k, nv);
					}
				}
				infections = ninfections;
			}
			
			
			if(infections.size()<=1) continue;
			// A cascade must have exactly one source, and time step 1 must exist and be nonempty.
			if(infections.firstEntry().getValue().size()>1)
				throw new RuntimeException("More than one source in cascade "+c);
			if(infections.get(1l).size()<1)
				throw new RuntimeException("No source in cascade "+c);
			String s = "";
			for(String u : infections.firstEntry().getValue().keySet()) {
				s=u;
				Integer i = senders.get(u);
				// The source must have a sender row, i.e. a profile in train_users.
				if(i==null)
					throw new RuntimeException(u+" Not sender");
				sends.add(i);
				ns++;
			}
			// Each cascade adds a block of senders.size() rows: the true source first, then every
			// other sender, whose positions go into rows. Example: senders a, b, c with source b
			// gives sends [1,0,2] and rows [1,2]; a second cascade with source c adds [2,0,1] and
			// rows 4 and 5.
			for(Map.Entry<String,Integer> e : senders.entrySet()){
				String u = e.getKey();
				if(u.equals(s)) continue;
				sends.add(e.getValue());
				rows.add(ns);
				ns++;
			}
			boolean first=true;
			int nn=0;
			int nbIs = 0;
			// The first step is the source, so only later infections enter the row.
			for(Map.Entry<Long, HashMap<String, Double>> e : infections.entrySet()){
				if(first){
					first = false;
					continue;
				}
				HashMap<String,Double> l = e.getValue();
				for(String u : l.keySet()){				
					Integer i = receivers.get(u);
					if(i==null) continue;
					if(!addNegs)
						nbIs++;
					in2.setValue(nb,i,1f);
				}
			}
			// Each row's weight is repeated across all nbDims columns, e.g. 4 infected receivers
			// without addNegs give 0.25 each.
			if(barymode){
				for(int j=0;j<nbDims;j++){
					if(addNegs)
						mat.setValue(nb, j, 1f/nbR);
					else
						mat.setValue(nb, j, 1.f/nbIs);
				}
			}
			nb++;
		}
		selectRows.setRows(rows);
		this.lastVals = mat;
		if(barymode) {
			if(gpu) {
				((GPUTimesVals)moy).setVals(mat);
			}
			else
				((CPUTimesVals)moy).setVals((CPUMatrix)mat);
		}
		Matrix in = new CPUSparseMatrix(sends.size(), senders.size());
		for(int i=0;i<sends.size();i++){
			in.setValue(i, sends.get(i), 1f);
		}
		if(gpu){
			in = in.copyToGPU();
			in2 = in2.copyToGPU();
		}
		currentInput.setMatrix(0, in);
		currentInput.setMatrix(1, in2);
		global.forward(currentInput);
		nbForwards++;
		nbForwardsTot++;
		// Ranking loss from getLossValue, added to both the windowed and the whole-run sums.
		this.lastLoss=getLossValue();
		this.sumLoss+=lastLoss;
		this.sumLossTot+=lastLoss;
		this.nbSum++;
	}

	/**
	 * Draws batchSize cascades. Slot 1 gets one infection row per cascade and slot 0 one one-hot
	 * row per infected receiver, in the same cascade order. Runs norm and records the avNorm
	 * output, which comes before the lambda step. Does not change nbForwards or nbSum.
	 */
	public void forwardDistBarycentre(){
		int c=1;
		PropagationStruct pstruct = null;
		int nb = 0;
		ArrayList<Integer> rows = new ArrayList<>();
		ArrayList<Integer> rep = new ArrayList<>();
		Matrix mat = null;
		currentInput.reinit(2, "currentInput forwardDistBarycentre");
		ArrayList<Integer> ui = new ArrayList<>();
		float dv = 0;
		int nbR = 0;
		if(addNegs){
			dv=-1;
			nbR = receivers.size();
		}
		Matrix in=null;
		if(addNegs)
			in = new CPUMatrix(batchSize,receivers.size(),dv);
		else
			in = new CPUSparseMatrix(batchSize,receivers.size());
		if(barymode) {
			mat= new CPUMatrix(batchSize, nbDims);
		}
		while(nb<batchSize){
			int x = (int)(Env.random()*cascades_ids.size());
			c=cascades_ids.get(x);
			pstruct = train_cascades.get(c);
			TreeMap<Long, HashMap<String, Double>> infections = pstruct.getInfections();
			if(infections.size()<=1) continue;
			if(infections.firstEntry().getValue().size()>1)
				throw new RuntimeException("More than one source in cascade "+c);
			if(infections.get(1l).size()<1)
				throw new RuntimeException("No source in cascade "+c);
			String s = "";
			boolean first=true;
			int nn=0;
			int nbIs = 0;
			for(Map.Entry<Long, HashMap<String, Double>> e : infections.entrySet()){
				if(first){
					first = false;
					continue;
				}
				HashMap<String,Double> l = e.getValue();
				for(String u : l.keySet()){				
					Integer i = receivers.get(u);
					if(i==null) continue;
					// Counted even with addNegs because rep needs the exact row count.
					nbIs++;
					in.setValue(nb,i,1f);
					rows.add(i);
				}
			}
			if(barymode) {
				for(int j=0;j<nbDims;j++){
					if(addNegs)
						mat.setValue(nb, j, 1f/nbR);
					else
						mat.setValue(nb, j, 1.f/nbIs);
				}
			}
			// rep holds, per cascade, the number of rows just added, so
			// CPURepeatRows repeats each cascade's barycentre once per infected user and the rows
			// line up with in2. Example: 3 infected receivers give 3 one-hot rows and 3 copies.
			rep.add(nbIs);
			nb++;
		}
		this.lastVals = mat;
		if(barymode) {
			if(gpu) {
				((GPUTimesVals)moynorm).setVals(mat);
			}
			else
				((CPUTimesVals)moynorm).setVals((CPUMatrix)mat);
		}
		this.repeat.setNbRepeats(rep);
		Matrix in2 = null;
		// These rows are only one-hot, so the dense version is filled with 0 rather than -1.
		if(addNegs)
			in2 = new CPUMatrix(rows.size(), receivers.size(),0f);
		else
			in2 = new CPUSparseMatrix(rows.size(), receivers.size());
		for(int i=0;i<rows.size();i++){
			in2.setValue(i, rows.get(i), 1f);
		}
		
		if(gpu){
			in = in.copyToGPU();
			in2 = in2.copyToGPU();
		}
		
		currentInput.setMatrix(1, in);
		currentInput.setMatrix(0, in2);
		global.forward(currentInput);
		this.lastLoss = avNorm.getOutput().getMatrix(0).getValue(0, 0);
		this.sumNormTot+=lastLoss;
		this.sumNorm+=lastLoss;
	}
	
	/**
	 * Variant of forwardDistBarycentre that picks one random infected receiver per cascade, so
	 * slot 0 has batchSize rows. Both matrices are dense, the repeat counts are left as they were,
	 * and the loss comes from getLossValue.
	 */
	public void forwardDistBarycentreStochastic(){
		int c=1;
		PropagationStruct pstruct = null;
		int nb = 0;
		Matrix mat = null;
		currentInput.reinit(2, "currentInput forwardDistBarycentre");
		ArrayList<Integer> ui = new ArrayList<>();
		float dv = 0;
		int nbR = 0;
		if(addNegs){
			dv=-1;
			nbR = receivers.size();
		}
		Matrix in = new CPUMatrix(batchSize,receivers.size(),dv);
		Matrix in2 = new CPUMatrix(batchSize,receivers.size(),0f);
		if(barymode) {
			mat= new CPUMatrix(batchSize, nbDims);
		}
			
		while(nb<batchSize){
			int x = (int)(Env.random()*cascades_ids.size());
			c=cascades_ids.get(x);
			pstruct = train_cascades.get(c);
			TreeMap<Long, HashMap<String, Double>> infections = pstruct.getInfections();
			if(infections.size()<=1) continue;
			if(infections.firstEntry().getValue().size()>1)
				throw new RuntimeException("More than one source in cascade "+c);
			if(infections.get(1l).size()<1)
				throw new RuntimeException("No source in cascade "+c);
			String s = "";
			boolean first=true;
			int nn=0;
			int nbIs = 0;
			ArrayList<Integer> uii = new ArrayList<>();
			for(Map.Entry<Long, HashMap<String, Double>> e : infections.entrySet()){
				if(first){
					first = false;
					continue;
				}
				HashMap<String,Double> l = e.getValue();
				for(String u : l.keySet()){				
					Integer i = receivers.get(u);
					if(i==null) continue;
					uii.add(i);
					if(!addNegs)
						nbIs++;
					in.setValue(nb,i,1f);
				}
			}
			if(barymode) {
				for(int j=0;j<nbDims;j++){
					if(addNegs)
						mat.setValue(nb, j, 1f/nbR);
					else
						mat.setValue(nb, j, 1.f/nbIs);
				}
			}
			// Uniform pick among this cascade's infected receiver rows.
			int xi = uii.get((int)(Env.random()*uii.size()));
			in2.setValue(nb, xi, 1.f);
			nb++;
		}
		this.lastVals = mat;
		if(barymode) {
			if(gpu) {
				((GPUTimesVals)moynorm).setVals(mat);
			}
			else
				((CPUTimesVals)moynorm).setVals((CPUMatrix)mat);
		}
		
		if(gpu){
			in = in.copyToGPU();
			in2 = in2.copyToGPU();
		}
		
		currentInput.setMatrix(1, in);
		currentInput.setMatrix(0, in2);
		global.forward(currentInput);
		this.lastLoss = getLossValue();
		this.sumNormTot+=lastLoss;
		this.sumNorm+=lastLoss;
	}

	/**
	 * Back-propagates through whichever term the last forward ran, using the same currentInput;
	 * updateParams then applies the step.
	 */
	public void backward(){
		global.backward_updateGradient(currentInput);
	}

	public double getLastLine() {
		return lastLine;
	}

	/**
	 * Average over all ranking passes in this run; nbForwards is not restored by load.
	 */
	public double getGlobalLoss() {
		if(nbForwards==0) return 0;
		return sumLossTot/(nbForwards);
	}

	public double getLoss(){
		if(nbSum==0) return 0;
		return sumLoss / nbSum;
	}
	
	public void reinitLoss(){
		sumLoss = 0;
		nbSum = 0;
	}

	/**
	 * The norm term only involves observed's parameters, so candidates are listed only when global
	 * is mainTerm.
	 */
	public Parameters getUsedParams() {
		Parameters p = new Parameters();
		if(this.global == mainTerm)
			p.addSubParamList(candidates.getParamList());
		p.addSubParamList(observed.getParamList());
		return p;
	}

	/**
	 * Applies the step to the layers the current term uses and notifies them. norm is notified
	 * too, since its modules were made from observed.
	 */
	public void updateParams(double line) {
		lastLine = line;
		if(this.global == mainTerm) {
			candidates.updateParameters(line);
			candidates.paramsChanged();
		}
		observed.updateParameters(line);
		this.observed.paramsChanged();
		if(global==norm) {
			norm.paramsChanged();
		}
		
		
	}

	/**
	 * Clamps every parameter of both layers to the range parInf to parSup.
	 */
	public void majParBounds() {
		for(Parameter p : observed.getParamList().getParams()){
			p.setLowerBound(parInf);
			p.setUpperBound(parSup);
		}
		for(Parameter p : candidates.getParamList().getParams()){
			p.setLowerBound(parInf);
			p.setUpperBound(parSup);
		}
	}
	
	
	/**
	 * Trains a fresh model, or continues one loaded from mF, on cascades from
	 * MultiSetsPropagationStructLoader, then saves it. Options are read by key, e.g. nD for
	 * dimensions and bS for batch size.
	 */
	public static void main(String[] args){
		// Fixed seed for Env's random draws used in sampling and thinning.
		Env.reinitRandom(1l);
		String sargs = "sh run.sh sytaVia.source.MLPSource3 " + String.join(" ",args);
		HashMap<String,String> hargs = ArgsParser.parseArgs(args);
		
		String modelFile = (hargs.containsKey("mF")? hargs.get("mF") : "");
		String db = (hargs.containsKey("db")? hargs.get("db") : "digg");
		String cascades =(hargs.containsKey("c") ? hargs.get("c") : "cascades_1");
		int nbDims = (hargs.containsKey("nD")? Integer.parseInt(hargs.get("nD")) : 2);
		int bS = (hargs.containsKey("bS")? Integer.parseInt(hargs.get("bS")) : 1);
		boolean barymode = (hargs.containsKey("bM")? Boolean.valueOf(hargs.get("bM")) : false);
		boolean addNegs = (hargs.containsKey("aN") ? Boolean.valueOf(hargs.get("aN")) : false);
		float line = (hargs.containsKey("l")? Float.valueOf(hargs.get("l")) : 0.02f);
		float decFactor = (hargs.containsKey("dF")? Float.valueOf(hargs.get("dF")) : 1f);
		float parInf = (hargs.containsKey("pI")? Float.valueOf(hargs.get("pI")) : -1000f);
		float parSup = (hargs.containsKey("pS")? Float.valueOf(hargs.get("pS")) : 1000f);
		float rL= (hargs.containsKey("rL")? Float.valueOf(hargs.get("rL")) : 1f);
		int nbE = (hargs.containsKey("nE")? Integer.valueOf(hargs.get("nE")) : 1000000);
		int nbA = (hargs.containsKey("nA")? Integer.valueOf(hargs.get("nA")) : 1000);
		String nbC = (hargs.containsKey("nbC") ? hargs.get("nbC") : "-1");
		String start = (hargs.containsKey("start") ? hargs.get("start") : "1");
		boolean gpu = (hargs.containsKey("gpu") ? Boolean.valueOf(hargs.get("gpu")) : false);
		// Defaults to 1, so alternation with the norm term is on unless lambda is given as 0.
		float lambda = (hargs.containsKey("lambda") ? Float.valueOf(hargs.get("lambda")) : 1f);
		
		MLPSource3 mlp=null;
		if(modelFile.length() == 0) {
			mlp = new MLPSource3(nbDims,addNegs,rL);
			mlp.gpu = gpu;
		}
		else {
			mlp = new MLPSource3(modelFile);
			mlp.gpu = gpu;
			mlp.load();
		}
		System.out.println("gpu=" + gpu);
		// For a loaded model the modules already exist, built from the file's settings; these
		// mode flags are kept from the file.
		mlp.argLine = sargs;
		mlp.batchSize = bS;
		if(modelFile.length() == 0)
			mlp.barymode = barymode;
		mlp.ratioObsForlearn = rL;
		if(modelFile.length() == 0)
			mlp.addNegs = addNegs;
		mlp.lambda = lambda;
		PropagationStructLoader ploader = new MultiSetsPropagationStructLoader(db,cascades,1L,"1.0","-1",start,nbC);
		// When both pI and parInf are given, pI wins.
		if(hargs.containsKey("parInf") || hargs.containsKey("pI")) {
			mlp.parInf = hargs.containsKey("pI") ? parInf : Float.valueOf(hargs.get("parInf"));
		}
		if(hargs.containsKey("parSup") || hargs.containsKey("pS")) {
			mlp.parSup = hargs.containsKey("pS") ? parSup : Float.valueOf(hargs.get("parSup"));
		}
		// nE sets both the reset period and the save period.
		mlp.nbEstimations = nbE;
		mlp.freqSave = nbE;
		mlp.nbAffiche = nbA;
		System.out.println("parSup=" + mlp.parSup);
		Env.setVerbose(0);
		// Gradient descent with a factor line search that starts at line and uses decFactor.
		Optimizer opt= Optimizer.getDescent(
				DescentDirection.getGradientDirection(), 
				LineSearch.getFactorLine(line,decFactor));
		mlp.learn(ploader, opt);
		// Final save once the optimizer returns.
		mlp.save();
	}

}
