/*
 * Learns a point for every user so that the average of the points of users infected after a
 * cascade's source lies nearer that source's point than a sampled negative's point, then ranks
 * candidate sources by their distance to the average of the observed users' points. learn
 * allocates the per-user parameters, calls construct to wire the module graph around empty input
 * modules, and hands itself to an optimizer. Each forward call refills those input modules with
 * the parameters of one sampled triplet (source, later-infected users, negative) and runs the
 * graph; backward must follow that same forward, because both read the tic-toc and redo flags.
 * detect, complete and detectWsdm score users directly from the stored points, and save and load
 * share one text format whose sections must be read in the order they were written.
 */
package simon.sourceDetect;

import core.Env;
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
import java.util.Map.Entry;
import java.util.Random;
import java.util.Set;

import mlp.CPUAverageCols;
import mlp.CPUAverageRows;
import mlp.CPUHingeLoss;
import mlp.CPUL1Norm;
import mlp.CPUMatrix;
import mlp.CPUMatrixProduct;
import mlp.CPUParams;
import mlp.CPUSelectCols;
import mlp.CPUSoftMax;
import mlp.CPUSparseLinear;
import mlp.CPUSquareLoss;
import mlp.CPUSum;
import mlp.CPUTermByTerm;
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

import sytaVia.PropagationStruct;
import sytaVia.PropagationStructLoader;

import simon.mlp.CPUL2Dist2;

import utils.ArgsParser;

public class BarySourceDetect extends MLPModel implements SourceDetectInterface{
	
	/**
	 * Length of every user point; readPars(cpu) reads exactly this many values.
	 */
	int nbDims;
	/**
	 * When true, any user outside the observed set can be a source candidate; the constructor then
	 * empties the caller's obs and hid sets after copying them.
	 */
	boolean allHiddenMode;
	/**
	 * notSourceIsUserAfter draws negatives from the cascade's own contaminated users and makes
	 * learn drop cascades with no infection after time 1; allSources lets any contaminated user
	 * except the last infected serve as the source.
	 */
	boolean notSourceIsUserAfter, allSources;
	/**
	 * With dualPoint each user has a second point in zusersSources, used whenever the user plays
	 * the source role; infected users always contribute their zusers point.
	 */
	boolean dualPoint;
	
	/**
	 * userSelects weights each infected point by that user's entry in wusers; lambdaUserSelects
	 * scales the L1 norm of wusers added to the hinge loss in construct.
	 */
	boolean userSelects = false;
	double lambdaUserSelects = .1;
	boolean userSelectsNormalize = false;
	
	/**
	 * When on, forward alternates between a normal triplet pass and forwardSR, which penalises the
	 * squared distance between each drawn user's two points, scaled by senderReceiverLambda.
	 */
	boolean senderReceiverRegul = false;
	float senderReceiverLambda = 0;
	int senderReceiverBatch = 5;
	SequentialModule inputSRregul1 ;
	SequentialModule inputSRregul2;
	SequentialModule SeqSRregul;
	/**
	 * Flipped after every forward in sender-receiver mode; backward reads it to know which graph
	 * produced the last output.
	 */
	boolean SRtictoc = false;
	
	/**
	 * newUserSelect gives each user one scalar in newUsersW; a softmax over the infected users'
	 * scalars weights their points before averaging. wInput and wInputBis hold those scalars for
	 * the current triplet.
	 */
	boolean newUserSelect=false;
	HashMap<String,CPUParams> newUsersW=new HashMap<String,CPUParams>();
	SequentialModule wInput=new SequentialModule(), wInputBis=new SequentialModule();
	
	/**
	 * nonTemporalLearn and casComplLearn keep infected users regardless of time order and draw the
	 * source uniformly from the cascade; complTmpMode changes how casComplLearn draws negatives.
	 */
	boolean nonTemporalLearn=false;
	/**
	 * With orderLearn, infected users are weighted by rank of infection time: factor 0.75 gives
	 * weights 1, 0.75, 0.5625 for the first three.
	 */
	boolean orderLearn=false;
	float orderLeanrDecFact=0.75f;
	boolean orderLearnTimeRatio=false;
	boolean casComplLearn=false;
	boolean complTmpMode=false;
	
	/**
	 * With content, a bag of features folded modulo contentSize is projected by linearContent into
	 * nbDims and added to the barycenter; lastInput keeps the content tensor so backward can reuse
	 * it.
	 */
	boolean withContent=false;
	CPUSparseLinear linearContent;
	private int contentSize;
	private Tensor lastInput;
	
	/**
	 * regressionMode replaces the hinge on two distances with a square loss on the source distance
	 * alone, and alternates it with a regularisation pass scaled by regressionRegulLambda.
	 */
	boolean regressionMode;
	boolean regressionTicToc=false;
	double regressionRegulLambda;
	
	/**
	 * completeMode makes detect score unobserved users from the two best source scores; wsdmMode
	 * switches training to one infected user per triplet and detection to detectWsdm.
	 */
	public boolean completeMode=false;
	public boolean wsdmMode=false;
	
	/**
	 * Count of normal or wsdm forward calls, driving the logging every 5000 calls and the periodic
	 * snapshots.
	 */
	int nbIterCurrent=0;
	/**
	 * Sum of losses over all logged iterations; divided by nbIterCurrent when printed.
	 */
	double meanLoss=0;
	/**
	 * Map from user id to its 1 x nbDims parameter block; zusersSources exists only with
	 * dualPoint.
	 */
	HashMap<String,CPUParams> zusers, zusersSources;
	/**
	 * Single row with one weight per user; the column of a user is its index in userId.
	 */
	CPUParams wusers;
	/**
	 * Column order for wusers; getUserId appends users it has not met, so the first user asked
	 * about gets column 0.
	 */
	ArrayList<String> userId=new ArrayList<String>();
	/**
	 * Users drawn as sources in training, or with a nonzero source point after load; with
	 * pForceNonSourceAlreadyObservedSource at 1 only these are scored in allHiddenMode.
	 */
	public HashSet<String> allreadySeenAsSources;
	/**
	 * Rebuilt by every forward with just the parameter lists touched by the current triplet;
	 * getUsedParams returns it instead of the full params list.
	 */
	Parameters usedParams;
	private boolean usedParamsMode=true;
	
	/**
	 * Empty containers filled by each forward with freshly built CPUParams holding the source,
	 * negative and infected points; the Bis inputs feed the negative's barycenter branch.
	 */
	private SequentialModule inputSource,
							inputNotSource, 
							inputInfected;
	private Module barycenterComputer;
	private SequentialModule regulGlobal;
	private SequentialModule inputRegul1;
	private SequentialModule inputRegul2;
	private SequentialModule userSelectSeq;
	private CPUSelectCols userSelectMod;
	private CPUMatrixProduct userSelectionMatrixProd;
	private SequentialModule userSelectNormalizeInput;
	private CPUSelectCols userSelectNormalMod;
	/**
	 * Position, inside a normalising input sequence, of the averaging module that forwardNormal
	 * replaces with one sized to the current infected count.
	 */
	private int usersSelectNoramlizeSumIndex=2;
	private SequentialModule userSelectSeqbis;
	private CPUSelectCols userSelectModbis;
	private CPUMatrixProduct userSelectionMatrixProdbis;
	private SequentialModule userSelectNormalizeInputBis;
	private CPUSelectCols userSelectNormalModbis;
	/**
	 * Bounds passed to allocateNewParamsFor for points read back by load.
	 */
	private float parInf=-1000, parSup=1000;
	private double HINGEMARGIN=1;
	private boolean seqMode=false;
	/**
	 * Probability of drawing a negative among already seen sources; load sets it to 1 with
	 * dualPoint, and at 1 learn starts never-seen users' source points from zero.
	 */
	private double pForceNonSourceAlreadyObservedSource=0;
	private CPUHingeLoss lossOutput;
	/**
	 * Training cascades keyed by id; learn removes inconsistent ones and, with
	 * notSourceIsUserAfter, ones with no late infection.
	 */
	private HashMap<Integer,PropagationStruct> trainCascades;
	private HashSet<String> obs, hid;
	private SequentialModule inputInfectedBis;
	private Module barycenterComputerBis;
	/**
	 * First step and decay factor handed to the optimizer's factor line search.
	 */
	private float initLine,decFactor;
	private PrintStream plog;
	/**
	 * Evaluator used by the periodic log to report a rank score on up to 200 training cascades.
	 */
	private EvalSourceDetectModel ev;
	/**
	 * Last triplet that had a nonzero loss; forwardRedo replays it while redo stays set.
	 */
	private PropagationStruct previousC;
	private String previousSource;
	private String previousNotSource;
	private boolean redo =false;
	private double probForce;
	private double currentMeanLoss;
	/**
	 * Cache for complete keyed "source;user", filled lazily and kept across calls.
	 */
	private HashMap<String,Double> allDists;
	/**
	 * Cache for wsdm training keyed "u;v", holding the squared distance from u's source point to
	 * v's point.
	 */
	private HashMap<String,Float> allDistsLearnWsdm;
	private boolean fasterWsdm=false;
	private int batchsize=10;
	/**
	 * Graph that averages the infected points for the source branch; detect also runs it directly
	 * in newUserSelect mode.
	 */
	private SequentialModule seqComputeBary;

	public BarySourceDetect(	int nbDims, 
								boolean allHiddenMode, 
								boolean notSourceIsUserAfter, 
								boolean allSources,
								boolean regressionMode,
								double lambda,
								HashSet<String> obs, 
								HashSet<String> hid, 
								double initLine,
								double decFactor,
								double probForce,
								boolean dp,
								boolean seq,
								boolean userSelectsMode,
								double userSelectsLambda, 
								boolean content,
								int contentSize,
								String model){
		// Copies obs and hid so later clearing of the caller's sets leaves these fields untouched.
		this.nbDims=nbDims;
		dualPoint=dp;
		this.obs=new HashSet<String>(obs);
		this.hid=new HashSet<String>(hid);
		zusers=new HashMap<String,CPUParams>();
		if(dualPoint){
			zusersSources=new HashMap<String,CPUParams>();
		}
		this.model_file=model;
		this.allHiddenMode=allHiddenMode;
		this.notSourceIsUserAfter=notSourceIsUserAfter;
		this.allSources=allSources;
		this.regressionMode=regressionMode;
		withContent=content;
		this.contentSize=contentSize;
		this.initLine=(float)initLine;
		this.decFactor=(float)decFactor;
		if(this.allHiddenMode){
			// Clears the parameters, not the fields, so this.obs and this.hid still hold the
			// copies.
			obs.clear();
			hid.clear();
		}
		this.regressionRegulLambda=lambda;
		this.loaded=false;
		seqMode=seq;
		allreadySeenAsSources=new HashSet<String>();
		this.probForce=probForce;
		userSelects=userSelectsMode;
		this.lambdaUserSelects=userSelectsLambda;
		// nonTemporalLearn is still false here because main sets it only after construction; the
		// field starts at 0 so this assignment leaves it 0.
		if(!dualPoint || (dualPoint && (allSources||nonTemporalLearn))){
			pForceNonSourceAlreadyObservedSource=0;
		}
	}
	
