/*
 * Trains and applies a two-layer tanh network that maps a cascade's infected users to a score per
 * user for being its source. Training draws random batches of cascades in forward: the input row
 * marks users infected after the first initiator, the target row marks that initiator, and the
 * square loss at the end of the module chain compares them. detect feeds the observed users
 * through the same chain and reports the final tanh outputs. Every user-to-index mapping goes
 * through getUserId, which is shared by training, detection, save and load, so nbUsers must stay
 * large enough for every index it hands out.
 */
package simon.sd;

import core.Structure;
import core.User;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import mlp.CPULinear;
import mlp.CPUMatrix;
import mlp.CPUParams;
import mlp.CPUSquareLoss;
import mlp.CPUTanh;
import mlp.DescentDirection;
import mlp.LineSearch;
import mlp.MLPModel;
import mlp.Matrix;
import mlp.Optimizer;
import mlp.Parameter;
import mlp.Parameters;
import mlp.SequentialModule;
import mlp.Tensor;

import sytaVia.PropagationStruct;
import sytaVia.PropagationStructLoader;

public class LinearSourceDetect extends MLPModel implements SourceDetectInterface {
	
	/**
	 * Width of the input and output layers; taken from User.users in learn or from the file in
	 * load, and it must be set before construct.
	 */
	private int nbUsers;
	private int nbDims;
	
	private double logK;
	private double logA;
	private double logL;
	
	/**
	 * Both values are passed to LineSearch.getFactorLine in learn.
	 */
	float initLine = 8e-5f;
	float decFact = 1f;
	/**
	 * Input batch built by the last forward, reused by backward.
	 */
	CPUMatrix lastIn;

	private CPUSquareLoss crit;


	private HashMap<Integer,PropagationStruct> trainCascades;


	ArrayList<String> usersId;


	private int batchSize = 50;


	/**
	 * Final tanh, kept so detect can read scores before the loss module.
	 */
	private CPUTanh predOutput;


	/**
	 * Only users in this set receive a score in detect; forward adds each sampled initiator.
	 */
	HashSet<String> allreadySeenAsSources;

	
	public LinearSourceDetect(int nbDims, String modelfile)
	{
		model_file = modelfile;
		this.nbDims = nbDims;
		this.usersId = new ArrayList<String>();
		allreadySeenAsSources = new HashSet<String>();
	}
	
	public void construct()
	{
	    CPULinear lin1 = new CPULinear(nbUsers,nbDims);
	    params.allocateNewParamsFor(lin1);
	    CPUTanh log1 = new CPUTanh(nbDims);
	    CPULinear lin2 = new CPULinear(nbDims,nbUsers);
	    // The second layer is set up at 0f, unlike the first. The loss is appended last, so labels
	    // must be set before every forward.
	    params.allocateNewParamsFor(lin2,0f);
	    predOutput = new CPUTanh(nbUsers);

		global = new SequentialModule();
		global.addModule(lin1);
		global.addModule(log1);
		global.addModule(lin2);
		global.addModule(predOutput);

		crit = new CPUSquareLoss(nbUsers);
		global.addModule(crit);
	}
	
	
	
	@Override
	public Set<String> getObsUsers() {
		return null;
	}

	
	
	
	
	
	
	
	@Override
	public void detect(Structure s) {
		CPUMatrix in = new CPUMatrix(1,nbUsers,0f);
		SourceDetectStructure sds = (SourceDetectStructure) s;
		for(String u : sds.getObsTimes().keySet())
		{
			in.setValue(0 , getUserId(u), 1f);
		}
		// The loss module runs inside global, so it needs labels; the input is reused because only
		// predOutput is read.
		crit.setLabels(new Tensor(in));
		global.forward(new Tensor(in));
		Tensor t = predOutput.getOutput();
		HashMap<String,Double> scores = new HashMap<String,Double>();
		for(int k = 0; k < nbUsers && k < usersId.size(); k++)
		{
			// Users outside the seen set get no entry, so the measures treat them as unranked.
			if(allreadySeenAsSources.contains(usersId.get(k)))
			scores.put(usersId.get(k), (double) t.getMatrix(0).getValue(0, k));
		}
		sds.setSourcesScores(scores);
	}
	
