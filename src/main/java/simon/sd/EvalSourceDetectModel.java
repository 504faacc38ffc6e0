/*
 * Scores source-detection models on stored diffusion cascades. Each cascade becomes a
 * SourceDetectStructure. When allHiddenMode is off, the structure is built with the observed-user
 * set; when it is on, the source may be removed instead. Every model then runs detect on it and
 * every measure is computed. run filters cascades by size, observation and monitored-user overlap,
 * and adds each score to a per-pair sum. It writes running averages to a ".details" file and the
 * final averages to resfile. main splits users by id-length parity, loads the models, builds four
 * evaluators and runs the first.
 */
package simon.sd;

import core.Env;
import core.User;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import sytaVia.PropagationStruct;
import sytaVia.PropagationStructLoader;

public class EvalSourceDetectModel
{
	/**
	 * Together with measures, defines the result grid: one slot per model-measure pair,
	 * model-major.
	 */
	private ArrayList<SourceDetectInterface> models;
	private ArrayList<Measure> measures;
	private String resfile;
	private String dB;
	private String cascades_col;
	private int step;
	/**
	 * Passed to each SourceDetectStructure unless allHiddenMode is set, in which case null is
	 * passed.
	 */
	private Set<String> obs;
	/**
	 * Maximum number of counted cascades; run also passes nbCas*minSize*2 to the loader.
	 */
	private int nbCas;
	private boolean allHiddenMode;
	private boolean forceRemoveSource;
	/**
	 * When true, users in seenInTrain are dropped from each model's source scores before
	 * measuring.
	 */
	static boolean testSepSource = false;
	/**
	 * Filled by main with the first initial user of each cascade in a second collection.
	 */
	HashSet<String> seenInTrain = new HashSet<String>();
	private int minSize;
	/**
	 * Stays null unless both graphs reach the full constructor; when null, candidate sources are
	 * not restricted.
	 */
	private ReachableSourceDetect reachableComputer;
	/**
	 * -1 disables the upper size bound.
	 */
	private int maxSize;
	/**
	 * When non-null, only cascades with at least one observed user in this set are tested; main
	 * assigns it directly.
	 */
	private HashSet<String> onlyTestIfInclude;


	/**
	 * The reachable-source helper is built only when graph and invGraph are both non-null.
	 */
	public EvalSourceDetectModel(ArrayList<SourceDetectInterface> models, Set<String> obs, ArrayList<Measure> measures, String resfile, boolean allHiddenMode, String dB, String cascades_col, int step, int nbCas, boolean forceSourceRemove, int minSize, int maxSize, HashMap<String,HashSet<String>> graph, HashMap<String,HashSet<String>> invGraph)
	{
		this.models = models;
		this.measures = measures;
		this.resfile = resfile;
		this.dB = dB;
		this.cascades_col = cascades_col;
		this.step = step;
		this.obs = obs;
		this.nbCas = nbCas;
		this.allHiddenMode = allHiddenMode;
		this.forceRemoveSource = forceSourceRemove;
		this.minSize = minSize;
		this.maxSize = maxSize;
		if (invGraph != null && graph != null)
			reachableComputer = new ReachableSourceDetect(graph,invGraph);
	}

	/**
	 * Defaults to no upper size bound and no graphs.
	 */
	public EvalSourceDetectModel(ArrayList<SourceDetectInterface> models, Set<String> obs, ArrayList<Measure> measures, String resfile, boolean allHiddenMode, String dB, String cascades_col, int step, int nbCas, boolean forceSourceRemove, int minSize)
	{
		this(models,obs,measures,resfile,allHiddenMode,dB,cascades_col,step,nbCas,forceSourceRemove,minSize,-1,null,null);
	}

	/**
	 * Defaults minSize to 1, so no cascade is dropped for being small.
	 */
	public EvalSourceDetectModel(ArrayList<SourceDetectInterface> models, Set<String> obs, ArrayList<Measure> measures, String resfile, boolean allHiddenMode, String dB, String cascades_col, int step, int nbCas, boolean forceSourceRemove)
	{
		this(models,obs,measures,resfile,allHiddenMode,dB,cascades_col,step,nbCas,forceSourceRemove,1);
	}

	/**
	 * The single-model form defaults minSize to 2.
	 */
	public EvalSourceDetectModel(SourceDetectInterface model, Set<String> obs, Measure measure, String resfile, boolean allHiddenMode, String dB, String cascades_col, int step, int nbCs, boolean forceSourceRemove)
	{
		this(model,obs,measure,resfile,allHiddenMode,dB,cascades_col,step,nbCs,forceSourceRemove,2);
	}

