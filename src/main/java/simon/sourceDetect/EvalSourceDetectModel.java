/*
 * Evaluates source-detection models over cascades: each cascade becomes a SourceDetectStructure
 * that is limited to observed users, or built with all users hidden. Each model's detect fills
 * that structure, and then every measure scores it. Scores are summed per model-measure pair. run
 * loads cascades by database and collection and filters them by size. It writes running averages
 * after each cascade to resfile.details and final averages to resfile. runOnLoadedCascades makes a
 * lighter pass over cascades already in memory and returns one pooled mean. main builds the
 * models, measures and evaluators, and runs one of the evaluators.
 */
package simon.sourceDetect;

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

public class EvalSourceDetectModel {

	private ArrayList<SourceDetectInterface> models;
	private ArrayList<Measure> measures;
	private String resfile;
	private String dB;
	private String cascades_col;
	private int step;
	private Set<String> obs;
	private int nbCas;
	/**
	 * When true, structures are built with a null observed set, and run may remove the true source
	 * before detection.
	 */
	private boolean allHiddenMode;
	private boolean forceRemoveSource;
	/**
	 * When true, run deletes every user in seenInTrain from each score map after detection and
	 * before the measures are computed.
	 */
	static boolean testSepSource=false;
	HashSet<String> seenInTrain = new HashSet();
	
	private int minSize;
	/**
	 * Built only when both graphs are given to the full constructor; otherwise null, and candidate
	 * sources are not restricted.
	 */
	private ReachableSourceDetect reachableComputer;
	private int maxSize; //-1 si pas de max
	
	
	public EvalSourceDetectModel(ArrayList<SourceDetectInterface> models,
			Set<String> obs, ArrayList<Measure> measures, String resfile,
			boolean allHiddenMode, String dB, String cascades_col, int step,int nbCs,boolean forceSourceRemove,
			int minSize,int maxSize,HashMap<String, HashSet<String>> graph,
			HashMap<String, HashSet<String>> invGraph) {

		this.models = models;
		this.measures=measures;
		this.resfile = resfile;
		this.dB = dB;
		this.cascades_col = cascades_col;
		this.step=step;
		this.obs=obs;
		this.nbCas=nbCs;
		this.allHiddenMode=allHiddenMode;
		this.forceRemoveSource=forceSourceRemove;
		this.minSize=minSize;
		this.maxSize=maxSize;
		
		if(invGraph!=null && graph!=null){
			this.reachableComputer=new ReachableSourceDetect(graph,invGraph);
		}
	}
	
	
	/**
	 * Delegates with maxSize -1 (no upper bound) and no graphs, so reachableComputer stays null.
	 */
	public EvalSourceDetectModel(ArrayList<SourceDetectInterface> models,
			Set<String> obs, ArrayList<Measure> measures, String resfile,
			boolean allHiddenMode, String dB, String cascades_col, int step,int nbCs,boolean forceSourceRemove,
			int minSize) {

		this(models, obs, measures, resfile, allHiddenMode, dB, cascades_col,
				step, nbCs, forceSourceRemove, minSize, -1, null, null);

	}


	public EvalSourceDetectModel(ArrayList<SourceDetectInterface> models,
			Set<String> obs, ArrayList<Measure> measures, String resfile,
			boolean allHiddenMode, String dB, String cascades_col, int step,int nbCs,boolean forceSourceRemove) {
		// Multi-model default uses minSize 1.
		this(models,obs,measures,resfile,allHiddenMode,dB,cascades_col,step,nbCs,forceSourceRemove,1);
		
	}
	
	public EvalSourceDetectModel(SourceDetectInterface model,
			Set<String> obs, Measure measure, String resfile,
			boolean allHiddenMode, String dB, String cascades_col, int step,int nbCs,boolean forceSourceRemove) {
		// Single-model default uses minSize 2, unlike the list form's 1.
		this(model,obs,measure,resfile,allHiddenMode,dB,cascades_col,step,nbCs,forceSourceRemove,2);
		
	}
	
