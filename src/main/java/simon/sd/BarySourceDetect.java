/*
 * Learns one vector per user, plus a second "source" vector per user when dualPoint is set, so
 * that a cascade's source lies closer than other users to the barycenter of the users infected
 * after it. Training happens through the mlp module graph built by construct. On each optimizer
 * step, forward picks a cascade, a source and a non-source, refills the input holders with their
 * parameter rows, and compares the two squared distances through a hinge loss; backward follows
 * the same branch that forward chose. detect computes the barycenter of a structure's observed
 * users directly from the stored vectors and scores candidates by 1/(1 + squared distance). A
 * model is either built fresh by learn or restored by load, which reads the text format written by
 * save. Either way construct must run after the parameters it references exist.
 */
package simon.sd;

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

/**
 * Extends MLPModel, which supplies the fields params, global, model_file and loaded that every
 * method here reads or assigns. Those fields are not declared in this class.
 */
public class BarySourceDetect extends MLPModel implements SourceDetectInterface
{
	/**
	 * The length of every user vector and source vector. load overwrites it from the file header
	 * before construct runs.
	 */
	int nbDims;
	/* on apprend les parametres utilises dans la detection des cascades*/
	boolean allHiddenMode;
	/* on force les utilisateurs a regarder les personnes "apres", et pas un sommet ramdom*/
	boolean notSourceIsUserAfter;
	/*force une cricon sur tous les utilisateurs a apprendre*/
	boolean allSources;
	/*s'il y a un double vecteur par user*/
	boolean dualPoint;
	/*Le modele a un second mode : on a un poid associe a chaque user, et on somme les zi en fonction des wi*/
	boolean userSelects = false;
	/*lambda de la russite, au lieu de forcer wi =1*/
	double lambdaUserSelects = 0.1;
	
	/**
	 * When set together with userSelects, the weighted sum of infected vectors is divided by the
	 * sum of the selected weights. construct does this with CPUAverageCols, and detect does it by
	 * dividing by its own running norm.
	 */
	boolean userSelectsNormalize = false;
	
	/* activation du mode regularisation sender receiver (donc deux modules a entrainer +  un sequenceur a alon*/
	boolean senderReceiverRegul = false;
	/* poids de la regularisation sender receiver*/
	float senderReceiverLambda = 0;
	/* combien de "triplets" on prend en tete*/
	int senderReceiverBatch = 5;
	/**
	 * These modules are built only when senderReceiverRegul is set. The two inputs receive the
	 * same sampled users' ordinary vectors and source vectors, and SeqSRregul turns each pair into
	 * a squared L2 distance scaled by senderReceiverLambda.
	 */
	SequentialModule inputSRregul1, inputSRregul2, SeqSRregul;
	/*etat de regularisation sender reiceiver (flag non restitue au chargement)*/
	boolean SRtictoc = false;

	/*version particulière avec un W differend pour chaque personne du moment*/
	boolean newUserSelect = false;
	/**
	 * Holds one scalar weight per user. In newUserSelect mode the weights of the current infected
	 * users go through CPUSoftMax and then multiply those users' vectors term by term. The map is
	 * filled by learn for fresh models and by load from the endNewUsersSelect section.
	 */
	HashMap<String, CPUParams> newUsersW = new HashMap<String, CPUParams>();
	/**
	 * These holders are created once and only cleared and refilled afterwards, so the
	 * newUserSelect branches that construct wires in keep pointing at the same objects across
	 * calls.
	 */
	SequentialModule wInput = new SequentialModule();
	SequentialModule wInputBis = new SequentialModule();
	/**
	 * When this is not null, detect keeps only the infected users found in this set.
	 * selectNewUsersToMonitor fills it.
	 */
	public HashSet<String> monitoredNewUS = null;
	
	
	
	
	/* version badass ou on assume que l'ordre temporel n'a aucune importance , pour l'apprentissage*/
	boolean nonTemporalLearn = false;
	/*version badass de la precedente, qui prend en compte les deux, mais le tps est decalé du nb de personne, et reprend l'ordre*/
	boolean orderLearn = false;
	/*Et cette fonction determine un parametre de decremantation pour la fonction d'apprentissage de l'ordre*/
	float orderLeanrDecFact = 0.75f;
	boolean orderLearnTimeRatio = false;
	/*meme chose qu'avant mais on apprend aussi ceux qui n'ont pas été vraiment appris (dans l'ordre temporel s'entend)*/
	boolean casComplLearn = false;
	/* et on ajoute la temporalité selon la difference de tps entre les deux au lieu d'être constant*/
	boolean complTmpMode = false; 

	/**
	 * When set, a CPUSparseLinear projection of the cascade's content vector, of size contentSize,
	 * is added to the barycenter in both training and detect.
	 */
	boolean withContent = false;
	CPUSparseLinear linearContent;
	private int contentSize;
	/**
	 * Holds the two-matrix content tensor of the last forwardNormal, kept so that backward feeds
	 * global the same input it was run on.
	 */
	private Tensor lastInput;
	
	
	/*Cas particulier en changeant le parametre hinge par une regulation generale sur le barycentre
	 * le modele est ring de nouveau la hinge et la regul sont alternees*/
	boolean regressionMode;
	/* etat interne, inverseur pour la regul*/
	boolean regressionTicToc = false;
	/*lambda de la regularisation*/
	double regressionRegulLambda;
	
	
	/*mode fonctionnant au level des cascades plutot que de la source*/
	public boolean completeMode = false;
	
	/*version très basiques sans score auquel cas les mécanismes sont changés et on suit vaguement mnp quand meme*/
	public boolean wsdmMode = false;
	

	/**
	 * Counts training iterations and drives the log and checkpoint schedule. meanLoss sums every
	 * logged loss since the start, and forwardNormal divides it by this count.
	 */
	int nbIterCurrent = 0;
	double meanLoss = 0;
	/**
	 * Maps each user name to its 1×nbDims parameter row. zusersSources holds the separate source
	 * rows and exists only when dualPoint is set.
	 */
	public HashMap<String, CPUParams> zusers, zusersSources;
	/**
	 * A single row of zusers.size() weights. Column i belongs to the user at index i of userId.
	 */
	CPUParams wusers;
	/**
	 * Maps a wusers column to its user name. getUserId appends names in first-seen order, and load
	 * rebuilds the list from the saved file.
	 */
	ArrayList<String> userId = new ArrayList<String>();
	/**
	 * Users drawn as sources during training, seeded from cascade initiators, or, after load,
	 * those whose source vector has a nonzero coordinate. In dual-point mode with
	 * pForceNonSourceAlreadyObservedSource at 1, detect only scores users in this set.
	 */
	public HashSet<String> allreadySeenAsSources;

	/**
	 * Rebuilt empty by every forward call and filled with the parameter lists the current triple
	 * touches. getUsedParams returns it in place of the full params while usedParamsMode is true.
	 */
	Parameters usedParams;
	private boolean usedParamsMode = true;
	/**
	 * These are input holders that each forward clears and refills with fresh CPUParams rows. The
	 * module graph built by construct keeps pointing at the holders themselves.
	 */
	private SequentialModule inputSource,inputNotSource,inputInfected;
	/**
	 * In wsdmMode this becomes a CPUSum instead of a CPUAverageRows. The wsdm training path feeds
	 * it a single infected user, so its output is that user's vector.
	 */
	private Module barycenterComputer;
	/**
	 * Used only in regressionMode. Two groups of five random users are compared pairwise through a
	 * hinge loss scaled by regressionRegulLambda.
	 */
	private SequentialModule regulGlobal,inputRegul1, inputRegul2;
	
	private SequentialModule  userSelectSeq;
	private CPUSelectCols userSelectMod;
	private CPUMatrixProduct userSelectionMatrixProd;
	private SequentialModule  userSelectNormalizeInput;
	private CPUSelectCols userSelectNormalMod;
	/**
	 * This is the position of the CPUAverageCols module inside userSelectNormalizeInput, after
	 * wusers at 0 and the column selector at 1. forwardNormal replaces that module each iteration
	 * with one sized to the current number of selected columns.
	 */
	private int usersSelectNoramlizeSumIndex = 2;
	
	private SequentialModule  userSelectSeqbis;
	private CPUSelectCols userSelectModbis;
	private CPUMatrixProduct userSelectionMatrixProdbis;
	private SequentialModule  userSelectNormalizeInputBis;
	private CPUSelectCols userSelectNormalModbis;
	
	
	/**
	 * These bounds are passed when allocating user rows in load and source rows in learn.
	 */
	private float parInf = -1000, parSup = 1000;
	/**
	 * The margin given to the training CPUHingeLoss and compared against cached distances in
	 * checkTriplet. main sets it to 0 when noMargin is set.
	 */
	private double HINGEMARGIN = 1.0;
	/**
	 * Selects the CPUAverageRows variant used for the barycenter during training. In detect it
	 * sums the infected vectors instead of averaging them.
	 */
	private boolean seqMode = false;
	/*probabilité de forcer un tirage de source déjà vue comme source*/
	private double pForceNonSourceAlreadyObservedSource = 0;
	private CPUHingeLoss lossOutput;
	/**
	 * Cascades taken from the loader in learn and filtered there and by cleanTrainCascades. Every
	 * training draw picks from this map.
	 */
	private HashMap<Integer, PropagationStruct> trainCascades;
	private HashSet<String> obs, hid;
	private SequentialModule inputInfectedBis;
	private Module barycenterComputerBis;
	/**
	 * Passed to LineSearch.getFactorLine in learn as the initial step and its decrease factor.
	 */
	private float initLine;
	private float decFactor;
	/**
	 * The training log, opened at model_file plus ".log". Lines are written every 5000 iterations.
	 */
	private PrintStream plog;
	/**
	 * The evaluator run periodically on the training cascades; its result is appended to the log
	 * line.
	 */
	private EvalSourceDetectModel ev;
	/**
	 * The last triple whose loss was nonzero. forwardRedo replays it while redo stays true.
	 */
	private PropagationStruct previousC;
	private String previousSource;
	private String previousNotSource;
	private boolean redo=false;
	/**
	 * The probability of replaying a triple whose loss was nonzero. In forwardRedo it is also the
	 * probability of replaying it once more.
	 */
	private double probForce;
	/**
	 * Sums the losses of the current 5000-iteration window. It is reset after each log line, which
	 * prints it divided by 5000.
	 */
	private double currentMeanLoss;
	/**
	 * Caches squared distances for complete, keyed "source;user". Entries stay in the cache across
	 * calls.
	 */
	private HashMap<String, Double> allDists;
	/**
	 * Caches squared distances for the wsdm training path, keyed "u;v". computeAllDists builds it
	 * and recomputeDists refreshes the triple just trained.
	 */
	private HashMap<String, Float> allDistsLearnWsdm;
	private boolean fasterWsdm = false;
	private int batchsize = 10;
	/**
	 * Computes the barycenter for the source branch. detect runs it directly in newUserSelect
	 * mode.
	 */
	private SequentialModule seqComputeBary;

	public BarySourceDetect(int nbDims, boolean allHiddenMode, boolean notSourceIsUserAfter, boolean allSources, boolean regressionMode, double lambda, HashSet<String> obs, HashSet<String> hid
			,double initLine, double decFactor, double probForce,boolean dp, boolean seq, boolean userSelectsMode, double userSelectsLambda, boolean content, int contentSize, String model)
	{
		this.nbDims = nbDims;
		this.dualPoint = dp;
		// Both sets are copied, so later changes to the caller's sets do not reach these fields.
		this.obs = new HashSet<>(obs);// (je creais une copie parce que je risque de la supprimer dans le constructeur, effectivement,
		this.hid = new HashSet<>(hid);// mais je veux pas que le passing se fasse par reference )a voir)
		
		zusers = new HashMap<String, CPUParams>();
		/* si on encode les sources avec un vecteur different des users*/ 
		if (dualPoint) zusersSources = new HashMap<String, CPUParams>();
		model_file = model;
		this.allHiddenMode = allHiddenMode;
		this.notSourceIsUserAfter = notSourceIsUserAfter;
		this.allSources = allSources;
		this.regressionMode = regressionMode;
		this.withContent = content;
		this.contentSize = contentSize;
		this.initLine = (float) initLine;
		this.decFactor = (float) decFactor;
		// obs and hid here are the constructor arguments, which shadow the fields. This empties
		// the caller's sets while the object keeps its copies; main later passes its now-empty obs
		// to the evaluator.
		if (allHiddenMode) {obs.clear(); hid.clear();};
		this.regressionRegulLambda = lambda;
		this.loaded = false;
		this.seqMode = seq;
		this.allreadySeenAsSources = new HashSet<String>();
		this.probForce = probForce;
		this.userSelects = userSelectsMode;
		this.lambdaUserSelects = userSelectsLambda;
		// nonTemporalLearn is still false at this point, because main sets it only after
		// construction. The test therefore depends only on dualPoint and allSources.
		if (!dualPoint || (dualPoint && (allSources || nonTemporalLearn)))
		{
			this.pForceNonSourceAlreadyObservedSource = 0;
		}
	}
	