	/**
	 * Wraps the single model and measure in one-element lists; reachableComputer is never set
	 * here, so it stays null.
	 */
	public EvalSourceDetectModel(SourceDetectInterface model, Set<String> obs, Measure measure, String resfile, boolean allHiddenMode, String dB, String cascades_col, int step, int nbCs, boolean forceSourceRemove, int minSize)
	{
		ArrayList<SourceDetectInterface> m = new ArrayList<SourceDetectInterface>();
		m.add(model);
		ArrayList<Measure> m2 = new ArrayList<Measure>();
		m2.add(measure);
		this.models = m;
		this.measures = m2;
		this.resfile = resfile;
		this.dB = dB;
		this.cascades_col = cascades_col;
		this.step = step;

		this.obs = obs;
		this.allHiddenMode = allHiddenMode;
		nbCas = nbCs;
		this.forceRemoveSource = forceSourceRemove;
		this.minSize = minSize;
		this.maxSize = -1;
	}

	/**
	 * Works on a copy of a, so neither argument changes; {x,y,z} and {y,z,w} give 2.
	 */
	public int intersectionSize(Set<String> a, Set<String> b)
	{
		HashSet<String> c = new HashSet<String>(a);
		c.retainAll(b);
		return c.size();
	}

	/**
	 * Returns one value: the sum of every model-measure score over the kept cascades, divided by
	 * their count; with no kept cascade this is 0.0/0.0, i.e. NaN.
	 */
	public double runOnLoadedCascades(HashMap<Integer, PropagationStruct> cascades_test, int nbMaxCas)
	{
		double nbEffectiveCas = 0;
		SourceDetectStructure sds;
		double res = 0;

		for (Integer ic : cascades_test.keySet())
		{
			System.out.println("testing cascades " + ic);
			sds = new SourceDetectStructure(cascades_test.get(ic), allHiddenMode ? null : obs);
			// Without all-hidden mode, a cascade with no observed user has nothing to work from
			// and is skipped.
			if (!allHiddenMode && sds.getObsTimes().size() == 0)
			{
				System.out.println("No obs users, skiping cascade " + ic);
				continue;
			}

			if (allHiddenMode)
				sds.removeSource();
			nbEffectiveCas++;
			for (SourceDetectInterface model : models)
			{
				for (Measure measure : measures)
				{
					// detect runs again for each measure, so a model runs measures.size() times
					// per cascade.
					model.detect(sds);
					res += measure.compute(sds);
				}
			}

			// The check follows the increment; with nbMaxCas 3, the loop stops right after the
			// third kept cascade.
			if (nbEffectiveCas >= nbMaxCas)
				break;
		}
		return res/nbEffectiveCas;
	}
	public void run() throws IOException
	{
		System.out.println("Starting");
		// With nbCas 2000 and minSize 3, the last argument is 12000.
		PropagationStructLoader psl = new PropagationStructLoader(dB, cascades_col, step, 1.0, -1, 1,nbCas*minSize*2);


		HashMap<Integer, PropagationStruct> cascades_test = psl.getCascades();

		System.out.println(models.size());
		System.out.println(measures.size());
		// Slot index is modelIndex*measures.size()+measureIndex; with 2 models and 8 measures,
		// model 1's third measure is slot 10.
		ArrayList<Double> res = new ArrayList<Double>(models.size()*measures.size());
		for (int i=0; i<models.size()*measures.size(); i++)
			res.add(0.0);

		double nbEffectiveCas = 0;
		SourceDetectStructure sds;

		File file2 = new File(resfile + ".details");
		// Parent directories are created so the PrintStream can open a path in a new folder.
		File dir2 = file2.getParentFile();
		if (dir2 != null)
			dir2.mkdirs();
		PrintStream p2 = new PrintStream(file2);

		for (Integer ic : cascades_test.keySet())
		{
			// Size is judged on all infection times, before the observed-user restriction is
			// applied.
			if (cascades_test.get(ic).getInfectionTimes().size() < minSize)
				continue;

			if (maxSize != -1 && cascades_test.get(ic).getInfectionTimes().size() > maxSize)
				continue;
			sds = new SourceDetectStructure(cascades_test.get(ic), allHiddenMode ? null : obs);
			sds.setContent(cascades_test.get(ic).getDiffusion());
			if (!allHiddenMode && sds.getObsTimes().size() == 0)
			{
				System.out.println("No obs users, skiping cascade " + ic);
				continue;
			}
			// Unlike the previous check, this one also applies in all-hidden mode.
			if (sds.getObsTimes().size() == 0)
			{
				System.out.println("No obs users, skiping cascade " + ic);
				continue;
			}

			// Removes the source when forced, otherwise only when Env.random() exceeds 1/number of
			// users, e.g. 0.001 for 1000 users.
			if (allHiddenMode && (forceRemoveSource ||  Env.random() > 1./User.users.size()))
			{
				System.out.println(User.users.size() + " users+ Removing source");
				sds.removeSource();
			}


			System.out.println("on va skipper les cascades BEAUCOUP trop longues");
			if (reachableComputer != null)
				sds.setPossible(reachableComputer.getReachableSources(sds.getObsTimes().keySet()));
			// This filter runs after setPossible but before counting, so skipped cascades do not
			// affect nbEffectiveCas.
			if (onlyTestIfInclude != null && intersectionSize(sds.getObsTimes().keySet(),onlyTestIfInclude) == 0)
				continue;
			nbEffectiveCas++;

			System.out.println("testing cascades " + nbEffectiveCas + " minSize=" + minSize + ", size=" +sds.getObsTimes().size());
			// j walks the result slots in the same model-major order used when printing.
			int j=0;

			Long a;
			for (SourceDetectInterface model : models)
			{

				a = System.currentTimeMillis();
				model.detect(sds);
				a = System.currentTimeMillis();

				if (testSepSource)
				{
					// Removes every seenInTrain user from the map returned by getSourcesScores,
					// before the measures read the structure.
					HashMap<String, Double> scores = sds.getSourcesScores();
					for (String s : seenInTrain)
						scores.remove(s);
				}

				for (Measure measure : measures)
				{
					double r = res.get(j);
					double c = measure.compute(sds);
					r += c;
					res.set(j, r);
					j++;
				}
			}



			int k=0;
			// Each details line holds the observed-user count, then each pair's running average
			// over the cascades kept so far.
			p2.print(sds.getObsTimes().size() + "\t");
			for (SourceDetectInterface model : models)
			{
				for (Measure measure : measures)
				{
					p2.print(res.get(k)/nbEffectiveCas + "\t");
					k++;
				}
			}
			p2.println();

			// Stops once nbCas cascades have been counted; in main, ev uses nbCas 1, so one
			// cascade is scored.
			if (nbEffectiveCas >= nbCas)
				break;
		}

		File file = new File(resfile);
		File dir = file.getParentFile();
		if (dir != null)
			dir.mkdirs();
		PrintStream p = new PrintStream(file);

		for (SourceDetectInterface model : models)
		{
			p.println(model.getmodelfile());
		}

		// Header records the data source and size bounds, so result files can be told apart.
		p.println(dB + " : " + cascades_col + " minSize " + minSize + " maxSize " + maxSize);

		p.print("model");
		for (Measure m : measures)
			p.print("\t" + m);
		p.print("\n");

		int j=0;
		for (SourceDetectInterface model : models)
		{
			p.print(model);
			for (Measure measure : measures)
			{
				// Divides sums by the kept-cascade count; if none were kept this prints NaN.
				p.print("\t" + (res.get(j) / nbEffectiveCas));
				j++;
			}
			p.print("\n");
		}
		p.println(nbEffectiveCas + " cascades");


		p.close();

		p2.close();
	}

