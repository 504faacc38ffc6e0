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
import java.util.TreeMap;

import mlp.CPUAddVecs;
import mlp.CPUAverageRows;
import mlp.CPUCopyMatrix;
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

import utils.ArgsParser;
import utils.CopyFiles;
import utils.Keyboard;

/**
 * MLP Model to learn user diffusion
 * 
 * - Alternate norm and mainTerm
 * 
 *
 */

public class MLPDiffusionFromCenter extends MLPModel implements PropagationModel{

	private static final long serialVersionUID = 1L;

	/**
	 * Training cascades keyed by cascade id, filled by prepareLearning from the loader; forward
	 * steps sample from them at random.
	 */
	protected HashMap <Integer,PropagationStruct> train_cascades;
	/**
	 * User profiles keyed by user, each a map from an integer key to a weight; they are only
	 * carried through save and load, and their key set is what getUsers returns.
	 */
	protected HashMap <String,HashMap<Integer,Float>>train_users;
	protected ArrayList<String> users;
	protected ArrayList<Integer> cascades_ids;
	//set of cascades in which the user is involved
	protected HashMap<String,HashMap<Integer, Long>> users_cascades;
	/**
	 * Average number of cascades per user: the summed sizes of users_cascades divided by the
	 * number of profiled users, so 3 users with 2, 1 and 3 cascades give 6/3 = 2.0.
	 */
	protected float nbCascadesPerUser;

	/**
	 * Input of the last forward step, reused by backward; it holds one matrix for the ranking term
	 * and two for the barycentre term.
	 */
	private Tensor currentInput;
	/**
	 * Sender modules touched by the last forward step, keyed "source_"+user; only these, plus
	 * observed, are collected and updated by the optimizer hooks.
	 */
	private HashMap<String,Module> lastUsed;
	
	protected HashMap<String, CPUParams> senders;	 // Embedding of each potential source
	protected LinkedHashMap<String, Integer> receivers; // Observed users and their input index
	
	/**
	 * Stack of sender vectors for the current step, refilled row by row through addParametersFrom
	 * after reinitCursor; the order of rows is what the row selectors and infer rely on.
	 */
	CPUParams candidates;
	SequentialModule dists;
	CPUSum diffDists;

	/**
	 * Row selectors on the candidate distances: selectEarliests picks each sample's source row,
	 * repeated once per competing sender, and selectLatests picks the competing senders' rows in
	 * the same order.
	 */
	CPUSelectRows selectEarliests;
	CPUSelectRows selectLatests;


	String argLine="";

	/**
	 * Lowest mean loss seen so far; NaN until a save reads it from an existing best file or
	 * records one.
	 */
	double best=Double.NaN;

	/**
	 * Scaling modules set per step to 1/count, turning the negated sum into a negated mean; they
	 * exist only in barymode, moy in the ranking path and moynorm in the barycentre path.
	 */
	Module moy=null;
	Module moynorm=null;


	/**
	 * Linear layer from the receiver indicator vector to nbDims; its weights are the receiver
	 * embeddings and are shared with both branches of norm.
	 */
	Module observed;

	boolean gpu=false;

	private int nbDims=2;

	/**
	 * Bounds applied to every parameter by majParBounds; they are also saved and loaded with the
	 * model.
	 */
	private float parSup = 100000;
	private float parInf = -100000;

	private boolean prepared=false;
	/**
	 * While true and batchSize is 1, each forward prints the distances and waits for a key; any
	 * answer other than "n" turns it off.
	 */
	private boolean debugMode=true;

	protected String last_save="";
	protected String model_name="";
	protected String step;

	/**
	 * Users seen at time 1 or earlier in some cascade become senders, users seen later become
	 * receivers; a user can be in both sets through different cascades.
	 */
	protected HashSet<String> potentialSources;
	protected HashSet<String> usersInfected;

	protected boolean barymode=false;
	private boolean addNegs=false;

	/**
	 * Probability of keeping each non-source infection when a cascade is sampled for ranking; 1
	 * keeps them all.
	 */
	protected float ratioObsForlearn = 1;

	/**
	 * Ranking steps since this run started; nbForwardsTot also counts steps restored from a loaded
	 * model's nbIterations line.
	 */
	private int nbForwards = 0;
	private int nbSum = 0;

	/**
	 * Period, in ranking steps, of the sum resets and, through main, of saves.
	 */
	private int nbEstimations = 1000000;
	private int nbAffiche = 1000000;

	private int freqSave=1000000;

	private double lastLoss = 0;
	private double sumLossTot = 0;
	private double sumLoss = 0;

	double lastLine = 0;

	private int nbForwardsTot = 0;

	/**
	 * True only during the save made before training, so the iterations file marks that line as
	 * the starting point.
	 */
	private boolean startingPoint = true;

	/**
	 * Thread CPU time already counted into timeTot, in nanoseconds.
	 */
	long tempsT1 = ManagementFactory.getThreadMXBean().getCurrentThreadCpuTime();
	long timeTot = 0;

	boolean modeReg=false;
	int batchSize=1;
	CPUParams zero;

	CPURepeatRows repeat;

	/**
	 * Weight of the barycentre term; 0 keeps forward on the ranking term only.
	 */
	float lambda=0f;

	/**
	 * The two training terms; global points at the one run by the last forward step, and backward
	 * differentiates that one.
	 */
	SequentialModule norm;
	SequentialModule mainTerm; 
	double sumNormTot=0;
	double sumNorm = 0;

	/**
	 * Per-row 1/count factors used by the last forward step, or null outside barymode.
	 */
	Matrix lastVals = null;

	CPUAverageRows avNorm;

	public MLPDiffusionFromCenter(int nbDims)
	{
		this(nbDims,false,1);
	}

	public MLPDiffusionFromCenter(int nbDims, boolean addNegs, float ratioObserved)
	{
		this(nbDims, addNegs, ratioObserved, false);
	}

	public MLPDiffusionFromCenter(int nbDims, boolean addNegs, float ratioObserved, boolean modeReg)
	{
		super(new Parameters(),"");
		senders = new HashMap<>();
		receivers = new LinkedHashMap<>();
		this.modeReg = modeReg;
		this.nbDims =nbDims;
		this.addNegs = addNegs;
		ratioObsForlearn=ratioObserved;
		potentialSources = new HashSet<>();
		usersInfected = new HashSet<>();
	}