	public int getUserId(String u){
		// Linear search; an unseen user is appended and receives the next free column, e.g. size 3
		// gives index 3.
		int i=userId.indexOf(u);
		if(i==-1){
			userId.add(u);
			i=userId.size()-1;
		}
		return i;
	}
	
	/**
	 * Keeps only the top n user from wusers, setting all other to 0
	 * @param n
	 */
	public void selectTopNuserToMonitor(int n){
		// Gathers only positive weights, sorts them with FloatComp, and uses entry n as the cut;
		// every weight at or below it is set to 0.
		ArrayList<Float> w=new ArrayList<Float>();
		Tensor t=readPars(wusers,zusers.size());
		for(int i=0;i<t.getMatrix(0).getNumberOfColumns();i++) if(t.getMatrix(0).getValue(0, i)>0)
			w.add(t.getMatrix(0).getValue(0, i));
		w.sort(new FloatComp());
		// Throws IndexOutOfBoundsException when fewer than n+1 weights are positive.
		double threshold=w.get(n);
		for(Parameter p:wusers.getParamList().getParams()) if(p.getVal()<=threshold) p.setVal(0);
	}
	
	/**
	 * gets the ids of all non zero users in wusers
	 */
	public Set<String> monitoredUsers(){
		HashSet<String> s=new HashSet<String>();
		Tensor t=readPars(wusers,zusers.size());
		// Columns beyond userId are skipped since they have no user id to report.
		for(int i=0;i<t.getMatrix(0).getNumberOfColumns();i++) if(t.getMatrix(0).getValue(0, i)>0 && i<userId.size())
			s.add(userId.get(i));
		return s;
	}

	@Override
	public void save() throws IOException {
		// Writes header lines key=value, then optional content, weight and newUsersW sections,
		// then one tab-separated line per user; load reads the sections in this same order.
		File file=new File(model_file);
		File dir=file.getParentFile();
		if(dir!=null){
			dir.mkdirs();
		}
		PrintStream p=new PrintStream(file);
		p.println("dualPoint="+dualPoint);
		p.println("nbDims="+nbDims);
		p.println("orderLearn="+orderLearn);
		p.println("orderDecFactor="+orderLeanrDecFact);
		p.println("usersSelect="+userSelects);
		p.println("withContent="+withContent);
		p.println("contentSize="+contentSize);
		p.println("newUserSelect="+newUserSelect);
		if(withContent){
			for(int i=0;i<contentSize;i++){
				for(int j=0;j<nbDims;j++){
					// Only nonzero content weights are written as row, column, value; load leaves
					// the other entries at their allocated value.
					if(linearContent.getParameters().getMatrix(0).getValue(i, j)!=0)
						p.println(""+i+"\t"+j+"\t"+linearContent.getParameters().getMatrix(0).getValue(i, j));
				}
			}
			p.println("endContent");
		}
		if(userSelects){
			Tensor t=readPars(wusers, zusers.size());
			for(int i=0;i<zusers.size();i++) p.print(""+t.getMatrix(0).getValue(0, i)+"\t");
			// Prints the weights on one line and the id list in ArrayList.toString form, which
			// load strips of brackets and splits on ", ".
			p.println("\n"+userId);
		}
		if(newUserSelect){
			for(String s:newUsersW.keySet()){
				Tensor t=readPars(newUsersW.get(s),1);
				p.println(s+"\t"+t.getMatrix(0).getValue(0, 0));
			}
			p.println("endNewUsersSelect");
		}
		for(String u:zusers.keySet()){
			p.print(u);
			Tensor t=readPars(zusers.get(u));
			// Each user line holds the id, nbDims receiver coordinates and, with dualPoint, nbDims
			// source coordinates.
			for(int i=0;i<nbDims;i++) p.print("\t"+t.getMatrix(0).getValue(0, i));
			if(dualPoint){
				t=readPars(zusersSources.get(u));
				for(int i=0;i<nbDims;i++) p.print("\t"+t.getMatrix(0).getValue(0, i));				
			}
			p.print("\n");
		}
		p.close();
	}
	
	/**
	 * Returns the number of users on wich the model is defined. 
	 * If we are in user select mode, return the number of non 0 weights
	 * @return
	 */
	public int getSelectedUsersSize(){
		// Without user selection every user counts; otherwise only users with a positive weight.
		if(!userSelects) return(zusers.size());
		int n=0;
		Tensor m=readPars(wusers, zusers.size());
		for(int i=0;i<m.getMatrix(0).getNumberOfColumns();i++) if(m.getMatrix(0).getValue(0, i)>0) n++;
		return n;
	}
	
	public boolean isUserSelectMode(){
		return userSelects;
	}
	
	/**
	 * Gives every user not yet seen as a source a source point interpolated from the already seen sources
	 * (weighted by inverse distance), then marks all users as possible sources.
	 */
	public void extendObservedUsers(){
		// For each user never seen as a source, adds to its current source point the seen sources'
		// points weighted by inverse squared distance from its receiver point: distances 1 and 3
		// give weights 0.75 and 0.25. Requires dualPoint, since zusersSources is read.
		for(String u:zusers.keySet()){
			if(allreadySeenAsSources.contains(u)) continue;
			System.out.println("reinfering user "+u);
			HashMap<String,Float> distsToObserved=new HashMap<String, Float>();
			float suminvdists=0;
			for(String v:allreadySeenAsSources){
				distsToObserved.put(v,dist(readPars(zusers.get(u)), readPars(zusersSources.get(v))));
				suminvdists+=1./distsToObserved.get(v);
			}
			CPUParams pars=zusersSources.get(u);
			for(String v:allreadySeenAsSources){
				for(int i=0;i<nbDims;i++){
					float val=pars.getParamList().get(i).getVal();
					pars.getParamList().get(i).setVal(val+(readPars(zusersSources.get(v)).getMatrix(0).getValue(0, i)*(1/(distsToObserved.get(v)))/suminvdists));
				}
			}
			zusersSources.put(u,pars);
		}
		// After the loop every user with a source point counts as seen, so detect will score all
		// of them.
		allreadySeenAsSources.addAll(zusersSources.keySet());
	}
	
	@Override
	public void load() throws IOException{
		// The first pass only counts lines; the second pass parses.
		File file=new File(model_file);
		BufferedReader f=new BufferedReader(new FileReader(file));
		int nblines=0;
		while(f.readLine()!=null) nblines++;
		f.close();
		f=new BufferedReader(new FileReader(file));
		boolean header=true;
		int nbpar=0;
		String s;
		// Reads lines until one matches no header key; that line is left in s as the first body
		// line for the sections below.
		do{
			s=f.readLine();
			if(s.startsWith("dualPoint")) dualPoint=Boolean.parseBoolean(s.substring("dualPoint".length()+1));
			else if(s.startsWith("nbDims")) nbDims=Integer.parseInt(s.substring("nbDims".length()+1));
			else if(s.startsWith("orderLearn")) orderLearn=Boolean.parseBoolean(s.substring("orderLearn".length()+1));
			else if(s.startsWith("orderDecFactor")) orderLeanrDecFact=Float.parseFloat(s.substring("orderDecFactor".length()+1));
			else if(s.startsWith("usersSelect")) userSelects=Boolean.parseBoolean(s.substring("usersSelect".length()+1));
			else if(s.startsWith("withContent")) withContent=Boolean.parseBoolean(s.substring("withContent".length()+1));
			else if(s.startsWith("contentSize")) contentSize=Integer.parseInt(s.substring("contentSize".length()+1));
			else if(s.startsWith("newUserSelect")) newUserSelect=Boolean.parseBoolean(s.substring("newUserSelect".length()+1));
			else header=false;
		}while(header);
		// Builds the graph from the header values just read; nbpar then tracks the position in
		// params.getParams() of the next value to set, following allocation order.
		construct();
		if(userSelects){
			String[] t=s.split("\t");
			wusers=new CPUParams(1, t.length);
			params.allocateNewParamsFor(wusers, 0, 1);
			ArrayList<Parameter> thispars=params.getParams();
			for(int d=0;d<t.length;d++) thispars.get(nbpar++).setVal(Float.parseFloat(t[d]));
			s=f.readLine();
			s=s.replace("[", ""); s=s.replace("]", "");
			// Rebuilds the column order of wusers from the printed list, so weights and ids line
			// up again.
			t=s.split(", ");
			userId=new ArrayList<String>();
			for(String x:t) userId.add(x);
			System.out.println("chargement des poids");
			s=f.readLine();
		}
		if(withContent){
			Parameters pLinear=linearContent.getParamList();
			while(!s.isEmpty() && !s.endsWith("endContent")){
				String[] t=s.split("\t");
				// Maps row i, column j to the flat parameter index via Matrix.IDX2C with
				// contentSize as the leading dimension, offset by the parameters already read.
				int pIndex=Matrix.IDX2C(Integer.parseInt(t[0]), Integer.parseInt(t[1]), contentSize);
				params.get(nbpar+pIndex).setVal(Float.parseFloat(t[2]));
				s=f.readLine();
			}
			linearContent.paramsChanged();
			s=f.readLine();
			linearContent.paramsChanged();
			linearContent.majParams();
			pLinear=linearContent.getParamList();
			// Skips the whole content block, zero entries included, because all contentSize*nbDims
			// values were allocated.
			nbpar+=contentSize*nbDims;
		}
		if(newUserSelect){
			while(!s.startsWith("endNewUsersSelect")){
				String[] t=s.split("\t");
				String u=t[0];
				CPUParams mod=new CPUParams(1,1);
				params.allocateNewParamsFor(mod, Float.parseFloat(t[1]), Float.MIN_VALUE, 10);
				newUsersW.put(u, mod);
				nbpar++;
				s=f.readLine();
			}
			s=f.readLine();
		}
		// Reads user lines until the end of the file or an empty line, allocating receiver and,
		// with dualPoint, source points in the same order save wrote them.
		while(s!=null && !s.isEmpty()){
			String[] t=s.split("\t");
			String u=t[0];
			System.out.println("loading user "+u);
			CPUParams mod=new CPUParams(1, nbDims);
			params.allocateNewParamsFor(mod, parInf, parSup);
			zusers.put(u, mod);
			if(dualPoint){
				CPUParams mod2=new CPUParams(1, nbDims);
				params.allocateNewParamsFor(mod2, parInf, parSup);
				zusersSources.put(u, mod2);
			}
			ArrayList<Parameter> thispars=params.getParams();
			for(int d=1;d<=nbDims;d++) thispars.get(nbpar++).setVal(Float.parseFloat(t[d]));
			if(dualPoint){
				for(int d=1;d<=nbDims;d++) thispars.get(nbpar++).setVal(Float.parseFloat(t[d+nbDims]));
			}
			s=f.readLine();
		}
		f.close();
		if(dualPoint){
			// A loaded dual model always restricts negatives and candidates to users with a
			// nonzero source point.
			pForceNonSourceAlreadyObservedSource=1; // when model is loaded
		}
		if(pForceNonSourceAlreadyObservedSource==1 && dualPoint){
			fillAlreadySeenFromLeaned();
		}
		loaded=true;
		// wsdm mode is inferred from the file name, since the header does not store it.
		if(model_file.contains("wsdm")) wsdmMode=true;
	}
	