	/**
	 * Wraps the single model and measure in one-element lists; sets fields directly, so maxSize is
	 * -1 and reachableComputer is null.
	 */
	public EvalSourceDetectModel(SourceDetectInterface model,
			Set<String> obs, Measure measure, String resfile,
			boolean allHiddenMode, String dB, String cascades_col, int step,int nbCs,boolean forceSourceRemove,int minSize) {

		ArrayList<SourceDetectInterface> m = new ArrayList<SourceDetectInterface>();
		m.add(model);
		ArrayList<Measure> m2=new ArrayList<Measure>();
		m2.add(measure);
		
		this.models = m;
		this.measures=m2;
		this.resfile = resfile;
		this.dB = dB;
		this.cascades_col = cascades_col;
		this.step=step;
		this.obs=obs;
		this.allHiddenMode=allHiddenMode;
		this.nbCas=nbCs;
		this.forceRemoveSource=forceSourceRemove;
		this.minSize=minSize;
		this.maxSize=-1;
	}
	
	/**
	 * Returns the sum of every measure for every model, divided by the number of cascades
	 * evaluated: with 2 models and 3 measures, six scores per cascade are pooled into one mean. If
	 * no cascade qualifies, the result is 0/0, giving NaN. Cascades are visited in HashMap key
	 * order and counting stops at nbMaxCas.
	 */
	public double runOnLoadedCascades(HashMap<Integer,PropagationStruct> cascades_test,int nbMaxCas)
	{
		double nbEffectiveCas=0;
		double res=0.;
		
		for (Integer ic:cascades_test.keySet()) {
			
			System.out.println("testing cascades "+ic);

			SourceDetectStructure sds = new SourceDetectStructure(cascades_test
					.get(ic),allHiddenMode?null:obs);

			if (!allHiddenMode&&sds.getObsTimes().size() == 0) {
				System.out.println("No obs users, skiping cascade " + ic);
				continue;
			}
			
			// Here the source is always removed in all-hidden mode, with no random draw and no
			// force flag as in run.
			if(allHiddenMode){
				sds.removeSource();
			}
			
			nbEffectiveCas++;

			for (SourceDetectInterface model : models) {
				
				for (Measure measure : measures) {
					// detect is rerun for every measure, so each measure scores a fresh detection.
					model.detect(sds);
					res += measure.compute(sds);
				}
			}
			
			if (nbEffectiveCas >= nbMaxCas)
				break;
		}
		
		return res/nbEffectiveCas;
		
	}
	
	
	