	/**
	 * recherche lineaire, peu efficace
	 */
	public int getUserId(String u)
	{
		// getUserId returns the index of u in userId and appends u when it is missing, so the
		// first call fixes a user's column for good. For example, "a" gets 0, then "b" gets 1, and
		// a later "a" again gets 0.
		int i = userId.indexOf(u);
		if (i == -1) 
		{
			userId.add(u);
			i = userId.size() -1;
		}
		return i;
	}
	
	public void selectTopNuserToMonitor(int n)
	{
		// Keeps in w only the strictly positive weights. Zero weights never influence the
		// threshold.
		ArrayList<Float> w = new ArrayList<Float>();
		Tensor t = readPars(wusers,zusers.size());
		for (int i = 0; i<t.getMatrix(0).getNumberOfColumns(); i++)
		{
			if (t.getMatrix(0).getValue(0, i)>0) w.add(t.getMatrix(0).getValue(0, i));
		}
		w.sort(new FloatComp());
		// The threshold is the value at position n in the order FloatComp gives. ArrayList.get
		// throws when there are n or fewer positive weights.
		double threshold = w.get(n);
		for (Parameter p : wusers.getParamList().getParams())
		{
			// Every weight at or below the threshold is set to 0. monitoredUsers and
			// getSelectedUsersSize then count only the weights above it.
			if (p.getVal() <=threshold) {p.setVal(0);}
		}
	}
	/**
	 * Les utilisateurs dont le poids est positif
	 */
	public Set<String> monitoredUsers()
	{
		HashSet<String> s = new HashSet<String>();
		Tensor t = readPars(wusers,zusers.size());
		for (int i = 0; i<t.getMatrix(0).getNumberOfColumns(); i++)
		{
			// The bound on userId.size() skips columns whose user has not been given an index by
			// getUserId yet.
			if (t.getMatrix(0).getValue(0, i)>0 && i<userId.size()) s.add(userId.get(i));
		}
		return s;
	}

	
	/**
	 * save writes the format load reads back, in this order: key=value header lines; nonzero
	 * content weights until "endContent"; the wusers row and the userId list; per-user selection
	 * weights until "endNewUsersSelect"; then one line per user. Each user line holds the name,
	 * nbDims values, and nbDims more when dualPoint is set.
	 */
	public void save() throws IOException
	{
		File file = new File(model_file);
		File dir = file.getParentFile();
		// Parent folders are created because checkpoint names put the model under temp/.
		if (dir != null) dir.mkdirs();

		PrintStream p = new PrintStream(file);
		p.println("dualPoint=" + dualPoint);
		p.println("nbDims=" + nbDims);
		p.println("orderLearn=" + orderLearn);
		p.println("orderDecFactor="+ orderLeanrDecFact);
		p.println("usersSelect="+ userSelects);
		p.println("withContent="+withContent);
		p.println("contentSize="+contentSize);
		p.println("newUserSelect="+newUserSelect);
		if (withContent)
		{
			for (int i = 0; i<contentSize; i++)
			{
				for (int j= 0; j<nbDims; j++)
				{
					// Only nonzero content weights are written. load skips past the whole
					// contentSize×nbDims block afterwards, so the missing entries keep the values
					// set when they were allocated.
					if (linearContent.getParameters().getMatrix(0).getValue(i, j)!=0)
					{
						p.println(i+"\t"+j+"\t"+linearContent.getParameters().getMatrix(0).getValue(i, j));
					}
				}
			}
			p.println("endContent");
		}
		if (userSelects)
		{
			Tensor t = readPars(wusers,zusers.size());
			for (int i = 0; i<zusers.size(); i++)
			{
				p.print(t.getMatrix(0).getValue(0, i)+"\t");
			}
			// The list prints in ArrayList.toString form, such as "[a, b]". load strips the
			// brackets and splits on ", " to rebuild it.
			p.println("\n"+userId);
		}
		if (newUserSelect)
		{
			for (String s : newUsersW.keySet())
			{
				Tensor t = readPars(newUsersW.get(s),1);
				p.println(s + "\t" + t.getMatrix(0).getValue(0, 0));
			}
			p.println("endNewUsersSelect");
		}
		
		// Users are written in HashMap order. load matches rows by the name in the first column,
		// so the order does not matter.
		for (String u : zusers.keySet())
		{
			p.print(u);
			Tensor t = readPars(zusers.get(u));
			for (int i = 0; i<nbDims; i++)
			{
				p.print("\t"+ t.getMatrix(0).getValue(0, i));
			}
			if (dualPoint)
			{
				t = readPars(zusersSources.get(u));
				for (int i = 0; i<nbDims; i++)
				{
					p.print("\t"+ t.getMatrix(0).getValue(0, i));
				}
			}
			p.print("\n");
		}
		p.close();
	}
	
	public int getSelectedUsersSize()
	{
		// When user selection is off, every user counts. Otherwise only users with a strictly
		// positive weight count.
		if (!userSelects) return zusers.size();
		int n = 0;
		Tensor m = readPars(wusers,zusers.size());
		for (int i = 0; i<m.getMatrix(0).getNumberOfColumns(); i++)
		{
			if(m.getMatrix(0).getValue(0,i)>0) n++;
		}
		return n;
	}
	
	public boolean isUserSelectMode()
	{
		return this.userSelects;
	}
	
	
	/**
	 * extendObservedUsers needs dualPoint, because it reads and writes source rows. For each user
	 * never seen as a source, it adds to that user's source vector an inverse-distance average of
	 * the source vectors of the seen users. Afterwards every user is marked as seen.
	 */
	public  void extendObservedUsers()
	{
		for (String u : zusers.keySet())
		{
			if (allreadySeenAsSources.contains(u)) continue;
			System.out.println("reinfering user " + u);
			
			// The distance goes from the user's ordinary vector to each seen source's source
			// vector. The inverses are summed so the weights total 1. For example, distances 1 and
			// 3 give inverses 1 and 1/3, a sum of 4/3, and weights 0.75 and 0.25.
			HashMap<String, Float> distsToObserved = new HashMap<String, Float>();
			float suminvdists = 0;
			for (String v : allreadySeenAsSources)
			{
				distsToObserved.put(v, dist(readPars(zusers.get(u)), readPars(zusersSources.get(v))));
				suminvdists += 1.0/distsToObserved.get(v);
			}
			
			
			CPUParams pars = zusersSources.get(u);
			for (String v : allreadySeenAsSources)
			{
				for (int i = 0; i<nbDims; i++)
				{
					float val = pars.getParamList().get(i).getVal();
					// Each coordinate gets the weighted contribution added to its current value.
					// The existing source vector is kept and shifted, not replaced.
					pars.getParamList().get(i).setVal(val + (readPars(zusersSources.get(v)).getMatrix(0).getValue(0, i)*(1/distsToObserved.get(v))/suminvdists));
					
				}
			}
			zusersSources.put(u, pars);
		}
		// Once every user has been through the loop, all users with a source row become possible
		// sources in detect.
		allreadySeenAsSources.addAll(zusersSources.keySet());
	}
	
	public void load() throws IOException
	{
		File file = new File(model_file);
		BufferedReader f = new BufferedReader(new FileReader(file));
		
		// A first pass counts the lines, then the file is reopened so reading starts again from
		// the top.
		int nblines = 0;
		while (f.readLine() != null)
		{
			nblines++;
		}
		f.close();
		f = new BufferedReader(new FileReader(file));

		String s;
		boolean header = true;
		int nbpar = 0;
		// The header loop reads key=value lines until a line matches no known key. That line stays
		// in s and is the first body line for the sections below.
		do
		{
			s = f.readLine();
			// Each substring offset is the key length plus one, for the '='. For example,
			// "nbDims=" has 7 characters, so substring(7) on "nbDims=16" gives "16".
			if (s.startsWith("dualPoint"))
				dualPoint = Boolean.parseBoolean(s.substring(10));
			else if (s.startsWith("nbDims"))
				nbDims = Integer.parseInt(s.substring(7));
			else if (s.startsWith("orderLearn")) orderLearn = Boolean.parseBoolean(s.substring(11));
			else if (s.startsWith("orderDecFactor")) orderLeanrDecFact = Float.parseFloat(s.substring(15));
			else if (s.startsWith("usersSelect")) userSelects = Boolean.parseBoolean(s.substring(12));
			else if (s.startsWith("withContent")) withContent = Boolean.parseBoolean(s.substring(12));
			else if (s.startsWith("contentSize")) contentSize = Integer.parseInt(s.substring(12));
			else if (s.startsWith("newUserSelect")) newUserSelect = Boolean.parseBoolean(s.substring(14));
			else header = false;
		} while (header);

		// construct runs after the header because the graph's shape depends on nbDims,
		// userSelects, withContent and the other flags just read.
		construct();
		
		if (userSelects)
		{
			// In user-select mode the first body line is the tab-separated wusers row written by
			// save.
			String[] t = s.split("\t");
			wusers = new CPUParams(1,t.length);
			params.allocateNewParamsFor(wusers, 0, 1);
			ArrayList<Parameter> thispars = params.getParams();
			for (int d = 0; d<t.length; d++)
			{
				// nbpar walks the flat list returned by params.getParams(), moving forward by one
				// for every value assigned. Each section must be consumed in the order its
				// parameters were allocated.
				thispars.get(nbpar++).setVal(Float.parseFloat(t[d]));
			}
			s= f.readLine();
			s = s.replace("[", "");
			s = s.replace("]", "");
			t = s.split(", ");
			userId = new ArrayList<String>();
			for (String x : t) userId.add(x);
			System.out.println("chargement des poids");
			// After the userId line, the next line starts the following section.
			s = f.readLine();
		}
		
		if (withContent)
		{
			Parameters pLinear = linearContent.getParamList();
			// Each content line is "row, column, value", separated by tabs. Matrix.IDX2C converts
			// the pair into a flat offset with contentSize as the leading dimension, and nbpar
			// places that offset inside params.
			while (s != "" && !s.endsWith("endContent"))
			{
				String[] t = s.split("\t");
				int pIndex = Matrix.IDX2C(Integer.parseInt(t[0]), Integer.parseInt(t[1]), contentSize);
				params.get(nbpar +pIndex).setVal(Float.parseFloat(t[2]));
				s= f.readLine();
			}
			linearContent.paramsChanged();
			s = f.readLine();linearContent.paramsChanged();linearContent.majParams();
			pLinear = linearContent.getParamList();
			// The whole content block is skipped, zeros included, because save wrote only the
			// nonzero entries.
			nbpar += contentSize * nbDims;
		}
		
		if (newUserSelect)
		{
			// Each line here is a user name and its selection weight, separated by a tab. Each one
			// gets a new 1×1 parameter that counts toward nbpar.
			while (!s.startsWith("endNewUsersSelect"))
			{
				String[] t = s.split("\t");
				String u = t[0];
				CPUParams mod = new CPUParams(1,1);
				params.allocateNewParamsFor(mod, Float.parseFloat(t[1]), Float.MIN_VALUE, 10);
				newUsersW.put(u, mod);
				nbpar++;
				s = f.readLine();
			}
			s = f.readLine();
		}
	

		// User rows are read until the end of the file or an empty line. With nbDims 2, "u 0.1 0.2
		// 0.3 0.4" gives user u the vector (0.1, 0.2) and, in dual-point mode, the source vector
		// (0.3, 0.4).
		while (s != null && !s.isEmpty())
		{
			String[] t = s.split("\t");
			String u = t[0];
			System.out.println("loading user "+u);
			CPUParams mod = new CPUParams(1,nbDims);
			params.allocateNewParamsFor(mod, parInf, parSup);
			zusers.put(u, mod);
			if (dualPoint)
			{
				CPUParams mod2 = new CPUParams(1,nbDims);
				params.allocateNewParamsFor(mod2, parInf, parSup);
				zusersSources.put(u, mod2);
			}
			ArrayList<Parameter> thispars = params.getParams();
			for (int d = 1; d<=nbDims; d++)
			{
				thispars.get(nbpar++).setVal(Float.parseFloat(t[d]));
			}
			if (dualPoint)
				for (int d = 1; d<=nbDims; d++)
				{
					thispars.get(nbpar++).setVal(Float.parseFloat(t[d+nbDims]));
				}
			s = f.readLine();
		}
		f.close();
		// Restored dual-point models always restrict detect to possible sources. That set is
		// rebuilt from the source rows just loaded.
		if (dualPoint) this.pForceNonSourceAlreadyObservedSource = 1;
		if (pForceNonSourceAlreadyObservedSource == 1 && dualPoint) fillAlreadySeenFromLeaned();
		loaded = true;
		// The model path decides the detection mode. main names wsdm-mode models with a "wsdm"
		// prefix.
		if (this.model_file.contains("wsdm")) this.wsdmMode = true;
	}
	