	/**
	 * adds to allreadySeenAsSources every user whose learned source point is not zero
	 */
	public void fillAlreadySeenFromLeaned(){
		// A user counts as seen when any coordinate of its source point is nonzero; learn gives
		// never-seen users an all-zero source point when pForceNonSourceAlreadyObservedSource is
		// 1.
		for(String u:zusersSources.keySet()){
			boolean toAdd=false;
			for(int i=0;i<nbDims;i++) if(readPars(zusersSources.get(u)).getMatrix(0).getValue(0, i)!=0){
				toAdd=true; break;
			}
			if(toAdd) allreadySeenAsSources.add(u);
		}
		System.out.println(""+allreadySeenAsSources.size()+" possible sources over "+zusersSources.keySet().size());
	}

	public void learn(PropagationStructLoader ploader, long maxiter) {
		trainCascades=ploader.getCascades();
		HashSet<Integer> intsToRemove=new HashSet<Integer>();
		// Drops cascades whose contaminated list and infection-time map differ in size, so later
		// lookups of infection times find each contaminated user.
		for(int i:trainCascades.keySet()) if(trainCascades.get(i).getArrayContamined().size()!=trainCascades.get(i).getInfectionTimes().size()) intsToRemove.add(i);
		for(int i:intsToRemove) trainCascades.remove(i);
		System.out.println(intsToRemove.size()+" weird cascades removed");
		// A loaded model already holds its points, so allocation runs only for a fresh model, over
		// every user in User.users.
		if(!loaded){
			if(pForceNonSourceAlreadyObservedSource==1 && dualPoint){
				for(int icas:trainCascades.keySet()){
					PropagationStruct ps=trainCascades.get(icas);
					allreadySeenAsSources.add(ps.getArrayInit().get(0));
				}
			}
			for(String u:User.users.keySet()){
				CPUParams mod=new CPUParams(1, nbDims);
				params.allocateNewParamsFor(mod);
				zusers.put(u, mod);
				if(dualPoint){
					CPUParams mod2=new CPUParams(1, nbDims);
					// Never-seen users get a source point allocated with (0,0,0), which
					// fillAlreadySeenFromLeaned later reads as unseen.
					if(pForceNonSourceAlreadyObservedSource==1 && dualPoint && !allreadySeenAsSources.contains(u)){
						params.allocateNewParamsFor(mod2,0,0,0);	
					}else{
						params.allocateNewParamsFor(mod2,parInf,parSup);
					}
					zusersSources.put(u, mod2);
				}
			}
			if(newUserSelect){
				for(String u:User.users.keySet()){
					CPUParams mod=new CPUParams(1,1);
					params.allocateNewParamsFor(mod, Float.MIN_VALUE, 10);
					newUsersW.put(u, mod);
				}
			}
		}
		if(userSelects && !loaded){
			wusers=new CPUParams(1, zusers.size());
			// Weights are allocated after all points; construct below wires wusers into the graph,
			// so it must exist first.
			params.allocateNewParamsFor(wusers, 1, 0,1);
		}
		// Rebuilt after allocation so the graph refers to the current wusers and linearContent.
		construct();
		Optimizer opt=Optimizer.getDescent(DescentDirection.getGradientDirection(), LineSearch.getFactorLine(initLine, decFactor));
		if(notSourceIsUserAfter)
			cleanTrainCascades();
		System.out.println("Learning barysourcedetect...");
		// plog is used by every forward that logs, so it must be opened before optimize starts;
		// failure aborts learning.
		File file=new File(model_file+".log");
		try {
			plog=new PrintStream(file);
		} catch (IOException e) {
			System.err.println("Cant open log : "+e);
			throw new RuntimeException();
		}
		// Both flags are evaluated; the cache is filled only in wsdm mode with fasterWsdm on.
		if(fasterWsdm &wsdmMode)
			computeAllDists();
		ev=new EvalSourceDetectModel(this, obs, new MeanRank(), "", allHiddenMode,"","",1,100,true);
		// The optimizer drives learning by calling forward, backward and getUsedParams for up to
		// maxiter iterations.
		opt.optimize(this, 0, maxiter,10,false);
	}
	
	public void construct(){
		// Every input is a fresh empty container; forward and detect fill them with the current
		// triplet's parameters before running the graph.
		inputSource=new SequentialModule(); inputSource.setName("inputSource");
		inputNotSource=new SequentialModule(); inputNotSource.setName("inputNotSource");
		inputInfected=new SequentialModule(); inputInfected.setName("inputInfected");
		inputInfectedBis=new SequentialModule(); inputInfectedBis.setName("inputInfectedBis");
		barycenterComputer=new CPUAverageRows(nbDims,seqMode?2:1); barycenterComputer.setName("barycenterComputer");
		// In wsdm mode a triplet has one infected user, so summing rows returns that user's point.
		if(wsdmMode) barycenterComputer=new CPUSum(nbDims, 1);
		barycenterComputerBis=new CPUAverageRows(nbDims,seqMode?2:1); barycenterComputerBis.setName("barycenterComputerBis");
		if(wsdmMode) barycenterComputerBis=new CPUSum(nbDims, 1);
		
		// Sender-receiver graph: squared L2 distance between the two drawn point sets, multiplied
		// by senderReceiverLambda.
		if(senderReceiverRegul){
			inputSRregul1=new SequentialModule();
			inputSRregul2=new SequentialModule();
			TableModule tSRreg=new TableModule();
			tSRreg.addModule(inputSRregul1);
			tSRreg.addModule(inputSRregul2);
			SeqSRregul=new SequentialModule();
			SeqSRregul.addModule(tSRreg);
			ArrayList<Float> w=new ArrayList<Float>();
			SeqSRregul.addModule(new CPUL2Dist2(nbDims));
			SeqSRregul.addModule(new CPUTimesVals(1, senderReceiverLambda));
		}
		

		global=new SequentialModule(true); global.setName("global");
		lossOutput=new CPUHingeLoss();
		seqComputeBary=new SequentialModule(); seqComputeBary.setName("seqComputeBary");
		// Barycenter branch for the source: plain average of infected points, or that average plus
		// the content projection, or a softmax-weighted average with newUserSelect.
		if(!userSelects){
			if(withContent){
				// linearContent is allocated once; a second construct call keeps the weights
				// already learned or loaded.
				if(linearContent==null){
					linearContent=new CPUSparseLinear(contentSize, nbDims);
					params.allocateNewParamsFor(linearContent, 0);
				}
				TableModule table=new TableModule();
				SequentialModule seqContent1=new SequentialModule(); 
				seqContent1.addModule(inputInfected);
				seqContent1.addModule(barycenterComputer);
				table.addModule(seqContent1);
				table.addModule(linearContent);
				seqComputeBary.addModule(table);
				seqComputeBary.addModule(new CPUSum(nbDims,2));			
			}else if(newUserSelect){
				TableModule table1=new TableModule();
				table1.addModule(inputInfected);
				SequentialModule seqSelect=new SequentialModule();
				seqSelect.addModule(wInput);
				seqSelect.addModule(new CPUSoftMax(1,1,0,false));
				table1.addModule(seqSelect);
				seqComputeBary.addModule(table1);
				seqComputeBary.addModule(new CPUTermByTerm(nbDims,1));
				seqComputeBary.addModule(new CPUAverageRows(nbDims,2));
			}else{
				seqComputeBary.addModule(inputInfected);
				seqComputeBary.addModule(barycenterComputer);
			}
		}else{
			// User-selection branch: picks the wusers columns of the current infected users and
			// multiplies that 1 x k row by the k x nbDims infected points.
			userSelectMod=new CPUSelectCols(zusers.size(),null, false);
			userSelectSeq=new SequentialModule();
			userSelectSeq.addModule(wusers);
			userSelectSeq.addModule(userSelectMod);
			TableModule t=new TableModule();
			t.addModule(userSelectSeq);
			t.addModule(inputInfected);
			userSelectionMatrixProd=new CPUMatrixProduct(1, nbDims);
			if(userSelectsNormalize){
				userSelectNormalMod=new CPUSelectCols(zusers.size(),null, false);
				userSelectNormalizeInput=new SequentialModule();
				userSelectNormalizeInput.addModule(wusers);
				userSelectNormalizeInput.addModule(userSelectNormalMod);
				userSelectNormalizeInput.addModule(new CPUAverageCols(1, 2));
				SequentialModule s=new SequentialModule();
				s.addModule(t);
				s.addModule(userSelectionMatrixProd);
				TableModule tableNorm=new TableModule();
				tableNorm.addModule(userSelectNormalizeInput);
				tableNorm.addModule(s);
				seqComputeBary.addModule(tableNorm);
				seqComputeBary.addModule(new CPUMatrixProduct(1, nbDims));
			}else{
				seqComputeBary.addModule(t);
				seqComputeBary.addModule(userSelectionMatrixProd);				
			}

		}
		
		// Same barycenter for the negative's branch, built on the Bis inputs; forwardSharedModule
		// reuses linearContent's weights.
		SequentialModule seqComputeBaryBis=new SequentialModule(); seqComputeBaryBis.setName("seqComputeBaryBis");
		if(!userSelects){
			if(withContent){
				TableModule table=new TableModule();
				SequentialModule seqContent1=new SequentialModule(); 
				seqContent1.addModule(inputInfectedBis);
				seqContent1.addModule(barycenterComputerBis);
				table.addModule(seqContent1);
				table.addModule(linearContent.forwardSharedModule());
				seqComputeBaryBis.addModule(table);
				seqComputeBaryBis.addModule(new CPUSum(nbDims,2));
			}else if(newUserSelect){
				TableModule table1=new TableModule();
				table1.addModule(inputInfectedBis);
				SequentialModule seqSelect=new SequentialModule();
				seqSelect.addModule(wInputBis);
				seqSelect.addModule(new CPUSoftMax(1,1,0,false));
				table1.addModule(seqSelect);
				seqComputeBaryBis.addModule(table1);
				seqComputeBaryBis.addModule(new CPUTermByTerm(nbDims,1));
				seqComputeBaryBis.addModule(new CPUAverageRows(nbDims,2));
			}else{
				seqComputeBaryBis.addModule(inputInfectedBis);
				seqComputeBaryBis.addModule(barycenterComputerBis);
			}
		}else{
			userSelectModbis=new CPUSelectCols(zusers.size(),null, false);
			userSelectSeqbis=new SequentialModule();
			userSelectSeqbis.addModule(wusers);
			userSelectSeqbis.addModule(userSelectModbis);
			TableModule t=new TableModule();
			t.addModule(userSelectSeqbis);
			t.addModule(inputInfectedBis);
			userSelectionMatrixProdbis=new CPUMatrixProduct(1, nbDims);
			if(!userSelectsNormalize){
				seqComputeBaryBis.addModule(t);
				seqComputeBaryBis.addModule(userSelectionMatrixProdbis);				
			}

		}
		// Squared L2 distance between the source point and the barycenter.
		SequentialModule sourceMinusBary=new SequentialModule(); sourceMinusBary.setName("sourceMinusBary");
		TableModule tinput=new TableModule(); tinput.setName("tinput");
		tinput.addModule(inputSource);
		tinput.addModule(seqComputeBary);
		sourceMinusBary.addModule(tinput);
		sourceMinusBary.addModule(new CPUL2Dist2(nbDims));
		
		SequentialModule notSourceMinusBary=new SequentialModule(); notSourceMinusBary.setName("notSourceMinusBary");
		TableModule tinput3=new TableModule(); tinput3.setName("tinput3");
		tinput3.addModule(inputNotSource);
		tinput3.addModule(seqComputeBaryBis);
		notSourceMinusBary.addModule(tinput3);
		notSourceMinusBary.addModule(new CPUL2Dist2(nbDims));
		
		
		// Collects the source distance and, outside regression mode, the negative's distance.
		TableModule finalIn=new TableModule();  finalIn.setName("finalIn");
		finalIn.addModule(sourceMinusBary);
		if(!regressionMode){
			finalIn.addModule(notSourceMinusBary);
			ArrayList<Float> w=new ArrayList<Float>();
			// finalSum gives d(negative) - d(source); e.g. 2 - 0.5 = 1.5. The hinge loss with
			// margin HINGEMARGIN is applied to this difference, which grows as the source moves
			// closer than the negative.
			w.add(-1f);
			w.add(1f);
			CPUSum finalSum=new CPUSum(1,2,w); finalSum.setName("finalSum");
			CPUHingeLoss loss=new CPUHingeLoss(1, (float)HINGEMARGIN);
			if(!userSelects){
				global.addModule(finalIn);
				global.addModule(finalSum);
				global.addModule(loss);
			}else{
				// Total loss is the hinge term plus lambdaUserSelects times the L1 norm of all
				// user weights.
				SequentialModule subGlobal=new SequentialModule();
				subGlobal.addModule(finalIn);
				subGlobal.addModule(finalSum);
				subGlobal.addModule(loss);
				TableModule tm=new TableModule();
				tm.addModule(subGlobal);
				SequentialModule l1RegulSeq=new SequentialModule();
				l1RegulSeq.addModule(wusers);
				l1RegulSeq.addModule(new CPUL1Norm(zusers.size()));
				tm.addModule(l1RegulSeq);
				global.addModule(tm);
				ArrayList<Float> w2=new ArrayList<Float>();
				w2.add(1f);
				w2.add((float)lambdaUserSelects);
				
				global.addModule(new CPUSum(1, 2, w2));
			}
		}else{
			//on ne regarde plus une hinge loss mais simplement une erreur L2
			CPUSquareLoss loss=new CPUSquareLoss(1);
			// The source distance is pushed toward label 0 by a square loss.
			loss.setLabels(new Tensor(new CPUMatrix(1,1,0f)));
			global.addModule(finalIn);
			global.addModule(loss);
			
			// regulGlobal takes squared distances between two sets of randomly drawn users,
			// applies a hinge loss, averages, and scales by regressionRegulLambda.
			inputRegul1=new SequentialModule();
			inputRegul2=new SequentialModule();
			regulGlobal=new SequentialModule();
			TableModule table=new TableModule();  table.setName("tableInputsRegul");
			table.addModule(inputRegul1);
			table.addModule(inputRegul2);
			regulGlobal.addModule(table);
			regulGlobal.addModule(new CPUL2Dist2(nbDims));
			CPUHingeLoss loss2=new CPUHingeLoss();
			regulGlobal.addModule(loss2);
			regulGlobal.addModule(new CPUAverageRows(1,1));
			regulGlobal.addModule(new CPUTimesVals(1, (float)regressionRegulLambda));
		}
	}
	