	public void run() throws IOException
	{
		System.out.println("Starting");
		// The last loader argument is nbCas*minSize*2, e.g. 2000*3*2 = 12000.
		PropagationStructLoader psl = new PropagationStructLoader(dB,
				cascades_col, step, 1., -1, 1,nbCas*minSize*2);

		HashMap<Integer, PropagationStruct> cascades_test = psl.getCascades();

		System.out.println(models.size());
		
		System.out.println(measures.size());
		// One running sum per model-measure pair in model-major order: index =
		// modelIndex*measures.size()+measureIndex, so with 8 measures model 1 measure 0 sits at
		// index 8.
		ArrayList<Double> res = new ArrayList<Double>(models.size()*measures.size());
		for(int i=0;i<models.size()*measures.size();i++){
			res.add(0.);
		}
		double nbEffectiveCas=0;
		
		
		// Parent directories are created first so that opening the PrintStream on a nested path
		// succeeds.
		File file2 = new File(resfile+".details");
		File dir2 = file2.getParentFile();
		if (dir2 != null) {
			dir2.mkdirs();
		}
		PrintStream p2 = new PrintStream(file2);

		for (Integer ic:cascades_test.keySet()) {
			// Size is the number of infection times; cascades below minSize, or above maxSize when
			// it is not -1, are skipped before any structure is built.
			if (cascades_test.get(ic).getInfectionTimes().size() < minSize ||
					(maxSize!=-1 && cascades_test.get(ic).getInfectionTimes().size() > maxSize)){
				continue;

			}

			SourceDetectStructure sds = new SourceDetectStructure(cascades_test
					.get(ic),allHiddenMode?null:obs);
			
			sds.setContent(cascades_test.get(ic).getDiffusion());

			if (!allHiddenMode&&sds.getObsTimes().size() == 0) {
				System.out.println("No obs users, skiping cascade " + ic);
				continue;
			}
			
			// Repeats the empty check without the mode condition, so in all-hidden mode a cascade
			// with no observation times is skipped too.
			if(sds.getObsTimes().size() == 0){
				System.out.println("No obs users, skiping cascade " + ic);
				continue;
			}
			

			// Removal is forced when forceRemoveSource is set; otherwise it happens only when
			// Env.random() exceeds 1/number of users, e.g. a 0.001 threshold with 1000 users.
			if(allHiddenMode&&(forceRemoveSource||Env.random()>1./User.users.size())){
				System.out.println(User.users.size()+" users"+ "+ Removing source");
				sds.removeSource();
			}
			
			
			System.out.println("on va skipper les cascades BEAUCOUP trop longues");
			if(reachableComputer!=null){
				// Limits candidate sources to those the reachability graphs allow from the
				// observed users.
				sds.setPossible(reachableComputer.getReachableSources(sds.getObsTimes().keySet()));
			}
			// Counted only after all skips, so nbEffectiveCas is the divisor for every average.
			nbEffectiveCas++;
			
			System.out.println("testing cascades "+nbEffectiveCas+" minSize="+minSize+", size="+sds.getObsTimes().size());
			
			int j=0;
			for (SourceDetectInterface model : models) {
				
				Long a=System.currentTimeMillis();
				model.detect(sds);
				a=System.currentTimeMillis();
				if(testSepSource){
					// Entries are removed from the map returned by getSourcesScores, so the
					// measures below see the pruned scores.
					HashMap<String,Double> scores=sds.getSourcesScores();
					for(String s:seenInTrain){
						scores.remove(s);
					}
				}
				
				for (Measure measure : measures) {
					double r=res.get(j);
					double c=measure.compute(sds);
					
					
					r+=c;
					res.set(j, r);
					// j is not reset per model, so it walks res in the same model-major order used
					// to build it.
					j++;
				}
				
			}
			
			int k=0;
			// Detail line: observed-user count, then each pair's running average over cascades so
			// far; the last line equals the final results.
			p2.print(sds.getObsTimes().size()+"\t");
			for (SourceDetectInterface model : models) {
				for (Measure measure : measures) {
					p2.print(res.get(k)/nbEffectiveCas+"\t");

					k++;
				}
			}
			p2.println();
			
			// Only evaluated cascades count toward nbCas; skipped ones do not.
			if (nbEffectiveCas >= nbCas)
				break;
			
			
		}
		
		// Results file: model files, a dataset/size line, a header of measure names, one row of
		// averages per model, then the cascade count. With no evaluated cascade the averages are
		// NaN.
		File file = new File(resfile);
		File dir = file.getParentFile();
		if (dir != null) {
			dir.mkdirs();
		}
		PrintStream p = new PrintStream(file);
		
		for (SourceDetectInterface model : models) {
			p.println(model.getmodelfile());
		}
		
		p.println(dB+" : "+cascades_col+" minSize "+minSize+ " maxSize "+maxSize);
		
	
		p.print("model");
		for(Measure m:measures){
			p.print("\t"+m);
		}
		p.print("\n");
		int j=0;
		
		for (SourceDetectInterface model : models) {
			p.print(model);
			for (Measure measure : measures) {

				p.print("\t" + res.get(j)/nbEffectiveCas);
				j++;
			}
			p.print("\n");
		}
		
		p.println(nbEffectiveCas+" cascades");
		
		p.close();
		p2.close();
	}
				
	
	
	

