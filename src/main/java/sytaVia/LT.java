/*
 * Learns and runs a threshold-style propagation model in which each user owns a sparse linear
 * module: weight 0 is a bias and weight i belongs to the user with index i in userList. learn()
 * loads cascades, user profiles and links, builds one module per user and a loss network, saves a
 * starting point, then hands control to the optimizer. The optimizer then drives forward(),
 * getUsedParams() and updateParams(), while forward() periodically reports and saves. load() and
 * save() read and write one text format, so the order of its sections matters for reloading.
 * inferSimulationDeterministic() replays a cascade step by step from its initial infections using
 * the learned weights.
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
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import mlp.CPUAddVals;
import mlp.CPUAverageRows;
import mlp.CPUHingeLoss;
import mlp.CPULog;
import mlp.CPULogistic;
import mlp.CPUSelectRows;
import mlp.CPUSparseLinear;
import mlp.CPUSparseMatrix;
import mlp.CPUSum;
import mlp.CPUTimesVals;
import mlp.MLPModel;
import mlp.Matrix;
import mlp.Module;
import mlp.Optimizer;
import mlp.Parameters;
import mlp.SequentialModule;
import mlp.TableModule;
import mlp.Tensor;

import utils.ArgsParser;
import utils.CopyFiles;

public class LT extends MLPModel implements PropagationModel {
	/**
	 * Cascade id to cascade, filled by learn() from the loader and sampled at random in forward().
	 */
	protected HashMap<Integer, PropagationStruct> train_cascades;
	/**
	 * User name to profile (integer key to float value); its key set is also the set of users
	 * simulated and written to the User_Profiles section.
	 */
	protected HashMap<String, HashMap<Integer, Float>> train_users;
	protected ArrayList<Integer> cascades_ids;
	protected HashMap<String, HashMap<Integer, Long>> users_cascades;
	/**
	 * Modules touched by the latest forward() call, keyed by role; getUsedParams() and
	 * updateParams() work only on these.
	 */
	HashMap<String, Module> lastUsed;
	
	private String modelFile="";
	private boolean loaded=false;

	private boolean probaMode=true;
	/**
	 * One sparse linear module per user, sized userList.size()+1 so that index 0 holds the bias.
	 */
	private HashMap<String, CPUSparseLinear> mods;
	/**
	 * User name to a 1-based index; insertion order is kept so that the saved "users=" line
	 * reproduces the same indexes when loaded.
	 */
	private LinkedHashMap<String, Integer> userList;
	ArrayList<String> users;
	
	String model_name="";

	int nbForwardsTot=0;
	int nbForwards=0;
	
	int nbSum=0;
	double sumLossTot=0;
	double sumLoss=0;
	double lastLoss=0;
	
	private boolean startingPoint=true;
	
	long tempsT1=ManagementFactory.getThreadMXBean( ).getCurrentThreadCpuTime( );
	long timeTot=0;
	
	/**
	 * Lower and upper bounds handed to the parameter allocator for every user module; they are
	 * saved and loaded with the model.
	 */
	float parInf=-1000, parSup=1000;
	
	String argLine="";
	
	double best=Double.NaN;

	Tensor currentInput;

	SequentialModule seq1;
	SequentialModule seq2;

	
	/**
	 * Reporting, reset and save periods, counted in forward() calls.
	 */
	int nbAffiche=100;
	int nbEstimations=1000;
	int freqSave=1000;
	
	int batchSize=1;
	
	double lastLine=0;
	
	
	CPUSelectRows selectRows;
	
	public LT(boolean probaMode) {
		this.probaMode=probaMode;
		mods=new HashMap<String, CPUSparseLinear>();
		userList=new LinkedHashMap<String, Integer>();
	
	}

	
	/**
	 * Only records the path; mods, userList and the rest are built by load() on first use.
	 */
	public LT(String modelFile) {
		this.modelFile=modelFile;
		this.model_file=modelFile;
	}
	
	
	@Override
	public HashSet<String> getUsers() {
		if (!loaded) load();
		// Returns a new set, so callers can change it without touching train_users.
		return new HashSet<String>(train_users.keySet());
	}

	public String getModelFile() {
		return modelFile;
	}
	
	
	

	@Override
	public int getContentNbDims() {
		return 0;
	}

	@Override
	public String toString() {
		String sm=modelFile.replaceAll("/", "/");
		return "LTmodel_"+this.probaMode+"_"+sm;
	}


	/**
	 * Turns the model path into a flat name, e.g. "a/b/last" becomes "a__b__last"; forward()
	 * prefixes its loss reports with it.
	 */
	public String getName() {
		String sm=modelFile;
		sm= sm.replaceAll("/", "__");
		return sm;
	}


	@Override
	public int infer(Structure struct) {
		if (!loaded) load();
		if (probaMode) return inferSimulationProbas(struct);;
		return inferSimulationDeterministic(struct);
	}

	@Override
	public int inferSimulation(Structure struct) {
		if (!loaded) load();
		if (probaMode) return inferSimulationProbas(struct);
		return inferSimulationDeterministic(struct);
	}
	
	
	public int inferSimulationDeterministic(Structure struct) {
		if (!loaded) load();
		PropagationStruct pstruct=(PropagationStruct)struct;
		// Initial infections keyed by time step; every user in them counts as infected from the
		// start, whatever step they appear in.
		TreeMap<Long, HashMap<String,Double>> contaminated=pstruct.getInitContaminated();


		TreeMap<Long, HashMap<String, Double>> infections=new TreeMap<Long, HashMap<String, Double>>();
		HashSet<Integer> contagious=new HashSet<Integer>();
		// Candidates for infection: every profiled user not yet infected; each needs a module in
		// mods.
		HashSet<String> users=new HashSet<String>(train_users.keySet());

		//Stockage temporaire des contaminations
		for (Long l : contaminated.keySet()) {
			long t=l;
			HashMap<String, Double> inf=contaminated.get(t);
			HashMap<String, Double> infectedstep=new HashMap<String, Double>();
			infections.put(t, infectedstep);
			for (String user : inf.keySet()) {
				// userList.get gives null for a user without an index; the null is kept in the set
				// and skipped when summing weights.
				contagious.add(this.userList.get(user));
				infectedstep.put(user,1.0);
				users.remove(user);
			}
		}
		boolean ok=false;
		// Simulation resumes after the last initial step, or at step 2 when there are no initial
		// infections.
		long t=infections.isEmpty()?1:infections.lastKey();
		while (!ok)  {
			// A user is infected at the next step when its bias (index 0) plus the weights of its
			// contagious predecessors is positive; the first step that infects nobody ends it.
			t++;
			HashMap<String, Double> infectedstep=new HashMap<String, Double>();
			for (String user : users) {
				Parameters w=mods.get(user).getParamList();
				float s=w.get(0).getVal();
				// Example: bias -0.5 and a contagious predecessor weighing 0.8 give s=0.3, so that
				// user is infected at this step.
				for (Integer i : contagious) if (i!=null) s+=w.get(i).getVal();
				if (s>0) infectedstep.put(user, 1.0);
			}
			// Users infected at a step become contagious only for later steps, since contagious is
			// updated after the whole step is scored.
			ok=infectedstep.isEmpty();
			if (!ok) {
				infections.put(t, infectedstep);
				users.removeAll(infectedstep.keySet());
				for (String user : infectedstep.keySet()) contagious.add(this.userList.get(user));
			}
		}
		
	
	
		
		

		pstruct.setInfections(infections);
		
		return 0;
	}
	
	
		

	public int inferSimulationProbas(Structure struct) {
		if (!loaded) load();
		return 0;
	}

	
	
	@Override
	public void load() {
		// Links are reset before parsing, and every model collection is rebuilt, so a reload
		// starts from a clean state.
		User.reinitAllLinks();

		float []par=null;
		userList=new LinkedHashMap<String, Integer>();
		train_users=new HashMap<String, HashMap<Integer, Float>>();
		String filename=model_file;
		System.out.println("Load "+model_file);
		mods=new HashMap<String, CPUSparseLinear>();
		params=new Parameters();
		try (BufferedReader r=new BufferedReader(new FileReader(filename))) {
			String line;
			boolean users_mode=false, params_mode=false, profiles=false;

			while ((line=r.readLine())!=null) {
				if (line.contains("<User_Modules>")) {
					users_mode=true;
					continue;
				}
				if (line.contains("</User_Modules>")) {
					users_mode=false;
					continue;
				}

				if (line.contains("<User_Profiles>")) {
					profiles=true;
					continue;
				}
				if (line.contains("</User_Profiles>")) {
					profiles=false;
					continue;
				}
				
				// Profile lines are a user name followed by tab-separated "key=value" pairs, e.g.
				// "u1\t3=0.5" maps key 3 to 0.5.
				if (profiles) {
					String []tokens=line.split("\t");
					String user=tokens[0];
					HashMap<Integer, Float> weights=new HashMap<Integer, Float>();
					for (int i=1; i<tokens.length; i++) {
						String []els=tokens[i].split("=");
						int st=Integer.parseInt(els[0]);
						float val=Float.valueOf(els[1]);
						weights.put(st, val);
					}
					train_users.put(user, weights);
					continue;
				}

				// Module lines are a user name followed by tab-separated weights, bias first; the
				// module is sized from the userList read so far, so the "users=" line must come
				// before this section.
				if (users_mode) {
					String []tokens=line.split("\t");
					String user=tokens[0];
					float vals[]=new float[tokens.length-1];
					for (int i=1; i<tokens.length; i++) vals[i-1]=Float.valueOf(tokens[i]);


					CPUSparseLinear cpuPars=new CPUSparseLinear(userList.size()+1, 1); 
					params.allocateNewParamsFor(cpuPars, vals,parInf, parSup);
					mods.put(user, cpuPars);
					cpuPars.paramsChanged();
					continue;
				}

				// Header lines are matched only outside both sections, because section lines hit a
				// continue first; the "Loss" and "commandLine" lines are read by nothing here.
				if (line.startsWith("nbIterations")) {
					String []sline=line.split("=");
					nbForwardsTot=Integer.valueOf(sline[1]);
					continue;
				}
			

				if (line.startsWith("cpuTime")) {
					String []sline=line.split("=");
					timeTot=Long.valueOf(sline[1]);
					continue;
				}

				if (line.startsWith("probaMode")) {
					String []sline=line.split("=");
					probaMode=Boolean.valueOf(sline[1]);
					continue;
				}

				if (line.startsWith("users")) {
					String []sline=line.split("=");
					sline=sline[1].split(";");
					// Indexes start at 1 to leave 0 for the bias; the trailing ';' that save()
					// writes yields no empty name, because split drops trailing empty strings.
					for (int i=0; i<sline.length; i++) userList.put(sline[i],i+1);
					continue;
				}

				if (line.startsWith("parInf")) {
					String []sline=line.split("=");
					parInf=Float.valueOf(sline[1]);
					continue;
				} 
				if (line.startsWith("parSup")) {
					String []sline=line.split("=");
					parSup=Float.valueOf(sline[1]);
					continue;
				} 
				

			}
			loaded=true;

			System.out.println("size users loaded ="+userList.size());
			model_name=model_file;
		}
		// Catch any exceptions that might occur
		catch (IOException e) {
			throw new RuntimeException("Load model => Probleme lecture modele "+filename+"\n "+e);
		} 

	}



	@Override
	public void save(){
		
		// model_name must have a parent directory: the files last, best and iterations are all
		// written there, next to the model name.
		File f=new File(model_name);
		File dir=f.getParentFile();

		File fileOut=new File(dir.getAbsolutePath()+"/last");
		
		// This also repoints model_file at dir/last, so a later load() reads the snapshot just
		// written.
		save(dir.getAbsolutePath(), "last");
		
		
		// Mean loss of the current estimation window; with nbSum at 0 this is 0/0, which is NaN.
		double loss=sumLoss*1.0/(nbSum*1.0f);
		File fOut;
		FileWriter fw;
		BufferedWriter bw;
		PrintWriter pw;
		try {
			
			
			// The best loss is read from the "Loss=" line of an existing best file only once per
			// instance; after that it is kept in memory.
			if (Double.isNaN(best)) {
				fOut=new File(dir.getAbsolutePath()+"/best");
				if (fOut.exists()) {
					try (BufferedReader r=new BufferedReader(new FileReader(fOut))) {
					String line;
					while ((line=r.readLine())!=null) {
						if (line.startsWith("Loss")) {
							String sline[]=line.split("=");
							best=Float.valueOf(sline[1]);
							break;
						}
					}
					}
				}
			}
			
			// The snapshot becomes the new best when no best is known yet or the loss is lower; a
			// NaN loss never beats a known best.
			if (Double.isNaN(best)||loss<best) {
				dir=f.getParentFile();
				fOut=new File(dir.getAbsolutePath()+"/best");

				
				CopyFiles.copyFile(fileOut, fOut);
		  		best=loss;
			}

			fileOut=new File(dir.getAbsolutePath()+"/iterations");
			// The iterations log is overwritten when no iteration has run yet and appended to
			// otherwise; each row holds iterations, loss and CPU seconds.
			boolean conc=true;
			if (nbForwardsTot==0) conc=false;
			
			fw =new FileWriter(fileOut, conc);
	    	bw=new BufferedWriter(fw);
	    	pw=new PrintWriter(bw);
			// Marks the row written by learn() before optimization starts.
			if (startingPoint) pw.println("startingPoint");
			pw.println(nbForwardsTot+"\t"+loss+"\t"+timeTot );
			pw.close();
		}catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException("Probleme sauvegarde modele "+fileOut.getAbsolutePath()+"\n "+e);
		} 
		
		
	}

	
	public void save(String rep) {
		save(rep, "model");
	}

	public void save(String rep, String fic){
		// The path kept here becomes the default file for load() and the base for later saves.
		model_file=rep+"/"+fic;
		PrintStream p=null;
		
		// Same window mean as in save(), written as the snapshot's "Loss=" line.
		double loss=sumLoss*1.0/(nbSum*1.0f);

		System.out.println("Saved Loss = "+loss+" "+model_file);
		long tempsT2=ManagementFactory.getThreadMXBean( ).getCurrentThreadCpuTime( );
		// Only whole seconds are added to timeTot; the fraction of a second stays pending.
		long secs=(tempsT2-tempsT1)/1000000000L;
		timeTot+=secs;
		// The baseline moves forward by the seconds added, so the remainder carries into the next save.
		tempsT1+=secs*1000000000L;
		try{
			File file=new File(model_file);
			File dir=file.getParentFile();
			// A bare file name has no parent, so no directories are created.
			if (dir!=null) dir.mkdirs();

			p=new PrintStream(file);

			p.println("Loss="+loss);
			p.println("commandLine="+argLine);
			p.println("nbIterations="+nbForwardsTot);
			p.println("cpuTime="+timeTot);


			p.println("probaMode="+this.probaMode);
			
			p.println("parInf="+parInf);
			p.println("parSup="+parSup);
			
			StringBuilder sb=new StringBuilder();
			// Written in index order with a trailing ';', the format that load() splits back into
			// the same indexes.
			for (String s : userList.keySet()) sb.append(s+";");
			p.println("users="+sb.toString());
		
			// Each row is the user followed by every parameter value of its module, bias first.
			p.println("<User_Modules>");
			for (String user : mods.keySet()) {
				sb=new StringBuilder();
				CPUSparseLinear mod=this.mods.get(user);

				Parameters pars=mod.getParamList();
				sb.append(user);
				for (int i=0; i<pars.size(); i++) sb.append("\t"+pars.get(i).getVal());
				p.println(sb.toString());
				}
			p.println("</User_Modules>");

			p.println("<User_Profiles>");
			for (String user : this.train_users.keySet()) {
				sb=new StringBuilder();
				sb.append(user);
				HashMap<Integer, Float>w=this.train_users.get(user);
				for (Integer st : w.keySet()) sb.append("\t"+st+"="+w.get(st));
				p.println(sb.toString());
			}
			p.println("</User_Profiles>");
			
			
			
		}// Catch any exceptions that might occur 
		catch (IOException e) {
			e.printStackTrace();  
			throw new RuntimeException("Probleme sauvegarde modele "+model_file+"\n "+e);
		}finally{
			if (p!=null) p.close();
		}  
	}


	
	
	public void learn(
			PropagationStructLoader ploader,
			Optimizer optim,
			String usersDb,
			String usersCollection,
			int nbIter, 
			double userLinkThreshold 
			){
		
		boolean displayLikelihood=true;
		
		// Cascades are requested before the link loop, which walks User.users as it stands after
		// this call.
		ploader.getCascades();

		
		//Loading links for all the dataset users
		HashSet<User> usersU=new HashSet<User>(User.users.values());
	
		for (User u : usersU) {
			u.loadLinksFrom(usersDb, usersCollection, userLinkThreshold);
			System.out.println("Liens user "+u.getName()+" charge");
		}
		
		
		
		
		// A model given at construction is loaded only once; a loaded model keeps its users and
		// modules, and the adding loops below skip them.
		if (model_file.length()!=0 && !loaded) load();

	
		String format = "dd.MM.yyyy_H.mm.ss";
		SimpleDateFormat formater = new SimpleDateFormat(format);
		Date date=new Date();
    	
		// The last path part is a timestamp, so save() writes into the settings directory before
		// it, e.g. ".../_parInf-1000.0_parSup1000.0/"; runs with the same settings share last,
		// best and iterations.
		model_name="sytaVia/LT_step-"+ploader.getStep()+"_db-"+ploader.getDb()+"_cascadesCol-"+ploader.getCollection()+"_start"+ploader.getStart()+"_nbC"+ploader.getNbC()+"/"+(probaMode?"_probaMode":"")+"_parInf"+parInf+"_parSup"+parSup+"/"+formater.format(date);
		
		

		System.out.println("learn : "+model_name);
		
		
		System.out.println("load data:"+ploader);
		train_cascades=ploader.getCascades();
		train_users=ploader.getUsers_profiles();
		
		users_cascades=ploader.getUsers_cascades();
		this.cascades_ids=new ArrayList<Integer>(train_cascades.keySet());
		
		System.out.println("Nb users : "+train_users.size());
		System.out.println("Nb cascades = "+cascades_ids.size());


		System.out.println("learn : "+model_name);

	
		currentInput=new Tensor(0);
		for (String user : train_users.keySet()) {
			// Users are added only when no model was loaded. Each new user gets the next index;
			// once all are listed, each new user gets a module spanning the full list.
			if (!loaded && !userList.containsKey(user)) {
				userList.put(user, userList.size()+1);
			}
		}
		// Modules get all-zero starting weights within [parInf, parSup].
		for (String user : userList.keySet()) {
			if (!loaded && !mods.containsKey(user)) {
				CPUSparseLinear mod=new CPUSparseLinear(userList.size()+1, 1); 
				params.allocateNewParamsFor(mod, 0, parInf, parSup);
				mods.put(user, mod);
			}
		} 
		
		// Fixed list for uniform random user sampling in forward().
		users=new ArrayList<String>(userList.keySet());
	
	
		global=new SequentialModule();
		// Slot 0 is empty here; forward() puts the sampled user's module in it before each pass.
		global.addModule(null);
		selectRows=new CPUSelectRows(1, new ArrayList<Integer>(), true, false); 
		global.addModule(selectRows);
		TableModule tab=new TableModule();
		global.addModule(tab);
		
		seq1=new SequentialModule();
		seq2=new SequentialModule();
		tab.addModule(seq1);
		tab.addModule(seq2);
		global.addModule(new CPUSum(1,2));

	
		// Hinge mode: one branch scores the module output and the other scores its negation.
		if (!probaMode) {
			seq1.addModule(new CPUHingeLoss(1));
			seq2.addModule(new CPUTimesVals(1, -1));
			seq2.addModule(new CPUHingeLoss(1));
		} else {	
			seq1.addModule(new CPULogistic(1));
			seq1.addModule(new CPULog(1));
			seq2.addModule(new CPULogistic(1));
			seq2.addModule(new CPUTimesVals(1,-1));
			seq2.addModule(new CPUAddVals(1, 1));
			seq2.addModule(new CPULog(1));
		} 

		// Each branch is averaged over rows, and CPUSum adds the two branch results into one
		// value.
		seq1.addModule(new CPUAverageRows(1,2));
		seq2.addModule(new CPUAverageRows(1,2));

		
		currentInput=new Tensor(1);

		System.out.println(global.toString());

		global.setName("global");
		System.out.println(global.toString());
		global.showStructure();

		

		{
			// Writes the untrained state once, with a startingPoint marker in the iterations log,
			// before the optimizer runs.
			startingPoint=true;
			save();
			startingPoint=false;
		}
		loaded=true;
		optim.optimize(this);
		
	}

	
		

	@Override
	public void forward() {

		
		
		
		
		// Report, save and reset happen in this order, so a save at a multiple of 1000 still sees
		// the window's sums before they are cleared.
		if (nbForwards%nbAffiche==0&&nbForwards!=0) {
			System.out.println("LastLine = "+lastLine);
			System.out.println(getName()+" Average Loss = "+String.format("%.7f",sumLossTot/(1.0*(nbForwards)))
			+", "+String.format("%.7f",sumLoss/(1.0*(nbSum)))
			+", "+String.format("%.7f",lastLoss)+" nbSums="+nbSum+" nbForwards="+nbForwards);
			
		}
		
		if (nbForwards%freqSave==0&&nbForwards!=0) {
			System.out.println("save "+nbForwards);
			save();
		}
		
		// Also fires when nbForwards is 0, so the first window starts from zero sums.
		if (nbForwards%nbEstimations==0) {
			sumLoss=0;
			nbSum=0;
			System.out.println("reinit sum");
		}
	
		
		
		
		
		
		
		lastUsed=new HashMap<String, Module>();
		
		PropagationStruct pstruct=null;
		int nb=0;
	
		// Picks one user uniformly at random; only that user's module is wired in and later
		// updated.
		String user=users.get((int)(Env.random()*users.size()));
		Module m=mods.get(user);
		lastUsed.put("user", m);
		global.setModule(0, m);

		ArrayList<HashSet<Integer>> rows=new ArrayList<HashSet<Integer>>();
		ArrayList<Integer> selects=new ArrayList<Integer>();
		
		// Draws batchSize cascades with replacement.
		while (nb<batchSize) {
			int x=(int)(Env.random()*cascades_ids.size());
			int c=cascades_ids.get(x);
			pstruct=train_cascades.get(c);
			pstruct.getInfections();
			HashMap<String, Long> times=pstruct.getInfectionTimes();
			Long tu=times.get(user);
			
			User u=User.getUser(user);
			Set<String> preds=u.getPredecesseurs().keySet();
			ArrayList<Map.Entry<String, Long>> opreds=new ArrayList<Map.Entry<String,Long>>();
			for (Map.Entry<String, Long> p : times.entrySet()) {
				if (preds.contains(p.getKey())) opreds.add(p);
			}
			
			// Infected user: the row holds the bias index 0 plus every predecessor infected
			// strictly earlier. Example: user at time 5, predecessor A (index 3) at 2, B (index 7)
			// at 6 gives {0,3}, and selects records the row's position.
			if (tu!=null) {
				HashSet<Integer> nr=new HashSet<Integer>();
				nr.add(0);
				selects.add(rows.size());
				for (String p : preds) {
					Long tp=times.get(p);
					if (tp!=null&&tp<tu) nr.add(userList.get(p));
				}
				rows.add(nr);
			}

			// A bias-only row is added for every sampled cascade, whether or not the user was
			// infected in it.
			HashSet<Integer> nr=new HashSet<Integer>();
			nr.add(0);
			rows.add(nr);
			nb++;
		}
		
		// Input matrix sized like a user module's input: one column per indexed user plus the
		// bias.
		Matrix in=new CPUSparseMatrix(userList.size()+1, 1);
		
		
		currentInput.setMatrix(0, in);

		
	}

	@Override
	public void backward() {
	}

	

	@Override
	public Parameters getUsedParams() {
		// Gathers only the unlocked parameters of the modules used in the last forward() call,
		// i.e. the sampled user's module.
		Parameters p=new Parameters();
		for (Module mod : lastUsed.values()) {
			if (!mod.isLocked()) p.addSubParamList( mod.getParamList());
		}
		return p;
	}

	@Override
	public void updateParams(double line) {
		lastLine=line;
		// Applies the step to every unlocked module used last, then refreshes its derived state
		// with paramsChanged().
		for (String mod : lastUsed.keySet()) {
			Module m=lastUsed.get(mod);
			if (!m.isLocked()) {
				m.updateParameters(line);
				m.paramsChanged();
			}
		}
	}
	
	
	
	
	public static void main(String args[]){
		
		
		// Each option has a default when absent, e.g. db "digg" and 100 iterations.
		HashMap<String,String>hargs=ArgsParser.parseArgs(args);
		
		String db=hargs.containsKey("db")?hargs.get("db"):"digg";
		String cascadesCol=hargs.containsKey("c")?hargs.get("c"):"cascades_1";
		String dbusers=hargs.containsKey("dbus")?hargs.get("dbus"):db;
		String userscol=hargs.containsKey("us")?hargs.get("us"):"users_1";

		Integer maxDelay=hargs.containsKey("mD")?Integer.parseInt(hargs.get("mD")):-1;
		String ratioInits=hargs.containsKey("rI")?hargs.get("rI"):"1.0";
		String nbInitsMax=hargs.containsKey("nI")?hargs.get("nI"):"-1";

		
		Integer nbIter=hargs.containsKey("iter")?Integer.parseInt(hargs.get("iter")):100;
		Double lambdaReg=hargs.containsKey("lR")?Double.valueOf(hargs.get("lR")):0.0;
		Integer regType=hargs.containsKey("rT")?Integer.parseInt(hargs.get("rT")):1;
		
		String nbC=hargs.containsKey("nbC")?hargs.get("nbC"):"-1";
		String start=hargs.containsKey("start")?hargs.get("start"):"1";
		
		
		// The loader gets the cascade source and its initial-infection settings; the users
		// database and collection are passed to learn() separately.
		PropagationStructLoader ploader=new MultiSetsPropagationStructLoader(db,cascadesCol,1,ratioInits,nbInitsMax,start,nbC);

		
		
		// Training here uses the IC model with the parsed maximum delay, not this class, and then
		// saves that model.
		IC myModel=new IC(maxDelay) ;

		myModel.learn(ploader,dbusers,userscol, nbIter,1,0.1,0.3,0, 0,regType, lambdaReg,0,0);
		
		
		myModel.save();
		
	}


	
	
}