	private float dist(Tensor x, Tensor y){
		// Both tensors must be single 1 x n rows of equal width, otherwise a RuntimeException is
		// thrown.
		if(x.getNumberOfMatrices()!=1 || y.getNumberOfMatrices()!=1 || x.getMatrix(0).getNumberOfRows()!=1 || y.getMatrix(0).getNumberOfRows()!=1 || x.getMatrix(0).getNumberOfColumns()!=y.getMatrix(0).getNumberOfColumns())
			throw new RuntimeException("Probleme de format");
		Matrix mx=x.getMatrix(0);
		Matrix my=y.getMatrix(0);
		// Returns the squared Euclidean distance over the first nbDims coordinates, with no square
		// root: (0,0) and (3,4) give 25.
		float d2=0;
		for(int i=0;i<nbDims;i++){
			d2+=Math.pow((mx.getValue(0, i) - my.getValue(0, i)),2.);
		}
		return d2;
	}
	
	public void complete(Structure s){
		// detect sets the source scores first; these are then replaced by scores for unobserved
		// users.
		detect(s);
		SourceDetectStructure sds=(SourceDetectStructure)s;
		HashMap<String,Double> times=sds.getObsTimes();
		HashMap<String,Double> ss=sds.getSourcesScores();
		ArrayList<Entry<String, Double>> set=new ArrayList<Entry<String, Double>>(ss.entrySet());
		// Sorts with entryComp(-1) so that the two entries visited below are the first two in that
		// order.
		set.sort(new entryComp(-1));
		HashMap<String,Double> newss=new HashMap<String,Double>();
		if(allDists==null) allDists=new HashMap<String,Double>();
		// For each unobserved user, sums score(source) - dist(source point, user point) over the
		// first two sorted sources: scores 0.9 and 0.8 with distances 0.4 and 0.6 give 0.7.
		for(String u:zusers.keySet()){
			if(times.containsKey(u)) continue;
			double res=0;
			int i=0;
			for(Entry<String, Double> e:set){
				String source=e.getKey();
				if(!allDists.containsKey(source+";"+u)){
					allDists.put(source+";"+u,(double)dist(source, u));
				}
				double d=allDists.get(source+";"+u);
				res+=ss.get(source)-d;
				// Breaks after the second entry: i is 0 then 1 when tested.
				if(i++>=1) break;
			}
			newss.put(u, res);
		}
		sds.setSourcesScores(newss);
	}

	@Override
	public void detect(Structure s) {
		if(completeMode){
			// Switched off so the detect call inside complete takes the normal path instead of
			// recursing, then restored.
			completeMode=false;
			complete(s);
			completeMode=true;
			return;
		}
		if(wsdmMode){
			detectWsdm(s);
			return;
		}
		SourceDetectStructure sds=(SourceDetectStructure)s;
		HashMap<String,Double> times=sds.getObsTimes();
		double minTime=Double.MAX_VALUE;
		for(String u:times.keySet()) minTime=Math.min(minTime, times.get(u));
		Matrix mat=new CPUMatrix(1, nbDims, 0f);
		float norm=0;
		if(userSelects && userSelectsNormalize){
			for(String u:times.keySet()) if(zusers.containsKey(u))
				for(int i=0;i<nbDims;i++)
				norm+=readPars(wusers, zusers.size()).getMatrix(0).getValue(0, getUserId(u));
		}
		// Infected order follows the key set of times; orderLearn replaces it with users sorted by
		// entryComp(1) on their times.
		ArrayList<String> infected=new ArrayList<String>(times.keySet()); // doit avoir le meme size qu'au learn !!!
		if(orderLearn){
			ArrayList<Entry<String, Double>> t=new ArrayList<Entry<String, Double>>(times.entrySet());
			t.sort(new entryComp(1));
			infected.clear();
			for(Entry<String, Double> e:t) infected.add(e.getKey());
		}
		int n=0;
		// Users with no learned point are skipped and do not advance n.
		for(String u:infected) if(zusers.containsKey(u)){
			for(int i=0;i<nbDims;i++){
				// seqMode sums the points without dividing.
				if(seqMode) mat.setValue(0, i, mat.getValue(0, i) + readPars(zusers.get(u)).getMatrix(0).getValue(0, i));
				else if(userSelects){
					if(userSelectsNormalize) mat.setValue(0, i, 
							mat.getValue(0, i)+(
									readPars(zusers.get(u)).getMatrix(0).getValue(0, i)
									* readPars(wusers, zusers.size()).getMatrix(0).getValue(0, getUserId(u))*(1/norm))
							);						
					else
						mat.setValue(0, i, 
								mat.getValue(0, i)+(
										readPars(zusers.get(u)).getMatrix(0).getValue(0, i)
										* readPars(wusers, zusers.size()).getMatrix(0).getValue(0, getUserId(u)))
								);
				}
				else if(orderLearn){
					// Geometric weights f^n divided by (1 - f^N)/(1 - f), with N the number of
					// observed users: f=0.5, N=3 gives 0.571, 0.286, 0.143.
					mat.setValue(0, i, (float) (mat.getValue(0, i) + (readPars(zusers.get(u)).getMatrix(0).getValue(0, i)*Math.pow(orderLeanrDecFact, n)/((1-Math.pow(orderLeanrDecFact,infected.size()))/(1-orderLeanrDecFact)))));
				}
				else mat.setValue(0, i, (mat.getValue(0, i)*n + readPars(zusers.get(u)).getMatrix(0).getValue(0, i))/(n+1));
			}
			n++;
		}
		// With newUserSelect the barycenter comes from the graph itself, fed with the n kept
		// users' points and scalars; with no kept users it stays zero.
		if(newUserSelect){
			CPUParams pu=new CPUParams(n,nbDims);
			CPUParams pw=new CPUParams(n,1);
			for(String u:infected) if(zusers.containsKey(u)){
				pu.addParametersFrom(zusers.get(u));
				pw.addParametersFrom(newUsersW.get(u));
			}
			inputInfected.clearModules();
			inputInfected.addModule(pu);
			wInput.clearModules();
			wInput.addModule(pw);
			
			if(n!=0){
				seqComputeBary.forward(null);
				mat=seqComputeBary.getOutput().getMatrix(0);
			}
		}
		if(sds.getContent()!=null && withContent){
			Matrix m=new CPUMatrix(1, contentSize);
			// Feature ids are folded modulo contentSize and summed; with contentSize 5, id 7 lands
			// in column 2.
			for(Entry<Integer, Float> e:sds.getContent().entrySet()){
				float f=m.getValue(0, e.getKey()%contentSize);
				m.setValue(0, e.getKey()%contentSize, f+e.getValue());
			}
			linearContent.forward(new Tensor(m));
			m=linearContent.getOutput().getMatrix(0);
			for(int i=0;i<nbDims;i++){
				float f=mat.getValue(0, i);
				mat.setValue(0, i, f+m.getValue(0, i));
			}
		}
		Tensor bary=new Tensor(mat);
		HashMap<String,Double> sourcesScores=new HashMap<String,Double>();
		// Score is 1/(1 + squared distance), in (0,1]: distance 0 gives 1, distance 3 gives 0.25.
		if(allHiddenMode){
			// A loaded dual model scores only seen sources not among the observed users; otherwise
			// every unobserved user is scored, and outside allHiddenMode the fixed hid set is.
			if(pForceNonSourceAlreadyObservedSource==1 && dualPoint){
				for(String u:allreadySeenAsSources){
					if(!times.containsKey(u))
						sourcesScores.put(u,1./(1.+dist(readPars(dualPoint?zusersSources.get(u):zusers.get(u)), bary)));	
				}
			}else{
				for(String u:zusers.keySet()){
					if(times.containsKey(u)) continue;
					sourcesScores.put(u,1./(1.+dist(readPars(dualPoint?zusersSources.get(u):zusers.get(u)), bary)));	
				}				
			}
		}else{
			for(String hidden:hid) sourcesScores.put(hidden, 1./(1.+dist(readPars(dualPoint?zusersSources.get(hidden):zusers.get(hidden)), bary)));			
		}
		sds.setSourcesScores(sourcesScores);
	}
	