	/**
	 * nbDims 1 is only a placeholder: load reads the real value from the file named here.
	 */
	public MLPDiffusionFromCenter(String model_file)
	{
		this(1,false,1,false);
		this.model_file=model_file;
	}

	public String getModelFile()
	{
		return model_file;
	}

	public String getName()
	{
		String sm = "MLPDiffusionFromCenter nbDims="+nbDims+(barymode ? " barymode" : "")+" addNegs:"+addNegs+" ratioLearn:"+ratioObsForlearn;
		return sm;
	}
	/**
	 * Builds the distance network used by infer and by the ranking term; it needs senders and
	 * receivers to be filled first, because their sizes fix the layer shapes.
	 */
	public void buildStruct()
	{

		// Starts with one row per sender; prepareLearning widens it to senders.size()*batchSize
		// for batched training.
		candidates =new CPUParams(senders.size(), nbDims);

		// With addNegs every input cell holds 1 or -1, so a dense layer is used; otherwise the
		// inputs are sparse 0/1 rows and a sparse layer suffices.
		if(gpu)
			observed = new GPULinear(receivers.size(),nbDims);
		else if(addNegs)
			observed = new CPULinear(receivers.size(),nbDims);
		else
			observed = new CPUSparseLinear(receivers.size(),nbDims);

		observed.setName("Observed");



		// pos yields the negated receiver sum, scaled to the negated mean by moy in barymode, so
		// adding it to a sender vector gives that sender's offset from the infected users.
		SequentialModule pos = new SequentialModule();
		pos.addModule(observed);
		if(gpu){
			pos.addModule(new GPUTimesVals(nbDims,(float)-1));
			if(barymode)
			{
				moy = new GPUTimesVals(nbDims,new CPUMatrix(1,nbDims));
				moy.setName("moy gpu");
				pos.addModule(moy);
			}
		}
		else
		{
			pos.addModule(new CPUTimesVals(nbDims,(float)-1));
			if(barymode)
			{
				moy = new CPUTimesVals(nbDims,new CPUMatrix(1,nbDims));
				moy.setName("moy cpu");
				pos.addModule(moy);
			}
		}

		TableModule distTable = new TableModule();
		distTable.setName("distTable");
		distTable.addModule(candidates);
		distTable.addModule(pos);

		// The candidates and pos branches are added and then L2-normed, giving one distance per
		// candidate row.
		dists = new SequentialModule();
		dists.addModule(distTable);
		
		CPUAddVecs add = new CPUAddVecs(nbDims);
		dists.addModule(add);
		dists.addModule(new CPUL2Norm(nbDims));
		
	}

	/**
	 * Scores every sender as the source of the given cascade and stores the scores at time step 1;
	 * all infections present in the input count as observed receivers.
	 */
	@Override
	public int infer(Structure struct)
	{

		LinkedHashMap<String,Double> ret = new LinkedHashMap<>();
		// A model that has not been loaded yet is read from model_file first, so the struct and
		// parameters exist.
		if(!loaded){
			System.out.println("Load Model...");
			load();
		}

		// Resets the candidate stack so the rows added below start at row 0.
		candidates.reinitCursor();

		PropagationStruct pstruct = (PropagationStruct) struct;

		Tensor tensor = new Tensor(1);

		TreeMap<Long,HashMap<String,Double>> infections = pstruct.getInfections();
		if(infections.get(1L) != null)
			throw new RuntimeException(this +" inference: Sources already exist in input structure !");

		float val=0;
		int nbI=0;
		// With addNegs, receivers that are not infected stay at -1 and the mean divides by all
		// receivers; otherwise only infected receivers are counted.
		if(addNegs){
			val=-1;
			nbI = receivers.size();
		}
		Matrix in = new CPUMatrix(1,receivers.size(),val);
		tensor.setMatrix(0, in);

		for(Map.Entry<Long,HashMap<String,Double>> e : infections.entrySet())
		{
			HashMap<String,Double> l = e.getValue();
			for(String u : l.keySet())
			{
				// Users that are not known receivers have no input column and are skipped.
				Integer i = receivers.get(u);
				if(i==null)
					continue;
				if(!addNegs)
					nbI++;
				in.setValue(0,i,1);
			}
		}

		// cc records the order in which sender rows are stacked, so output row n belongs to
		// cc.get(n).
		ArrayList<String> cc = new ArrayList<>();
		for(Map.Entry<String, CPUParams> e : senders.entrySet()){
			String u = e.getKey();
			CPUParams cu = senders.get(u);
			candidates.addParametersFrom(cu);
			cc.add(u);
		}

		// In barymode the negated sum is turned into a negated mean: with 4 infected receivers and
		// no negatives, the factor is 0.25.
		if(barymode){
			if(gpu)
			((GPUTimesVals)moy).setVals(1.0f/nbI);
			else
				((CPUTimesVals)moy).setVals(1.0f/nbI);
		}
		dists.forward(tensor);

		Matrix out = dists.getOutput().getMatrix(0);

		// Scores are inverse distances: a sender at distance 0.5 scores 2.0, so closer senders
		// rank higher.
		int n = 0;
		for(String u : cc){
			float v = out.getValue(n,0);
			n++;

			ret.put(u, 1.0/v);
		}
		// The scores are stored at the source time step 1, which the input must not hold.
		infections.put(1L, ret);
		pstruct.setInfections(infections);
			
		return 1;
	}

	@Override	
	public String toString()
	{
		return "MLPDiffusionFromCenter_"+model_file;
	}


	/**
	 * Prepares data and structure, saves the untrained state as the starting point, then hands the
	 * model to the optimizer.
	 */
	public void learn(PropagationStructLoader ploader, Optimizer optim)
	{
		prepareLearning(ploader);
		System.out.println(global.toString());

		global.setName("global");
		System.out.println(global.toString());
		global.showStructure();

		mainTerm.showStructure();

		// The starting-point save runs before loaded is set and before any forward step, so its
		// recorded loss comes from empty sums.
		startingPoint=true;
		save();
		startingPoint=false;
		loaded=true;


		optim.optimize(this);
	}

