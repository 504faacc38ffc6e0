/*
 * Trains and applies a single linear layer that scores each user seen as a cascade source, given
 * which other users were infected later in that cascade. prepareLearning indexes users from the
 * training cascades into receivers (infected after time step 1, used as input columns) and senders
 * (infected at time 1, used as output columns). It then builds the layer and chains it with a
 * hinge loss. learn hands the model to an Optimizer: forward builds a batch of input rows and ±1
 * label rows and computes the loss, backward propagates from the same input, and updateParams
 * applies a step. save and load exchange vocabularies, bounds, counters and weights through a
 * key=value text file, and infer uses the same column indices to score an unlabeled cascade.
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
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import mlp.CPUHingeLoss;
import mlp.CPULinear;
import mlp.CPUMatrix;
import mlp.CPUParams;
import mlp.CPUTimesVals;
import mlp.Criterion;
import mlp.DescentDirection;
import mlp.LineSearch;
import mlp.MLPModel;
import mlp.Matrix;
import mlp.Module;
import mlp.Optimizer;
import mlp.Parameter;
import mlp.Parameters;
import mlp.SequentialModule;
import mlp.Tensor;

import sytaVia.MultiSetsPropagationStructLoader;
import sytaVia.PropagationStruct;
import sytaVia.PropagationStructLoader;
import sytaVia.SourceModel;

import utils.ArgsParser;
import utils.CopyFiles;

/**
 * The user-to-column maps and the layer sizes must stay consistent, since buildStruct sizes the
 * layer from the maps and every input or output column is looked up through them.
 */
public class SourceDetectnn extends MLPModel implements SourceModel {

    private static final long serialVersionUID = 1L;
    // learn informations
    protected HashMap<Integer, PropagationStruct> train_cascades;
    /**
     * User profiles from the loader; only the key set is used here, as the user list.
     */
    protected HashMap<String, HashMap<Integer, Float>> train_users;

    protected ArrayList<String> users;
    protected ArrayList<Integer> cascades_ids;

    /**
     * Per-user map of cascades, used only to count cascades per user in prepareLearning.
     */
    protected HashMap<String, HashMap<Integer, Long>> users_cascades;
    /**
     * Holds the total count first, then the mean per user once prepareLearning divides it.
     */
    protected float nbCascadesPerUser;

    /**
     * Batch built by the last forwardRanking; backward reuses it, so a backward is only meaningful
     * after a forward.
     */
    private Tensor currentInput;

    /**
     * Command line written into each saved file; main sets it.
     */
    String argLine = "";

    /**
     * Lowest saved loss known so far; NaN means unknown, which makes save look in the best file on
     * disk.
     */
    float best = Float.NaN;

    CPUTimesVals moy = null;

    /**
     * Linear layer mapping receiver columns to sender scores; its parameters are the only trained
     * ones.
     */
    Module observed;
    SequentialModule scores;

    // Parameters bounds
    private float parSup = 100000;
    /**
     * Bounds applied to every weight by majParBounds; they are also written into the model path
     * and the saved file.
     */
    private float parInf = -100000;

    private boolean prepared = false;
    private boolean debugMode = true;

    /**
     * Path whose parent directory receives the last, best and iterations files; prepareLearning
     * sets it, and load sets it to the model file.
     */
    protected String last_save;
    protected String model_name;
    protected String step;

    protected HashSet<String> potentialSources;
    protected HashSet<String> usersInfected;

    /**
     * Maps each user infected after time step 1 in some training cascade to an input column;
     * values equal insertion order, so iteration order matches column order.
     */
    protected LinkedHashMap<String, Integer> receivers;
    /**
     * Maps each user infected at time step 1 or earlier to an output column, with the same order
     * rule; one user can appear in both maps.
     */
    protected LinkedHashMap<String, Integer> senders;

    /**
     * Value placed in the input columns of receivers not observed in a cascade; observed ones get
     * 1.
     */
    private float negs = 0;

    /**
     * Probability of keeping each later infection when a training cascade is sampled; 1 keeps them
     * all.
     */
    protected float ratioObsForlearn = 1;

    /**
     * Forwards in this run, which drive the print, save and reset schedules; nbForwardsTot also
     * counts earlier runs restored by load.
     */
    private int nbForwards = 0;
    private int nbSum = 0;