	private void detectWsdm(Structure s){
		SourceDetectStructure sds=(SourceDetectStructure)s;
		HashMap<String,Double> observed=sds.getObsTimes();
		HashMap<String,Double> scores=new HashMap<String,Double>();
		double totsco=0;
		// Each unobserved candidate gets the sum of squared distances from its source point to
		// every observed user's point.
		for(String u:zusersSources.keySet()){
			if(observed.containsKey(u)) continue;
			double sco=0;
			for(String v:observed.keySet())
				sco+=dist(readPars(dualPoint?zusersSources.get(u):zusers.get(u)), readPars(zusers.get(v)));
			scores.put(u, sco);
			totsco+=sco;
		}
		
		for(String u:scores.keySet()){
			double sco=scores.get(u);
			// Turns sums into (total - own)/total, so nearer candidates score higher: sums 1, 2, 3
			// give 5/6, 4/6, 3/6. A zero total gives every candidate 0.
			sco=totsco>0?(totsco-sco)/totsco:0;
			if(sco>1 || sco<0) throw new RuntimeException("Proba bad interval : "+sco);
			scores.put(u, sco);
		}
		sds.setSourcesScores(scores);
	}

	@Override
	public Set<String> getObsUsers() {
		// Returns a copy, so callers cannot change the model's observed set.
		return new HashSet<String>(this.obs);
	}
	
	@Override
	public Set<String> getHidUsers() {
		return new HashSet<String>(hid);
	}

	@Override
	public Parameters getUsedParams() {
		if(usedParamsMode){ 
			// Appends the content parameters on each call, since every triplet touches them.
			if(withContent) usedParams.addSubParamList(linearContent.getParamList());
			return usedParams;
		}
		return this.params;
	}

	@Override
	public void forward() {
		// Fresh list each pass; the forward methods below add only the parameters of the current
		// sample.
		usedParams=new Parameters();
		if(regressionMode){
			// First call after a regularisation pass runs a triplet, the next runs forwardRegul;
			// backward and getOutput read the same flag.
			regressionTicToc=!regressionTicToc;
			if(regressionTicToc) forwardNormal();
			else forwardRegul();
		}else if(!redo){
			if(senderReceiverRegul){
				// Starts with a normal pass because SRtictoc begins false, and the flip happens
				// after the pass.
				if(SRtictoc) forwardSR();
				else forwardNormal();
				SRtictoc=!SRtictoc;
			}else forwardNormal();
		}else forwardRedo();
	}
	
	/**
	 * Selects senderReceiverBatch random users and regularizes the distance between their two points
	 */
	private void forwardSR(){
		// Draws users with replacement until senderReceiverBatch distinct ones are found, so it
		// needs at least that many users or it never stops.
		HashSet<String> drawnUsers=new HashSet<String>();
		ArrayList<String> u=new ArrayList<String>(zusers.keySet());
		Random rng=new Random();
		String s;
		do{
			s=u.get(rng.nextInt(u.size()));
			drawnUsers.add(s);
		}while(drawnUsers.size()<senderReceiverBatch);
		inputSRregul1.clearModules(); inputSRregul2.clearModules();
		CPUParams p1=new CPUParams(senderReceiverBatch, nbDims);
		CPUParams p2=new CPUParams(senderReceiverBatch, nbDims);
		// Row order follows the HashSet, and both blocks are filled in the same loop, so row i of
		// p1 and p2 is the same user.
		for(String user:drawnUsers){
			p1.addParametersFrom(zusers.get(user));
			p2.addParametersFrom(zusersSources.get(user));
			usedParams.addSubParamList(zusers.get(user).getParamList());
			usedParams.addSubParamList(zusersSources.get(user).getParamList());
		}
		inputSRregul1.addModule(p1);
		inputSRregul2.addModule(p2);
		SeqSRregul.forward(null);
		System.out.println(SeqSRregul.getOutput().getMatrix(0).getValue(0, 0));
	}
	
	private void forwardRegul(){
		// The global output still holds the preceding triplet's loss, which is added to the
		// statistics here.
		if(nbIterCurrent>3) meanLoss+=global.getOutput().getMatrix(0).getValue(0, 0);
		if(nbIterCurrent>3) currentMeanLoss+=global.getOutput().getMatrix(0).getValue(0, 0);
		HashSet<String> u1=new HashSet<String>();
		HashSet<String> u2=new HashSet<String>();
		Random r=new Random();
		// Draws five distinct users, then five more outside the first set; needs at least ten
		// users to end.
		for(int i=0;i<5;i++){
			String u;
			do{
				u=zusers.keySet().toArray(new String[0])[r.nextInt(zusers.size())];
			}while(u1.contains(u));
			u1.add(u);
		}
		for(int i=0;i<5;i++){
			String u;
			do{
				u=zusers.keySet().toArray(new String[0])[r.nextInt(zusers.size())];
			}while(u1.contains(u) || u2.contains(u));
			u2.add(u);
		}
		inputRegul1.clearModules();
		inputRegul2.clearModules();
		CPUParams p1=new CPUParams(5, nbDims);
		CPUParams p2=new CPUParams(5, nbDims);
		inputRegul1.addModule(p1);
		inputRegul2.addModule(p2);
		for(String x:u1) {p1.addParametersFrom(zusers.get(x)); usedParams.addSubParamList(zusers.get(x).getParamList());}
		for(String x:u2) {p2.addParametersFrom(zusers.get(x)); usedParams.addSubParamList(zusers.get(x).getParamList());}
		regulGlobal.forward(null);
	}
	
	/**
	 * remove all cascades where no user is contaminated after time 1
	 */
	private void cleanTrainCascades(){
		// Iterates over a copy of the keys so removing entries does not disturb the loop.
		ArrayList<Integer> k=new ArrayList<Integer>(trainCascades.keySet());
		for(int i:k){
			PropagationStruct c=trainCascades.get(i);
			boolean remove=true;
			for(String u:c.getInfectionTimes().keySet()){
				if(c.getInfectionTimes().get(u)>1){
					remove=false;
					break;
				}
			}
			if(remove) trainCascades.remove(i);
		}
	}
	