	public void prepareLearning(PropagationStructLoader ploader){
		// A model file given at construction is loaded first so training continues from it; a
		// model already loaded is not reread.
		if(model_file.length()!=0 && !loaded){
			load();
		}

		String format = "dd.MM.yyyy_H.mm.ss";

		SimpleDateFormat formater = new SimpleDateFormat(format);

		Date date = new Date();

		// The parent directory of this path, which holds everything but the date, is where save
		// writes last, best and iterations; runs with the same settings therefore share those
		// files and compare against one best.
		model_name = "sytaVia/MLPDiffusionFromCenter_"+
				"Dims-"+nbDims+
				"_step-"+ploader.getStep()+
				"_db-"+ploader.getDb()+
				"_cascadesCol-"+ploader.getCollection()+
				"_start"+ploader.getStart()+
				"_nbC"+ploader.getNbC()+
				"/addNegs"+addNegs+
				"_ratioObserved"+ratioObsForlearn+
				(barymode ? "_barymode" : "")+
				"_parInf"+parInf+"_parSup"+parSup+
				"_gpu"+gpu+ "_lambda"+lambda+"/"+formater.format(date);

		System.out.println("learn : " + model_name);
		System.out.println("load data:"+ploader);

		train_cascades = ploader.getCascades();		
		train_users = ploader.getUsers_profiles();
		users_cascades=ploader.getUsers_cascades();
		// Sums the cascade counts of all users, then divides by the number of profiled users once
		// the user list exists.
		nbCascadesPerUser=0;
		for(String us : users_cascades.keySet()){
			nbCascadesPerUser+=users_cascades.get(us).size();
		}

		// Classifies each user of each training cascade by infection time: at most 1 makes it a
		// potential source, later makes it an infected user.
		for(PropagationStruct prop : train_cascades.values()){
			HashMap<String, Long> times = prop.getInfectionTimes();
			for(String u : times.keySet()){
				if(times.get(u)>1)
					usersInfected.add(u);
				else
					potentialSources.add(u);
			
			}
		}

		users = new ArrayList<String>(train_users.keySet());
		nbCascadesPerUser= ((float) nbCascadesPerUser*1.0f) /users.size();
		cascades_ids = new ArrayList<Integer>(train_cascades.keySet());


		step = ploader.getStep();

		System.out.println("Step : " + step);

		System.out.println("Nb users : " + users.size());
		System.out.println("Nb cascades = " + cascades_ids.size());
		System.out.println("learn : " + model_name);

		//----------------------- EMBEDDINGS

		currentInput = new Tensor(0);

		// Receivers get consecutive indices in first-seen order, which fixes their input columns;
		// a loaded model keeps its stored receiver list, because observed already has its size.
		for(String user : users)
		{
			if(!loaded && !receivers.containsKey(user) && usersInfected.contains(user))
			{
				receivers.put(user, receivers.size());
			}

			// New senders are created even for a loaded model, so sources unseen at save time get
			// fresh vectors.
			if(!senders.containsKey(user) && potentialSources.contains(user))
			{
				CPUParams mod = new CPUParams(1,nbDims);
				mod.setName(user + "_sender");
				params.allocateNewParamsFor(mod, 0, parInf, parSup);
				senders.put(user,mod);
			}
		}
		
		// A fresh model builds its network only now, because the sizes of senders and receivers
		// are known only after the loop above.
		if(!loaded)
		{
			buildStruct();
			params.allocateNewParamsFor(observed, -0.1f,0.1f, parInf, parSup);
		}

		// Bounds are applied to all parameters here so that parInf and parSup set after
		// construction or load reach them.
		majParBounds();

		// Each sample of a batch stacks one row per sender, so the candidate stack holds
		// senders.size() rows per sample.
		candidates.setNbVecs(senders.size()*batchSize);

		// Ranking term: copy the distances, select source rows and competitor rows, combine them
		// with weights -1/nbDims and 1/nbDims, pass the result to the hinge-loss module and
		// average the rows.
		mainTerm = new SequentialModule();

		mainTerm.addModule(dists);

		mainTerm.addModule(new CPUCopyMatrix(1,2));

		TableModule  tab = new TableModule();

		// Both selectors start with empty row lists; forwardRanking sets them on every step.
		selectEarliests = new CPUSelectRows(1, new ArrayList<Integer>(),false,false);
		tab.addModule(selectEarliests);
		selectLatests = new CPUSelectRows(1, new ArrayList<Integer>(),false,false);
		tab.addModule(selectLatests);

		mainTerm.addModule(tab);
		mainTerm.addModule(new CPUSum(1,2,new float[]{-1f/ (float)(nbDims), 1f/ (float)(nbDims)}));
		mainTerm.addModule(new CPUHingeLoss(1));
		System.out.println("moy: "+moy);
		mainTerm.addModule(new CPUAverageRows(1,2));

		// distance of the observed embeddings to their barycentre; both sides share the parameters of observed
		norm = new SequentialModule();
		TableModule tnorm = new TableModule();
		tnorm.addModule(observed.parametersSharedModule());
		SequentialModule bary = new SequentialModule();
		bary.addModule(observed.parametersSharedModule());
		if(gpu){
			bary.addModule(new GPUTimesVals(nbDims,(float)-1));
			if(barymode)
				bary.addModule(moynorm = new GPUTimesVals(nbDims,new CPUMatrix(1,nbDims)));
		}
		else{
			bary.addModule(new CPUTimesVals(nbDims,(float)-1));
			if(barymode)
				bary.addModule(moynorm = new CPUTimesVals(nbDims,new CPUMatrix(1,nbDims)));
		}
		// Repeats each cascade's negated barycentre once per infected receiver.
		repeat = new CPURepeatRows(nbDims,new ArrayList<Integer>());
		bary.addModule(repeat);
		tnorm.addModule(bary);
		norm.addModule(tnorm);
		norm.addModule(new CPUAddVecs(nbDims));
		norm.addModule(new CPUL2Norm(nbDims));
		norm.addModule(new CPUTimesVals(1,1/(float)nbDims));
		avNorm = new CPUAverageRows(1,2);
		norm.addModule(avNorm);
		// The term is weighted by lambda; with lambda 0, forward() never runs it.
		norm.addModule(new CPUTimesVals(1,lambda));

		global = mainTerm;

		prepared=true;	
	}
	/**
	 * Reads a model written by save(String, String): key=value lines, a tab-separated sender block
	 * and a tab-separated profile block, then rebuilds the network with the stored parameters.
	 */
	public void load()
	{
		String filename = model_file;

		System.out.println("Load "+model_file);

		User.reinitAllLinks();

		// All maps and the parameter set are replaced, so nothing from before the load remains.
		receivers = new LinkedHashMap<String, Integer>();
		senders = new HashMap<String, CPUParams>();
		train_users = new HashMap<String,HashMap<Integer,Float>>();
		float[] pars = null;
		params=new Parameters();
		
		try (BufferedReader r = new BufferedReader(new FileReader(filename)))
		{ 
			String line ;
			boolean modules_mode = false;
			boolean senders_mode=false;
			boolean profiles = false;
			// -1 means not yet known; a sender line read before any nbDims line sets it from its
			// vector length.
			nbDims = -1;

			while ((line = r.readLine()) != null)
			{
				if(line.contains("<Sender_Modules>"))
				{
					senders_mode=true;
					continue;
				}
				if(line.contains("</Sender_Modules>"))
				{
					senders_mode=false;
					continue;
				}

				if(line.contains("<User_Profiles>"))
				{
					profiles=true;
					continue;
				}
				if(line.contains("</User_Profiles>"))
				{
					profiles=false;
					continue;
				}
				// Each sender line is the user followed by one value per dimension; its vector
				// gets fresh parameters bounded by the bounds read so far.
				if(senders_mode)
				{
					String[] tokens = line.split("\t");
					String user= tokens[0];
					float[] vals = new float[tokens.length-1];

					for(int i=1; i < tokens.length;i++)
					{
						vals[i-1]=Float.valueOf(tokens[i]);
					}

					if(nbDims<0)
						nbDims=vals.length;

					CPUParams cpuPars = new CPUParams(1,nbDims);

					params.allocateNewParamsFor(cpuPars, vals, parInf, parSup);
					senders.put(user, cpuPars);

					cpuPars.paramsChanged();
					continue;

				}
				// Each profile entry is key=weight, parsed as an integer and a float.
				if(profiles)
				{
					String[] tokens = line.split("\t");
					String user= tokens[0];
					HashMap<Integer,Float> weights = new HashMap<>();
					for(int i=1; i < tokens.length;i++)
					{
						String[] els = tokens[i].split("=");
						int st = Integer.parseInt(els[0]);
						float val = Float.valueOf(els[1]);
						weights.put(st,val);
					}
					train_users.put(user, weights);

					continue;
				}
				if(line.startsWith("nbIterations")){
					String[] sline = line.split("=");
					nbForwardsTot = Integer.valueOf(sline[1]);
					continue;
				}
				if(line.startsWith("cpuTime")){
					String[] sline = line.split("=");
					timeTot = Long.valueOf(sline[1]);
					continue;
				}
				if(line.startsWith("nbDims"))
				{
					String[] sline = line.split("=");
					nbDims = Integer.parseInt(sline[1]);
					continue;
				}
				if(line.startsWith("addNegs"))
				{
					String[] sline = line.split("=");
					addNegs = Boolean.valueOf(sline[1]);
					continue;
				}
				if(line.startsWith("barymode"))
				{
					String[] sline = line.split("=");
					barymode = Boolean.valueOf(sline[1]);
					continue;
				}
				if(line.startsWith("parInf"))
				{
					String[] sline = line.split("=");
					parInf = Float.valueOf(sline[1]);
					continue;
				}
				if(line.startsWith("parSup"))
				{
					String[] sline = line.split("=");
					parSup = Float.valueOf(sline[1]);
					continue;
				}
			
				// Receiver indices follow their order in the saved list; the trailing ";" written
				// by save yields no extra entry because String.split drops trailing empty strings.
				if(line.startsWith("receivers"))
				{
					String[] sline = line.split("=");
					sline=sline[1].split(";");

					for(int i=0; i < sline.length;i++){
						receivers.put(sline[i],i);
					}
					continue;
				}
				// The observed layer's values, in the order its parameter list had when saved;
				// they are applied only after buildStruct has created the layer.
				if(line.startsWith("params"))
				{
					String[] sline = line.split("=");
					sline=sline[1].split(";");
					pars=new float[sline.length];
					for(int i=0; i < sline.length;i++)
						pars[i]=Float.valueOf(sline[i]);
					continue;
				}

			}

			// loaded is set before buildStruct so prepareLearning will neither reindex receivers
			// nor rebuild the network.
			loaded=true;
			buildStruct();
			params.allocateNewParamsFor(observed, pars,parInf, parSup);


	System.out.println("size embeddings loaded ="+receivers.size());

			majParBounds();
			model_name = model_file;

		}
		catch (IOException e) 
		{ 
			throw new RuntimeException("Load model => Probleme lecture modele "+filename+"\n "+e);
		} 
	}