    // Loss sum reset frequency
    private int nbEstimations = 1000000;
    // Print loss info frequency
    private int nbAffiche = 1000000;
    // Save model frequency
    private int freqSave = 1000000;

    // Loss-related infos
    private float lastLoss = 0;
    /**
     * Runs over the whole run, while sumLoss and nbSum cover only the window since the last reset.
     */
    private float sumLossTot = 0;
    private float sumLoss = 0;
    double lastLine = 0;
    private int nbForwardsTot = 0;

    // When true, save() marks the starting point in the iterations file
    private boolean startingPoint = true;
    /**
     * Thread CPU time at construction; save advances it by the whole seconds it adds to timeTot.
     */
    long tempsT1 = ManagementFactory.getThreadMXBean().getCurrentThreadCpuTime();
    /**
     * Whole CPU seconds spent, restored from the cpuTime line on load.
     */
    long timeTot = 0;

    boolean modeReg = false;

    // batch size
    int batchSize = 1;

    CPUParams zero;

    Criterion criterion;

    /**
     * Defaults: negs 0, and every infection observed during learning.
     */
    public SourceDetectnn() {
        this(0, 1);
    }

    public SourceDetectnn(float negs, float ratioObserved) {
        this(negs, ratioObserved, false);
    }

    public SourceDetectnn(float negs, float ratioObserved, boolean modeReg) {
       super(new Parameters(), "");
       this.last_save = "";
       this.model_name = "";
       this.modeReg = modeReg;
       this.negs = negs;
       this.ratioObsForlearn = ratioObserved;
    }

    /**
     * Only records the path; the file is read later by load, either directly or lazily from infer
     * and prepareLearning.
     */
    public SourceDetectnn(String model_file) {
        this(0, 1, false);
        this.model_file = model_file;
    }

    public String getModelFile() {
        return model_file;
    }

    public String getName() {
        String sm = "SourceDetectnn  negs:" + negs + " ratioLearn:" + this.ratioObsForlearn;
        return sm;
    }

    /**
     * Sizes the layer from the current maps, so receivers and senders must be filled before this
     * is called.
     */
    public void buildStruct() {
        observed = new CPULinear(receivers.size(), senders.size());
        scores = new SequentialModule();
        scores.addModule(observed);
    }

    /**
     * The input row starts at negs, each infected user that has a receiver column is set to 1, and
     * output column n is reported under the sender whose index is n. Users never seen as receivers
     * in training are ignored. Example: with receivers {a:0, b:1, c:2}, negs 0 and infections
     * {2:{b}}, the input row is [0, 1, 0].
     */
    @Override
    public LinkedHashMap<String, Double> infer(Structure struct) {
        LinkedHashMap<String, Double> ret = new LinkedHashMap<String, Double>();

        if (!loaded) {
            System.out.println("Load Model...");
            load();
        }

        PropagationStruct pstruct = (PropagationStruct) struct;

        Tensor tensor = new Tensor(1);
        TreeMap<Long, HashMap<String, Double>> infections = pstruct.getInfections();

        // Time step 1 holds the sources, so a cascade that still contains them is rejected rather
        // than scored.
        if (infections.get(1L) != null) {
            throw new RuntimeException(this
                    + " inference: Sources already exist in input structure !");
        }

        // Build Vector X
        Matrix in = new CPUMatrix(1, receivers.size(), this.negs);

        tensor.setMatrix(0, in);
        for (Map.Entry<Long, HashMap<String, Double>> e : infections.entrySet()) {
            HashMap<String, Double> l = e.getValue();
            for (String u : l.keySet()) {
                Integer i = receivers.get(u);
                if (i == null) {
                    continue;
                }
                in.setValue(0, i, 1);
            }
        }

        scores.forward(tensor);
        Matrix out = scores.getOutput().getMatrix(0);

        int n = 0;
        // senders iterates in insertion order, which equals index order, so n matches each
        // sender's column.
        for (String u : senders.keySet()) {
            float v = out.getValue(0, n);
            n++;
            ret.put(u, (double) v);
        }

        return ret;
    }

    @Override
    public String toString() {
        return "SourceDetectnn_" + this.model_file;
    }

    /**
     * Saves the untrained or loaded state as a marked starting point before optimizing; loaded is
     * set so a later infer does not reread the model file.
     */
    public void learn(PropagationStructLoader ploader, Optimizer optim) {
        prepareLearning(ploader);
        System.out.println(global.toString());
        global.setName("global");
        System.out.println(global.toString());
        global.showStructure();
        startingPoint = true;
        save();
        startingPoint = false;
        loaded = true;
        optim.optimize(this);
    }