	public void forwardWsdm(){
		nbIterCurrent++;
		// Adds the previous iteration's loss; on the first call no output exists yet.
		if(nbIterCurrent>1) meanLoss+=global.getOutput().getMatrix(0).getValue(0, 0);
		if(nbIterCurrent>1) currentMeanLoss+=global.getOutput().getMatrix(0).getValue(0, 0);
		// Every 5000 calls logs the overall mean and the mean of the last 5000, then resets the
		// window; an evaluation runs every 2,500,000 calls.
		if(nbIterCurrent%5000==0){
			plog.print((meanLoss/nbIterCurrent)+"\t"+(currentMeanLoss/5000));
			plog.println(nbIterCurrent%(wsdmMode?2500000:500000)==0?"\t"+ev.runOnLoadedCascades(trainCascades, 200):"");
			currentMeanLoss=0;
			// Every 250,000 calls saves a snapshot under temp/; finally restores model_file even
			// if save fails.
			if(nbIterCurrent%250000==0){
				String m=model_file;
				try {
					model_file="temp/"+model_file+"."+nbIterCurrent;
					save();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					model_file=m;
				}
				
			}
		}
		Random r=new Random();
		PropagationStruct c;
		ArrayList<Integer> k=new ArrayList<Integer>(trainCascades.keySet());
		// Rejects cascades that infect every user, leaving no negative, and cascades with fewer
		// than two infections.
		do{
			c = trainCascades.get(k.get(r.nextInt(k.size())));
		}while(c.getInfectionTimes().size()==zusers.size() || c.getInfections().size()<2);
		
		//select une draw
		String sourceUser;
		if(allSources) sourceUser=selectSource(c);
		else sourceUser=c.getArrayInit().get(0);
		CPUParams zsource=dualPoint?zusersSources.get(sourceUser):zusers.get(sourceUser);
		allreadySeenAsSources.add(sourceUser);
		
		//select un infecte
		String infectedUser="";
		ArrayList<String> arrayCont=new ArrayList<String>(c.getArrayContamined());
		if(wsdmMode){
			// The infected user is drawn among contaminated users strictly later than the source;
			// the cascade must hold one or the loop never ends.
			arrayCont.remove(sourceUser);
			do{
				infectedUser=arrayCont.get(r.nextInt(arrayCont.size()));
			}while(c.getInfectionTimes().get(infectedUser)<=c.getInfectionTimes().get(sourceUser));
		}
		
		//selectionne un NEGATIF
		String notInfectedUser="";
		// Negative must be neither the source nor contaminated; with fasterWsdm, triplets
		// checkTriplet accepts are redrawn, at most zusers.size() times.
		int i=zusers.size();
		do{
			notInfectedUser=zusers.keySet().toArray(new String[0])[r.nextInt(zusers.size())];
			i--;
		}while((
				notInfectedUser.compareTo(sourceUser)==0 
				|| c.getArrayContamined().contains(notInfectedUser))
				|| (fasterWsdm && checkTriplet(sourceUser, infectedUser, notInfectedUser) && i>0));
		
		inputSource.clearModules();
		inputNotSource.clearModules();
		inputInfected.clearModules();
		inputInfectedBis.clearModules();
		
		// A wsdm triplet always carries exactly one infected user.
		int nbUinf=1;
		arrayCont.clear(); arrayCont.add(infectedUser);
		
		CPUParams zNotsource=dualPoint?zusersSources.get(notInfectedUser):zusers.get(notInfectedUser);
		
		ArrayList<Float> w=new ArrayList<Float>(nbUinf);
		
		CPUParams ParInputSource=new CPUParams(1, nbDims);
		ParInputSource.addParametersFrom(zsource);
		inputSource.addModule(ParInputSource);
		
		CPUParams ParInputNotSource=new CPUParams(1, nbDims);
		if(!regressionMode) ParInputNotSource.addParametersFrom(zNotsource);
		inputNotSource.addModule(ParInputNotSource);
		
		CPUParams ParInfected=new CPUParams(nbUinf, nbDims);
		CPUParams ParInfectedBis=new CPUParams(nbUinf, nbDims);
		
		ArrayList<Integer> cols=new ArrayList<Integer>();
		int currentWid=0;
		
		// Same filters as forwardNormal: unobserved users only when allHiddenMode or
		// casComplLearn, and only users infected after the source unless time order is ignored.
		for(String u:arrayCont){
			if(!(allHiddenMode || obs.contains(u) || casComplLearn)) continue;
			if(c.getInfectionTimes().get(u)<=c.getInfectionTimes().get(sourceUser) && !nonTemporalLearn && !casComplLearn) continue;
			if(u==sourceUser && !casComplLearn) continue;
			ParInfected.addParametersFrom( zusers.get(u));
			ParInfectedBis.addParametersFrom( zusers.get(u));
			
			cols.add(getUserId(u));
			
			w.add((float)Math.pow(orderLeanrDecFact,currentWid));
			currentWid++;
		}
		
		inputInfected.addModule(ParInfected);
		inputInfectedBis.addModule(ParInfectedBis);
		
		if(usedParamsMode){ 
			usedParams.addSubParamList(ParInputSource.getParamList());
			usedParams.addSubParamList(ParInputNotSource.getParamList());
			usedParams.addSubParamList(inputInfected.getParamList());
			usedParams.addSubParamList(inputInfectedBis.getParamList());
			if(userSelects){ 
				usedParams.addSubParamList(wusers.getParamList());
			}
		}
		
		global.forward(null);
		// Refreshes the cached distances of the three users just used.
		if(fasterWsdm) recomputeDists(sourceUser, infectedUser, notInfectedUser);
	}
	
	private boolean checkTriplet(String sourceUser, String infectedUser, String notSourceUser){
		if(!fasterWsdm) return false;
		// True when the cached source-to-infected distance plus the margin is below the cached
		// infected-to-negative distance.
		if(  allDistsLearnWsdm.get(sourceUser+";"+infectedUser) + HINGEMARGIN < allDistsLearnWsdm.get(infectedUser+";"+notSourceUser)) return true;
		// Also true at random with probability 1/|users|.
		if(Math.random()<1./zusers.size()) return true;
		return false;
	}
	
	public void forwardNormal(){
		if(wsdmMode){ 
			if(withContent) throw new RuntimeException("Not Implemented");
			forwardWsdm();
			return;
		}
		nbIterCurrent++;
		// Adds the previous iteration's loss, plus the sender-receiver loss when that mode is on.
		if(nbIterCurrent>1){
			meanLoss+=global.getOutput().getMatrix(0).getValue(0, 0);
			currentMeanLoss+=global.getOutput().getMatrix(0).getValue(0, 0);
			if(senderReceiverRegul){
				meanLoss+=SeqSRregul.getOutput().getMatrix(0).getValue(0, 0);
				currentMeanLoss+=SeqSRregul.getOutput().getMatrix(0).getValue(0, 0);
			}
		}
		if(nbIterCurrent%5000==0){
			plog.print((meanLoss/nbIterCurrent)+"\t"+(currentMeanLoss/5000));
			plog.println(nbIterCurrent%(wsdmMode?10000000:500000)==0?"\t"+ev.runOnLoadedCascades(trainCascades, 200):"");
			currentMeanLoss=0;
			// Every 200,000 calls saves a snapshot under temp/ and restores model_file afterwards.
			if(nbIterCurrent%200000==0){
				String m=model_file;
				try {
					model_file="temp/"+model_file+"."+nbIterCurrent;
					save();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					model_file=m;
				}		
			}
		}
		Random r=new Random();
		PropagationStruct c;
		ArrayList<Integer> k=new ArrayList<Integer>(trainCascades.keySet());
		// In allHiddenMode, cascades infecting everyone or fewer than two users are redrawn;
		// otherwise only cascades whose initial user is hidden are kept, and one must exist.
		if(allHiddenMode) do{
			c = trainCascades.get(k.get(r.nextInt(k.size())));
		}while(c.getInfectionTimes().size()==zusers.size() || c.getInfections().size()<2);
		else do{
			c = trainCascades.get(k.get(r.nextInt(k.size())));
		}while(!hid.contains(c.getArrayInit().get(0)));
		//select une draw
		String sourceUser;
		// nonTemporalLearn and casComplLearn draw the source uniformly from the cascade;
		// allSources avoids users at the latest infection time; otherwise the initial user is the
		// source.
		if(allSources || nonTemporalLearn || casComplLearn){
			if(nonTemporalLearn) sourceUser=selectAnySource(c);
			else if(casComplLearn) sourceUser=selectAnySource(c);
			else sourceUser=selectSource(c);
		}
		else sourceUser=c.getArrayInit().get(0);
		CPUParams zsource=dualPoint?zusersSources.get(sourceUser):zusers.get(sourceUser);
		allreadySeenAsSources.add(sourceUser);
		
		//selectionne un NEGATIF
		String notSourceUser="";
		// In regression mode no negative is drawn and its input stays empty.
		if(!regressionMode){
			if(allHiddenMode){
				if(casComplLearn){
					if(!complTmpMode){
						do{
							// Negative is any user outside the cascade.
							notSourceUser=zusers.keySet().toArray(new String[0])[r.nextInt(zusers.size())];
						}while(
								notSourceUser.compareTo(sourceUser)==0 
								|| c.getArrayContamined().contains(notSourceUser));
					}else{
						do{
							// Half the draws come from the cascade; a contaminated negative is
							// kept only if infected strictly after the source.
							if(Math.random()<.5){
								notSourceUser=c.getArrayContamined().get(r.nextInt(c.getArrayContamined().size()));
							}else{
								notSourceUser=zusers.keySet().toArray(new String[0])[r.nextInt(zusers.size())];
							}
						}while(
								notSourceUser.compareTo(sourceUser)==0 
								||
									(c.getArrayContamined().contains(notSourceUser) && c.getInfectionTimes().get(sourceUser) 
									>= c.getInfectionTimes().get(notSourceUser)));
					}
				}
				else if(notSourceIsUserAfter){
					// Negative is another contaminated user of the same cascade.
					if(pForceNonSourceAlreadyObservedSource>0) throw new RuntimeException("Not Implemented");
					do{
						notSourceUser=c.getArrayContamined().get(r.nextInt(c.getArrayContamined().size()));
					}while(notSourceUser.compareTo(sourceUser)==0);
				}else{ 
					do{
						// Once more than ten sources are seen, a dual model draws the negative
						// among them with probability pForceNonSourceAlreadyObservedSource, else
						// from all users; sources and contaminated users are redrawn.
						if(pForceNonSourceAlreadyObservedSource>0 && dualPoint && allreadySeenAsSources.size()>10 && Math.random()<pForceNonSourceAlreadyObservedSource){
							notSourceUser=allreadySeenAsSources.toArray(new String[0])[r.nextInt(allreadySeenAsSources.size())];
						}
						else
							notSourceUser=zusers.keySet().toArray(new String[0])[r.nextInt(zusers.size())];
					}while(notSourceUser.compareTo(sourceUser)==0 
							|| c.getArrayContamined().contains(notSourceUser));
				}
			}else{
				// Outside allHiddenMode negatives come from the hidden set, excluding the source.
				do{
					notSourceUser=hid.toArray(new String[0])[r.nextInt(hid.size())];
				}while(notSourceUser.compareTo(sourceUser)==0);				
			}
			
		}
		CPUParams zNotsource=dualPoint?zusersSources.get(notSourceUser):zusers.get(notSourceUser);
		
		inputSource.clearModules();
		inputNotSource.clearModules();
		inputInfected.clearModules();
		inputInfectedBis.clearModules();
		if(newUserSelect){
			wInput.clearModules();
			wInputBis.clearModules();
		}
		
		// First pass only counts the kept infected users to size the matrices; the second pass
		// below must apply the same three filters.
		int nbUinf=0;
		ArrayList<String> arrayCont=new ArrayList<String>(c.getArrayContamined());
		if(wsdmMode){
			arrayCont.remove(sourceUser);
			String u;
			do{
				u=arrayCont.get(r.nextInt(arrayCont.size()));
			}while(c.getInfectionTimes().get(u)<=c.getInfectionTimes().get(sourceUser));
			arrayCont.clear();
			arrayCont.add(u);
		}
		for(String u:arrayCont){
			if(!(allHiddenMode || obs.contains(u) || casComplLearn)) continue;
			if(c.getInfectionTimes().get(u)<=c.getInfectionTimes().get(sourceUser) && !nonTemporalLearn && !casComplLearn) continue;
			if(u==sourceUser && !casComplLearn) continue;
			nbUinf++;
		}
		if(wsdmMode) nbUinf=1;
		
		ArrayList<Float> w=new ArrayList<Float>(nbUinf);
		
		CPUParams ParInputSource=new CPUParams(1, nbDims);
		ParInputSource.addParametersFrom(zsource);
		inputSource.addModule(ParInputSource);
		
		CPUParams ParInputNotSource=new CPUParams(1, nbDims);
		if(!regressionMode) ParInputNotSource.addParametersFrom(zNotsource);
		inputNotSource.addModule(ParInputNotSource);
		
		CPUParams ParInfected=new CPUParams(nbUinf, nbDims);
		CPUParams ParInfectedBis=new CPUParams(nbUinf, nbDims);
		CPUParams ParWinput=new CPUParams(nbUinf,1);
		CPUParams ParWinputBis=new CPUParams(nbUinf,1);
		
		ArrayList<Integer> cols=new ArrayList<Integer>();
		Long MaxTime=(long)0;

		// Reorders candidates by increasing infection time so the geometric weights follow
		// infection rank.
		if(orderLearn){
			ArrayList<Entry<String, Long>> t=new ArrayList<Entry<String, Long>>(c.getInfectionTimes().entrySet());
			t.sort(new entryCompLong(1));
			arrayCont.clear();	
			for(Entry<String, Long> e:t){
				arrayCont.add(e.getKey());
				MaxTime=Math.max(e.getValue(),MaxTime);
			}
		}
		
		int currentWid=0;

		
		for(String u:arrayCont){
			if(!(allHiddenMode || obs.contains(u) || casComplLearn)) continue;
			if(c.getInfectionTimes().get(u)<=c.getInfectionTimes().get(sourceUser) && !nonTemporalLearn && !casComplLearn) continue;
			if(u==sourceUser && !casComplLearn) continue;
			ParInfected.addParametersFrom( zusers.get(u));
			ParInfectedBis.addParametersFrom( zusers.get(u));
			if(newUserSelect){
				ParWinput.addParametersFrom(newUsersW.get(u));
				ParWinputBis.addParametersFrom(newUsersW.get(u));
			}
			cols.add(getUserId(u));
			
			// Weight f^k for the k-th kept user: f=0.75 gives 1, 0.75, 0.5625.
			w.add((float)Math.pow(orderLeanrDecFact,currentWid));
			currentWid++;
		}
		// The casts require CPUAverageRows, which construct uses outside wsdm mode.
		if(orderLearn){
			((CPUAverageRows)barycenterComputer).setWeights(w);
			((CPUAverageRows)barycenterComputerBis).setWeights(w);
		}
		
		inputInfected.addModule(ParInfected);
		inputInfectedBis.addModule(ParInfectedBis);
		if(newUserSelect){
			wInput.addModule(ParWinput);
			wInputBis.addModule(ParWinputBis);
		}
		// cols gives the wusers column of each kept user in row order, and the product dimensions
		// follow their count.
		if(userSelects){
			userSelectMod.setCols(cols);
			userSelectModbis.setCols(cols);
			userSelectionMatrixProd.setNbDims(cols.size());
			userSelectionMatrixProdbis.setNbDims(cols.size());
			if(userSelectsNormalize){ 
				userSelectNormalMod.setCols(cols);
				userSelectNormalModbis.setCols(cols);
				userSelectNormalizeInput.setModule(usersSelectNoramlizeSumIndex, new CPUAverageCols(cols.size(),2));
				userSelectNormalizeInputBis.setModule(usersSelectNoramlizeSumIndex, new CPUAverageCols(cols.size(),2));
			}
		}
		
		if(usedParamsMode){ 
			usedParams.addSubParamList(ParInputSource.getParamList());
			usedParams.addSubParamList(ParInputNotSource.getParamList());
			usedParams.addSubParamList(ParInfected.getParamList());
			usedParams.addSubParamList(ParInfectedBis.getParamList());
			if(userSelects){ 
				usedParams.addSubParamList(wusers.getParamList());
			}
			if(newUserSelect){
				usedParams.addSubParamList(ParWinput.getParamList());
				usedParams.addSubParamList(ParWinputBis.getParamList());
			}
		}
		
		if(withContent){
			CPUMatrix input=new CPUMatrix(1, contentSize);
			CPUMatrix inputbis=new CPUMatrix(1, contentSize);
			// Both content rows get the same folded values, one per barycenter branch.
			for(Entry<Integer, Float> e:c.getDiffusion().entrySet()){
				float f=input.getValue(0, e.getKey()%contentSize);
				input.setValue(0, e.getKey()%contentSize, f+e.getValue());
				inputbis.setValue(0, e.getKey()%contentSize, f+e.getValue());
			}
			lastInput=new Tensor(input, inputbis);
			global.forward(lastInput);
		}else global.forward(null);
		
		// A nonzero loss records the triplet; with probability probForce the next forward replays
		// it through forwardRedo.
		if(global.getOutput().getMatrix(0).getValue(0, 0)!=0){
			if(r.nextDouble()<probForce) redo =true;
			previousC=c;
			previousSource=sourceUser;
			previousNotSource=notSourceUser;
		}
	}
	