	/**
	 * Writes the model as last, copies it to best when the mean loss improves, and appends a line
	 * to iterations; all three live in the parent directory of model_name.
	 */
	public void save()
	{
		File f = new File(model_name);
		File dir = f.getParentFile();

		File fileOut = new File(dir.getAbsolutePath()+"/last");

		// This call also resets model_file to that directory's last file.
		save(dir.getAbsolutePath(),"last");

		// Mean loss since the last reset; with no summed steps this is 0/0, which is NaN.
		double loss = (sumLoss * 1.0f) / (nbSum*1.0f);

		try 
		{
			// With no best in memory, the Loss line of an existing best file is used, which allows
			// a comparison with earlier runs in the same directory.
			if(Double.isNaN(best))
			{
				// read the best loss from an existing /best file
				File fOut = new File(dir.getAbsolutePath()+"/best");
				if(fOut.exists())
				{
					try (BufferedReader r = new BufferedReader(new FileReader(fOut))) {
					String line;
					while ((line = r.readLine()) != null)
					{
						if(line.startsWith("Loss"))
						{
							String[] sline = line.split("=");
							best =  Float.valueOf(sline[1]);
							break;
						}
					}
					}
				}
			}

			// A NaN best is always replaced; a NaN loss never beats a numeric best.
			if(Double.isNaN(best) || loss<best)
			{

				dir = f.getParentFile();


				File fOut = new File(dir.getAbsolutePath()+"/best");
				CopyFiles.copyFile(fileOut,fOut);
				best = loss;
			}


			// The iterations file is rewritten when nbForwardsTot is 0 and appended to otherwise.
			fileOut=new File(dir.getAbsolutePath()+"/iterations");
			boolean conc =true;
			if(nbForwardsTot==0)
				conc=false;
			FileWriter fw = new FileWriter(fileOut, conc);
			BufferedWriter bw = new BufferedWriter(fw);
			PrintWriter pw = new PrintWriter(bw);

			if(startingPoint)
				pw.println("startingPoint");

			// One line per save: total ranking steps, mean loss and accumulated CPU seconds.
			pw.println(nbForwardsTot+"\t"+loss+"\t"+timeTot);
			pw.close();

		}
		catch (IOException e)
		{ 
			e.printStackTrace();
			throw new RuntimeException("Probleme sauvegarde modele "+fileOut.getAbsolutePath()+"\n "+e);
		}

	}
	public void save(String rep)
	{
		save(rep,"model");
	}