	public void fillAlreadySeenFromLeaned()
	{
		for (String u : zusersSources.keySet())
		{
			boolean toAdd = false;
			for (int i = 0; i<nbDims; i++)
			{
				// A user counts as a possible source when any coordinate of its source vector is
				// nonzero. learn allocates unseen users' source rows with zero arguments when
				// restriction is on.
				if (readPars(zusersSources.get(u)).getMatrix(0).getValue(0, i)!=0) toAdd=true;
				
			}
			if (toAdd) allreadySeenAsSources.add(u);
		}
		System.out.println(allreadySeenAsSources.size()+ " possible sources over "+zusersSources.keySet().size());
	}
	
	
	
	
	


	public void learn(PropagationStructLoader ploader, long maxiter)
	{
		// A cascade is dropped when its contaminated list and its infection-time map differ in
		// size. The loops below look up a time for every contaminated user.
		this.trainCascades = ploader.getCascades();
		HashSet<Integer> intsToRemove = new HashSet<>();
		for (int i : trainCascades.keySet())
		{
			if (trainCascades.get(i).getArrayContamined().size() != trainCascades.get(i).getInfectionTimes().size())
			{
				intsToRemove.add(i);
			}
		}
		for (int i : intsToRemove)
		{
			trainCascades.remove(i);
		}
		System.out.println(intsToRemove.size()+" weird cascades removed");

		// A fresh model gets one row per known user, and a source row too in dual-point mode.
		// Loaded models keep the rows read by load.
		if (!loaded)
		{
			// Every cascade initiator is marked as a seen source before allocation, so those users
			// get a full-range source row.
			if (pForceNonSourceAlreadyObservedSource == 1 && dualPoint)
			{
				for (int icas : trainCascades.keySet())
				{
					PropagationStruct ps = trainCascades.get(icas);
					allreadySeenAsSources.add(ps.getArrayInit().get(0));
				}

			}

			for (String u : User.users.keySet())
			{
				CPUParams mod = new CPUParams(1, nbDims);
				
				params.allocateNewParamsFor(mod);
				zusers.put(u, mod);
				if (dualPoint)
				{
					CPUParams mod2 = new CPUParams(1, nbDims);
					if (pForceNonSourceAlreadyObservedSource == 1 && dualPoint && !allreadySeenAsSources.contains(u)) params.allocateNewParamsFor(mod2, 0, 0, 0);
					else params.allocateNewParamsFor(mod2, parInf, parSup);

					zusersSources.put(u, mod2);
				}
			}
			if(newUserSelect)
			{
				for (String u : User.users.keySet())
				{
					CPUParams mod = new CPUParams(1, 1);
					
					params.allocateNewParamsFor(mod, Float.MIN_VALUE, 10);
					newUsersW.put(u, mod);
				}
			}
		}

		// wusers starts with one weight per user. A loaded model already has it from the file.
		if (userSelects && !loaded)
		{
			this.wusers = new CPUParams(1, zusers.size());
			params.allocateNewParamsFor(wusers,1,0,1);
		}
		
		// construct comes after every parameter has been allocated, because the graph wires in
		// wusers and the content module directly.
		construct();
		Optimizer opt = Optimizer.getDescent(DescentDirection.getGradientDirection(), LineSearch.getFactorLine(initLine, decFactor));
		// With notSourceIsUserAfter set, negatives are drawn from the cascade itself, so cascades
		// whose infection times never exceed 1 are removed first.
		if (notSourceIsUserAfter) cleanTrainCascades();
		System.out.println("Learning barysourcedetect...");
		File file = new File(model_file+".log");
		try
		{
			plog = new PrintStream(file);
		}
		catch (IOException e)
		{
			System.err.println("Cant open log : " + e);
			// Training does not start without a log file. The IOException is reported, then an
			// unchecked exception stops learn.
			throw new RuntimeException();
		}
		
		// The distance cache is built once here and then kept current per triple by
		// recomputeDists.
		if (fasterWsdm & this.wsdmMode) computeAllDists();//on calcule toutes les distances
		
		ev = new EvalSourceDetectModel(this, obs, new MeanRank(), "", allHiddenMode, "", "", 1, 100, true);
		// Training happens inside opt.optimize. Each forward below draws a new triple and fills
		// usedParams for it.
		opt.optimize(this, 0, maxiter,10,false);
	}
	public void construct()
	{
		/* le module qui prend les equippiers de l'utilisateur source */
		inputSource = new SequentialModule();
		inputSource.setName("inputSource");
		/* la on a une machine qui prend un user nonSource */
		inputNotSource = new SequentialModule();
		inputNotSource.setName("inputNotSource");
		inputInfected = new SequentialModule();
		inputInfected.setName("inputInfected");
		inputInfectedBis = new SequentialModule();
		inputInfectedBis.setName("inputInfectedBis");

		// The source branch and the non-source branch get separate barycenter modules, so that
		// each branch works from its own copy of the infected rows.
		barycenterComputer = new CPUAverageRows(nbDims, seqMode ? 2 : 1);
		barycenterComputer.setName("barycenterComputer");
		if (wsdmMode) barycenterComputer = new CPUSum(nbDims,1);
		barycenterComputerBis = new CPUAverageRows(nbDims, seqMode ? 2 : 1);
		barycenterComputerBis.setName("barycenterComputerBis");
		if (wsdmMode) barycenterComputerBis = new CPUSum(nbDims,1);

		
		/*les modules si on a la regularisation de type sender receiver*/
		if (senderReceiverRegul)
		{
			inputSRregul1 = new SequentialModule();
			inputSRregul2 = new SequentialModule();
			
			TableModule tSRreg = new TableModule(); 
			tSRreg.addModule(inputSRregul1);
			tSRreg.addModule(inputSRregul2);
			
			SeqSRregul = new SequentialModule();
			SeqSRregul.addModule(tSRreg);
			ArrayList<Float> wsr = new ArrayList<Float>();
			
			SeqSRregul.addModule(new CPUL2Dist2(nbDims));
			SeqSRregul.addModule(new CPUTimesVals(1, this.senderReceiverLambda));
		}
		/* tout le reste (quitte a avoir un vieux module vide pour check nul plus tard, ca reste plus propre globalement. On peut faire mieux */
		global = new SequentialModule(true);
		global.setName("global");
		
		lossOutput = new CPUHingeLoss();

		seqComputeBary = new SequentialModule();
		seqComputeBary.setName("seqComputeBary");
		/* le mode non selecteur d'utilisateur */
		if (!userSelects)
		{	
			if (withContent)
			{
				
				// linearContent is created and allocated once. A second construct call, such as
				// the one in learn after load, reuses the same weights instead of allocating new
				// ones.
				if (this.linearContent == null)
				{
					this.linearContent = new CPUSparseLinear(this.contentSize, nbDims);
					params.allocateNewParamsFor(linearContent,0);
				}
				TableModule table = new TableModule();
				SequentialModule seqContent1 = new SequentialModule();
				seqContent1.addModule(inputInfected);
				seqContent1.addModule(barycenterComputer);
				table.addModule(seqContent1);
				table.addModule(linearContent);
				seqComputeBary.addModule(table);
				// The table outputs the averaged infected rows and the content projection, and
				// CPUSum adds them into one barycenter row.
				seqComputeBary.addModule(new CPUSum(nbDims,2));
			}
			else if (newUserSelect)
			{
				// Each infected row is multiplied term by term by its softmaxed weight from
				// wInput, and the weighted rows are then averaged.
				TableModule table1 = new TableModule();
				table1.addModule(inputInfected);
				SequentialModule seqSelect = new SequentialModule();
				seqSelect.addModule(wInput);
				seqSelect.addModule(new CPUSoftMax(1, 1, 0, false));
				table1.addModule(seqSelect);
				seqComputeBary.addModule(table1);
				seqComputeBary.addModule(new CPUTermByTerm(nbDims, 1));
				seqComputeBary.addModule(new CPUAverageRows(nbDims, 2));
			}
			else 
			{
				seqComputeBary.addModule(inputInfected);
				seqComputeBary.addModule(barycenterComputer);
			}
		}
		/*le mode selecteur d'user, et normalise derriere si on le souhaite*/
		else
		{
			/*On fait le choix d'en peigner la multiplication matricielle en deux pour le noeud considere*/
			userSelectMod = new CPUSelectCols(zusers.size(), null,false);
			userSelectSeq = new SequentialModule();
			userSelectSeq.addModule(wusers);
			userSelectSeq.addModule(userSelectMod);
			TableModule t1 = new TableModule();
			t1.addModule(userSelectSeq); 
			t1.addModule(inputInfected);
			userSelectionMatrixProd = new CPUMatrixProduct(1,nbDims);

			// With normalization on, the table outputs the average of the selected weights next to
			// the weighted sum, and a final CPUMatrixProduct combines the two.
			if (userSelectsNormalize)
			{
				userSelectNormalMod = new CPUSelectCols(zusers.size(), null,false);
				userSelectNormalizeInput = new SequentialModule();
				userSelectNormalizeInput.addModule(wusers);
				userSelectNormalizeInput.addModule(userSelectNormalMod); 
				userSelectNormalizeInput.addModule(new CPUAverageCols(1, 2)); 
				SequentialModule s = new SequentialModule();
				s.addModule(t1);
				s.addModule(userSelectionMatrixProd);
				TableModule tableNorm = new TableModule();
				tableNorm.addModule(userSelectNormalizeInput);
				tableNorm.addModule(s);
				seqComputeBary.addModule(tableNorm);
				seqComputeBary.addModule(new CPUMatrixProduct(1, nbDims)); 
			}
			else
			{
				seqComputeBary.addModule(t1);
				seqComputeBary.addModule(userSelectionMatrixProd);
			}
		}
		// This mirrors seqComputeBary for the non-source branch. In content mode it uses
		// linearContent's forwardSharedModule, so both branches share the content weights.
		SequentialModule seqComputeBaryBis = new SequentialModule();
		seqComputeBaryBis.setName("seqComputeBaryBis");
		if (!userSelects)
		{	
			if (withContent)
			{
				TableModule table = new TableModule();
				SequentialModule seqContent1 = new SequentialModule();
				seqContent1.addModule(inputInfectedBis);
				seqContent1.addModule(barycenterComputerBis);
				table.addModule(seqContent1);
				table.addModule(linearContent.forwardSharedModule());
				seqComputeBaryBis.addModule(table);
				seqComputeBaryBis.addModule(new CPUSum(nbDims,2));
			}
			else if (newUserSelect)
			{
				TableModule table1 = new TableModule();
				table1.addModule(inputInfectedBis);
				SequentialModule seqSelect = new SequentialModule();
				seqSelect.addModule(wInputBis);
				seqSelect.addModule(new CPUSoftMax(1, 1, 0, false));
				table1.addModule(seqSelect);
				seqComputeBaryBis.addModule(table1);
				seqComputeBaryBis.addModule(new CPUTermByTerm(nbDims, 1));
				seqComputeBaryBis.addModule(new CPUAverageRows(nbDims, 2));
			}
			else 
			{
				seqComputeBaryBis.addModule(inputInfectedBis);
				seqComputeBaryBis.addModule(barycenterComputerBis);
			}
		}
		else
		{
			
			/*On fait le choix d'en peigner la multiplication matricielle en deux pour le noeud considere*/
			userSelectModbis = new CPUSelectCols(zusers.size(), null,false);
			userSelectSeqbis = new SequentialModule();
			userSelectSeqbis.addModule(wusers);
			userSelectSeqbis.addModule(userSelectModbis);
			TableModule t2 = new TableModule();
			t2.addModule(userSelectSeqbis); 
			t2.addModule(inputInfectedBis);
			userSelectionMatrixProdbis = new CPUMatrixProduct(1,nbDims);
			/*Meme complication avec la normalisation*/
			if (!userSelectsNormalize)
			{
				seqComputeBaryBis.addModule(t2);
				seqComputeBaryBis.addModule(userSelectionMatrixProdbis);
			}
		}
		/* la machine qui prend un user source et l'equanime*/
		SequentialModule sourceMinusBary = new SequentialModule();
		sourceMinusBary.setName("sourceMinusBary");
		TableModule tinput = new TableModule();
		tinput.setName("tinput");
		tinput.addModule(inputSource);
		tinput.addModule(seqComputeBary);
		sourceMinusBary.addModule(tinput);
		sourceMinusBary.addModule(new CPUL2Dist2(nbDims));
		/* le non source */
		SequentialModule notSourceMinusBary = new SequentialModule();
		notSourceMinusBary.setName("notSourceMinusBary");
		TableModule tinput3 = new TableModule();
		tinput3.setName("tinput3");
		tinput3.addModule(inputNotSource);
		tinput3.addModule(seqComputeBaryBis);
		notSourceMinusBary.addModule(tinput3);
		notSourceMinusBary.addModule(new CPUL2Dist2(nbDims));
		/*On fait un truc qui prend en argument les deux et et somme d'une facon ou d'une autre */
		TableModule finalIn = new TableModule();
		finalIn.setName("finalIn");
		finalIn.addModule(sourceMinusBary);
		
		// Weights −1 and 1 turn the pair (d_s, d_n) into d_n − d_s. The hinge loss receives that
		// value with HINGEMARGIN as its margin. For example, d_s = 0.4 and d_n = 2.0 give 1.6.
		if (!regressionMode)
		{
			finalIn.addModule(notSourceMinusBary);
			ArrayList<Float> w = new ArrayList<Float>();
			w.add(-1f);
			w.add(1f);
			CPUSum finalSum = new CPUSum(1,2, w);
			finalSum.setName("finalSum");
			CPUHingeLoss loss = new CPUHingeLoss(1,(float)HINGEMARGIN);
			
			if (!userSelects)
			{
				global.addModule(finalIn);
				global.addModule(finalSum);
				global.addModule(loss);
			}
			else
			{
				/*si on est en mode selection d'user, on fait une hige + regul que sur les reussites*/
				SequentialModule subGlobal = new SequentialModule();	
				subGlobal.addModule(finalIn);
				subGlobal.addModule(finalSum);
				subGlobal.addModule(loss);
				TableModule tm = new TableModule();
				tm.addModule(subGlobal);
				SequentialModule l1RegulSeq = new SequentialModule();
				l1RegulSeq.addModule(wusers);
				l1RegulSeq.addModule(new CPUL1Norm(zusers.size()));
				tm.addModule(l1RegulSeq);
				global.addModule(tm);
				ArrayList<Float> w2 = new ArrayList<Float>();
				w2.add(1f);
				w2.add((float)lambdaUserSelects);
				global.addModule(new CPUSum(1,2, w2));

			}
	
		}
		else
		{
			CPUSquareLoss loss = new CPUSquareLoss(1);
			loss.setLabels(new Tensor(new CPUMatrix(1,1,0)));
			
			
			global.addModule(finalIn);
			global.addModule(loss);
			inputRegul1 = new SequentialModule();
			inputRegul2 = new SequentialModule();
			regulGlobal = new SequentialModule();
			TableModule table = new TableModule();
			table.setName("tableInputsRegul");
			table.addModule(inputRegul1);
			table.addModule(inputRegul2);
			regulGlobal.addModule(table);
			regulGlobal.addModule(new CPUL2Dist2(nbDims));
			CPUHingeLoss loss2 = new CPUHingeLoss();
			regulGlobal.addModule(loss2);
			regulGlobal.addModule(new CPUAverageRows(1,1));
			regulGlobal.addModule(new CPUTimesVals(1, (float)regressionRegulLambda));

		}
		
	}
	/**
	 * Returns the squared Euclidean distance; no square root is taken. Both inputs must be single
	 * 1-row matrices of equal width, and the sum runs over the first nbDims columns. For example,
	 * (0,0) and (3,4) give 25.
	 */
	private float dist(Tensor x, Tensor y)
	{
		if (x.getNumberOfMatrices()!=1 || y.getNumberOfMatrices() != 1 
				|| x.getMatrix(0).getNumberOfRows()!=1 || y.getMatrix(0).getNumberOfRows()!=1
				|| x.getMatrix(0).getNumberOfColumns() != y.getMatrix(0).getNumberOfColumns())
		{
			throw new RuntimeException("Probleme de format");
		}
		Matrix mx = x.getMatrix(0);
		Matrix my = y.getMatrix(0);
		float d2= 0;
		for (int i = 0; i<nbDims; i++)
		{
			d2 += Math.pow(mx.getValue(0, i)-my.getValue(0,i),2);
		}
		return d2;
	}
	