	private void forwardRedo(){
		// User selection is refused here because this path does not set the selected columns.
		if(userSelects) throw new RuntimeException("Not implemented version");
		nbIterCurrent++;
		
		if(nbIterCurrent>1) currentMeanLoss+=global.getOutput().getMatrix(0).getValue(0, 0);
		if(nbIterCurrent>1) meanLoss+=global.getOutput().getMatrix(0).getValue(0, 0);
		// Unlike forwardNormal, logs meanLoss/5000 and then resets meanLoss.
		if(nbIterCurrent%5000==0){
			plog.print(meanLoss/5000);
			plog.println("\t"+ev.runOnLoadedCascades(trainCascades, 200));
			meanLoss=0;
		}
		Random r=new Random();
		PropagationStruct c=previousC;
		
		//select une draw
		String sourceUser=previousSource;
		CPUParams zsource=dualPoint?zusersSources.get(sourceUser):zusers.get(sourceUser);
		
		//selectionne un NEGATIF
		String notSourceUser=previousNotSource;
		CPUParams zNotsource=dualPoint?zusersSources.get(notSourceUser):zusers.get(notSourceUser);
		
		//construct pars
		inputSource.clearModules();
		inputNotSource.clearModules();
		inputInfected.clearModules();
		inputInfectedBis.clearModules();
		
		int nbUinf=0;
		// Keeps only observed (or all, in allHiddenMode) users infected strictly after the source,
		// counting first to size the matrices.
		for(String u:c.getArrayContamined()){
			if(!(allHiddenMode || obs.contains(u))) continue;
			if(c.getInfectionTimes().get(u)<=c.getInfectionTimes().get(sourceUser)) continue;
			nbUinf++;
		}
		
		CPUParams ParInputSource=new CPUParams(1, nbDims);
		ParInputSource.addParametersFrom(zsource);
		inputSource.addModule(ParInputSource);
		
		CPUParams ParInputNotSource=new CPUParams(1, nbDims);
		if(!regressionMode) ParInputNotSource.addParametersFrom(zNotsource);
		inputNotSource.addModule(ParInputNotSource);
		
		CPUParams ParInfected=new CPUParams(nbUinf, nbDims);
		CPUParams ParInfectedBis=new CPUParams(nbUinf, nbDims);
		
		for(String u:c.getArrayContamined()){
			if(!(allHiddenMode || obs.contains(u))) continue;
			if(c.getInfectionTimes().get(u)<=c.getInfectionTimes().get(sourceUser)) continue;
			ParInfected.addParametersFrom( zusers.get(u));
			ParInfectedBis.addParametersFrom( zusers.get(u));
		}
		
		inputInfected.addModule(ParInfected);
		inputInfectedBis.addModule(ParInfectedBis);
		
		usedParams.addSubParamList(ParInputSource.getParamList());
		usedParams.addSubParamList(ParInputNotSource.getParamList());
		usedParams.addSubParamList(inputInfected.getParamList());
		usedParams.addSubParamList(inputInfectedBis.getParamList());

		global.forward(null);
		
		// Replays continue only while the loss stays positive and the draw falls at or under
		// probForce. A zero loss or a draw above probForce returns to normal sampling.
		if(global.getOutput().getMatrix(0).getValue(0, 0)<=0 || r.nextDouble()>probForce) redo =false;
	}

	private String selectSource(PropagationStruct c){
		Random r=new Random();
		HashMap<String,Long> x=c.getInfectionTimes();
		// Finds the latest infection time; a source is drawn until its time differs from it: times
		// a=0, b=1, c=1 leave only a.
		double max=0;
		for(String s:x.keySet()) max=Math.max(max,x.get(s));
		ArrayList<String> cont=c.getArrayContamined();
		// Appends the initial user to the cascade's own list when absent; if every user shares the
		// latest time, the loop never ends.
		if(!cont.contains(c.getArrayInit().get(0))) cont.add(c.getArrayInit().get(0));
		String source;
		do{
			source=cont.get(r.nextInt(cont.size()));
		}while(x.get(source)==max);
		return source;
	}
	
	private String selectAnySource(PropagationStruct c){
		Random r=new Random();
		HashMap<String,Long> x=c.getInfectionTimes();
		// Works on a copy and draws uniformly from contaminated users plus the initial user.
		ArrayList<String> cont=new ArrayList<String>(c.getArrayContamined());
		if(!cont.contains(c.getArrayInit().get(0))) cont.add(c.getArrayInit().get(0));
		String source=cont.get(r.nextInt(cont.size()));
		return source;
	}

	@Override
	public void backward() {
		// Mirrors the flags set by forward: regularisation or sender-receiver graphs when they ran
		// last, else the triplet graph.
		if(regressionMode && !regressionTicToc) 
			regulGlobal.backward(null);
		else if(!regressionMode && senderReceiverRegul && !SRtictoc)
			SeqSRregul.backward(null);
		else if(global.getOutput().getMatrix(0).getValue(0, 0)!=0){
			// Content mode passes the same input tensor used in forward.
			if(withContent) global.backward(lastInput);
			else global.backward(null);
		}
	}

	@Override
	public Tensor getOutput() {
		// After a regularisation pass the reported loss is regulGlobal's.
		if(regressionMode && !regressionTicToc) return regulGlobal.getOutput();
		return global.getOutput();
	}
	