    public void prepareLearning(PropagationStructLoader ploader) {
        // A model file that is given but not yet read is loaded first, so its vocabularies and
        // weights are kept instead of rebuilt.
        if (model_file.length() != 0 && loaded == false) {
            load();
        }

        String format = "dd.MM.yyyy_H.mm.ss";
        java.text.SimpleDateFormat formater = new java.text.SimpleDateFormat(format);
        java.util.Date date = new Date();

        // The date directory makes the path distinct per run; save writes into the parent of this
        // path.
        this.model_name = "sytaVia/SourceDetectnn_db-" + ploader.getDb() + "_cascadesCol-" + ploader.getCollection() + "_start" + ploader.getStart() + "_nbC" + ploader.getNbC() + "/negs" + this.negs + "_ratioObserved" + this.ratioObsForlearn
                + "_parInf" + this.parInf + "_parSup" + this.parSup + "/" + formater.format(date);
        System.out.println("learn : " + this.model_name);

        System.out.println("load data:" + ploader);
        this.train_cascades = ploader.getCascades();
        this.train_users = ploader.getUsers_profiles();
        this.users_cascades = ploader.getUsers_cascades();

        // Sums, over users, the number of cascades each took part in; the total is divided by the
        // user count below.
        this.nbCascadesPerUser = 0;
        for (String us : this.users_cascades.keySet()) {
            this.nbCascadesPerUser += this.users_cascades.get(us).size();
        }

        // Vocabularies are built only for a fresh model; a loaded model keeps its own, and users
        // it lacks are then skipped by the null checks in forwardRanking.
        if (!loaded) {
            receivers = new LinkedHashMap<String, Integer>();
            senders = new LinkedHashMap<String, Integer>();

            for (PropagationStruct prop : this.train_cascades.values()) {
                HashMap<String, Long> times = prop.getInfectionTimes();
                for (String u : times.keySet()) {
                    // Time 1 marks sources. Example: times {a:1, b:3} puts a in senders and b in
                    // receivers; a time of 0 or below also goes to senders.
                    if (times.get(u) > 1) {
                        if (!receivers.containsKey(u)) {
                            // Using size() as the next index keeps indices 0..n-1 in insertion
                            // order, as save and load expect.
                            receivers.put(u, receivers.size());
                        }
                    } else {
                        if (!senders.containsKey(u)) {
                            senders.put(u, senders.size());
                        }
                    }
                }
            }
        }

        this.users = new ArrayList<String>(this.train_users.keySet());
        // With an empty user list, this float division yields NaN or Infinity rather than
        // throwing.
        this.nbCascadesPerUser = 1.f * this.nbCascadesPerUser / this.users.size();

        this.cascades_ids = new ArrayList<Integer>(this.train_cascades.keySet());

        this.step = ploader.getStep();
        System.out.println("Step : " + this.step);

        System.out.println("Nb users : " + this.users.size());
        System.out.println("Nb cascades = " + this.cascades_ids.size());
        System.out.println("learn : " + this.model_name);

        currentInput = new Tensor(1);

        // Fresh weights drawn between -0.1 and 0.1 only for a new model; loaded weights are kept.
        if (!loaded) {
            this.buildStruct();
            this.params.allocateNewParamsFor(observed, -0.1f, 0.1f, this.parInf, this.parSup);
        }
        // Reapplies parInf and parSup, which main may have changed after load.
        this.majParBounds();
        
        // The graph is rebuilt on every call: the scores layer followed by a hinge loss over all
        // sender columns.
        global = new SequentialModule();
        global.addModule(scores);

        criterion = new CPUHingeLoss(senders.size());

        global.addModule(criterion);

        prepared = true;
    }