	/**
	 * On calcule j'imagine simplement par la distance moyenne(?) entre les diffenrts utilisateurs
	 * Pour chaque les observes, (ceux au dessus du score qu'il ne pourrait pas depasser)
	 */
	public void complete(Structure s) {
		// Runs plain detection first, then rescores from its output. Each user not observed gets
		// the sum over the two best-scored sources of their score minus their cached squared
		// distance to that user.
		detect(s);
		SourceDetectStructure sds = (SourceDetectStructure) s;
		HashMap<String, Double> times = sds.getObsTimes();
		HashMap<String, Double> ss = sds.getSourcesScores();
		ArrayList<Entry<String, Double>> set =  new ArrayList<Entry<String, Double>>(ss.entrySet()); 
		//On trie pour avoir les plus probables au dessus
		set.sort(new entryComp(-1));
		HashMap<String, Double> newss = new HashMap<String, Double>();
		if(allDists==null) allDists  = new HashMap<String, Double>();
		for (String u : zusers.keySet())
		{
			if (times.containsKey(u)) continue;
			double res = 0;
			int i = 0;
			// The loop stops after the second entry, because the test succeeds once i has reached
			// 1. For example, top scores 0.9 and 0.5 with distances 0.2 and 0.4 give 0.7 + 0.1 =
			// 0.8.
			for (Entry<String, Double> e : set)
			{
				String source = e.getKey();
				if (!allDists.containsKey(source+";"+u))
				{
					allDists.put(source+";"+u, (double) dist(source, u));
				}
				double d = allDists.get(source+";"+u);
				res += ss.get(source)-d;
				if (i++>=1) break;
			}
			newss.put(u,res);
		}
		sds.setSourcesScores(newss);
	}
	
	
	public void detect(Structure s)
	{
		// complete calls detect, so the flag is cleared during that call and set again afterwards.
		// Without this, detect would keep calling complete.
		if (completeMode)
		{
			this.completeMode = false;
			 complete(s);
			 this.completeMode = true;
			 return;
		}
		if (this.wsdmMode)
		{
			detectWsdm(s);
			return;
		}
		
		SourceDetectStructure sds = (SourceDetectStructure) s;
		HashMap<String, Double> times = sds.getObsTimes();

		double minTime = Double.MAX_VALUE;
		for (String u : times.keySet())
		{
			minTime = Math.min(minTime, times.get(u));
		}

		// mat accumulates the barycenter. It stays at the zero vector when no infected user has a
		// vector.
		Matrix mat = new CPUMatrix(1, nbDims, 0);
		float norm = 0;
		// The normalizer adds each observed user's wusers weight nbDims times, once per pass of
		// the inner loop. getUserId may append users seen for the first time here to userId.
		if (userSelects && userSelectsNormalize)
		{
			for (String u : times.keySet())
			{
				if (zusers.containsKey(u))
				{
					for (int i = 0; i < nbDims; i++)
					{
						norm += readPars(wusers, zusers.size()).getMatrix(0).getValue(0, getUserId(u));
					}
				}
			}
		}

		
		ArrayList<String> infected = new ArrayList<String>(times.keySet());
		// With orderLearn, the infected users are put in the order entryComp(1) gives on their
		// observed times. The decaying weights below depend on that order.
		if (orderLearn)
		{
			ArrayList<Entry<String, Double>> t =  new ArrayList<Entry<String, Double>>(times.entrySet()); 
			t.sort(new entryComp(1));
			infected.clear();
			for (Entry<String, Double> e : t) infected.add(e.getKey());
		}
				
		
		if (monitoredNewUS !=null)
		{
			System.out.println("Filtrage des gens monitored");
			infected.retainAll(monitoredNewUS);
		}
		// n counts only infected users that have a vector. The running mean and the order weights
		// use this count.
		int n = 0;
		for (String u : infected)
		{
			if (zusers.containsKey(u))
			{
				for (int i = 0; i < nbDims; i++)
				{
					if (seqMode)
					{
						mat.setValue(0, i, mat.getValue(0, i) + readPars(zusers.get(u)).getMatrix(0).getValue(0, i));
					}
					else if (userSelects)
					{
						if (userSelectsNormalize)
							mat.setValue(0, i, mat.getValue(0, i) + readPars(zusers.get(u)).getMatrix(0).getValue(0, i)*readPars(wusers,zusers.size()).getMatrix(0).getValue(0, getUserId(u))*(1.0f/norm));
						else mat.setValue(0, i, mat.getValue(0, i) + readPars(zusers.get(u)).getMatrix(0).getValue(0, i)*readPars(wusers,zusers.size()).getMatrix(0).getValue(0, getUserId(u)));
					}
					else if (this.orderLearn) 
					{
						// Weights are f^n divided by the total (1 − f^N)/(1 − f), with N the infected
						// count. For example, f = 0.5 and N = 3 give the total 1.75 and weights
						// 1/1.75, 0.5/1.75, 0.25/1.75. main enables orderLearn only when f < 1, which
						// keeps the denominator nonzero.
						mat.setValue(0, i, (float) (mat.getValue(0, i) + readPars(zusers.get(u)).getMatrix(0).getValue(0, i) * Math.pow(orderLeanrDecFact, n )/((1.0-Math.pow(orderLeanrDecFact, infected.size()))/(1.0f-orderLeanrDecFact))));
					}
					else
					{
						// This is a running mean: after n users the mean m becomes (m·n + x)/(n +
						// 1). For example, values 2, 4 and 6 give 2, then 3, then 4.
						mat.setValue(0, i, (mat.getValue(0, i) * n + readPars(zusers.get(u)).getMatrix(0).getValue(0, i)) / (n + 1));
					}
				}
				n++;
			}
		}
		// In newUserSelect mode the barycenter comes from seqComputeBary itself. Its inputs are
		// refilled with the observed users' rows and weights, and its output replaces the mat
		// built above.
		if (newUserSelect)
		{
			CPUParams pu = new CPUParams(n, nbDims);
			CPUParams pw = new CPUParams(n, 1);
			for (String u : infected)
			{
				if (zusers.containsKey(u)) 
				{
					pu.addParametersFrom(zusers.get(u));
					pw.addParametersFrom(newUsersW.get(u));
				}
			}
			
			inputInfected.clearModules();
			inputInfected.addModule(pu);
			
			wInput.clearModules();
			wInput.addModule(pw);
			// With no usable infected user the graph is not run, and the zero barycenter stays.
			if (n!=0)
			{
				seqComputeBary.forward(null);
				mat =  seqComputeBary.getOutput().getMatrix(0);
			}
		}
		// Content features are folded into contentSize columns by taking the key modulo
		// contentSize, and values landing in the same column add up. For example, with contentSize
		// 2, key 5 goes to column 1.
		if (sds.getContent()!=null && withContent)
		{
			Matrix m = new CPUMatrix(1,contentSize);
			for (Entry<Integer, Float> e : sds.getContent().entrySet())
			{
				float f = m.getValue(0,e.getKey()% contentSize);
				m.setValue(0, e.getKey()%contentSize, f +e.getValue());
			}
			linearContent.forward(new Tensor(m));
			m = linearContent.getOutput().getMatrix(0);
			for (int i = 0; i < nbDims; i++)
			{
				float f = mat.getValue(0, i);
				mat.setValue(0, i, f + m.getValue(0, i));
			}
		}

		
		Tensor bary = new Tensor(mat);
		HashMap<String, Double> sourcesScores = new HashMap<String, Double>();
		// Each candidate scores 1/(1 + d), where d is the squared distance from its source vector
		// to the barycenter. For example, d = 0 gives 1 and d = 3 gives 0.25.
		if (allHiddenMode)
		{
			// When restriction is on, only users already seen as sources are candidates. Otherwise
			// every user not observed is a candidate, and outside allHiddenMode every hidden user
			// is scored.
			if (pForceNonSourceAlreadyObservedSource == 1 && dualPoint)
			{
				for (String u : allreadySeenAsSources)
				{
					if (times.containsKey(u)) continue;
					sourcesScores.put(u, 1.0 / (1.0 + dist(dualPoint ? readPars(zusersSources.get(u)) : readPars(zusers.get(u)), bary)));
					
				}
			}
			else
			{
				for (String u : zusers.keySet())
				{
					if (times.containsKey(u)) continue;
					sourcesScores.put(u, 1.0 / (1.0 + dist(dualPoint ? readPars(zusersSources.get(u)) : readPars(zusers.get(u)), bary)));
					
				}
			}
		}
		else
		{
			for (String hidden : hid)
			{ 
				sourcesScores.put(hidden, 1.0 / (1.0 + dist(dualPoint ? readPars(zusersSources.get(hidden)) : readPars(zusers.get(hidden)), bary)));
			}
		}
		sds.setSourcesScores(sourcesScores);
	}
	