	public static void main(String[] args) throws IOException{
		/*
		 * init arguments
		 */
		String DB="tinySimon100";
		String U="users_1";
		String C="cascades_1";
		int nbDims=2;
		boolean dualPoint=true;
		boolean useContent=false;
		int contentSize=2;
		boolean allHiddenMode=true;
		boolean notSourceIsUserAfter=false;
		boolean allSources=false;
		double probForceRedo=0;
		boolean noMargin=false;
		boolean seqmode=false;
		boolean regressionMode=false;
		double lambda=0; //for regul mode
		boolean newUS=false;
		double initLine=0.05;
		double decFactor=1;
		int intNbMaxIter=50000;
		boolean userSelectMode = false;
		double userSelectLambda = .1;
		boolean userSelectNormalize=false;
		boolean notTemporelLearn=false;
		double orderLearnDecFactor=1;
		boolean casComplLearn=false;
		boolean complTmpMode=false;
		boolean wsdmMODE=false;
		boolean continueFromModel=false;
		float sdrregul=0.01f;
		
		String mf="";
		Env.setVerbose(1);
		
		
		// With arguments, db, u, c, allHidden, afterUser, allSources, rMode, dP, nD, nI, line, pR,
		// dF and lambda are read unconditionally, so a missing numeric key makes parsing throw.
		if(args.length>0){
			useContent=false;
			HashMap<String, String> hargs=ArgsParser.parseArgs(args);
			DB=hargs.get("db"); 
			U=hargs.get("u"); 
			C=hargs.get("c"); 
			allHiddenMode=Boolean.parseBoolean(hargs.get("allHidden")); 
			notSourceIsUserAfter=Boolean.parseBoolean(hargs.get("afterUser")); 
			allSources=Boolean.parseBoolean(hargs.get("allSources")); 
			regressionMode=Boolean.parseBoolean(hargs.get("rMode")); 
			dualPoint=Boolean.parseBoolean(hargs.get("dP")); 
			nbDims=Integer.parseInt(hargs.get("nD")); 
			intNbMaxIter=Integer.parseInt(hargs.get("nI")); 
			initLine=Double.parseDouble(hargs.get("line")); 
			probForceRedo=Double.parseDouble(hargs.get("pR")); 
			decFactor=Double.parseDouble(hargs.get("dF")); 
			lambda=Double.parseDouble(hargs.get("lambda")); 
			if(hargs.containsKey("mf")) mf=hargs.get("mf");
			if(hargs.containsKey("seq")) seqmode=Boolean.parseBoolean(hargs.get("seq"));
			if(hargs.containsKey("userSelectMode")) userSelectMode=Boolean.parseBoolean(hargs.get("userSelectMode"));
			if(hargs.containsKey("userSelectLambda")) userSelectLambda=Double.parseDouble(hargs.get("userSelectLambda"));
			if(hargs.containsKey("nonTemporalLearn")) notTemporelLearn=Boolean.parseBoolean(hargs.get("nonTemporalLearn"));
			if(hargs.containsKey("orderLearnDecFact")) orderLearnDecFactor=Float.parseFloat(hargs.get("orderLearnDecFact"));
			if(hargs.containsKey("casComplLearn")) casComplLearn=Boolean.parseBoolean(hargs.get("casComplLearn"));
			if(hargs.containsKey("complTmpMode")) complTmpMode=Boolean.parseBoolean(hargs.get("complTmpMode"));
			if(hargs.containsKey("wsdmMode")) wsdmMODE=Boolean.parseBoolean(hargs.get("wsdmMode"));
			if(hargs.containsKey("continue")) continueFromModel=Boolean.parseBoolean(hargs.get("continue"));
			if(hargs.containsKey("content")) useContent=Boolean.parseBoolean(hargs.get("content"));
			if(hargs.containsKey("contentSize")) contentSize=Integer.parseInt(hargs.get("contentSize"));
			if(hargs.containsKey("newUS")) newUS=Boolean.parseBoolean(hargs.get("newUS"));
			if(hargs.containsKey("sdregulLambda")) sdrregul=Float.parseFloat(hargs.get("sdregulLambda"));
		}
		
		/*
		 * load datas
		 */
		PropagationStructLoader ploader=new PropagationStructLoader(DB, C, 1,1,-1, 1,300000);
		HashSet<String> obs=new HashSet<String>();
		HashSet<String> hid=new HashSet<String>();
		User.reinitUsers();
		User.loadUsersFrom(DB, U);
		int totreussi=0;
		int totrate=0;
		int nbU=0;
		// Same split as the other mains: even-length names are observed and odd-length names are
		// hidden. Outside allHiddenMode, training draws its cascades and negatives from hid.
		for(String u:User.users.keySet()){
			if(u.length()%2==0) obs.add(u);
			else hid.add(u);
			nbU++;
		}
		// With continue and no file given, rebuilds the file name a run with the same settings
		// saves to, so load reads that model.
		if(continueFromModel && mf == "") mf="sourceDetectModels/"+(wsdmMODE?"wsdm":"bary")+"model"+DB+C+(allHiddenMode?"_allHidTru":"")+(notSourceIsUserAfter?"_noSourceAftrT":"")+"_allSource"+allSources+"_pFLearn"+probForceRedo+(regressionMode?"_regModeT_lambda"+lambda:"")+"+_dP"+dualPoint+"_seq"+seqmode+"_usSlctMode"+userSelectMode+"_usSlctL"+userSelectLambda+"usSlctNorm"+userSelectNormalize+(notTemporelLearn?"_nonTlearnT":"")+(useContent?"_content":"")+(newUS?"_newUS":"")+"_compl"+casComplLearn+"_complT"+complTmpMode+(sdrregul!=0f?"_sdregul="+sdrregul:"")+"_nbDim"+nbDims;
		BarySourceDetect bc;
		// Fresh model saved under a name encoding every setting.
		if(mf == "") bc=new BarySourceDetect(nbDims, allHiddenMode, notSourceIsUserAfter, allSources, regressionMode, lambda, obs, hid, initLine, decFactor, probForceRedo,dualPoint, seqmode, userSelectMode,userSelectLambda, useContent,contentSize, "sourceDetectModels/"+(wsdmMODE?"wsdm":"bary")+"model"+DB+C+(allHiddenMode?"_allHidTru":"")+(notSourceIsUserAfter?"_noSourceAftrT":"")+"_allSource"+allSources+"_pFLearn"+probForceRedo+(regressionMode?"_regModeT_lambda"+lambda:"")+"+_dP"+dualPoint+"_seq"+seqmode+"_usSlctMode"+userSelectMode+"_usSlctL"+userSelectLambda+"usSlctNorm"+userSelectNormalize+(notTemporelLearn?"_nonTlearnT":"")+(useContent?"_content":"")+(newUS?"_newUS":"")+"_compl"+casComplLearn+"_complT"+complTmpMode+(sdrregul!=0f?"_sdregul="+sdrregul:"")+"_nbDim"+nbDims);
		else{ 
			bc=new BarySourceDetect(nbDims, allHiddenMode, notSourceIsUserAfter, allSources, regressionMode, lambda, obs, hid, initLine, decFactor, probForceRedo,dualPoint, seqmode, userSelectMode,userSelectLambda, useContent,contentSize, mf);
			bc.load();
		}
		
		// These run after load, so they replace the orderLearn, orderLeanrDecFact, wsdmMode and
		// newUserSelect values read from the file.
		bc.nonTemporalLearn=notTemporelLearn;
		bc.orderLearn=orderLearnDecFactor<1;
		bc.orderLeanrDecFact=(float)orderLearnDecFactor;
		bc.casComplLearn=casComplLearn;
		bc.complTmpMode=complTmpMode;
		bc.wsdmMode=wsdmMODE;
		bc.newUserSelect=newUS;
		// Sender-receiver regularisation needs two points per user, so it is enabled only with
		// dualPoint.
		bc.senderReceiverRegul=sdrregul!=0f && bc.dualPoint;
		bc.senderReceiverLambda=sdrregul;
		
		Long a=System.currentTimeMillis();
		if(noMargin) bc.HINGEMARGIN=0;
		bc.learn(ploader, intNbMaxIter);
		
		try {
			bc.save();
		} catch (IOException e1) {
			e1.printStackTrace();
		}		

		// Evaluates the trained model with top-1 accuracy and mean rank over up to 1000 cascades.
		ArrayList<Measure> m=new ArrayList<Measure>();
		m.add(new TopKmeasure(1));
		m.add(new MeanRank());
		ArrayList<SourceDetectInterface> mods=new ArrayList<SourceDetectInterface>();
		mods.add(bc);
		EvalSourceDetectModel ev=new EvalSourceDetectModel(mods, obs, m, "tmp", allHiddenMode, DB, C,1, 1000 ,true);

		try {
			ev.run();
		} catch (IOException e) {
			e.printStackTrace();
		}

		System.out.println(hid.size());
		System.out.println(System.currentTimeMillis()-a);
		
		// Prints the points only for small user sets.
		if(bc.zusers.size()<100){
			for(String s:bc.zusers.keySet()){
				System.out.println(bc.readPars(bc.zusers.get(s)));
				System.out.println(bc.zusersSources.get(s));			
			}
			if(bc.userSelects){ 
				System.out.println(bc.wusers.getParameters().getMatrix(0));
				System.out.println(bc.userId);
			}
		}
	}
	
	private Tensor readPars(CPUParams cpu, int n){
		// Copies the first n parameter values into a 1 x n row; n=3 over values 4, 5, 6 gives [4 5
		// 6].
		CPUMatrix m=new CPUMatrix(1, n);
		Parameters paramlist=cpu.getParamList();
		for(int i=0;i<n;i++){
			m.setValue(0, i, paramlist.get(i).getVal());
		}
		return new Tensor(m);
	}
	
	private Tensor readPars(CPUParams cpu){
		return readPars(cpu, nbDims);
	}
	
	@Override
	public String toString(){
		// Builds a short label such as "bsc50_dp", plus the selected-user count in user-selection
		// mode.
		return "bsc"+nbDims+(dualPoint?"_dp":"")+(userSelects?getSelectedUsersSize()+"su":"");
	}

	@Override
	public String getmodelfile() {
		return model_file;
	}
	
	/**
	 * Optimization for WSDM
	 */
	public void computeAllDists(){
		if(!wsdmMode) throw new RuntimeException("Faut pas faire un compute all dist si on est pas en mode wsdm");
		allDistsLearnWsdm=new HashMap<String,Float>();
		// Fills every pair: the key u;v stores the distance from u's source point to v's point, so
		// the map holds |users|^2 entries.
		for(String u:dualPoint?zusersSources.keySet():zusers.keySet())
			for(String v:zusers.keySet()){
				allDistsLearnWsdm.put(u+";"+v, dist(readPars(dualPoint?zusersSources.get(u):zusers.get(u)), readPars(zusers.get(v))));
			}
	}
	
	public float dist(String x, String y){
		// Not symmetric with dualPoint: x contributes its source point and y its receiver point.
		return dist(readPars(dualPoint?zusersSources.get(x):zusers.get(x)), readPars(zusers.get(y)));
	}
	
	public void recomputeDists(String x, String y, String z){
		if(!wsdmMode) throw new RuntimeException("Faut pas faire un recomputedist si on est pas en mode wsdm");
		allDistsLearnWsdm.put(x+";"+y, dist(x, y));
		allDistsLearnWsdm.put(x+";"+z, dist(x, z));
		// With dualPoint, y;z is left unchanged since y's source point was not the one used in
		// training.
		if(!dualPoint) allDistsLearnWsdm.put(y+";"+z, dist(y, z));
	}

}