	public void setAllreadySeen(Set<String> seen)
	{
		this.allreadySeenAsSources = new HashSet<>();
		this.allreadySeenAsSources.addAll(seen);
	}
	
	
	public void learn(PropagationStructLoader ploader, long maxiter) {
		trainCascades = ploader.getCascades();
		// A loaded model keeps the network size it was built with.
	    if(!loaded)
	    {
	    	// Taking the max never shrinks a size set earlier.
	    	nbUsers = Math.max(nbUsers, User.users.size());
	    	construct();
	    }

		Optimizer opt = Optimizer.getDescent(DescentDirection.getGradientDirection(),LineSearch.getFactorLine(initLine,decFact));
	    
	    opt.optimize(this, 0f, maxiter, 10,false);
	}
	
	


	@Override
	public Set<String> getHidUsers() {
		return null;
	}

	@Override
	public String getmodelfile() {
		return null;
	}

	@Override
	public void load() throws IOException 
	{
		File file = new File(this.model_file);
		// Opens file and constructs reader.
		BufferedReader f;
		// Lines are counted in a first pass because the barymodel branch derives nbUsers from the
		// total.
		int nblines = 0;
		f = new BufferedReader(new FileReader(file));
		while(f.readLine() != null) nblines++;
		f.close();
		f = new BufferedReader(new FileReader(file));
		
		if(!model_file.contains("barymodel"))
		{
			
			//Reading parameters
			String s = f.readLine(); //Num users 
			// substring(8) skips "nbUsers=", so "nbUsers=1200" gives 1200; the nbDims line skips 7
			// characters for "nbDims=".
			this.nbUsers = Integer.parseInt(s.substring(8));
			s = f.readLine(); //nbDims
			this.nbDims = Integer.parseInt(s.substring(7));
			
			
			construct();
			
			ArrayList<Parameter> pars = this.params.getParams();
			int i=0;
			s = f.readLine();
			while(!s.contains("/USERS"))
			{
				usersId.add(s);
				s = f.readLine();
			}
			s = f.readLine();
			// Values are assigned in getParams order, so the count and layout must match what
			// construct allocated.
			while(s!=null && !s.isEmpty())
			{
				pars.get(i).setVal(Float.parseFloat(s));
				i++;
				s = f.readLine();
			}
			
			f.close();
			loaded=true;
			return;
		}
			
		// Header lines: "dualPoint" is skipped, "nbDims" is read, and "usersSelect" skips itself
		// plus the next two lines. The first other line ends the header and is already the first
		// user row.
		boolean header = true;
		int i = 0;
		String s;
		do{
			i++;
			s = f.readLine();
			if(s.startsWith("dualPoint"))
				continue;
			else if(s.startsWith("nbDims"))
			{
				nbDims = Integer.parseInt(s.substring(7));
			}
			else if(s.startsWith("usersSelect"))
			{
				s = f.readLine();
				s = f.readLine();
				i++;
				i++;
			}
			else
			{
				header = false;
			}
		}while(header);
		
		
		
		// i counts lines read including the first user row. With 10 lines and 3 header lines, i=4,
		// so 10-4+1=7 user rows.
		nbUsers = nblines-i+1;
		construct();
		
		
		// Cleared so getUserId numbers users 0, 1, 2… in row order.
		usersId = new ArrayList<String>();
		Parameters thispars = this.params;	
		while(s!=null && !s.isEmpty())
		{
			// Each row holds a user id, then nbDims first-layer weights, then nbDims second-layer
			// weights offset by nbUsers*nbDims.
			String[] t = s.split("\t");
			String u = t[0];
			int idu = getUserId(u);
			
			System.out.println("loading user "+u);
			
			CPUParams pr = new CPUParams(1,nbDims);
			
			for(int j=0; j<nbDims; j++)
			{
				float d = Float.valueOf(t[j+1]);
				thispars.get(Matrix.IDX2C(idu,j,nbUsers)).setVal(d);
			}
			for(int j=0; j<nbDims; j++)
			{
				float d = Float.valueOf(t[nbDims+j+1]);
				thispars.get(Matrix.IDX2C(j,idu,nbDims)+nbUsers*nbDims).setVal(d);
			}
			s = f.readLine();
			idu++;
		}
		f.close();
		loaded=true;
	}
	

