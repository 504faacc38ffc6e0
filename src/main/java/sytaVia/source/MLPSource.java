/*
 * Learns one vector per user from training cascades and ranks candidate sources of a cascade by
 * how close their sender vector lies to a position computed from the receiver vectors of the users
 * seen infected. buildStruct wires the distance network, which takes candidate sender rows and
 * observed receiver frames and gives one value per candidate. prepareLearning fills the vector
 * maps from a loader and wraps that network in a hinge loss. forward then samples cascades and
 * fills candidates and frames, and updateParams moves only the unlocked vectors that the last
 * forward used. save and load keep vectors, bounds and counters in a tab-separated text file with
 * tagged sections, and infer reuses the same network to score users not seen infected.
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
import mlp.CPUHingeLoss;
import mlp.CPUL2Norm;
import mlp.CPUMatrix;
import mlp.CPUParams;
import mlp.CPUSelectRows;
import mlp.CPUSum;
import mlp.CPUTimesVals;
import mlp.DescentDirection;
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
import mlp.recurrent.CPURecurrentNormalizedSum;

import sytaVia.MultiSetsPropagationStructLoader;
import sytaVia.PropagationStruct;
import sytaVia.PropagationStructLoader;
import sytaVia.SourceModel;

import utils.ArgsParser;
import utils.CopyFiles;
import utils.Keyboard;

public class MLPSource extends MLPModel implements SourceModel{

	private static final long serialVersionUID = 1L;
	
	
	/**
	 * Cascades keyed by id; forwardRanking draws from them uniformly through cascades_ids.
	 */
	protected HashMap<Integer,PropagationStruct> train_cascades;
	/**
	 * Per-user maps from an integer key to a weight, taken from the loader and written back as
	 * they are into the User_Profiles section by save.
	 */
	protected HashMap<String,HashMap<Integer,Float>> train_users;
	protected ArrayList<String> users;
	protected ArrayList<Integer> cascades_ids;
	/**
	 * Read only to compute nbCascadesPerUser in prepareLearning.
	 */
	protected HashMap<String,HashMap<Integer,Long>> users_cascades;
	protected float nbCascadesPerUser;
	
	/**
	 * Empty tensor fed to the global network; the real inputs are the vectors placed in candidates
	 * and in the observed frames before each forward.
	 */
	private Tensor currentInput;
	/**
	 * Modules touched by the latest forward, keyed by "source_" or "receiver_" plus the user;
	 * getUsedParams and updateParams act only on these.
	 */
	private HashMap<String,Module> lastUsed;
	
	/**
	 * Receiver vectors of infected users; when dualPoint is false, senders is made to point at
	 * this same map, so both roles share one vector.
	 */
	protected HashMap<String,CPUParams> receivers;
	protected HashMap<String,CPUParams> nreceivers;
	protected HashMap<String,CPUParams> senders;
	
	/**
	 * candidates holds one sender row per candidate source, and observed holds one frame module
	 * per infected-user position; both are refilled on every forward or infer.
	 */
	CPUParams candidates;
	TableModule observed;
	CPURecurrentNormalizedSum computePosition;
	SequentialModule dists;	
	CPUSum diffDists;
	CPUSelectRows selectRows;
	
	String argLine = "";
	/**
	 * Lowest loss written to the best file, NaN until it is read from disk or set by a first save.
	 */
	double best = Double.NaN;
	CPUTimesVals moy = null;
	
	private int nbDims=2;
	private boolean dualPoint = true;
	/**
	 * Bounds given to every parameter when it is allocated and reapplied by majParBounds; main
	 * passes ±1000 unless they are overridden.
	 */
	private float parSup = 100000;
	private float parInf = -100000;
	private boolean prepared = false;
	private boolean debugMode= true;
	
	protected String last_save;
	protected String model_name;
	protected String step;
	
	protected HashSet<String> potentialSources;
	protected HashSet<String> usersInfected;
	
	
	protected float alpha = 1f;
	protected boolean barymode=false;
	protected boolean addNegs = false;
	
	protected float ratioObsForlearn = 1;
	
	/**
	 * nbForwards and the sums count within this run; nbEstimations, nbAffiche and freqSave are
	 * periods, in forwards, for resetting the loss window, printing and saving.
	 */
	private int nbForwards=0;
	private int nbSum = 0;
	private int nbEstimations= 1000000;
	private int nbAffiche= 1000000;
	private int freqSave= 1000000;
	
	private double lastLoss = 0;
	private double sumLossTot = 0;

	/**
	 * Loss sum and count over the current window, reset every nbEstimations forwards and reported
	 * by save.
	 */
	private double sumLoss=0;
	double lastLine = 0;

	/**
	 * Total forwards across runs, restored from nbIterations on load; when it is 0, save rewrites
	 * the iterations file instead of appending.
	 */
	private int nbForwardsTot = 0;
	/**
	 * True only for the first save in learn, which marks that row of the iterations file.
	 */
	private boolean startingPoint = true;
	
	/**
	 * Thread CPU time reference; save moves it forward by the whole seconds it adds to timeTot.
	 */
	long tempsT1 = ManagementFactory.getThreadMXBean().getCurrentThreadCpuTime();
	long timeTot = 0;
	boolean modeReg = false;
	
	/**
	 * Number of cascades combined into one forward; each adds a full set of sender rows to
	 * candidates.
	 */
	int batchSize = 1;
	/**
	 * Locked all-zero vector that pads frames for cascades with fewer infected users.
	 */
	CPUParams zero;
	
	public MLPSource(int nbDims,boolean dualPoint) {
		this(nbDims,dualPoint,1f);
	}
	public MLPSource(int nbDims,boolean dualPoint,float ratioObserved) {
		this(nbDims,dualPoint,ratioObserved, false);
	}
	/**
	 * receivers and senders start as separate empty maps; prepareLearning fills them and, without
	 * dualPoint, makes senders the same map.
	 */
	public MLPSource(int nbDims,boolean dualPoint,float ratioObserved, boolean modeReg) {
		super(new Parameters(), "");
		this.last_save = "";
		this.model_name = "";
		this.senders = new HashMap<String, CPUParams>();
		this.receivers = new HashMap<String, CPUParams>();
		this.modeReg = modeReg;
		this.nbDims = nbDims;
		this.dualPoint = dualPoint;
		this.ratioObsForlearn = ratioObserved;
		this.potentialSources = new HashSet<>();
		this.usersInfected = new HashSet<>();
	}
	
	/**
	 * Only records the file; the vectors are read by load, which infer and prepareLearning call
	 * when nothing is loaded yet.
	 */
	public MLPSource(String model_file) {
		this(1,true,1.0f, false);
		this.model_file = model_file;
	}
	
	public String getModelFile() {
		return this.model_file;
	}
	
	public String getName() {
		String sm = "MLPSource nbDims="+nbDims+" dualPoint="+dualPoint+" alpha="+this.alpha+(barymode?" barymode":"")+" ratioLearn:"+ratioObsForlearn;
		return sm;
	}
	
	
	/**
	 * Wires the inference network: a table feeds the candidate rows and the observed position into
	 * CPUAddVecs and CPUL2Norm, so the output has one value per candidate row. senders must be
	 * filled and nbDims set first, because candidates is sized from them; any earlier modules are
	 * replaced.
	 */
	public void buildStruct() {
	
		candidates = new CPUParams(senders.size(),nbDims);		
		observed = new TableModule();
		
		computePosition = new CPURecurrentNormalizedSum(2, nbDims, alpha);
		SequentialModule pos = new SequentialModule();
		pos.addModule(observed);
		pos.addModule(computePosition);
		// The factor -1 negates the position, so the addition below gives candidate minus position
		// before the norm.
		pos.addModule(new CPUTimesVals(nbDims, -1));
		
		// The extra per-row factor is set to one over the number of frames by infer and
		// forwardRanking; for example, 4 observed users give 0.25.
		if(barymode) {moy = new CPUTimesVals(nbDims, new CPUMatrix(1, nbDims)); pos.addModule(moy);}
		
		TableModule distTable = new TableModule();

		distTable.addModule(candidates);
		distTable.addModule(pos);
	
		dists = new SequentialModule();
		dists.addModule(distTable);
		
		CPUAddVecs add = new CPUAddVecs(nbDims);
		dists.addModule(add);
		
		dists.addModule(new CPUL2Norm(nbDims));
	}

	@Override
	public LinkedHashMap<String,Double> infer(Structure struct) {
		// Scores every sender not seen infected, with higher meaning closer. The structure must
		// not contain step 1, which holds the sources during training.
		LinkedHashMap<String,Double> ret = new LinkedHashMap<String,Double>();
		if(!loaded) { System.out.println("Load Model..."); load();}
		// Frames and candidate rows from an earlier call are reset before being refilled for this
		// structure.
		observed.clearModules();
		candidates.reinitCursor();
		PropagationStruct pstruct = (PropagationStruct)struct;
		Tensor tensor = new Tensor(0);
		
		TreeMap<Long,HashMap<String,Double>> infections = pstruct.getInfections();
		
		
		if(infections.get((long)1)!=null) { throw new RuntimeException(this+" inference: Sources already exist in input structure !");}
		
		int nbFrames = 0;
		HashSet<String> obs = new HashSet<String>();
		
		// Each observed user with a receiver vector becomes one single-row frame, in step order
		// and then map order; users without one are still kept out of the result through obs.
		for(Map.Entry<Long, HashMap<String, Double>> e:infections.entrySet()) {
			HashMap<String,Double> l = e.getValue();
			for(String u:l.keySet()) {
				obs.add(u);
				CPUParams cu = receivers.get(u);
				if(cu==null) {
					System.out.println(u+" has no receivers module, ignoring it...");
					continue;
				}
				nbFrames++;
				CPUParams fr = new CPUParams(1,nbDims);
				observed.addModule(fr);
				fr.addParametersFrom(cu);
			}
		}
				
		// cc records the sender order used to fill candidates, so row n of the output belongs to
		// cc.get(n).
		ArrayList<String> cc = new ArrayList<String>();
		for(Map.Entry<String, CPUParams> e:senders.entrySet()) {
			String u = e.getKey();
			CPUParams cu = senders.get(u);
			candidates.addParametersFrom(cu);
			cc.add(u);
		}		

		computePosition.setNbFrames(nbFrames);
		
		if(barymode) moy.setVals(1f/nbFrames);
		// With no usable frame the result is empty and the network is not run.
		if(nbFrames == 0) return ret;

		dists.forward(tensor);
		
		Matrix out = dists.getOutput().getMatrix(0);

		// Example: a distance of 0.25 gives a score of 4.0, and a distance of 0 gives infinity.
		int n = 0;
		for(String u:cc) {
			float v = out.getValue(n, 0);
			n++;
			if(!obs.contains(u)) {
				// score is the inverse of the distance to the observed position
				ret.put(u,1.0/v);
			}		
		}
		
		return ret;
	}
	
	@Override 
	public String toString() {
		return "MLPSource_"+model_file;
	}
	
	/**
	 * Builds the training network, writes a starting save marked as such, then runs optim.optimize
	 * on this model.
	 */
	public void learn(PropagationStructLoader ploader,Optimizer optim)  {	
		prepareLearning(ploader);
		System.out.println(this.global.toString());
		this.global.setName("global");
		System.out.println(this.global.toString());	
		this.global.showStructure();
		this.startingPoint = true;
		// save needs model_name, which prepareLearning sets; this first save has nbSum at 0, so
		// its loss is NaN.
		save();
		startingPoint = false;
		this.loaded = true;
		optim.optimize(this);
	}
	
	/**
	 * Loads the named model file if it is not loaded yet, keeps the loaded vectors, and adds
	 * vectors for new users. It then builds the global network: distances, row selection of the
	 * non-source candidates, +1 and -1 factors, a sum and a hinge loss.
	 */
	public void prepareLearning(PropagationStructLoader ploader) {
		if(model_file.length()!=0 && !loaded) load();

		
		String format = "dd.MM.yyyy_H.mm.ss";
		SimpleDateFormat formater = new SimpleDateFormat(format);
		Date date = new Date();
	
		// The date is the last path element, so save writes last, best and iterations into the
		// settings directory above it; runs with the same settings share that directory and its
		// best file.
		model_name = "sytaVia/MLPSource"+"_Dims-"+this.nbDims+"_step-"+ploader.getStep()+"_db-"+ploader.getDb()+"_cascadesCol-"+ploader.getCollection()+"_start"+ploader.getStart()+"_nbC"+ploader.getNbC()+"/dP"+dualPoint+"_ratioObserved"+ratioObsForlearn+"_alpha"+alpha+(barymode?"_barymode":"")+"_parInf"+parInf+"_parSup"+parSup+"/"+formater.format(date);
		
		System.out.println("learn : "+model_name);
		System.out.println("load data:"+ploader);
		train_cascades = ploader.getCascades();
		train_users = ploader.getUsers_profiles();
		users_cascades = ploader.getUsers_cascades();
		// Average number of cascades per user: for example, 2, 1 and 3 cascades over 3 users give
		// 6/3 = 2.0.
		nbCascadesPerUser = 0;
		for(String us:users_cascades.keySet()) {
			nbCascadesPerUser+=users_cascades.get(us).size();
		}

		// Users infected at time 1 or earlier count as potential sources and later ones as
		// infected; across cascades a user can land in both sets.
		for(PropagationStruct prop:train_cascades.values()) {
			HashMap<String,Long> times = prop.getInfectionTimes();
			for(String u:times.keySet()) {
				if(times.get(u)>1)
					usersInfected.add(u);
				else
					potentialSources.add(u);
			}
		}
		
		users = new ArrayList<String>(train_users.keySet());
		nbCascadesPerUser = (1f*nbCascadesPerUser)/(users.size());
		cascades_ids = new ArrayList<Integer>(train_cascades.keySet());
		this.step = ploader.getStep();
		System.out.println("Step : "+step);
		System.out.println("Nb users : "+users.size());
		System.out.println("Nb cascades = "+cascades_ids.size());
		System.out.println("learn : "+model_name);
		currentInput = new Tensor(0);
		// A loaded one-point model switched to dualPoint gets its own sender map.
		if(dualPoint && senders == receivers) senders = new HashMap<String, CPUParams>();
		for(String user:users) {
			// Receivers are made for users infected after step 1 (without dualPoint also for the
			// sources, whose receiver is their sender), and senders only for users seen at step 1
			// or earlier. Vectors already loaded are kept. Example: nbDims=2 initialises receivers
			// in [-0.5, 0.5] and senders at 0.
			if(!receivers.containsKey(user) && (usersInfected.contains(user) || !dualPoint && potentialSources.contains(user))) {
				CPUParams mod = new CPUParams(1, nbDims);
				mod.setName(user);
				params.allocateNewParamsFor(mod, -1f/nbDims, 1f/nbDims, parInf, parSup);
				receivers.put(user, mod);				
			}	
			if(dualPoint && !senders.containsKey(user) && potentialSources.contains(user)) {
				CPUParams mod = new CPUParams(1, nbDims);
				mod.setName(user+"_sender");
				params.allocateNewParamsFor(mod, 0, parInf, parSup);
				senders.put(user, mod);
			}	
		}
		// Without dualPoint one map serves both roles, so source and receiver lookups return the
		// same module.
		if(!dualPoint) senders = receivers;
		this.buildStruct();
		// zero is locked, so neither getUsedParams nor updateParams ever changes it.
		zero = new CPUParams(1, nbDims);
		params.allocateNewParamsFor(zero,  0, parInf, parSup);
		zero.lockParams();
		
		// One candidate row per sender for each batch item, matching the rows forwardRanking adds:
		// the source, then every other sender.
		candidates.setNbVecs(senders.size()*batchSize);
		
		global = new SequentialModule();
		// Its rows are set on each forward to the indices of the non-source candidates.
		this.selectRows = new CPUSelectRows(1, new ArrayList<Integer>(),true);
		global.addModule(dists);
		global.addModule(selectRows);
		
		TableModule tab = new TableModule();
		global.addModule(tab);
		tab.addModule(new CPUTimesVals(1,1));
		tab.addModule(new CPUTimesVals(1,-1));
		
		CPUAddVecs add = new CPUAddVecs(1);
		global.addModule(add);
		
		global.addModule(new CPUHingeLoss(1));
		prepared = true;
	}
	
	@Override
	public void load() {
		String filename = model_file;
		System.out.println("Load "+model_file);
		User.reinitAllLinks();
		receivers = new HashMap<String, CPUParams>();
		senders = new HashMap<String, CPUParams>();
		params = new Parameters();
		try(BufferedReader r = new BufferedReader(new FileReader(filename))) {
			String line;
			boolean modules_mode = false;
			boolean dual_mode = false;
			boolean profiles = false;
			// nbDims and dualPoint are reset so that the file decides them: nbDims from its header
			// or else from the first vector's width, and dualPoint only if a Sender_Modules
			// section appears.
			nbDims = -1;
			dualPoint = false;
			while((line=r.readLine())!=null) {
				if (line.contains("<User_Modules>")) {
					modules_mode = true;
					continue;
				}
				else if (line.contains("</User_Modules>")) {
					modules_mode = false;
					continue;
				} else if (line.contains("<Sender_Modules>")) {
					dual_mode = true;
					continue;
				} else if (line.contains("</Sender_Modules>")) {
					dual_mode = false;
					continue;
				}  else if (line.contains("<User_Profiles>")) {
					profiles = true;
					continue;
				} else if (line.contains("</User_Profiles>")) {
					profiles = false;
					continue;
				}
				if(modules_mode) {
					String[] tokens = line.split("\t");
					String user = tokens[0];
					int nbd = tokens.length-1;
					float[] vals = new float[nbd];
					for(int i=1;i<tokens.length;i++) {
						vals[i-1] = Float.valueOf(tokens[i]);
					}
					// save writes nbDims before the sections, so this only applies to files
					// without that header line.
					if(nbDims<0) nbDims = vals.length;
					CPUParams cpuPars = new CPUParams(1,nbDims);
					this.params.allocateNewParamsFor(cpuPars,vals, parInf, parSup);
					receivers.put(user, cpuPars);
					cpuPars.paramsChanged();
				} else if(dual_mode) {
					dualPoint = true;
					String[] tokens = line.split("\t");
					String user = tokens[0];
					float[] vals = new float[tokens.length-1];
					for(int i=1;i<tokens.length;i++) {
						vals[i-1] = Float.valueOf(tokens[i]);
					}
					if(nbDims<0) nbDims = vals.length;
					CPUParams cpuPars = new CPUParams(1,nbDims);
					this.params.allocateNewParamsFor(cpuPars,vals, parInf, parSup);
					senders.put(user, cpuPars);
					cpuPars.paramsChanged();
				} else if(profiles) {
					String[] tokens = line.split("\t");
					String user = tokens[0];
					HashMap<Integer,Float> weights = new HashMap<Integer, Float>();
					for(int i=1;i<tokens.length;i++) {
						String[] els = tokens[i].split("=");
						int st = Integer.parseInt(els[0]);
						float val = Float.valueOf(els[1]);
						weights.put(st, val);						
					}
				} 
				else if(line.startsWith("nbIterations")) {
					String[] sline = line.split("=");
					nbForwardsTot = Integer.valueOf(sline[1]);
				}
				else if(line.startsWith("cpuTime")) {
					String[] sline = line.split("=");
					timeTot = Long.valueOf(sline[1]);
				}
				else if(line.startsWith("nbDims")) {
					String[] sline = line.split("=");
					nbDims = Integer.parseInt(sline[1]);
				}
				else if(line.startsWith("alpha")) {
					String[] sline = line.split("=");
					alpha = Float.valueOf(sline[1]);
				}
				else if(line.startsWith("barymode")) {
					String[] sline = line.split("=");
					barymode= Boolean.valueOf(sline[1]);
				}
				else if(line.startsWith("parInf")) {
					String[] sline = line.split("=");
					parInf = Float.valueOf(sline[1]);
				}
				else if(line.startsWith("parSup")) {
					String[] sline = line.split("=");
					parSup = Float.valueOf(sline[1]);
				}
			}
			// Bounds read from the header are applied to every loaded vector, whatever order the
			// lines came in.
			this.majParBounds();
			loaded = true;
			System.out.println("size embeddings loaded ="+this.receivers.size());
			if(!dualPoint) senders = receivers;
			this.buildStruct();
			// A save after loading therefore writes into the loaded file's directory.
			model_name = model_file;
		} catch(IOException e) {
			throw new RuntimeException("Load model => Probleme lecture modele "+filename+"\n "+e);
		}
	}
	
	@Override
	public void save() {
		File f = new File(model_name);
		File dir = f.getParentFile();
		File fileOut = new File(dir.getAbsolutePath()+"/last");
		save(dir.getAbsolutePath(),"last");
		// Mean loss of the current window; with nbSum at 0 this is 0.0/0.0, that is NaN.
		double loss = sumLoss*1.0/(nbSum*1f);
		
		try {
			// best is read once per run from the Loss line of an existing best file.
			if(Double.isNaN(best)) {
				File fOut = new File(dir.getAbsolutePath()+"/best");
				if(fOut.exists()) {
					try(BufferedReader r = new BufferedReader(new FileReader(fOut))) {
					String line;
					while((line=r.readLine())!=null) {
						if(line.startsWith("Loss")) {
							String[] sline = line.split("=");
							best =  Float.valueOf(sline[1]);
							break;
						}
					}
					}
				}
			}
			// A NaN loss never compares lower, so it replaces best only while best is still NaN.
			// Example: with best at 0.31, a loss of 0.27 copies last over best and sets best to
			// 0.27.
			if(Double.isNaN(best) || loss < best) {
				dir = f.getParentFile();
				File fOut = new File(dir.getAbsolutePath()+"/best");
				CopyFiles.copyFile(fileOut, fOut);
				best = loss;
			}
			
			fileOut = new File(dir.getAbsolutePath()+"/iterations");
			boolean conc = true;
			// A run from scratch truncates iterations; later saves, or a loaded model that has
			// already done forwards, append.
			if(nbForwardsTot == 0) conc=false;
			FileWriter fw = new FileWriter(fileOut, conc);
			BufferedWriter bw = new BufferedWriter(fw);
			PrintWriter pw = new PrintWriter(bw);
			if(startingPoint) {
				pw.println("startingPoint");
			}
			pw.println(nbForwardsTot+"\t"+loss+"\t"+timeTot);
			pw.close();
		}catch(IOException e) {
			e.printStackTrace();
			throw new RuntimeException("Probleme sauvegarde modele "+fileOut.getAbsolutePath()+"\n "+e);
		}
	}
	
	public void save(String rep) {
		save(rep,"model");
	}
		
	/**
	 * Points model_file at rep/fic, so later loads read this file. It then writes header lines,
	 * receivers, senders when dualPoint is set, and the train_users profiles, which
	 * prepareLearning must already have set.
	 */
	public void save(String rep,String fic) {
		model_file = rep+"/"+fic;
		PrintStream p=null;
		double loss = sumLoss*1.0/(nbSum*1f);
		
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
			// Missing directories are created first; a bare file name has no parent and needs
			// none.
			if(dir!= null) dir.mkdirs();
			p = new PrintStream(file);
			p.println("Loss="+loss);
			p.println("commandLine="+argLine);
			p.println("nbIterations="+nbForwardsTot);
			p.println("cpuTime="+timeTot);
			p.println("nbDims="+nbDims);
			StringBuilder sb = new StringBuilder();
			p.println("alpha="+alpha);
			p.println("barymode="+barymode);
			
			p.println("parInf="+parInf);
			p.println("parSup="+parSup);
		
			p.println("<User_Modules>");
			for(String user:receivers.keySet()) {
				sb = new StringBuilder();
				CPUParams mod = receivers.get(user);
				Parameters pars = mod.getParamList();
				sb.append(user);
				for(int i=0;i<pars.size();i++) {
					sb.append("\t"+pars.get(i).getVal());
				}	
				p.println(sb.toString());
			}
			p.println("</User_Modules>");
			if(dualPoint) {
				p.println("<Sender_Modules>");
				for(String user:senders.keySet()) {
					sb = new StringBuilder();
					CPUParams mod = senders.get(user);
					Parameters pars = mod.getParamList();
					sb.append(user);
					for(int i=0;i<pars.size();i++) {
						sb.append("\t"+pars.get(i).getVal());
					}	
					p.println(sb.toString());
				}
				p.println("</Sender_Modules>");
			}
			p.println("<User_Profiles>");
			for(String user:train_users.keySet()) {
				sb = new StringBuilder();
				sb.append(user);
				HashMap<Integer, Float> w = train_users.get(user);
				for(Integer st:w.keySet()) {
					sb.append("\t"+st+"="+w.get(st));
				}
				p.println(sb.toString());
			}
			p.println("</User_Profiles>");
		}catch(IOException e) {
			e.printStackTrace();
			throw new RuntimeException("Probleme sauvegarde modele "+model_file+"\n "+e);
		}finally {
			if(p!=null) p.close();
		}
	}
	
	@Override
	public void forward() {
		if(nbForwards%nbAffiche==0 && nbForwards!=0) {
			System.out.println("LastLine = "+lastLine);
			System.out.println(getName()+" Average Loss = "+String.format("%.7f",(1.0*sumLossTot/(1.0*nbForwards)))+", "+String.format("%.7f",(1.0*sumLoss/(1.0*nbSum)))+", "+String.format("%.7f",lastLoss)+" nbSums="+nbSum+" nbForwards="+nbForwards);
		}
		
		if(nbForwards%freqSave==0 && nbForwards!= 0) {
			System.out.println("save "+nbForwards);
			save();
		}
		
		// Also true at nbForwards 0, so the first forward starts with a clean window.
		if(nbForwards%nbEstimations==0) {
			this.sumLoss=0;
			this.nbSum=0;
			System.out.println("reinit sum");
		}
		
		// A fresh map on each forward, so only the vectors of this batch are updated.
		lastUsed = new HashMap<String, Module>();
		
		forwardRanking();
		// debugMode starts true, so the first forward prints the distance output and waits for
		// input; any answer other than n stops these pauses.
		if(debugMode) { 
			CPUMatrix m = (CPUMatrix) dists.getOutput().getMatrix(0);
			System.out.println(dists+" "+m);
			String k = Keyboard.saisirLigne("next(n) or go(g)");
			if(!k.equals("n")) debugMode = false;	
		}
	}
		
	/**
	 * Fills candidates and frames for batchSize randomly drawn cascades, runs the global network
	 * and adds its loss to both sums. For each cascade the true source is added first and every
	 * other sender after it, and the rows of the others are given to selectRows.
	 */
	public void forwardRanking() {
		observed.clearModules();
		candidates.reinitCursor();
		
		int c = 1;
		PropagationStruct pstruct = null;
		
		int nb = 0;
		ArrayList<Integer> rows = new ArrayList<Integer>();
		int ns = 0, maxFrames = 0;
		
		CPUMatrix mat = null;
		if(this.barymode)
			mat = new CPUMatrix(batchSize,this.nbDims);
		 
		
		while(nb<batchSize) {
			// Uniform draw with replacement; a cascade left with only its source step is skipped
			// without counting toward the batch.
			int x = (int) (Env.random()*cascades_ids.size());
			c = cascades_ids.get(x);
			
			pstruct = train_cascades.get(c);				
			TreeMap<Long,HashMap<String,Double>> infections = pstruct.getInfections();
			// Example: a ratio of 0.5 keeps each later infected user whose draw is at most 0.5,
			// with weight 1.0; steps left empty are removed, which can leave only the source step.
			if(ratioObsForlearn<1) {
				// keep the source step, subsample the other infected users
				TreeMap<Long,HashMap<String,Double>> ninfections = new TreeMap<Long,HashMap<String,Double>>();
				boolean first = true;
				for(Map.Entry<Long, HashMap<String, Double>> e:infections.entrySet()) {
					Long k = e.getKey();
					HashMap<String, Double> v = e.getValue();
					if(first) {
						first=false;
						ninfections.put(k, v);
						continue;
					}
					HashMap<String, Double> nv = new HashMap<String, Double>();
					for(String s:v.keySet()) {
						float w = (float) Env.random();
						if(w<=ratioObsForlearn) {
							nv.put(s, 1.0);
						}
					}
					if(nv.size() > 0) ninfections.put(k, nv);
				}
				infections = ninfections;
			}
			
			if(infections.size() <= 1) continue;
			// The source step must hold exactly one user and is expected under key 1.
			if(infections.firstEntry().getValue().size() > 1) { 
				throw new RuntimeException("More than one source in cascade "+c);
			}
			
			if(infections.get((long)1).size()<1) {
				throw new RuntimeException("No source in cascade "+c);
			}
			
			
			String s = "";
			for(String u:infections.firstEntry().getValue().keySet()) {
				s = u;				
				CPUParams cu = senders.get(u);
				this.candidates.addParametersFrom(cu);
				this.lastUsed.put("source_"+u, cu);
				ns++;
			}
		
			for(Map.Entry<String, CPUParams> e:senders.entrySet()) {
				String u = e.getKey();
				if(!u.equals(s)) {
					CPUParams cu = senders.get(u);
					this.candidates.addParametersFrom(cu);
					this.lastUsed.put("source_"+u, cu);
					// ns counts candidate rows across the whole batch, so rows holds absolute
					// indices. For example, with 3 senders and a batch of 2, the sources are rows
					// 0 and 3 and the others are 1, 2, 4 and 5.
					rows.add(ns);
					ns++;
				}
			}
			
			boolean first = true;
				
			int nn = 0;
			// Frame nn holds, for each batch item, the receiver of its nn-th infected user after
			// the source step, in step order and then map order.
			for(Map.Entry<Long, HashMap<String, Double>> e:infections.entrySet()) {
				if(first) { first=false; continue;}
				HashMap<String, Double> l = e.getValue();
				for(String u:l.keySet()) {
					
					CPUParams fr=null;
					if(nn >= (maxFrames) ) {
						// new frame: earlier batch items get the zero vector in it
						fr = new CPUParams(batchSize,nbDims);
						for(int i=0; i<nb;i++) fr.addParametersFrom(zero);
						this.observed.addModule(fr);
						
						maxFrames++;						
					}
					else
						fr =  (CPUParams) observed.getModule(nn);
					
					CPUParams cu = receivers.get(u);
					if(cu==null) {
						System.out.println(u+" has no receivers module, using the zero vector");
						cu = zero;
					}
					fr.addParametersFrom(cu);
					this.lastUsed.put("receiver_"+u, cu);
					nn++;	
					
				}
			}
			// Frames beyond this cascade's count get a zero row, so every frame ends with one row
			// per batch item. Example: a batch of two with 3 and then 1 infected users leaves
			// frames 1 and 2 zero for the second item.
			if(nn < maxFrames) {
				for(int i=nn;i<maxFrames;i++) {
					CPUParams fr =  (CPUParams) observed.getModule(i);
					fr.addParametersFrom(zero);
				}
			}
			
			// Each batch item's factor is one over its own infected count; for example, 4 users
			// give 0.25 in every column.
			if(barymode) {
				for(int j=0;j<nbDims;j++)
					mat.setValue(nb, j, (1f/nn));
			}
			
			nb++;
		}
		 
		this.selectRows.setRows(rows);
		// The frame count is the largest infected count in the batch.
		computePosition.setNbFrames(maxFrames);
		if(this.barymode)
			moy.setVals(mat);
		
		global.forward(currentInput);
		
		nbForwards++;
		nbForwardsTot++;
		
		lastLoss = this.getLossValue();	
		
		sumLoss+=lastLoss;
		sumLossTot+=lastLoss;
		nbSum++;

	}
	
	@Override
	public void backward() {
		// Accumulates gradients through the same network and input as the last forward, so forward
		// must run first.
		global.backward_updateGradient(currentInput);
	} 
	
	public double getLastLine() {
		return lastLine;
	}
	
	public double getGlobalLoss() {
		// Mean loss over every forward of this run, or 0 before any.
		if(nbForwards==0) return 0;
		return sumLossTot/nbForwards;
	}
	
	public double getLoss() {
		// Mean over the current window only, or 0 right after a reset.
		if(nbSum==0) return 0;
		return sumLoss/nbSum;
	}
	
	public void reinitLoss() {
		sumLoss = 0;
		nbSum = 0;
	}
	
	@Override
	public Parameters getUsedParams() {
		// Collects the parameters of the unlocked modules from the last forward, which leaves out
		// the locked zero vector.
		Parameters p = new Parameters();
		for(Module  mod : lastUsed.values()) {
			if(!mod.isLocked()) {
				p.addSubParamList(mod.getParamList());
			}
		}
		return p;
	}

	@Override
	public void updateParams(double line) {
		// Stores the step for the progress print and applies it to each unlocked module used in
		// the last forward, calling paramsChanged after each update.
		lastLine=line;
		for(String mod:lastUsed.keySet()) {
			Module m = lastUsed.get(mod);
			if(!m.isLocked()) {
				m.updateParameters(line);
				m.paramsChanged();
			}
		}
	}
	
	
	public void majParBounds() {
		for(CPUParams mod:receivers.values()) {
			for(Parameter p:mod.getParamList().getParams()) {
				p.setLowerBound(this.parInf);
				p.setUpperBound(this.parSup);
			}
		}
		// Senders are visited only with dualPoint, since otherwise they are the receiver modules
		// already bounded above.
		if(dualPoint) {
			for(CPUParams mod:senders.values()) {
				for(Parameter p:mod.getParamList().getParams()) {
					p.setLowerBound(this.parInf);
					p.setUpperBound(this.parSup);
				}
			}
		}
	}
	
	/**
	 * With dualPoint, every sender vector is resized as well. The modules are replaced, so the
	 * structure has to be rebuilt afterwards, as main does.
	 */
	public void changeNbDims(int nbd) {
		if(nbd == nbDims) return;
		this.nbDims = nbd;
		// Each list is resized in place and wrapped in a new one-row module. Replacing the value
		// of an existing key while iterating keySet is not a structural change, so the loop does
		// not fail.
		for(String user:receivers.keySet()) {
			CPUParams mod = receivers.get(user);
			Parameters pars = mod.getParamList();
			pars.adjustParameters(nbd, parInf, parSup);
			CPUParams nmod = new CPUParams(1, nbd);
			nmod.setName(user);
			nmod.setParameters(pars);
			receivers.put(user, nmod);
		}
		if(this.dualPoint) {
			for(String user:senders.keySet()) {
				CPUParams mod = senders.get(user);
				Parameters pars = mod.getParamList();
				pars.adjustParameters(nbd, parInf, parSup);
				CPUParams nmod = new CPUParams(1, nbd);
				nmod.setName(user);
				nmod.setParameters(pars);
				senders.put(user, nmod);
			}
		}
	}
	
	
	
	public static void main(String[] args){
		
		// Rebuilds the command line that saved files store under commandLine.
		String sargs = "sh run.sh sytaVia.source.MLPSource "+String.join(" ",args);
		HashMap<String,String>hargs=ArgsParser.parseArgs(args);
		
		String modelFile = hargs.containsKey("mF") ? hargs.get("mF") : "";
		String db = hargs.containsKey("db") ? hargs.get("db") : "digg";
		String cascades = hargs.containsKey("c") ? hargs.get("c") : "cascades_1";
		// Options take a short or a long name, and the short one wins when both are given, as with
		// nD and nbDims.
		int nbDims = hargs.containsKey("nD") ? Integer.parseInt(hargs.get("nD")) : hargs.containsKey("nbDims") ? Integer.parseInt(hargs.get("nbDims")) : 2;
		int bS = hargs.containsKey("bS") ? Integer.parseInt(hargs.get("bS")) : 1;
		
		boolean dualPoint = hargs.containsKey("dP") ? Boolean.valueOf(hargs.get("dP")) : hargs.containsKey("dualPoints") ? Boolean.valueOf(hargs.get("dualPoints")) : false;
		boolean barymode = hargs.containsKey("bM") ? Boolean.valueOf(hargs.get("bM")) : false;
		float line = hargs.containsKey("l") ? Float.valueOf(hargs.get("l")) : 0.02f;
		float decFactor = hargs.containsKey("dF") ? Float.valueOf(hargs.get("dF")) : 1f;
		
		float alpha = hargs.containsKey("a") ? Float.valueOf(hargs.get("a")) : 1f;
		
		float parInf = hargs.containsKey("pI") ? Float.valueOf(hargs.get("pI")) : hargs.containsKey("parInf") ? Float.valueOf(hargs.get("parInf")) : -1000f;
		float parSup= hargs.containsKey("pS") ? Float.valueOf(hargs.get("pS")) : hargs.containsKey("parSup") ? Float.valueOf(hargs.get("parSup")) : 1000f;
		float rL = hargs.containsKey("rL") ? Float.valueOf(hargs.get("rL")) : 1f;
		
		int nbE=hargs.containsKey("nE") ? Integer.valueOf(hargs.get("nE")) : 1000000;
		int nbA=hargs.containsKey("nA") ? Integer.valueOf(hargs.get("nA")) : 1000;

		String nbC=hargs.containsKey("nbC") ? hargs.get("nbC") : "-1";
		String start=hargs.containsKey("start") ? hargs.get("start") : "1";
		
		MLPSource mlp = null;
		if(modelFile.length()==0) mlp = new MLPSource(nbDims,dualPoint);
		else {
			mlp = new MLPSource(modelFile); 
			mlp.load();
		}
		mlp.argLine = sargs;
		mlp.batchSize = bS;
		// A loaded model keeps the barymode read from its file.
		if(modelFile.length()==0)
			mlp.barymode = barymode;
		mlp.ratioObsForlearn = rL;
		
		PropagationStructLoader ploader= new MultiSetsPropagationStructLoader(db, cascades, 1L,"1.0","-1",start,nbC);
		
		boolean changed = false;
		// Settings that change the structure mark the model for a rebuild below.
		if(hargs.containsKey("dualPoints") || hargs.containsKey("dP")) {	mlp.dualPoint = dualPoint; changed = true;}
		if(hargs.containsKey("parInf") || hargs.containsKey("pI")) 
			mlp.parInf = parInf;
		if(hargs.containsKey("parSup") || hargs.containsKey("pS")) 
			mlp.parSup = parSup;
		// A loaded model keeps its alpha unless "a" is given.
		if(modelFile.length()==0 || hargs.containsKey("a"))
			mlp.alpha = alpha;
		
		// The loss window and the save period share nE, so each save reports one full window.
		mlp.nbEstimations = nbE;
		mlp.freqSave = nbE;
		mlp.nbAffiche = nbA;
		
		if(hargs.containsKey("nbDims") || hargs.containsKey("nD")) {
			int nbd = mlp.nbDims;
			if(nbd != nbDims) { mlp.changeNbDims(nbDims); changed = true;}
		}
		
		// Rebuilds the distance network for the changed sizes and prepares learning; learn then
		// runs prepareLearning once more on the same loader.
		if(changed) {
			mlp.global.clearListeners();
			mlp.global.clearModules();
			mlp.buildStruct();
			mlp.prepareLearning(ploader);
		}
		
		System.out.println("parSup="+mlp.parSup);
		// Reapplies the bounds after any command-line override of parInf or parSup.
		mlp.majParBounds();
		
		Env.setVerbose(0);
		// Gradient descent with a factor line search built from l (default 0.02) and dF (default
		// 1).
		Optimizer opt = Optimizer.getDescent(DescentDirection.getGradientDirection(), LineSearch.getFactorLine(line, decFactor));
	
		// A final save follows once learn returns from the optimizer.
		mlp.learn(ploader, opt);
		mlp.save();		
	}
}