    /**
     * Reads a file written by save(String, String): each line is key=value, and the receivers,
     * senders and params values are ; separated. A user's column is its position in its list, and
     * keys not matched, such as Loss and commandLine, are skipped.
     */
    @Override
    public void load() {

        String filename = model_file;
        System.out.println("Load " + model_file);
        User.reinitAllLinks();
        receivers = new LinkedHashMap<String, Integer>();
        senders = new LinkedHashMap<String, Integer>();

        float[] pars = null;

        params = new Parameters();
        try (BufferedReader r = new BufferedReader(new FileReader(filename))) {
            String line;
            while ((line = r.readLine()) != null) {

                if (line.startsWith("nbIterations")) {
                    String[] sline = line.split("=");
                    nbForwardsTot = Integer.valueOf(sline[1]);
                } else if (line.startsWith("cpuTime")) {
                    String[] sline = line.split("=");
                    timeTot = Long.valueOf(sline[1]);
                } else if (line.startsWith("negs")) {
                    String[] sline = line.split("=");
                    this.negs = Float.valueOf(sline[1]);
                } else if (line.startsWith("parInf")) {
                    String[] sline = line.split("=");
                    parInf = Float.valueOf(sline[1]);
                } else if (line.startsWith("parSup")) {
                    String[] sline = line.split("=");
                    parSup = Float.valueOf(sline[1]);
                } else if (line.startsWith("receivers")) {
                    String[] sline = line.split("=");
                    // split drops trailing empty strings, so the saved form a;b; becomes [a, b],
                    // giving a column 0 and b column 1.
                    sline = sline[1].split(";");
                    for (int i = 0; i < sline.length; i++) {
                        receivers.put(sline[i], i);
                    }
                } else if (line.startsWith("senders")) {
                    String[] sline = line.split("=");
                    sline = sline[1].split(";");
                    for (int i = 0; i < sline.length; i++) {
                        senders.put(sline[i], i);
                    }
                } else if (line.startsWith("params")) {
                    String[] sline = line.split("=");
                    sline = sline[1].split(";");
                    pars = new float[sline.length];
                    for (int i = 0; i < sline.length; i++) {
                        pars[i] = Float.valueOf(sline[i]);
                    }
                }
            }

            // The layer is built only after both vocabularies are read, since its size comes from
            // them.
            loaded = true;
            this.buildStruct();
            // Weights are assigned in the order save wrote them.
            this.params.allocateNewParamsFor(observed, pars, parInf, parSup);

            System.out.println("size embeddings loaded =" + receivers.size());
            this.majParBounds();
            model_name = this.model_file;

        } catch (IOException e) {
            throw new RuntimeException("Load model => Probleme lecture modele " + filename + "\n " + e);
        }
    }