	/**
	 * On calcule la proportion "la plus forte" de chaque noeud, tous nos passes par le normalisatuer
	 * @param s
	 */
	private void detectWsdm(Structure s)
	{
		// The wsdm score is the sum of squared distances from a candidate's source vector to each
		// observed user's vector. It is then turned into 1 minus the candidate's share of the
		// total over all candidates.
		SourceDetectStructure sds = (SourceDetectStructure) s;
		HashMap<String, Double> observed = sds.getObsTimes();
		HashMap<String, Double> scores = new HashMap<>();
		double totsco=0;
		for (String u : zusersSources.keySet())
		{
			if (observed.containsKey(u)) continue;
			double sco = 0;
			for (String v : observed.keySet())
			{
				sco += dist(dualPoint ? readPars(zusersSources.get(u)) : readPars(zusers.get(u)),readPars(zusers.get(v)));
			}
			scores.put(u, sco);
			totsco+=sco;
		}
		for (String u : scores.keySet())
		{
			double sco = scores.get(u);
			// A candidate's score is 1 minus its share of the total distance. For example, sums of
			// 1, 3 and 6 give 0.9, 0.7 and 0.4. With no observed users every sum is 0 and every
			// candidate gets 0.
			sco=totsco>0?(totsco-sco)/(totsco):0;//renormalisation
			// Each sum is a nonnegative part of the total, so values outside [0, 1] stop detection
			// with an exception.
			if (sco>1 || sco <0) throw new RuntimeException("Proba bad interval : "+sco);
			scores.put(u, sco);
		}
		
		sds.setSourcesScores(scores);
	}
	
	public Set<String> getObsUsers()
	{
		// A new set is returned on each call, so callers can change it without affecting the
		// model's own set.
		return new HashSet<String>(this.obs);
	}
	
	public Set<String> getHidUsers()
	{
		return new HashSet<String>(this.hid);
	}

	public Parameters getUsedParams()
	{
		if (usedParamsMode)
		{
			// Each call adds the content parameters to usedParams again, in addition to the rows
			// the current triple touched.
			if (withContent) usedParams.addSubParamList(linearContent.getParamList());
			return usedParams;
		}
		else return params;
	}
	
	public void forward()
	{
		// usedParams starts empty here. Whichever forward variant runs next fills it with only the
		// rows it uses.
		usedParams = new Parameters();
		if (regressionMode)
		{
			// The flag is flipped before choosing, so the first call trains on a triple and the
			// next runs the regularizer. backward reads the flag after the flip and picks the
			// matching graph.
			regressionTicToc = !regressionTicToc;
			if (regressionTicToc) forwardNormal();
			else forwardRegul();
		}
		else if (!redo) 
		{
			if (this.senderReceiverRegul)
			{
				if (SRtictoc) forwardSR();
				else forwardNormal();
				// The flag is flipped after the call. A normal step leaves it true, so the next
				// call runs forwardSR, and backward checks for false to match.
				SRtictoc = !SRtictoc;
			}
			else forwardNormal();
		}
		else forwardRedo();
	}

	private void forwardSR()
	{
		HashSet<String> drawnUsers = new HashSet<String>();
		ArrayList<String> u = new ArrayList<String>(zusers.keySet());
		Random rng = new Random();
		do
		{
			// Users are drawn at random until senderReceiverBatch distinct ones are collected.
			String s = u.get(rng.nextInt(u.size()));
			drawnUsers.add(s);
		}
		while (drawnUsers.size()<this.senderReceiverBatch);
		inputSRregul1.clearModules();
		inputSRregul2.clearModules();
		CPUParams p1 = new CPUParams(senderReceiverBatch, nbDims);
		CPUParams p2 = new CPUParams(senderReceiverBatch, nbDims);
		for (String user : drawnUsers)
		{
			// Row i of p1 is a user's ordinary vector and row i of p2 is the same user's source
			// vector. Both lists join usedParams so they receive updates.
			p1.addParametersFrom(zusers.get(user));
			p2.addParametersFrom(zusersSources.get(user));
			usedParams.addSubParamList(zusers.get(user).getParamList());
			usedParams.addSubParamList(zusersSources.get(user).getParamList());
		}
		inputSRregul1.addModule(p1);
		inputSRregul2.addModule(p2);
		this.SeqSRregul.forward(null);
		System.out.println(SeqSRregul.getOutput().getMatrix(0).getValue(0, 0));
	}
	
	
	private void forwardRegul()
	{
		// global still holds the output of the last normal step. That loss is added here, because
		// this step does not increment nbIterCurrent.
		if (this.nbIterCurrent>3) meanLoss+=global.getOutput().getMatrix(0).getValue(0, 0);
		if (this.nbIterCurrent>3) currentMeanLoss+=global.getOutput().getMatrix(0).getValue(0, 0);
		HashSet<String> u1 = new HashSet<String>();
		HashSet<String> u2 = new HashSet<String>();
		Random r = new Random();
		// The first group holds five distinct users. The second holds five more distinct users,
		// none of them in the first group, so at least ten users are needed.
		for (int i = 0; i<5; i++)
		{
			String u;
			do
			{
				u = (new ArrayList<String>(zusers.keySet())).get(r.nextInt(zusers.size()));
			}
			while (u1.contains(u));
			u1.add(u);
		}
		for (int i = 0; i<5; i++)
		{
			String u;
			do
			{
				u = (new ArrayList<String>(zusers.keySet())).get(r.nextInt(zusers.size()));
			}
			while (u1.contains(u) || u2.contains(u));
			u2.add(u);
		}
		inputRegul1.clearModules();
		inputRegul2.clearModules();
		CPUParams p1 = new CPUParams(5, nbDims);
		CPUParams p2 = new CPUParams(5, nbDims);
		inputRegul1.addModule(p1);
		inputRegul2.addModule(p2);
		// The HashSet iteration order decides which rows of p1 and p2 get paired in CPUL2Dist2.
		for (String x : u1) {p1.addParametersFrom(zusers.get(x)); usedParams.addSubParamList(zusers.get(x).getParamList());}
		for (String x : u2) {p2.addParametersFrom(zusers.get(x)); usedParams.addSubParamList(zusers.get(x).getParamList());}
		
		regulGlobal.forward(null);
	}
	/**
	 * enleve les cascades dont aucun temps d'infection ne depasse 1
	 */
	private void cleanTrainCascades()
	{
		// The keys are copied before the loop, so removing cascades does not change the collection
		// being iterated.
		ArrayList<Integer> k = new ArrayList<Integer>(this.trainCascades.keySet());
		for (int i : k)
		{
			PropagationStruct c = trainCascades.get(i);
			boolean remove = true;
			for (String u : c.getInfectionTimes().keySet())
			{
				// One infection time strictly greater than 1 is enough to keep the cascade.
				if (c.getInfectionTimes().get(u)>1)
				{
					remove=false;
					break;
				}
			}
			if (remove)
			{
				trainCascades.remove(i);
			}
		}
	}
	