	@Override
	public void save() throws IOException {
		File file = new File(this.model_file);
		File dir = file.getParentFile();
		if(dir != null)
		{
			dir.mkdirs();
		}
		// This writes the layout that the non-barymodel branch of load reads back.
		PrintStream p = new PrintStream(file);
		p.println("nbUsers="+nbUsers);
		p.println("nbDims="+nbDims);
		for(String s : usersId) p.println(s);
		p.println("/USERS");
		for(Parameter par : params.getParams()) p.println(par.getVal());
		p.close();
	}

	@Override
	public void forward() {
		Random r = new Random();
		lastIn = new CPUMatrix(batchSize,nbUsers,0f);
		CPUMatrix l = new CPUMatrix(batchSize,nbUsers,0f);
		for(int nc = 0; nc<batchSize; nc++)
		{
			ArrayList<Integer> k = new ArrayList<Integer>(trainCascades.keySet());
			PropagationStruct c;
			// Cascades where all nbUsers users are infected, or with fewer than two infections,
			// are redrawn, so trainCascades must hold at least one other cascade.
			do
			{
				c = trainCascades.get(k.get(r.nextInt(k.size())));
			} while(c.getInfectionTimes().size() == nbUsers || c.getInfections().size() < 2);
			
			String source = c.getArrayInit().get(0);
			allreadySeenAsSources.add(source);
			l.setValue(nc , getUserId(source), 1f);
			
			for(String u : c.getArrayContamined())
			{

				// Strictly later only: with the source at t=2, a user at t=2 stays 0 and a user at
				// t=5 becomes 1.
				if(c.getInfectionTimes().get(u) > c.getInfectionTimes().get(source))
					lastIn.setValue(nc, getUserId(u), 1f);
			}
		}
		crit.setLabels(new Tensor(l));
		global.forward(new Tensor(lastIn));
		
	}

	private int getUserId(String u) {
		int i = usersId.indexOf(u);
		if(i == -1)
		{
			usersId.add(u);
			// An unknown user gets the next free index, e.g. the fourth user seen gets 3.
			i = usersId.size()-1;
			System.out.println("NEW USER : "+u);
		}
		return i;
	}

	@Override
	public void backward() {
		global.backward(new Tensor(lastIn));		
	}
	
	
	public static void main(String[] args) throws IOException
	{
		String DB = "weibo";
		String U = "users_6";
		String C = "cascades_1";
		String C2 = "cascades_3_partial_100_minSize_10_1";
		int nbDims = 30;
		LinearSourceDetect lsd = new LinearSourceDetect(nbDims,"sourceDetectModels/linearModel"+nbDims+"_"+DB+"_"+C);
		
		PropagationStructLoader ploader = new PropagationStructLoader(DB,C,1L,1.0,1,1,-1);
		
		lsd.learn(ploader, 10000000L);
		
		lsd.model_file = "sourceDetectModels/linearModel"+lsd.nbDims+"_"+DB+"_"+C;
		lsd.save();
		
		ArrayList<Measure> m = new ArrayList<Measure>();
		m.add(new TopKmeasure(1));
		m.add(new MeanRank());
		ArrayList<SourceDetectInterface> mods = new ArrayList<SourceDetectInterface>();
		mods.add(lsd);
		new EvalSourceDetectModel(mods,null,m,"tmp",true,DB,C,1,1000,true);

	}

	
}