    /**
     * Writes the current state as last, copies it to best if its window loss beats the best known,
     * and adds a line of iterations, loss and CPU seconds to the iterations file. All three files
     * go in the parent directory of model_name.
     */
    @Override
    public void save() {        
        File f = new File(this.model_name);
        File dir = f.getParentFile();
        File fileOut = new File(dir.getAbsolutePath() + "/last");
        save(dir.getAbsolutePath(), "last");
        // Average over the current window; when nbSum is zero, as before any forward, the float
        // division 0/0 gives NaN.
        float loss = sumLoss * 1.f / (nbSum * 1.f);
        // save best model
        try {
            File fOut;
            // A NaN best means none is known in this process, so the Loss line of an existing best
            // file is read; a resumed run then does not overwrite a better model.
            if (Double.isNaN(best)) {
                fOut = new File(dir.getAbsolutePath() + "/best");
                if (fOut.exists()) {
                    try (BufferedReader r = new BufferedReader(new FileReader(fOut))) {
                    String line;
                    while ((line = r.readLine()) != null) {
                        if (line.startsWith("Loss")) {
                            String[] sline = line.split("=");
                            best = Float.valueOf(sline[1]);
                            break;
                        }
                    }
                    }
                }
            }
            // Any comparison with NaN is false, so a NaN loss never replaces a known best, while
            // an unknown best is always replaced.
            if (Double.isNaN(best) || loss < best) {
                dir = f.getParentFile();
                fOut = new File(dir.getAbsolutePath() + "/best");
                CopyFiles.copyFile(fileOut, fOut);
                best = loss;
            }

            // Write all convergence-related informations to a file
            fileOut = new File(dir.getAbsolutePath() + "/iterations");
            boolean conc = true;
            // When no forward has ever run, the file is overwritten instead of appended to,
            // starting a fresh record.
            if (nbForwardsTot == 0) {
                conc = false;
            }
            FileWriter fw = new FileWriter(fileOut, conc);
            BufferedWriter bw = new BufferedWriter(fw);
            PrintWriter pw = new PrintWriter(bw);
            // startingPoint is true only during the save that learn makes before optimizing.
            if (startingPoint) {
                pw.println("startingPoint");
            }
            pw.println(nbForwardsTot + "\t" + loss + "\t" + timeTot);
           
            pw.close();

        }
        catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException("Probleme sauvegarde modele " + fileOut.getAbsolutePath() + "\n " + e);
        }
    }

    public void save(String rep) {
        save(rep, "model");
    }

    /**
     * Also points model_file at the written path, so toString and later loads refer to it.
     */
    public void save(String rep, String fic) {
        model_file = rep + "/" + fic;
        PrintStream p = null;
        float loss = sumLoss * 1.f / (nbSum * 1.f);
        System.out.println("Saved Loss = " + loss + " " + model_file);

        long tempsT2 = ManagementFactory.getThreadMXBean().getCurrentThreadCpuTime();
        // Adds whole seconds of thread CPU time: 2.5e9 ns to 4.2e9 ns adds 1 s, and the 0.7 s
        // left over is carried to the next save.
        long secs = (tempsT2 - tempsT1) / 1000000000L;
        timeTot = timeTot + secs;
        tempsT1 = tempsT1 + secs * 1000000000L;

        try {
            File file = new File(model_file);
            File dir = file.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }

            p = new PrintStream(file);
            p.println("Loss=" + loss);
            p.println("commandLine=" + this.argLine);
            p.println("nbIterations=" + nbForwardsTot);
            p.println("cpuTime=" + timeTot);
            StringBuilder sb = new StringBuilder();

            p.println("negs=" + this.negs);
            p.println("parInf=" + this.parInf);
            p.println("parSup=" + this.parSup);

            // Each name is followed by ;, including the last one, which load's split tolerates.
            for (String s : this.receivers.keySet()) {
                sb.append(s + ";");
            }
            p.println("receivers=" + sb.toString());

            sb = new StringBuilder();
            for (String s : this.senders.keySet()) {
                sb.append(s + ";");
            }
            p.println("senders=" + sb.toString());
            sb = new StringBuilder();
            
            // Weights are written in the order the layer lists its parameters, and load relies on
            // that order when it reassigns them.
            Parameters pars = this.observed.getParamList();
            for (int i = 0; i < pars.size(); i++) {                
                sb.append(pars.get(i).getVal() + ";");
            }
            p.println("params=" + sb.toString());

        }
        catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException("Probleme sauvegarde modele " + model_file + "\n " + e);
        }
        finally {
            if (p != null) {
                p.close();
            }
        }
    }

    /**
     * Runs the periodic tasks before the next batch: printing every nbAffiche forwards, saving
     * every freqSave forwards, and resetting the window sums every nbEstimations, including at the
     * very first forward. The save check comes before the reset, so when main makes both
     * frequencies equal, each save sees the full window just before it is cleared.
     */
    @Override
    public void forward() {
        if ((nbForwards % nbAffiche) == 0 && nbForwards != 0) {
            System.out.println("LastLine = " + this.lastLine);
            System.out.println(this.getName() + " Average Loss = " + String.format("%.7f", sumLossTot / (1. * nbForwards)) + ", " + String.format("%.7f", sumLoss / (1. * nbSum)) + ", " + String.format("%.7f", lastLoss) + " nbSums=" + nbSum + " nbForwards=" + nbForwards);
        }
        if ((nbForwards % freqSave) == 0 && nbForwards != 0) {
            System.out.println("save " + nbForwards);
            this.save();
        }
        if ((nbForwards % this.nbEstimations) == 0) {
            sumLoss = 0;
            nbSum = 0;
            System.out.println("reinit sum");
        }
        this.forwardRanking();
    }

    /**
     * Builds batchSize rows from random cascades. Each row is an input at negs with later-infected
     * receivers set to 1, plus a label row at -1 with the source's sender column set to 1. The
     * batch then runs through the scores layer and hinge loss, and the loss counters are updated.
     */
    public void forwardRanking() {
        int c = 1;
        PropagationStruct pstruct = null;

        int nb = 0;
        ArrayList<String> labelList = new ArrayList<String>();
        int ns = 0;
        CPUMatrix mat = null;

        currentInput = new Tensor(1);
        // Build Vector X
        CPUMatrix in = new CPUMatrix(batchSize, receivers.size(), this.negs);
        // Build corresponding labels
        CPUMatrix labels = new CPUMatrix(batchSize, senders.size(), -1);

        currentInput.setMatrix(0, in);

        // Pick a random cascade, batchSize times
        while (nb < batchSize) {
            // Env.random scaled by the cascade count picks a cascade, and the same cascade can be
            // picked more than once in a batch.
            int x = (int) (Env.random() * cascades_ids.size());
            c = cascades_ids.get(x);
            pstruct = this.train_cascades.get(c);
            TreeMap<Long, HashMap<String, Double>> infections = pstruct.getInfections();
            // Sampling keeps the first time step whole and keeps each later user independently
            // with probability ratioObsForlearn; steps that lose all their users are dropped.
            // Example: with ratio 0.5, a step {d, e} may become {d}, {e}, {d, e} or vanish.
            if (this.ratioObsForlearn < 1) {
                TreeMap<Long, HashMap<String, Double>> ninfections = new TreeMap<Long, HashMap<String, Double>>();

                boolean first = true;
                for (Map.Entry<Long, HashMap<String, Double>> e : infections.entrySet()) {
                    Long k = e.getKey();
                    HashMap<String, Double> v = e.getValue();
                    if (first) {
                        first = false;
                        ninfections.put(k, v);
                        continue;
                    }
                    HashMap<String, Double> nv = new HashMap<String, Double>();
                    for (String s : v.keySet()) {
                        float w = (float) Env.random();
                        if (w <= this.ratioObsForlearn) {
                            nv.put(s, 1.);
                        }
                    }
                    if (nv.size() > 0) {
                        ninfections.put(k, nv);
                    }
                }
                infections = ninfections;
            }

            // A cascade with no later step gives no input, so it fills no row and the loop draws
            // again without advancing nb.
            if (infections.size() <= 1) {
                continue;
            } // The source (first infected user) is the label
            else if ((infections.firstEntry().getValue().size()) > 1) {
                throw new RuntimeException("More than one source in cascade " + c);
            } else if (infections.get(1L).size() < 1) {
                throw new RuntimeException("No source in cascade " + c);
            } else {
                String s = "";
                // A source missing from senders leaves its label row all -1.
                for (String u : infections.firstEntry().getValue().keySet()) {
                    s = u;
                    Integer i = senders.get(u);
                    if (i == null) {
                        continue;
                    }
                    labels.setValue(nb, i, 1);
                }
                boolean first = true;
                // Every later time step feeds the input
                for (Map.Entry<Long, HashMap<String, Double>> e : infections.entrySet()) {
                    if (first) {
                        first = false;
                        continue;
                    }
                    HashMap<String, Double> l = e.getValue();
                    for (String u : l.keySet()) {
                        Integer i = receivers.get(u);
                        if (i == null) {
                            continue;
                        }
                        // Columns are only ever set to 1, so a user infected at several steps
                        // counts once.
                        in.setValue(nb, i, 1);
                    }
                }

                nb++;
            }
        }

        Tensor l = new Tensor(1);
        l.setMatrix(0, labels);
        // Labels must be set on the criterion before the forward that computes the loss from them.
        criterion.setLabels(l);

        global.forward(currentInput);

        nbForwards++;
        nbForwardsTot++;

        // The loss is read right after the forward, so lastLoss is this batch's loss.
        lastLoss = this.getLossValue();
        sumLoss += lastLoss;

        sumLossTot += lastLoss;
        nbSum++;
    }

    /**
     * Propagates from currentInput, so it must follow the forward that set that input and the
     * criterion labels.
     */
    @Override
    public void backward() {
        global.backward_updateGradient(currentInput);
    }

    public double getLastLine() {
        return lastLine;
    }

    /**
     * Mean loss over all forwards of this run, or 0 before any.
     */
    public float getGlobalLoss() {
        if (this.nbForwards == 0) {
            return 0;
        }
        return sumLossTot / (this.nbForwards);
    }

    /**
     * Mean loss over the window since the last reset, or 0 when the window is empty.
     */
    public float getLoss() {
        if (this.nbSum == 0) {
            return 0;
        }
        return sumLoss / (this.nbSum);
    }

    public void reinitLoss() {
        sumLoss = 0;
        nbSum = 0;
    }

    @Override
    public Parameters getUsedParams() {
        return params;
    }

    /**
     * Stores the step for printing, applies it to the layer's parameters, and tells the layer they
     * changed.
     */
    @Override
    public void updateParams(double line) {
        lastLine = line;
        observed.updateParameters(line);
        observed.paramsChanged();
    }

    /**
     * Applies the current bounds to every weight, so it must run again whenever parInf or parSup
     * changes.
     */
    public void majParBounds() {
        for (Parameter p : this.observed.getParamList().getParams()) {
            p.setLowerBound(parInf);
            p.setUpperBound(parSup);
        }
    }

    /**
     * Parses short keys: mF model file, db, c collection, bS batch size, nV negs, l and dF for the
     * line search, pI or parInf, pS or parSup, rL ratio, nE window and save frequency, nA print
     * frequency, and nbC and start for the loader.
     */
    public static void main(String[] args) {
        String sargs = "sh run.sh sytaVia.source.SourceDetectnn " + String.join(" ", args);

        HashMap<String, String> hargs = ArgsParser.parseArgs(args);

        String modelFile = hargs.containsKey("mF") ? hargs.get("mF") : "";
        String db = hargs.containsKey("db") ? hargs.get("db") : "digg";
        String cascades = hargs.containsKey("c") ? hargs.get("c") : "cascades_1";

        int bS = hargs.containsKey("bS") ? Integer.parseInt(hargs.get("bS")) : 1;
        float negsValue = hargs.containsKey("nV") ? Float.valueOf(hargs.get("nV")) : 0.f;

        float line = hargs.containsKey("l") ? Float.valueOf(hargs.get("l")) : .02f;
        float decFactor = hargs.containsKey("dF") ? Float.valueOf(hargs.get("dF")) : 1.f;
        // These values reach the model only when pI/parInf or pS/parSup is given (see below);
        // otherwise the field defaults or the loaded bounds stay.
        float parInf = hargs.containsKey("pI") ? Float.valueOf(hargs.get("pI")) : hargs.containsKey("parInf") ? Float.valueOf(hargs.get("parInf")) : -1000f;
        float parSup = hargs.containsKey("pS") ? Float.valueOf(hargs.get("pS")) : hargs.containsKey("parSup") ? Float.valueOf(hargs.get("parSup")) : 1000f;
        float rL = hargs.containsKey("rL") ? Float.valueOf(hargs.get("rL")) : 1f;

        int nbE = hargs.containsKey("nE") ? Integer.valueOf(hargs.get("nE")) : 1000000;
        int nbA = hargs.containsKey("nA") ? Integer.valueOf(hargs.get("nA")) : 1000;

        String nbC = hargs.containsKey("nbC") ? hargs.get("nbC") : "-1";
        String start = hargs.containsKey("start") ? hargs.get("start") : "1";

        SourceDetectnn mlp = null;
        if (modelFile.length() == 0) {
            mlp = new SourceDetectnn(negsValue, rL);
        } else {
            mlp = new SourceDetectnn(modelFile);
            // Loaded before learn, so prepareLearning keeps its vocabularies and weights.
            mlp.load();
        }
        mlp.argLine = sargs;
        mlp.batchSize = bS;

        // Ratio of observed infections used for learning. Default = all
        mlp.ratioObsForlearn = rL;
        // A loaded model keeps its stored negs unless nV is given.
        if (modelFile.length() == 0 || hargs.containsKey("nV"))
            mlp.negs = negsValue;

        // Add Loader.
        PropagationStructLoader ploader = new MultiSetsPropagationStructLoader(db, cascades, 1L, "1.0", "-1", start, nbC);

        if (hargs.containsKey("parInf") || hargs.containsKey("pI")) {
            mlp.parInf = parInf;
        }

        if (hargs.containsKey("parSup") || hargs.containsKey("pS")) {
            mlp.parSup = parSup;
        }

        mlp.nbEstimations = nbE;
        // Saving at the reset frequency makes each saved loss the average of a full window.
        mlp.freqSave = nbE;
        mlp.nbAffiche = nbA; // Print loss info freq
        System.out.println("parSup=" + mlp.parSup);

        Env.setVerbose(0);
        // Gradient descent whose line search starts from l (default .02) and uses factor dF
        // (default 1).
        Optimizer opt = Optimizer.getDescent(DescentDirection.getGradientDirection(), LineSearch.getFactorLine(line, decFactor));

        mlp.learn(ploader, opt);
        // A final save records the state the optimizer stopped at.
        mlp.save();

    }

}