	public void forwardWsdm()
	{
		this.nbIterCurrent++;
		if (this.nbIterCurrent>1) meanLoss+=global.getOutput().getMatrix(0).getValue(0, 0);
		if (this.nbIterCurrent>1) currentMeanLoss+=global.getOutput().getMatrix(0).getValue(0, 0);
		// A log line is written every 5000 iterations. The cascade evaluation is appended every
		// 2,500,000 iterations, and every 250,000 a checkpoint is saved, for example to
		// temp/<model>.250000.
		if (nbIterCurrent % 5000 == 0)
		{
			plog.print(meanLoss/nbIterCurrent + "\t" +  currentMeanLoss/5000.0);
			plog.println(nbIterCurrent%(wsdmMode?2500000:500000)==0? "\t"+ev.runOnLoadedCascades(trainCascades, 200):"");
			currentMeanLoss = 0;
			if (nbIterCurrent%250000 == 0)
			{
				String m = model_file;
				try 
				{
					model_file = "temp/"+model_file +"."+nbIterCurrent;
					save();
				}
				catch (IOException e){e.printStackTrace();}
				finally {model_file = m;}
			}
		}
		
		
		Random r = new Random();
		ArrayList<Integer> k = new ArrayList<Integer>(trainCascades.keySet());
		PropagationStruct c ;
		do
		{
			// Cascades are redrawn while they infect every user, leaving no negative, or have
			// fewer than two infections.
			c = trainCascades.get(k.get(r.nextInt(k.size())));
		}
		while (c.getInfectionTimes().size()==zusers.size() || c.getInfections().size()<2);//dans le cas transductif debile
		
		String sourceUser;
		if (allSources) sourceUser = selectSource(c);
		else sourceUser = c.getArrayInit().get(0);
		CPUParams zsource = dualPoint? zusersSources.get(sourceUser) : zusers.get(sourceUser);
		this.allreadySeenAsSources.add(sourceUser);
		String infectedUser ="";
		ArrayList<String> arrayCont = new ArrayList<String>(c.getArrayContamined());
		if (wsdmMode)
		{
			arrayCont.remove(sourceUser);
			do 
			{
				// A single infected user is drawn, strictly later than the source. It alone forms
				// the barycenter input.
				infectedUser = arrayCont.get(r.nextInt(arrayCont.size()));
				
			}
			//c'est pas parfait mais ca voudrait dire que le truc ne vois que des chaines infinies
			while (c.getInfectionTimes().get(infectedUser)<=c.getInfectionTimes().get(sourceUser));
		}
		
		
		String notInfectedUser="";
		int i = zusers.size();
		do
		{
			// The negative is a random user that is neither the source nor contaminated in the
			// cascade. With fasterWsdm, triples that checkTriplet accepts are redrawn, at most
			// zusers.size() times as counted by i.
			notInfectedUser = (new ArrayList<String>(zusers.keySet())).get(r.nextInt(zusers.size()));
			--i;
		}
		while (notInfectedUser.compareTo(sourceUser)==0 
				|| c.getArrayContamined().contains(notInfectedUser) 
				||(fasterWsdm && checkTriplet(sourceUser, infectedUser, notInfectedUser) && i>0));
		
		inputSource.clearModules();
		inputNotSource.clearModules();
		inputInfected.clearModules();  
		inputInfectedBis.clearModules(); 
		int nbUinf = 1;
		
		arrayCont.clear();
		arrayCont.add(infectedUser);
		CPUParams zNotsource = dualPoint? zusersSources.get(notInfectedUser) : zusers.get(notInfectedUser);

		ArrayList<Float> w = new ArrayList<Float>(nbUinf);
		CPUParams ParInputSource = new CPUParams(1, nbDims);
		ParInputSource.addParametersFrom(zsource);
		inputSource.addModule(ParInputSource);
		CPUParams ParInputNotSource = new CPUParams(1, nbDims);
		if(!regressionMode) ParInputNotSource.addParametersFrom(zNotsource);
		inputNotSource.addModule(ParInputNotSource);
		CPUParams ParInfected = new CPUParams(nbUinf, nbDims);
		CPUParams ParInfectedBis = new CPUParams(nbUinf, nbDims);
		/*Pour le mode data selection. Comme à chaque iteration le set de users change (les autres etant en poids zero) on doit redefinir les colonnes */
		ArrayList<Integer> cols = new ArrayList<Integer>();
		
		int currentWid = 0;
		
		for (String u : arrayCont)
		{
			// The same filter as forwardNormal is applied to the single drawn infected user. When
			// the filter rejects it, the infected rows stay empty.
			if ( (allHiddenMode || obs.contains(u) || casComplLearn) 
					&& (c.getInfectionTimes().get(u) > c.getInfectionTimes().get(sourceUser) 
							|| nonTemporalLearn || casComplLearn)
					&& (u != sourceUser || casComplLearn))
			{
				ParInfected.addParametersFrom(zusers.get(u));
				ParInfectedBis.addParametersFrom(zusers.get(u));
				cols.add(getUserId(u));
				w.add((float) Math.pow(this.orderLeanrDecFact,currentWid));
				currentWid++;
			}
		}
		inputInfected.addModule(ParInfected);
		inputInfectedBis.addModule(ParInfectedBis);
		if (usedParamsMode)
		{
			usedParams.addSubParamList(ParInputSource.getParamList());
			usedParams.addSubParamList(ParInputNotSource.getParamList());
			usedParams.addSubParamList(inputInfected.getParamList());
			usedParams.addSubParamList(inputInfectedBis.getParamList());
			if (userSelects) usedParams.addSubParamList(wusers.getParamList());
		}
		global.forward(null);
		// Only the distances among the three users just updated are refreshed in the cache.
		if (fasterWsdm) recomputeDists(sourceUser, infectedUser, notInfectedUser);
	}
	
	private boolean checkTriplet(String sourceUser, String infectedUser, String notSourceUser)
	{
		if (!fasterWsdm) return false;
		// Returns true, meaning the negative is redrawn, when the cached hinge is already
		// satisfied. For example, 0.5 + margin 1 < 2 holds. Otherwise it returns true with
		// probability 1/zusers.size().
		if (this.allDistsLearnWsdm.get(sourceUser+";"+infectedUser)+this.HINGEMARGIN
				< this.allDistsLearnWsdm.get(infectedUser+";"+notSourceUser)) return true;//autrement dit la loss vaut nulle
		if (Math.random()<(1.0/zusers.size()))
		{
			return true;
		}
		else return false;
	}

	public void forwardNormal()
	{
		if (this.wsdmMode)
		{
			if (this.withContent) throw new RuntimeException("Not Implemented");
			this.forwardWsdm();
			return;
		}
		this.nbIterCurrent++;
		// The loss that global holds comes from the previous iteration, so it is added before the
		// new triple is drawn. The first iteration has nothing to add.
		if (this.nbIterCurrent>1)
		{
			meanLoss+=global.getOutput().getMatrix(0).getValue(0, 0);
			currentMeanLoss+=global.getOutput().getMatrix(0).getValue(0, 0);
			if (senderReceiverRegul)
			{
				meanLoss+=SeqSRregul.getOutput().getMatrix(0).getValue(0, 0);
				currentMeanLoss+=SeqSRregul.getOutput().getMatrix(0).getValue(0, 0);
			}
		}
		// A log line is written every 5000 iterations. The cascade evaluation is appended every
		// 500,000 and a checkpoint is saved every 200,000, because the wsdm path returned above.
		if (nbIterCurrent % 5000 == 0)
		{
			plog.print(meanLoss/nbIterCurrent + "\t" +  currentMeanLoss/5000.0);
			plog.println(nbIterCurrent%(wsdmMode?10000000:500000)==0? "\t"+ev.runOnLoadedCascades(trainCascades, 200):"");
			currentMeanLoss=0;
			if (nbIterCurrent%200000 == 0)
			{
				String m = this.model_file;
				try 
				{
					model_file = "temp/"+this.model_file +"."+nbIterCurrent;
					save();
				}
				catch (IOException e){e.printStackTrace();}
				finally {model_file = m;}
			}
		}
		
		
		Random r = new Random();
		ArrayList<Integer> k = new ArrayList<Integer>(trainCascades.keySet());
		PropagationStruct c ;
		// Outside allHiddenMode, cascades are redrawn until their initiator is a hidden user.
		if (this.allHiddenMode)
		{
			do
			{
				c = trainCascades.get(k.get(r.nextInt(k.size())));
			}
			while (c.getInfectionTimes().size()==zusers.size() || c.getInfections().size()<2);//dans le cas transductif debile
		}
		else
		{
			do
			{
				c = trainCascades.get(k.get(r.nextInt(k.size())));
			}
			while (!hid.contains(c.getArrayInit().get(0)));
		}
		
		String sourceUser;
		// nonTemporalLearn and casComplLearn pick the source uniformly among the cascade's users.
		// allSources alone excludes users with the latest infection time. Otherwise the initiator
		// is the source.
		if (allSources || nonTemporalLearn || casComplLearn) 
		{
			if (nonTemporalLearn) sourceUser = selectAnySource(c);
			else if (casComplLearn) sourceUser = selectAnySource(c);
			else sourceUser = selectSource(c);
		}
		else sourceUser = c.getArrayInit().get(0);
		CPUParams zsource = dualPoint? zusersSources.get(sourceUser) : zusers.get(sourceUser);
		
		this.allreadySeenAsSources.add(sourceUser);
		String notSourceUser = "";
		if (!regressionMode)
		{
			if (allHiddenMode)
			{
				if (this.casComplLearn)
				{
					if (!this.complTmpMode)
					{
						// The negative is a random user outside the cascade.
						do
						{
							notSourceUser = (new ArrayList<String>(zusers.keySet())).get(r.nextInt(zusers.size()));
						}
						while (notSourceUser.compareTo(sourceUser)==0 || c.getArrayContamined().contains(notSourceUser));
					}
					else
					{
						do
						{
							// Half the draws come from the cascade itself. A contaminated negative
							// is accepted only when it was infected strictly after the source.
							if (Math.random()<0.5) notSourceUser = c.getArrayContamined().get(r.nextInt(c.getArrayContamined().size()));
							else notSourceUser = (new ArrayList<String>(zusers.keySet())).get(r.nextInt(zusers.size()));
						}
						while (notSourceUser.compareTo(sourceUser)==0 
								|| (c.getArrayContamined().contains(notSourceUser) && c.getInfectionTimes().get(sourceUser)>=c.getInfectionTimes().get(notSourceUser)));
					}
				}
				else if (notSourceIsUserAfter)
				{
					if (pForceNonSourceAlreadyObservedSource > 0)
					{
						//je peux pas tirer le conatmine recent seulement si j'ai un only infected, faudrait retourner virer toutes les non contamines conditionnellement
						//au tps de la source
						throw new RuntimeException("Not Implemented");
					}
					else
					{
						do
						{
							// The negative is drawn from the cascade's own contaminated users,
							// differing only from the source.
							notSourceUser = c.getArrayContamined().get(r.nextInt(c.getArrayContamined().size()));
						}
						while (notSourceUser.compareTo(sourceUser)==0);
					}
				}
				else
				{
					do
					{
						// Once more than ten sources have been seen, the negative comes from
						// already-seen sources with probability
						// pForceNonSourceAlreadyObservedSource. Otherwise it comes from all users.
						if (pForceNonSourceAlreadyObservedSource > 0 && dualPoint && allreadySeenAsSources.size()>10)
						{
							if (Math.random() < pForceNonSourceAlreadyObservedSource)
								notSourceUser = (new ArrayList<String>(allreadySeenAsSources)).get(r.nextInt(allreadySeenAsSources.size()));
							else
								notSourceUser = (new ArrayList<String>(zusers.keySet())).get(r.nextInt(zusers.size()));
						}
						else notSourceUser = (new ArrayList<String>(zusers.keySet())).get(r.nextInt(zusers.size()));
					}
					while (notSourceUser.compareTo(sourceUser)==0 || c.getArrayContamined().contains(notSourceUser));
				}
			}
			//cas transductif debile ou un peu moins
			else
			{
				do
				{
					// Outside allHiddenMode the negative is another hidden user, which may itself
					// be contaminated.
					notSourceUser = (new ArrayList<String>(hid)).get(r.nextInt(hid.size()));
				}
				while (notSourceUser.compareTo(sourceUser)==0);
			}
		}
		// In regressionMode notSourceUser stays "", so zNotsource is null and ParInputNotSource is
		// left without parameters.
		CPUParams zNotsource = dualPoint? zusersSources.get(notSourceUser) : zusers.get(notSourceUser);
		inputSource.clearModules();
		inputNotSource.clearModules();
		inputInfected.clearModules();  
		inputInfectedBis.clearModules(); 
		if (newUserSelect)
		{
			
			this.wInput.clearModules();
			this.wInputBis.clearModules();
		}
		int nbUinf = 0;
		
		ArrayList<String> arrayCont = new ArrayList<String>(c.getArrayContamined());
		if (wsdmMode)
		{
			arrayCont.remove(sourceUser);
			String u;
			do 
			{
				u = arrayCont.get(r.nextInt(arrayCont.size()));
			}
			//c'est pas parfait mais ca voudrait dire que le truc ne vois que des chaines infinies
			while (c.getInfectionTimes().get(u)<=c.getInfectionTimes().get(sourceUser));
			arrayCont.clear();
			arrayCont.add(u);
		}
		
		// The first pass only counts the accepted infected users, because the CPUParams rows below
		// are sized before they are filled.
		for (String u : arrayCont)
		{
			// A user is accepted when it is usable (allHiddenMode, observed, or casComplLearn),
			// infected strictly after the source (unless nonTemporalLearn or casComplLearn), and
			// not the source itself.
			if ( (allHiddenMode || obs.contains(u) || casComplLearn) 
					&& (c.getInfectionTimes().get(u) > c.getInfectionTimes().get(sourceUser) 
							|| nonTemporalLearn || casComplLearn)
					&& (u != sourceUser || casComplLearn))
			{
				nbUinf++;
			}
		}
		if (wsdmMode) nbUinf = 1;
		ArrayList<Float> w = new ArrayList<Float>(nbUinf);
		CPUParams ParInputSource = new CPUParams(1, nbDims);
		ParInputSource.addParametersFrom(zsource);
		inputSource.addModule(ParInputSource);
		CPUParams ParInputNotSource = new CPUParams(1, nbDims);
		if(!regressionMode) ParInputNotSource.addParametersFrom(zNotsource);
		inputNotSource.addModule(ParInputNotSource);
		CPUParams ParInfected = new CPUParams(nbUinf, nbDims);
		CPUParams ParInfectedBis = new CPUParams(nbUinf, nbDims);
		CPUParams ParWinput = new CPUParams(nbUinf, 1);
		CPUParams ParWinputBis = new CPUParams(nbUinf, 1);
		/*Pour le mode data selection. Comme à chaque iteration le set de users change (les autres etant en poids zero) on doit redefinir les colonnes */
		ArrayList<Integer> cols = new ArrayList<Integer>();
		
		Long MaxTime = 0L;
		// orderLearn rebuilds arrayCont from every entry of the infection-time map, in the order
		// entryCompLong(1) gives.
		if (orderLearn)
		{
			ArrayList<Entry<String, Long>> t =  new ArrayList<Entry<String, Long>>(c.getInfectionTimes().entrySet()); 
			t.sort(new entryCompLong(1));
			arrayCont.clear();
			for (Entry<String, Long> e : t)
			{
				arrayCont.add(e.getKey());
				MaxTime = Math.max(e.getValue(), MaxTime);
			}
		}
		
		
		
		int currentWid = 0;
		for (String u : arrayCont)
		{
			if ( (allHiddenMode 
					|| obs.contains(u)
					|| casComplLearn
					) 
					&& (c.getInfectionTimes().get(u) > c.getInfectionTimes().get(sourceUser) || nonTemporalLearn
							|| casComplLearn)
					&& (u != sourceUser || casComplLearn))
			{
				ParInfected.addParametersFrom(zusers.get(u));
				ParInfectedBis.addParametersFrom(zusers.get(u));
				if (newUserSelect)
				{
					ParWinput.addParametersFrom(newUsersW.get(u));
					ParWinputBis.addParametersFrom(newUsersW.get(u));
				}
				
				cols.add(getUserId(u));
				// The k-th accepted user gets weight f^k with f = orderLeanrDecFact. For example,
				// f = 0.75 gives 1, 0.75 and 0.5625.
				w.add((float) Math.pow(this.orderLeanrDecFact,currentWid));
				currentWid++;
			}
		}
		if (orderLearn)
		{
			((CPUAverageRows)(barycenterComputer)).setWeights(w);
			((CPUAverageRows)(barycenterComputerBis)).setWeights(w);
		}
		inputInfected.addModule(ParInfected);
		inputInfectedBis.addModule(ParInfectedBis);
		if (newUserSelect)
		{
			this.wInput.addModule(ParWinput);
			this.wInputBis.addModule(ParWinputBis);
		}
		if (userSelects)
		{
			// The column selectors and matrix products are resized to this triple's accepted
			// users. Their columns come from getUserId, so the wusers weights line up with the
			// infected rows.
			this.userSelectMod.setCols(cols);
			this.userSelectModbis.setCols(cols);
			this.userSelectionMatrixProd.setNbDims(cols.size());
			this.userSelectionMatrixProdbis.setNbDims(cols.size());
			if (userSelectsNormalize)
			{
				this.userSelectNormalMod.setCols(cols);
				this.userSelectNormalModbis.setCols(cols);
				this.userSelectNormalizeInput.setModule(usersSelectNoramlizeSumIndex, new CPUAverageCols(cols.size(),2));
				this.userSelectNormalizeInputBis.setModule(usersSelectNoramlizeSumIndex, new CPUAverageCols(cols.size(),2));
			}
		}
		// Only the rows the graph reads are handed to the optimizer. The wusers list is added
		// whole in user-select mode.
		if (usedParamsMode)
		{
			usedParams.addSubParamList(ParInputSource.getParamList());
			usedParams.addSubParamList(ParInputNotSource.getParamList());
			usedParams.addSubParamList(ParInfected.getParamList());
			usedParams.addSubParamList(ParInfectedBis.getParamList());
			if (userSelects) usedParams.addSubParamList(wusers.getParamList());
			if (newUserSelect)
			{
				usedParams.addSubParamList(ParWinput.getParamList());
				usedParams.addSubParamList(ParWinputBis.getParamList());
			}
		}
		if (this.withContent)
		{
			CPUMatrix input= new CPUMatrix(1, contentSize);
			CPUMatrix inputbis= new CPUMatrix(1, contentSize);
			// Both matrices receive the same folded content, one for each branch's content module.
			for (Entry<Integer, Float> e : c.getDiffusion().entrySet())
			{
				float f = input.getValue(0,e.getKey()% contentSize);
				input.setValue(0, e.getKey()%contentSize, f +e.getValue());
				inputbis.setValue(0, e.getKey()%contentSize, f +e.getValue());
			}
			lastInput = new Tensor(input,inputbis);
			this.global.forward(lastInput);
		}
		else this.global.forward(null);
		// A triple with nonzero loss is remembered. With probability probForce, the next forward
		// replays it through forwardRedo instead of drawing a new one.
		if (global.getOutput().getMatrix(0).getValue(0, 0) != 0)
		{
			if(r.nextDouble()<this.probForce)
			{
				redo =true;
			}
			this.previousC = c;this.previousSource = sourceUser;this.previousNotSource = notSourceUser;
		}
	}