	public void save(String rep, String fic)
	{

		// Sets model_file, so a later load without arguments reads this file.
		model_file = rep+"/"+fic;
		PrintStream p = null;
		double loss = (sumLoss * 1.0f) / (nbSum*1.0f);


		System.out.println("Saved Loss = "+ loss+" "+model_file);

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

			// Missing directories are created, so a new run directory needs no setup.
			if(dir!=null)
				dir.mkdirs();
			
			
			p = new PrintStream(file);
			p.println("Loss="+loss);
			p.println("commandLine="+argLine);
			p.println("nbIterations="+nbForwardsTot);
			p.println("cpuTime="+timeTot);

			p.println("nbDims="+nbDims);


			StringBuilder sb = new StringBuilder();


			p.println("addNegs="+addNegs);	
			p.println("barymode="+barymode);	
			p.println("parInf="+parInf);	
			p.println("parSup="+parSup);	

			// Receivers are written in insertion order, which equals their index order, so load
			// can rebuild the indices from their positions.
			for(String s : receivers.keySet())
			{
				sb.append(s+";");
			}
			p.println("receivers="+sb.toString());

			sb=new StringBuilder();

			// The observed weights are written in one line, in the order of observed's parameter
			// list.
			Parameters pars = observed.getParamList();
			for(int i=0;i< pars.size();i++)
			{
				sb.append(pars.get(i).getVal()+";");
			}
			p.println("params="+sb.toString());




			p.println("<Sender_Modules>");

			for(String user : senders.keySet())
			{
				sb = new StringBuilder();

				CPUParams mod = senders.get(user);

				pars=mod.getParamList();

				sb.append(user);
				for (int i =0;i< pars.size();i++)
				{
					sb.append("\t" + pars.get(i).getVal());
				}

				p.println(sb.toString());
			}
			p.println("</Sender_Modules>");
			p.println("<User_Profiles>");

			for(String user : train_users.keySet())
			{
				sb = new StringBuilder();
				sb.append(user);
				HashMap<Integer,Float> w =train_users.get(user);
				for(Integer st : w.keySet())
				{
					sb.append("\t"+st+"="+w.get(st));
				}

				p.println(sb.toString());
			}
			p.println("</User_Profiles>");

		}
		catch (IOException e) 
		{ 
			e.printStackTrace();
			throw new RuntimeException("Probleme sauvegarde modele "+model_file+"\n "+e);
		}
		finally
		{
			if(p!=null)
				p.close();
		}

	}

	/**
	 * Runs one training step; with a non-zero lambda it alternates between the barycentre term and
	 * the ranking term, otherwise it runs the ranking term each time.
	 */
	@Override
	public void forward()
	{

		// global still names the term of the previous step here. nbForwards only grows on ranking
		// steps, so with lambda set the same count is checked again after the following barycentre
		// step.
		if(nbForwards%nbAffiche==0 && nbForwards !=0)
		{
			System.out.println("LastLine = "+lastLine);
	
			if(global==mainTerm)
				System.out.println(getName() +" Average Loss = "+String.format("%.7f", sumLossTot/(1.0*nbForwards))+", "+String.format("%.7f", sumLoss/(1.0*nbSum)) +", "+String.format("%.7f", lastLoss)+" nbSums="+nbSum+" nbForwards="+nbForwards);
			else
				System.out.println(getName() +" Average Loss = "+String.format("%.7f", sumNormTot/(1.0*nbForwards))+", "+String.format("%.7f", sumNorm/(1.0*nbSum)) +", "+String.format("%.7f", lastLoss)+" nbSums="+nbSum+" nbForwards="+nbForwards);
		
		}
		// Saves only when the previous step was a ranking step, so the saved loss is a ranking
		// loss.
		if(nbForwards%freqSave==0 && nbForwards!=0 && global==mainTerm)
		{
			System.out.println("save "+nbForwards);
			save();
		}

		// The sums are reset only after a barycentre step, so with lambda 0 they are never reset
		// here.
		if(nbForwards%nbEstimations==0  && global==norm)
		{
			sumLoss=0;
			sumNorm=0;
			nbSum=0;
			System.out.println("reinit sum");
		}


		// The sender modules used are collected afresh each step; a barycentre step uses none, so
		// only observed is updated after it.
		lastUsed = new HashMap<>();

		// A ranking step is followed by a barycentre step; any other state falls to the else
		// branch and returns to ranking.
		if(global!=norm && lambda!=0)
		{
			if(global==mainTerm)
			{

				global=norm;
				forwardDistBarycentre();
			}
			else
				throw new RuntimeException("Should not be here");
		}
		else{
			global=mainTerm;
			forwardRanking();		

		}

		if(debugMode  && batchSize==1)
		{
			CPUMatrix m = (CPUMatrix) dists.getOutput().getMatrix(0);

			System.out.println(dists+" "+m);
			String k = Keyboard.saisirLigne("next(n) or go(g)");
			if(!k.equals("n"))
				debugMode=false;
		}

	}


	/**
	 * Samples batchSize cascades and runs the ranking term: each sample compares its source's
	 * distance with the distance of every other sender to the sample's infected receivers.
	 */
	public void forwardRanking()
	{


		candidates.reinitCursor();
		int c = 1;
		PropagationStruct pstruct=null;

		int nb = 0;
		ArrayList<Integer> rows = new ArrayList<>();
		ArrayList<Integer> srows = new ArrayList<>();
		int ns = 0;
		Matrix mat = null;

		// The input is cleared to a single slot before the new matrix is set.
		currentInput.reinit(1," currentInput forwardRanking");



		float dv = 0;
		int nbR = 0;
		if(addNegs){
			dv=-1;
			nbR = receivers.size();
		}

		Matrix in=null;

		// Dense input prefilled with -1 when negatives are used, sparse zeros otherwise; each
		// infected receiver is set to 1 below.
		if(addNegs)
			in = new CPUMatrix(batchSize,receivers.size(),dv);
		else
			in = new CPUSparseMatrix(batchSize,receivers.size());


		if(barymode)
			mat = new CPUMatrix(batchSize,nbDims);

		// Cascades are drawn with replacement; a draw with at most one time step left is discarded
		// and does not count towards the batch.
		while(nb < batchSize)
		{
			int x = (int)(Env.random()*cascades_ids.size());
			c = cascades_ids.get(x);
			pstruct=train_cascades.get(c);

			TreeMap<Long,HashMap<String, Double>> infections = pstruct.getInfections();

			// When subsampling, the first time step is kept whole and each later user is kept with
			// probability ratioObsForlearn; time steps left empty are dropped.
			if(ratioObsForlearn<1)
			{
				TreeMap<Long,HashMap<String, Double>> ninfections = new TreeMap<>();
				boolean first=true;
				for(Map.Entry<Long, HashMap<String, Double>> e : infections.entrySet())
				{
					Long k = e.getKey();
					
					HashMap<String, Double> v = e.getValue();
					if(first)
					{
						first=false;
						ninfections.put(k,v);
					}
					else
					{
						HashMap<String, Double>	nv = new HashMap<>();
						for(String s : v.keySet())
						{
							float w=(float) Env.random();
							if(w<=ratioObsForlearn)
								nv.put(s,1.0);
						}

						if(nv.size()>0)
						{
							ninfections.put(k,nv);
						}
					}
				}

				infections = ninfections;
			}

			if(infections.size()<=1)
				continue;

			// Exactly one user is required at the first time step, since that user is treated as
			// the sample's source.
			if(infections.firstEntry().getValue().size()>1)
				throw new RuntimeException("More than one source in cascade "+c);
			if(infections.get(1L).size()<1)
				throw new RuntimeException("No source in cascade "+c);

			String s="";
			// srows pairs each non-source row with its sample's source row.
			int sr=ns;
			for(String u : infections.firstEntry().getValue().keySet()){
				s=u;
				CPUParams cu = senders.get(u);
				candidates.addParametersFrom(cu);
				lastUsed.put("source_"+u, cu);
				ns++;
			}

			// With senders A, B and C and source B, one sample stacks rows B, A, C, giving rows
			// [1, 2] and srows [0, 0]; a second sample starts at row 3.
			for(Map.Entry<String, CPUParams> e : senders.entrySet())
			{
				String u = e.getKey();
				if(!u.equals(s)){

					CPUParams cu = senders.get(u);
					candidates.addParametersFrom(cu);
					lastUsed.put("source_"+u, cu);
					rows.add(ns);
					srows.add(sr);
					ns++;
				}
			}
			boolean first = true;
			int nn = 0;
			int nbIs=0;
			// Only infections after the first time step mark inputs; the source itself is never an
			// input.
			for(Map.Entry<Long,HashMap<String,Double>> e : infections.entrySet())
			{	
				if(first)
				{
					first = false;
					continue;
				}
				HashMap<String,Double> l = e.getValue();
				for(String u : l.keySet())
				{
					Integer i = receivers.get(u);
					if(i==null)
						continue;
					if(!addNegs)
						nbIs++;
					in.setValue(nb,i,1);

				}
			}

			// Each row of mat gets the same factor in every dimension: 1/number of infected
			// receivers, or 1/number of all receivers when negatives are used.
			if(barymode)	
			{
				for(int j=0;j<nbDims;j++)
				{
					if(addNegs)
						mat.setValue(nb,j,1f/nbR);
					else
						mat.setValue(nb,j,1f/nbIs);
				}
			}
			nb++;
		}



		// The selectors must be set before the forward pass, because the row lists change with
		// each batch.
		selectEarliests.setRows(srows);
		selectLatests.setRows(rows);

		lastVals=mat;

		if(barymode)
		{	
			if(gpu)
				((GPUTimesVals)moy).setVals(mat);
			else
				((CPUTimesVals)moy).setVals((CPUMatrix) mat);
		}

		if(gpu)
			in=in.copyToGPU();

		currentInput.setMatrix(0, in);

		global.forward(currentInput);

		nbForwards++;

		nbForwardsTot++;



		// The per-step loss feeds both the resettable sum and the run total.
		lastLoss = getLossValue();

		sumLoss +=lastLoss;
		sumLossTot += lastLoss;
		nbSum++;


	}

	/**
	 * Runs the barycentre term on a batch of sampled cascades: each infected receiver's embedding
	 * is compared with its cascade's mean or sum of infected embeddings.
	 */
	public void forwardDistBarycentre()
	{

		int c = 1;
		PropagationStruct pstruct=null;

		int nb = 0;
		ArrayList<Integer> rows = new ArrayList<>();
		ArrayList<Integer> rep = new ArrayList<>();
		Matrix mat = null;

		// Two input slots: slot 0 feeds single receiver rows and slot 1 the per-cascade rows, in
		// the order of tnorm's two branches.
		currentInput.reinit(2, "currentInput forwardDistBarycentre");

		ArrayList<Integer> ee = new ArrayList<>();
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


		if(barymode)
			mat = new CPUMatrix(batchSize,nbDims);

		// Unlike the ranking step, no subsampling is applied and all infections after the first
		// time step are used.
		while(nb < batchSize)
		{
			int x = (int)(Env.random()*cascades_ids.size());
			c = cascades_ids.get(x);
			pstruct=train_cascades.get(c);
			TreeMap<Long,HashMap<String, Double>> infections = pstruct.getInfections();
			if(infections.size()<=1)
				continue;

			if(infections.firstEntry().getValue().size()>1)
				throw new RuntimeException("More than one source in cascade "+c);
			if(infections.get(1L).size()<1)
				throw new RuntimeException("No source in cascade "+c);

			String s="";


			boolean first = true;
			int nn = 0;
			int nbIs=0;
			for(Map.Entry<Long,HashMap<String,Double>> e : infections.entrySet())
			{	
				if(first)
				{
					first = false;
					continue;
				}
				HashMap<String,Double> l = e.getValue();
				for(String u : l.keySet())
				{
					Integer i = receivers.get(u);
					if(i==null)
						continue;
					if(!addNegs)
						nbIs++;
					in.setValue(nb,i,1);
					// rows collects every infected receiver of the batch in order, one row of in2
					// each.
					rows.add(i);
					nn++;

				}
			}

			if(barymode)	
			{
				for(int j=0;j<nbDims;j++)
				{
					if(addNegs)
						mat.setValue(nb,j,1f/nbR);
					else
						mat.setValue(nb,j,1f/nbIs);
				}
			}
			// The count per sample tells the repeat module how many times to copy that sample's
			// negated mean, so the copies line up with the rows of in2.
			rep.add(nn);

			nb++;
		}

		lastVals=mat;

		if(barymode)
		{	
			if(gpu)
				((GPUTimesVals)moynorm).setVals(mat);
			else
				((CPUTimesVals)moynorm).setVals((CPUMatrix) mat);
		}
		repeat.setNbRepeats(rep);
		Matrix in2=null;
		// One indicator row per infected receiver: a batch whose cascades have 3 and 2 infected
		// receivers yields 5 rows, with repeat counts [3, 2].
		if(addNegs)
			in2 = new CPUMatrix(rows.size(),receivers.size(),0);
		else
			in2 = new CPUSparseMatrix(rows.size(),receivers.size());

		for(int i=0;i<rows.size();i++)
			in2.setValue(i,rows.get(i),1);

		if(gpu){
			in=in.copyToGPU();
			in2 = in2.copyToGPU();
		}
		currentInput.setMatrix(1,in);
		currentInput.setMatrix(0, in2);


		global.forward(currentInput);


		// The recorded value is the average distance before the lambda weight is applied.
		lastLoss = avNorm.getOutput().getMatrix(0).getValue(0,0);
		sumNormTot += lastLoss;
		sumNorm +=lastLoss;

	}

	
	/**
	 * Variant of the barycentre step that marks one randomly chosen infected receiver per sample
	 * in in2, so both inputs have batchSize rows; it uses dense matrices whatever addNegs is.
	 */
	public void forwardDistBarycentreStochastic()
	{

		int c = 1;
		PropagationStruct pstruct=null;

		int nb = 0;
		Matrix mat = null;

		currentInput.reinit(2, "currentInput forwardDistBarycentre");

		ArrayList<Integer> ee = new ArrayList<>();
		float dv = 0;
		int nbR = 0;
		if(addNegs){
			dv=-1;
			nbR = receivers.size();
		}

		Matrix in=new CPUMatrix(batchSize,receivers.size(),dv);
		Matrix in2 = new CPUMatrix(batchSize,receivers.size(),0);

		if(barymode)
			mat = new CPUMatrix(batchSize,nbDims);

		while(nb < batchSize)
		{
			int x = (int)(Env.random()*cascades_ids.size());
			c = cascades_ids.get(x);
			pstruct=train_cascades.get(c);
			TreeMap<Long,HashMap<String, Double>> infections = pstruct.getInfections();
			if(infections.size()<=1)
				continue;

			if(infections.firstEntry().getValue().size()>1)
				throw new RuntimeException("More than one source in cascade "+c);
			if(infections.get(1L).size()<1)
				throw new RuntimeException("No source in cascade "+c);

			String s="";


			boolean first = true;
			int nn = 0;
			int nbIs=0;
			
			ArrayList<Integer> ui = new ArrayList<>();
			for(Map.Entry<Long,HashMap<String,Double>> e : infections.entrySet())
			{	
				if(first)
				{
					first = false;
					continue;
				}
				HashMap<String,Double> l = e.getValue();
				for(String u : l.keySet())
				{
					Integer i = receivers.get(u);
					if(i==null)
						continue;
					ui.add(i);
					if(!addNegs)
						nbIs++;
					in.setValue(nb,i,1);

				}
			}

			if(barymode)	
			{
				for(int j=0;j<nbDims;j++)
				{
					if(addNegs)
						mat.setValue(nb,j,1f/nbR);
					else
						mat.setValue(nb,j,1f/nbIs);
				}
			}
			// Only one randomly chosen infected receiver is marked in in2 per sample. If no later
			// user is a receiver, ui is empty and get throws.
			int xi =ui.get((int)(Env.random()*ui.size()));
			in2.setValue(nb,xi,1);

			nb++;
		}

		lastVals=mat;

		if(barymode)
		{	
			if(gpu)
				((GPUTimesVals)moynorm).setVals(mat);
			else
				((CPUTimesVals)moynorm).setVals((CPUMatrix) mat);
		}
		
		if(gpu){
			in=in.copyToGPU();
			in2 = in2.copyToGPU();
		}
		currentInput.setMatrix(1,in);
		currentInput.setMatrix(0, in2);


		global.forward(currentInput);

		lastLoss = getLossValue();
		
		sumNormTot += lastLoss;
		sumNorm +=lastLoss;

	}
	/**
	 * Differentiates the term run by the last forward step with the same input; it must follow
	 * that forward.
	 */
	@Override
	public void backward()
	{
		global.backward_updateGradient(currentInput);
	}

	public double getLastLine()
	{
		return lastLine;
	}

	public double getGlobalLoss()
	{
		if(nbForwards==0)
			return 0;
		return sumLossTot/nbForwards;
	}

	public double getLoss()
	{
		if(nbSum==0)
			return 0;
		return sumLoss/nbSum;
	}

	public void reinitLoss()
	{
		sumLoss=0;
		nbSum=0;
	}

	/**
	 * The trainable parameters of the last step: the unlocked sender modules it used plus all
	 * observed weights.
	 */
	@Override
	public Parameters getUsedParams() {

		Parameters p = new Parameters();

		for(Module mod : lastUsed.values()){
			if(!mod.isLocked())
				p.addSubParamList(mod.getParamList());
		}

		p.addSubParamList(observed.getParamList());
		return p;
	}

	/**
	 * Applies the step of size line to the modules used by the last forward, then to observed.
	 */
	@Override
	public void updateParams(double line)
	{
		lastLine=line;
		
		for(String mod : lastUsed.keySet()){
			Module m = lastUsed.get(mod);
			if(!m.isLocked()){
				m.updateParameters(line);
				m.paramsChanged();
			}
		}
		observed.updateParameters(line);
		observed.paramsChanged();

		// norm is notified as well, since its branches reuse observed's parameters.
		norm.paramsChanged();


	}

	/**
	 * Sets parInf and parSup as bounds on every observed and sender parameter.
	 */
	public void majParBounds()
	{
		for(Parameter p : observed.getParamList().getParams())
		{
			p.setLowerBound(parInf);
			p.setUpperBound(parSup);
		}

		for(CPUParams mod : senders.values())
		{
			for(Parameter p : mod.getParamList().getParams())
			{
				p.setLowerBound(parInf);
				p.setUpperBound(parSup);
			}
		}
	}


	@Override
	public int inferSimulation(Structure struct)
	{
		return infer(struct);
	}

	@Override
	public HashSet<String> getUsers() 
	{
		return new HashSet<String>(train_users.keySet());
	}

	@Override
	public int getContentNbDims()
	{	
		return 0;
	}




	/**
	 * Command-line entry point: parses options, creates or loads a model, builds a
	 * gradient-descent optimizer, trains, and saves at the end.
	 */
	public static void main(String[] args)
	{
		// Fixed random seed, so cascade sampling and subsampling repeat from run to run.
		Env.reinitRandom(1);

		String sargs="sh run.sh sytaVia.MLPDiffusionFromCenter "+String.join(" ", args);

		HashMap<String, String> hargs= ArgsParser.parseArgs(args);

		String modelFile = hargs.containsKey("mF")?hargs.get("mF"):"";
		String db = hargs.containsKey("db")?hargs.get("db"):"digg";

		String cascades = hargs.containsKey("c") ? hargs.get("c") : "cascades_1";
	
		int nbDims = hargs.containsKey("nD")?Integer.parseInt(hargs.get("nD")):2;

		int bS = hargs.containsKey("bS") ? Integer.parseInt(hargs.get("bS")) :1;

		boolean barymode = hargs.containsKey("bM") ? Boolean.valueOf(hargs.get("bM")): false;
		boolean addNegs= hargs.containsKey("aN") ? Boolean.valueOf(hargs.get("aN")): false;

		float line = hargs.containsKey("l") ? Float.valueOf(hargs.get("l")) : 0.02f;

		float decFactor = hargs.containsKey("dF") ? Float.valueOf(hargs.get("dF")) :1f ;
		// The short and long option names are both accepted, with the short one taking precedence.
		float parInf = hargs.containsKey("pI") ? Float.valueOf(hargs.get("pI")) : hargs.containsKey("parInf") ? Float.valueOf(hargs.get("parInf")) :-1000 ;
		float parSup = hargs.containsKey("pS") ? Float.valueOf(hargs.get("pS")) : hargs.containsKey("parSup") ? Float.valueOf(hargs.get("parSup")) :1000 ;


		float rL = hargs.containsKey("rL") ? Float.valueOf(hargs.get("rL")) :1 ;


		int nbE = hargs.containsKey("nE") ?Integer.valueOf(hargs.get("nE")) : 1000000;
		int nbA =  hargs.containsKey("nA") ?Integer.valueOf(hargs.get("nA")) : 1000;

		String nbC =  hargs.containsKey("nbC") ?hargs.get("nbC") : "-1";
		String start =  hargs.containsKey("start") ?hargs.get("start") : "1";
		boolean gpu=hargs.containsKey("gpu")?Boolean.valueOf(hargs.get("gpu")):false;

		float lambda = hargs.containsKey("lambda") ? Float.valueOf(hargs.get("lambda")) : 1f ;
		
		
		MLPDiffusionFromCenter mlp;
		
	
		// gpu is set before load so that buildStruct, run inside load, picks the matching modules.
		if(modelFile.length()==0){
			mlp = new MLPDiffusionFromCenter(nbDims,addNegs,rL);
			mlp.gpu=gpu;
		}
		else{
			mlp = new MLPDiffusionFromCenter(modelFile);
			mlp.gpu=gpu;
			mlp.load();
		}
		
		

		System.out.println("gpu="+gpu);
		mlp.argLine=sargs;
		mlp.batchSize=bS;
		// Command-line barymode and addNegs apply only to a fresh model; a loaded model keeps its
		// stored ones.
		if(modelFile.length()==0)
			mlp.barymode=barymode;
		mlp.ratioObsForlearn=rL;
		if(modelFile.length()==0)
			mlp.addNegs=addNegs;

		// lambda defaults to 1 here, so the barycentre term is on unless disabled.
		mlp.lambda=lambda;
		
		PropagationStructLoader ploader = new MultiSetsPropagationStructLoader(db,cascades,1L,"1.0","-1",start,nbC);


		// Bounds change only when given, so a loaded model otherwise keeps its stored bounds.
		if(hargs.containsKey("parInf") || hargs.containsKey("pI"))
			mlp.parInf = parInf;
		if(hargs.containsKey("parSup") || hargs.containsKey("pS"))
			mlp.parSup = parSup;

		// Sum resets and saves share one period.
		mlp.nbEstimations=nbE;
		mlp.freqSave=nbE;
		mlp.nbAffiche = nbA;

		System.out.println("parSup="+mlp.parSup);

		Env.setVerbose(0);


		// The step size starts at line and changes by decFactor through the factor line search.
		Optimizer opt =Optimizer.getDescent(DescentDirection.getGradientDirection(), LineSearch.getFactorLine(line,decFactor));


		//----------------------------- learn ---------------------------//
		mlp.learn(ploader,opt);


		// A final save after training updates last, best and iterations once more.
		mlp.save();


	}










}