	/**
	 * Exactly three arguments override the database, the test collection and the first model path;
	 * any other count keeps the defaults.
	 */
	public static void main(String[] args) throws IOException {

		String DB = "weiboNew";
		String C = "cascades_3";//test
		String C2="cascades_3";
		String C3="cascades_3";
		String C4="cascades_3";
		String U = "users_4";
		
		
		String model="temp/sourceDetectModels/barybarymodelweiboNewcascades_2_allHidTru_allSourcetrue_pFLearn0.0+_dPtrue_seqfalse_usSlctModefalse_usSlctL0.1usSlctNormfalse_newUS_complfalse_complTfalse_nbDim30.1800000";
		String modelbis="temp/sourceDetectModels/barybarymodelweiboNewcascades_2_allHidTru_allSourcetrue_pFLearn0.0+_dPtrue_seqfalse_usSlctModefalse_usSlctL0.1usSlctNormfalse_complfalse_complTfalse_nbDim30.1800000";

		String model2="sytaVia/naiveLinkModel_step-1_ratioInits-1.0_nbMaxInits-10000_db-weiboFull_cascadesCol-"
				+"cascades_4_users-users_2_linkThreshold-0.0_timeOriented-false_start1_nbC3000000";
		String model3="sourceDetectModels/aprioriweiboFullcascades_4allHiddentrue";
		String model4="sytaVia/ICmodel_step1_ratioInits-1.0_nbMaxInits-1_db-weiboNew_cascadesCol-cascades_2_start1_nbC-1/usersusers_2_linkThreshold1.0_contaMaxDelay-1_addNeg-0.0_unbiased-0.0_l1reg-1_lambdaReg-0.1_globalExtern-0.0_individualExtern-0.0";
		String model5="sytaVia/NetRate_step-null_ratioInits-1.0_nbMaxInits--1_db-weibo_cascadesCol-cascades_1_law-1/best";

		double icMeandelay=600.;
		int minSizeTest=3;
		int maxSizeTest=-1;
		double minICprob=0.0005;
		double minICprob2=0.001;
		double minICprob3=0.003;
		double minICprob4=0.005;


        if(args.length==3){
            DB=args[0];
            C=args[1];
            model=args[2];
        }

		User.loadUsersFrom(DB,U);

        int nbU=0;
		HashSet<String> obs = new HashSet<String>();
        HashSet<String> hid = new HashSet<String>();
		for (String u : User.users.keySet()) {

			// Users with an even-length id are observed and odd-length ones hidden, so obs and hid
			// partition all loaded users.
			if (u.length() % 2 == 0){
                obs.add(u);
                System.out.println("adding "+u+" to obs");
            }else{
                hid.add(u);
                System.out.println("adding "+u+" to hid");
            }
            nbU++;
		}

		BarySourceDetect bc = new BarySourceDetect(20, true, true, true, true, 0., obs, hid,
				0.1, 1, 1, true, false, false, 0., false, 0,model);

		BarySourceDetect bc2 = new BarySourceDetect(20,true, true, true, true,0., obs, hid,
				0.1, 1, 1, true, false, false, 0., false, 0,modelbis);
		
        NaiveLinkSourceDetect nlsd = new NaiveLinkSourceDetect(obs, hid,true,model2);
        NaiveLinkSourceDetect nlsd2 = new NaiveLinkSourceDetect(obs, hid,true,model2);
        BasicGraphPinto basicPsd =new BasicGraphPinto();
        basicPsd.create(DB, C, U, 0);
        ReachableSourceDetect rsd=new ReachableSourceDetect();
        rsd.loadGraphFromDB(DB, U, 0);
        ICSourceDetect icsd=new ICSourceDetect(model4,minICprob);
        icsd.load();
        icsd.jordanMode=true;

        bc.load();
        bc.orderLearn=false;
        bc2.load();
        bc2.orderLearn=false;


		// Only bc and bc2 are evaluated; every evaluator shares this list and the measure list.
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

		// The evaluators differ by result file, collection and size bounds (ev3 keeps sizes 6–7,
		// ev4 8–9), and all run in all-hidden mode with forced source removal.
		EvalSourceDetectModel ev = new EvalSourceDetectModel(a, obs, m,
				"tempressd2" + DB, true, DB, C, 1, 2000, true,minSizeTest,maxSizeTest,null,null);
		
		EvalSourceDetectModel ev2 = new EvalSourceDetectModel(a, obs, m,
				"tempressd2bis" + DB, true, DB, C2, 1, 2000, true,minSizeTest,maxSizeTest,null,null);
		
		EvalSourceDetectModel ev3 = new EvalSourceDetectModel(a, obs, m,
				"tempressd2ter" + DB, true, DB, C3, 1, 2000, true,6,7,null,null);
		EvalSourceDetectModel ev4 = new EvalSourceDetectModel(a, obs, m,
				"tempressd2quad" + DB, true, DB, C4, 1, 2000, true,8,9,null,null);
		// Puts the first initial user of each cascade in C2 into the seenInTrain sets of ev and
		// ev2.
		if(testSepSource){
			PropagationStructLoader psl=new PropagationStructLoader(DB, C2, 1, 1.0, 1);
			HashMap<Integer,PropagationStruct> cas=psl.getCascades();
			for (Integer i:cas.keySet()) {
				PropagationStruct ps=cas.get(i);
				ev.seenInTrain.add(ps.getArrayInit().get(0));
				ev2.seenInTrain.add(ps.getArrayInit().get(0));
			}
		}
		
		
		bc.userSelects=false;
		
		if(bc.isUserSelectMode()){
		nlsd.selectUsers(100);
		nlsd2.selectUsersSmart(100, new PropagationStructLoader(DB, C2, 1, 1.0, 1));
		}
		
		// Only ev2 is run; its exceptions are printed rather than propagated.
		try {
			ev2.run();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
}