	private void forwardRedo()
	{
		if (this.userSelects ) throw new RuntimeException("Not implemented version");
		this.nbIterCurrent++;
		// The log here prints meanLoss/5000 and then resets meanLoss, so during replays the first
		// column is a window mean.
		if (this.nbIterCurrent>1) currentMeanLoss+=global.getOutput().getMatrix(0).getValue(0, 0);
		if (this.nbIterCurrent>1) meanLoss+=global.getOutput().getMatrix(0).getValue(0, 0);
		if (nbIterCurrent % 5000 == 0)
		{
			plog.print(meanLoss/5000.0);
			plog.println("\t"+ev.runOnLoadedCascades(trainCascades, 200));
			meanLoss=0;
		}
		Random r = new Random();
		PropagationStruct c;
		String sourceUser = this.previousSource;
		
		
		CPUParams zsource = dualPoint? zusersSources.get(sourceUser) : zusers.get(sourceUser);
		
		c = previousC;
		String notSourceUser = previousNotSource;
		CPUParams zNotsource = dualPoint? zusersSources.get(notSourceUser) : zusers.get(notSourceUser);
		inputSource.clearModules();
		inputNotSource.clearModules();
		inputInfected.clearModules();  
		inputInfectedBis.clearModules(); 
		int nbUinf = 0;
		// The replay rebuilds the infected set with the temporal filter alone. Source, negative
		// and cascade come from the remembered triple.
		for (String u : c.getArrayContamined())
		{
			if ( (allHiddenMode || obs.contains(u)) && c.getInfectionTimes().get(u) > c.getInfectionTimes().get(sourceUser))
			{
				nbUinf++;
			}
		}
		CPUParams ParInputSource = new CPUParams(1, nbDims);
		ParInputSource.addParametersFrom(zsource);
		inputSource.addModule(ParInputSource);
		CPUParams ParInputNotSource = new CPUParams(1, nbDims);
		if(!regressionMode) ParInputNotSource.addParametersFrom(zNotsource);
		inputNotSource.addModule(ParInputNotSource);
		CPUParams ParInfected = new CPUParams(nbUinf, nbDims);
		CPUParams ParInfectedBis = new CPUParams(nbUinf, nbDims);
		for (String u : c.getArrayContamined())
		{
			if ( (allHiddenMode || obs.contains(u))&& c.getInfectionTimes().get(u) > c.getInfectionTimes().get(sourceUser))
			{
				ParInfected.addParametersFrom(zusers.get(u));
				ParInfectedBis.addParametersFrom(zusers.get(u));
			}
		}
		inputInfected.addModule(ParInfected);
		inputInfectedBis.addModule(ParInfectedBis);
		usedParams.addSubParamList(ParInputSource.getParamList());
		usedParams.addSubParamList(ParInputNotSource.getParamList());
		usedParams.addSubParamList(inputInfected.getParamList());
		usedParams.addSubParamList(inputInfectedBis.getParamList());
		global.forward(null);
		// Replaying stops when this replay's loss is zero, or otherwise with probability 1 −
		// probForce. While the loss stays positive and the draw falls at or below probForce, the
		// same triple is run again.
		if (global.getOutput().getMatrix(0).getValue(0, 0) <= 0 ||  r.nextDouble()>this.probForce)
		{
			redo =false;
		}
	}
	
	
	private String selectSource(PropagationStruct c) {
		Random r = new Random();
		// The source is a contaminated user, or the initiator added when missing, whose time is
		// not the cascade's latest. For example, times {a:0, b:2, c:5} exclude c.
		HashMap<String, Long> x = c.getInfectionTimes();
		double max = 0;
		for (String s : x.keySet()) max = Math.max(max, x.get(s));
		ArrayList<String> cont = c.getArrayContamined();
		if (!cont.contains(c.getArrayInit().get(0)))
			cont.add(c.getArrayInit().get(0));
		String source;
		do
		{
			source = cont.get(r.nextInt(cont.size()));
		}
		while (x.get(source) == max);
		return source;
	}
	
	private String selectAnySource(PropagationStruct c) {
		Random r = new Random();
		HashMap<String, Long> x = c.getInfectionTimes();
		// The source is drawn uniformly from a copy of the contaminated users, with the initiator
		// added when absent.
		ArrayList<String> cont = new ArrayList<String>(c.getArrayContamined());
		if (!cont.contains(c.getArrayInit().get(0)))
			cont.add(c.getArrayInit().get(0));
		String source;
		
		source = cont.get(r.nextInt(cont.size()));
		return source;
	}

	

	public void backward()
	{
		// The same flags that chose the forward path choose the graph for backward. A training
		// step whose loss is exactly 0 runs no backward.
		if (regressionMode && !regressionTicToc) regulGlobal.backward(null);
		else if (senderReceiverRegul && !SRtictoc) this.SeqSRregul.backward(null);
		else if (global.getOutput().getMatrix(0).getValue(0, 0) != 0.0f)
		{
			if (withContent) global.backward(lastInput);
			else global.backward(null);
		}
	}

	public Tensor getOutput()
	{
		// During a regularization step the regularizer's output is reported instead of global's.
		if (regressionMode && !regressionTicToc)return regulGlobal.getOutput();
		else return global.getOutput();
	}
	

	/**
	 * Garde la proportion taux des utilisateurs de plus grande norme
	 * (ponderee par leur poids en mode newUserSelect).
	 */
	public void selectNewUsersToMonitor(double taux)
	{
		if (this.newUserSelect)
		{
			HashMap<String, Double> w = new HashMap<String, Double>();
			// The squared distance to the zero vector is each user's squared norm. In
			// newUserSelect mode it is multiplied by that user's selection weight.
			CPUMatrix m = new CPUMatrix(1,nbDims, 0);
			Tensor t = new Tensor(m);
			for (Entry<String, CPUParams> e : newUsersW.entrySet())
			{
				double norm = dist(readPars(zusers.get(e.getKey())), t);
				w.put(e.getKey(), readPars(e.getValue(),1).getMatrix(0).getValue(0, 0)*norm );
			}
			ArrayList<Entry<String, Double>> set =  new ArrayList<Entry<String, Double>>(w.entrySet()); 
			set.sort(new entryComp(-1));
			monitoredNewUS = new HashSet<String>();
			// The first entries in entryComp(-1) order are kept while i < size·taux. For example,
			// 10 users with taux 0.25 keep i = 0, 1 and 2, which is 3 users.
			for (int i = 0; i<set.size()*taux;i++)
			{
				monitoredNewUS.add(set.get(i).getKey());
			}
			return;
		}
		monitoredNewUS = new HashSet<String>();
		HashMap<String, Double> usersNorms = new HashMap<String, Double>();
		CPUMatrix m = new CPUMatrix(1,nbDims, 0);
		Tensor t = new Tensor(m);
		for (String u : zusers.keySet())
		{
			usersNorms.put(u, (double) dist(readPars(zusers.get(u)), t));
		}
		ArrayList<Entry<String, Double>> set =  new ArrayList<Entry<String, Double>>(usersNorms.entrySet()); 
		set.sort(new entryComp(-1));
		monitoredNewUS = new HashSet<String>();
		for (int i = 0; i<set.size()*taux;i++)
		{
			monitoredNewUS.add(set.get(i).getKey());
		}
	}
	
	