	public static void main(String args[]) throws IOException
	{



		String DB = "lastfm_songs";

		String C = "cascades_2";
		String C2 = "cascades_2_partial_20_minSize_5_2";
		String C3 = "cascades_2";
		String C4 = "cascades_2";
		String U = "users_7";

		String model = "../Propagation4/temp/sourceDetectModels/barybarymodellastfm_songscascades_1_allHidTru_allSourcetrue_pFLearn0.0+_dPtrue_seqfalse_usSlctModefalse_usSlctL0.1usSlctNormfalse_newUS_complfalse_complTfalse_nbDim30.2000000";
		String modelbis = "../Propagation4/temp/sourceDetectModels/barybarymodellastfm_songscascades_1_allHidTru_allSourcetrue_pFLearn0.0+_dPtrue_seqfalse_usSlctModefalse_usSlctL0.1usSlctNormfalse_complfalse_complTfalse_nbDim30.2000000";
		String model2 ="sourceDetectModels/nllastfm_songs_cascades_1_partial_10000_minSize_2_1_users_5_orientedtrue_myLearnfalse";
		String model3 ="sourceDetectModels/apriorilastfm_songscascades_1_partial_100_minSize_2unsureSource_noSourceAtAll__1allHiddentrue";
		String model4 = "sytaVia/ICmodel_step1_ratioInits-1.0_nbMaxInits-1_db-lastfm_songs_cascadesCol-cascades_1_start1_nbC-1/usersusers_1_linkThreshold1.0_contaMaxDelay-1_addNeg-0.0_unbiased-0.0_l1reg-1_lambdaReg-0.1_globalExtern-0.0_individualExtern-0.0";
		int minSizeTest = 3;
		int maxSizeTest = -1;
		double percentMonitored = 0.2;
		double minICprob = .03;
		double minICprob2 = .01;
		double minICprob3 = .03;
		double minICprob4 = .05;
		double icMeandelay = 100000;

		// Exactly three arguments override the database, cascade collection and first model path;
		// any other count keeps the defaults.
		if (args.length == 3)
		{
			DB = args[0];
			C = args[1];
			model = args[2];
		}

		User.loadUsersFrom(DB, U);

		int nbU = 0;

		// users are split into observed and hidden by the parity of their id length
		HashSet<String> obs = new HashSet<String>();
		HashSet<String> hid = new HashSet<String>();
		for (String u : User.users.keySet())
		{
			if (u.length() % 2 == 0)
			{
				obs.add(u);
				System.out.println("adding " + u + " to obs");
			}
			else
			{
				hid.add(u);
				System.out.println("adding " + u + " to hid");
			}
			nbU ++;
		}

		// The two instances differ only in the model path they load.
		BarySourceDetect bc = new BarySourceDetect(20, true, true, true, true, 0., obs, hid, .1, 1., 1., true, false, false, 0.,false,0, model);
		BarySourceDetect bc2 = new BarySourceDetect(20, true, true, true, true, 0., obs, hid, .1, 1., 1., true, false, false, 0.,false,0, modelbis);
		NaiveLinkSourceDetect nlsd = new NaiveLinkSourceDetect(obs, hid, true, model2);
		NaiveLinkSourceDetect nlsd2 = new NaiveLinkSourceDetect(obs, hid, true, model2);
		BasicGraphPinto basicPsd = new BasicGraphPinto();
		basicPsd.create(DB, C, U, 0);
		ReachableSourceDetect rsd = new ReachableSourceDetect();
		rsd.loadGraphFromDB(DB, U, 0);
		ICSourceDetect icsd = new ICSourceDetect(model4, minICprob);
		icsd.load();
		icsd.jordanMode = true;
		bc.load();
		bc.orderLearn = false;
		bc2.load();
		bc2.orderLearn = false;

		// Only bc and bc2 are evaluated; the other detectors are built and loaded but never added.
		ArrayList<SourceDetectInterface> a = new ArrayList<SourceDetectInterface>();
		a.add(bc);
		a.add(bc2);

		ArrayList<Measure> m = new ArrayList<Measure>();
		m.add(new TopKmeasure(1));
		m.add(new TopKmeasure(3));
		m.add(new TopKmeasure(5));
		m.add(new TopKmeasure(10));
		m.add(new TopKmeasure(20));
		m.add(new TopKmeasure(100));
		m.add(new TopKmeasure(200));
		m.add(new MeanRank());
		// Of the four evaluators, only ev is run below.
		EvalSourceDetectModel ev = new EvalSourceDetectModel(a, obs, m, "tempressd2"+DB, true, DB, C, 1, 1, true,minSizeTest,maxSizeTest,null,null);
		EvalSourceDetectModel ev2 = new EvalSourceDetectModel(a, obs, m, "tempressd2bis"+DB, true, DB, C2, 1, 2000, true,minSizeTest,maxSizeTest,null,null);
		EvalSourceDetectModel ev3 = new EvalSourceDetectModel(a, obs, m, "tempressd2ter"+DB, true, DB, C3, 1, 2000, true,6,7,null,null);
		EvalSourceDetectModel ev4 = new EvalSourceDetectModel(a, obs, m, "tempressd2quad"+DB, true, DB, C4, 1, 2000, true,8,9,null,null);

		if (percentMonitored < 1.)
		{
			bc.selectNewUsersToMonitor(percentMonitored);
			bc2.selectNewUsersToMonitor(percentMonitored);
			// A cascade then counts only if one of its observed users is monitored by both models;
			// only ev and ev2 get this filter.
			ev.onlyTestIfInclude = new HashSet<String>(bc.monitoredNewUS);
			ev.onlyTestIfInclude.retainAll(bc2.monitoredNewUS);
			ev2.onlyTestIfInclude = new HashSet<String>(bc.monitoredNewUS);
			ev2.onlyTestIfInclude.retainAll(bc2.monitoredNewUS);
		}
		if (testSepSource)
		{
			// Records each cascade's first initial user so testSepSource can hide sources seen in
			// training.
			PropagationStructLoader psl = new PropagationStructLoader(DB, C2, 1L, 1.0, 1);
			HashMap<Integer, PropagationStruct> cas = psl.getCascades();
			for (Integer i : cas.keySet())
			{
				PropagationStruct ps = cas.get(i);
				ev.seenInTrain.add(ps.getArrayInit().get(0));
				ev2.seenInTrain.add(ps.getArrayInit().get(0));
			}
		}

		bc.userSelects = false;
		if (bc.isUserSelectMode())
		{
			nlsd.selectUsers(100);
			nlsd2.selectUsersSmart(100, new PropagationStructLoader(DB, C2, 1L, 1.0, 1));
		}

		// Exceptions from run are printed, not rethrown, so main still returns normally.
		try
		{
			ev.run();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}
}