	public static void main(String[] args) throws IOException
	{
		
		// These defaults apply when no arguments are given. With arguments, db, u, c and the other
		// keys read without a containsKey check are required, and the numeric ones throw when
		// missing.
		String DB = "tinySimon100";
		String U = "users_1";
		String C = "cascades_1";
		int nbDims = 2;
		boolean dualPoint = true;
		boolean useContent = false;
		int contentSize = 2;
		boolean allHiddenMode = true;
		boolean notSourceIsUserAfter = false;
		boolean allSources = false;
		double probForceRedo = 0;
		boolean noMargin = false;
		boolean seqmode = false;
		boolean regressionMode = false;
		double lambda = 0;
		boolean newUS =  false;
		double initLine = 0.05;
		double decFactor = 1;
		int intNbMaxIter =50000;
		boolean userSelectMode = false;
		double userSelectLambda = 0.1;
		boolean userSelectNormalize = false;
		boolean notTemporelLearn = false;
		double orderLearnDecFactor = 1;
		boolean casComplLearn = false;
		boolean complTmpMode = false;
		boolean wsdmMODE = false;
		boolean continueFromModel = false;
		float sdrregul = 0;
		String mf = "";
		
		Env.setVerbose(1);
		if (args.length > 0)
		{
			useContent=false;
			HashMap<String, String> hargs = ArgsParser.parseArgs(args);
			DB = hargs.get("db");
			U = hargs.get("u");
			C = hargs.get("c");
			allHiddenMode =Boolean.parseBoolean(hargs.get("allHidden")); 
			notSourceIsUserAfter = Boolean.parseBoolean(hargs.get("afterUser"));
			allSources = Boolean.parseBoolean(hargs.get("allSources"));
			regressionMode = Boolean.parseBoolean(hargs.get("rMode"));
			dualPoint = Boolean.parseBoolean(hargs.get("dP"));
			nbDims = Integer.parseInt(hargs.get("nD"));
			intNbMaxIter = Integer.parseInt(hargs.get("nI"));
			initLine = Double.parseDouble(hargs.get("line"));
			probForceRedo = Double.parseDouble(hargs.get("pR"));
			decFactor = Double.parseDouble(hargs.get("dF"));
			lambda = Double.parseDouble(hargs.get("lambda"));
			if (hargs.containsKey("mf")) mf = hargs.get("mf");
			if (hargs.containsKey("seq")) seqmode = Boolean.parseBoolean(hargs.get("seq"));
			if (hargs.containsKey("userSelectMode")) userSelectMode = Boolean.parseBoolean(hargs.get("userSelectMode"));
			if (hargs.containsKey("userSelectLambda")) userSelectLambda = Double.parseDouble(hargs.get("userSelectLambda"));
			if (hargs.containsKey("nonTemporalLearn")) notTemporelLearn = Boolean.parseBoolean(hargs.get("nonTemporalLearn"));
			if (hargs.containsKey("orderLearnDecFact")) orderLearnDecFactor = Float.parseFloat(hargs.get("orderLearnDecFact"));
			if (hargs.containsKey("casComplLearn")) casComplLearn = Boolean.parseBoolean(hargs.get("casComplLearn"));
			if (hargs.containsKey("complTmpMode")) complTmpMode = Boolean.parseBoolean(hargs.get("complTmpMode"));
			if (hargs.containsKey("wsdmMode")) wsdmMODE = Boolean.parseBoolean(hargs.get("wsdmMode"));
			if (hargs.containsKey("continue")) continueFromModel = Boolean.parseBoolean(hargs.get("continue"));
			if (hargs.containsKey("content")) useContent = Boolean.parseBoolean(hargs.get("content"));
			if (hargs.containsKey("contentSize")) contentSize = Integer.parseInt(hargs.get("contentSize"));
			if (hargs.containsKey("newUS")) newUS = Boolean.parseBoolean(hargs.get("newUS"));
			if (hargs.containsKey("sdrregul")) sdrregul = Float.parseFloat(hargs.get("sdrregul"));
		}
		
		// Loads the training cascades for database DB and cascade set C.
		PropagationStructLoader ploader = new PropagationStructLoader(DB, C, 1,1.0,-1,1,300000);
		
		
		HashSet<String> obs = new HashSet<String>();
		HashSet<String> hid = new HashSet<String>();
		User.reinitUsers();
		User.loadUsersFrom(DB, U);


		int totreussi = 0;
		int totrate = 0;
		int nbU = 0;
		// Same split as the other mains: even-length names are observed and odd-length names are
		// hidden. Outside allHiddenMode, training draws its cascades and negatives from hid.
		for (String u : User.users.keySet()) {
			if (u.length() % 2 == 0) obs.add(u);
			else hid.add(u);
			nbU++;
		}
		
		// With continue and no explicit model file, the name is built from the same options as a
		// fresh run. A run can therefore resume from the model saved by an earlier run with
		// matching options.
		if (continueFromModel && mf == "") mf = "sourceDetectModels/"+(wsdmMODE?"wsdm":"bary")+"model"+DB+C+(allHiddenMode?"_allHidTru":"")+(notSourceIsUserAfter?"_noSourceAftrT":"")+"_allSource"+allSources+"_pFLearn"+probForceRedo
		+(regressionMode?"_regModeT_lambda"+lambda:"")+"+_dP"+dualPoint+"_seq"+seqmode+"_usSlctMode"+userSelectMode+"_usSlctL"+userSelectLambda+"usSlctNorm"+userSelectNormalize+
				(notTemporelLearn?"_nonTlearnT":"") + (useContent?"_content":"") + (newUS?"_newUS":"")
				+ "_compl" +casComplLearn+"_complT"+complTmpMode + (sdrregul!=0?"_sdregul="+sdrregul:"") +"_nbDim"+nbDims;
		
		BarySourceDetect bc;
		// A fresh model is only constructed. An explicit or derived model file is loaded before
		// training continues.
		if (mf == "")
		{
		bc = new BarySourceDetect(nbDims, allHiddenMode,notSourceIsUserAfter, allSources, regressionMode, lambda, obs, hid, initLine, decFactor, probForceRedo,dualPoint, seqmode, userSelectMode, userSelectLambda,useContent, contentSize,
				"sourceDetectModels/"+(wsdmMODE?"wsdm":"bary")+"model"+DB+C+(allHiddenMode?"_allHidTru":"")+(notSourceIsUserAfter?"_noSourceAftrT":"")
				+"_allSource"+allSources+"_pFLearn"+probForceRedo+(regressionMode?"_regModeT_lambda"+lambda:"")+"+_dP"+dualPoint+"_seq"+seqmode+"_usSlctMode"+userSelectMode+"_usSlctL"+userSelectLambda+"usSlctNorm"+userSelectNormalize+
				(notTemporelLearn?"_nonTlearnT":"")+ (useContent?"_content":"")+ (newUS?"_newUS":"")
				+ "_compl" +casComplLearn+"_complT"+complTmpMode + (sdrregul!=0?"_sdregul="+sdrregul:"")+"_nbDim"+nbDims);
		
		}
		else
		{
			bc = new BarySourceDetect(nbDims, allHiddenMode, notSourceIsUserAfter, allSources, regressionMode, lambda, obs, hid, initLine, decFactor, probForceRedo,dualPoint, seqmode, userSelectMode, userSelectLambda,useContent, contentSize,mf);
			bc.load();
		}
		// These assignments run after load, so command-line values replace orderLearn, its factor
		// and newUserSelect read from the file. learn's construct call then rebuilds the graph
		// with them.
		bc.nonTemporalLearn = notTemporelLearn;
		// orderLearn is enabled only when the factor is below 1. This keeps the denominator 1 − f
		// used by detect nonzero.
		bc.orderLearn = orderLearnDecFactor < 1;
		bc.orderLeanrDecFact = (float) orderLearnDecFactor;
		bc.casComplLearn = casComplLearn;
		bc.complTmpMode=complTmpMode;
		bc.wsdmMode = wsdmMODE;
		bc.newUserSelect=newUS;
		bc.senderReceiverLambda = sdrregul;
		bc.senderReceiverRegul = (sdrregul!=0);
		bc.senderReceiverLambda = sdrregul;
		Long startTime = System.currentTimeMillis();
		if (noMargin) bc.HINGEMARGIN = 0;
		bc.learn(ploader,intNbMaxIter);
		try
		{
			bc.save();
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
		};



		// After training, the model is evaluated on top-1 accuracy and mean rank over the loaded
		// cascades.
		ArrayList<Measure> m = new ArrayList<Measure>();
		m.add(new TopKmeasure(1));
		m.add(new MeanRank());
		ArrayList<SourceDetectInterface> mods = new ArrayList<SourceDetectInterface>();
		mods.add(bc);

		EvalSourceDetectModel ev = new EvalSourceDetectModel(mods, obs, m, "tmp",  allHiddenMode, DB,
				C, 1, 1000, true);
		try
		{
			ev.run();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		System.out.println(hid.size());
		System.out.println(System.currentTimeMillis() - startTime);
		// Vectors are printed only for small user sets.
		if (bc.zusers.size()<100)
		{
			for (String s : bc.zusers.keySet())
			{
				System.out.println(bc.readPars(bc.zusers.get(s)));
				System.out.println(bc.zusersSources.get(s));
			}
			if (bc.userSelects)
			{
				System.out.println(bc.wusers.getParameters().getMatrix(0));
				System.out.println(bc.userId);
			}
		}

	}

	private Tensor readPars(CPUParams cpu,int n)
	{
		// readPars copies the first n parameter values into a new 1×n matrix. Writing to the
		// returned tensor never changes the parameters.
		CPUMatrix m = new CPUMatrix(1, n);
		Parameters paramlist = cpu.getParamList();
		for (int i = 0; i<n; i++)
		{
			m.setValue(0, i, paramlist.get(i).getVal());
		}
		return new Tensor(m);
	}

	private Tensor readPars(CPUParams cpu)
	{
		// Reads one user's vector, which has width nbDims.
		return readPars(cpu, nbDims);
	}
	
	public String toString()
	{
		// For example, nbDims 2 with dual points and 5 positive weights gives "bsc2_dp5su".
		return "bsc" + nbDims+ ((dualPoint) ? "_dp" : "") + (userSelects ? getSelectedUsersSize()+"su" : ""); 
	}

	@Override
	public String getmodelfile() {
		return this.model_file;
	}
	
	public void computeAllDists()
	{
		if (!wsdmMode) throw new RuntimeException("Faut pas faire un compute all dist si on est pas en mode wsdm");
		this.allDistsLearnWsdm = new HashMap<>();
		// Every pair is cached under "u;v", where u's side uses the source vector in dual-point
		// mode and v's side uses the ordinary vector.
		for (String u : (dualPoint)?zusersSources.keySet():zusers.keySet())
		{
			for (String v : zusers.keySet())
			{
				this.allDistsLearnWsdm.put(u+";"+v,dist(dualPoint? readPars(zusersSources.get(u)) : readPars(zusers.get(u)) ,readPars(zusers.get(v))));
			}
		}
	}
	public float dist(String x, String y)
	{
		// The distance is asymmetric in dual-point mode. x contributes its source vector and y its
		// ordinary vector.
		return dist(dualPoint? readPars(zusersSources.get(x)) : readPars(zusers.get(x)) ,readPars(zusers.get(y)));
	}
	/**
	 * recalcule les distances du triplet
	 */
	public void recomputeDists(String x, String y, String z)
	{
		if (!wsdmMode) throw new RuntimeException("Faut pas faire un recomputedist si on est pas en mode wsdm");
		
		// The pairs involving the source x are refreshed. The y;z entry is refreshed only without
		// dual points.
		this.allDistsLearnWsdm.put(x+";"+y,dist(x,y));
		this.allDistsLearnWsdm.put(x+";"+z,dist(x,z));
		if (!dualPoint)
		this.allDistsLearnWsdm.put(y+";"+z,dist(y,z));
	}
}
