/*
 * Trains and evaluates a recommender that gives each rating user (source), each rated item and
 * each linked user (dest) its own nbDims-wide parameter vector. learn loads ratings and a link
 * file and builds five module chains: a rating-fit term, a link-fit term, and L2 penalties on one
 * source, one item or one dest vector. Each chain holds placeholder slots that are swapped for the
 * sampled vectors before every forward step. forward runs one chain per call in a fixed rotation
 * and records the vectors it plugged in, so backward, getUsedParams and updateParams act only on
 * those vectors. save and load share one text format of header lines and tagged sections. test
 * rebuilds the rating chain to report mean squared error, and createLinks writes a link file based
 * on how closely two users' ratings agree.
 */
package fdms;

import core.Env;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

import mlp.CPUAddVals;
import mlp.CPUAverageCols;
import mlp.CPUL2Norm;
import mlp.CPULogistic;
import mlp.CPUParams;
import mlp.CPUPower;
import mlp.CPUTermByTerm;
import mlp.CPUTimesVals;
import mlp.DescentDirection;
import mlp.LineSearch;
import mlp.MLPModel;
import mlp.Module;
import mlp.Optimizer;
import mlp.Parameters;
import mlp.SequentialModule;
import mlp.TableModule;
import mlp.Tensor;

import utils.CopyFiles;

public class RecoSociale extends MLPModel
{
    /**
     * Maps user to (item to rating divided by 5), so an integer rating of 4 becomes 0.8. Every
     * loadData call resets it.
     */
    public LinkedHashMap<String,HashMap<String,Float>> ratings;
    /**
     * Gets one "user;item" entry per training line, with duplicates kept, so forwardTerm1 samples
     * pairs as often as they appear in the file.
     */
    public ArrayList<String> lratings;
    /**
     * Maps user to the set of linked users; llinks is the flat "user;dest" list that forwardTerm2
     * samples from.
     */
    public HashMap<String,HashSet<String>> links;
    public ArrayList<String> llinks;
    /**
     * Each map of vectors has a list holding the same keys in insertion order, so an id can be
     * drawn by index; the two must always be updated together.
     */
    public HashMap<String,CPUParams> sources;
    public ArrayList<String> lsources;
    /**
     * forward sets this every nbAffiche steps, and it is cleared only once forwardTerm1 has
     * printed a sample.
     */
    boolean afficheSample=false;
    
    /**
     * save writes this as the first header line; load does not read it back.
     */
    String argsLine="";
    public HashMap<String,CPUParams> dests;
    public ArrayList<String> ldests;
    /**
     * The logistic module of term1; its output is the raw predicted rating, before the offset and
     * square are applied.
     */
    Module predictedRating;
    public HashMap<String,CPUParams> items; 
    public ArrayList<String> litems;
    String model_name="";
    int nbDims=10;
    /**
     * Tables whose two slots are replaced on every sample by the current pair of vectors.
     */
    TableModule t1,t2;
    SequentialModule term1;
    SequentialModule term2;
    SequentialModule term3;
    SequentialModule term4;
    SequentialModule term5;
    /**
     * Weights of terms one to five (ratings, links, source norm, item norm, dest norm). With the
     * defaults, lambda2 and lambda5 are zero, so the link and dest terms add no loss.
     */
    float lambda=1;
    float lambda2=0;
    float lambda3=.001f;
    float lambda4=.001f;
    float lambda5=0;
    /**
     * Keys carry a "source", "item" or "dest" prefix, so an id that appears in two kinds keeps one
     * entry per kind. The map is cleared at each forward.
     */
    HashMap<String,Module> lastUsed=new HashMap<>();
    /**
     * One instance is shared by term1 and term2, so its offset must be set just before each
     * forward: to -rating in term1 and to -1 in term2.
     */
    CPUAddVals add;
    /**
     * An empty input; every value the chains use comes from parameter vectors.
     */
    Tensor currentInput;
    /**
     * The step last passed to updateParams, kept only for the progress print.
     */
    double lastLine;
    public RecoSociale()
    {
        this(10);
        
    }
    /**
     * Chains to the String constructor, so model_file is left as "" and then nbDims is set.
     */
    public RecoSociale(int nbDims)
    {
        this("");
        this.nbDims=nbDims;
    }
    /**
     * Linked maps make save write the vectors in the order the ids were first seen.
     */
    public RecoSociale(String modelFile)
    {
        super();
        model_file=modelFile;
        items = new LinkedHashMap<>();
        sources = new LinkedHashMap<>();
        dests = new LinkedHashMap<>();
        lsources=new ArrayList<>();
        litems = new ArrayList<>();
        ldests = new ArrayList<>();
    }
    private void loadTrainingData(String file)
    {
        loadData(file,true);
    }
    private void loadData(String file)
    {
        loadData(file,false);
    }
    /**
     * Each line is "user TAB item TAB integer rating"; a non-integer rating throws
     * NumberFormatException. In training mode, a vector is allocated for each user or item not yet
     * known, and vectors that already exist (for example after load) keep their values.
     */
    private void loadData(String file,boolean modeTrain)
    {
        ratings = new LinkedHashMap<>();
        lratings = new ArrayList<>();
        try (BufferedReader r=new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = r.readLine()) != null) {
                String[] sline = line.split("\t");
                HashMap<String, Float> ri = ratings.get(sline[0]);
                if (ri == null) {
                    ri = new HashMap<>();
                    ratings.put(sline[0], ri);
                }
                // Example: 4 gives 4/5 = 0.8f. If a pair is repeated, the map keeps the last
                // value.
                ri.put(sline[1], Integer.valueOf(sline[2])/5.f);
                if (modeTrain) {
                    // Ids must not contain ';', because forwardTerm1 splits on it.
                    lratings.add(sline[0] + ";" + sline[1]);
                    if (!sources.containsKey(sline[0])) {
                        lsources.add(sline[0]);
                        CPUParams p = new CPUParams(1, nbDims);
                        params.allocateNewParamsFor(p);
                        sources.put(sline[0], p);
                    }
                    if (!items.containsKey(sline[1])) {
                        litems.add(sline[1]);
                        CPUParams p = new CPUParams(1, nbDims);
                        params.allocateNewParamsFor(p);
                        items.put(sline[1], p);
                    } 
                }
            }
            System.out.println("Data Loaded");
        } catch (IOException e) {
            throw new RuntimeException("Probleme lecture data " + file + "\n " + e);
        }

    }
    
    /**
     * Each line is a user followed by tab-separated linked users. Users without a source vector
     * are skipped, so this must run after loadTrainingData.
     */
    private void loadLinks(String file)
    {
        links = new HashMap<>();
        llinks = new ArrayList<>();
        try (BufferedReader r=new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = r.readLine()) != null) {
                String[] sline = line.split("\t");
                if (!sources.containsKey(sline[0])) continue;
                // A second line for the same user replaces that user's set, but llinks keeps the
                // pairs added earlier.
                HashSet<String> ri = new HashSet<>();
                links.put(sline[0], ri);
                for (int i=1;i<sline.length;i++) {
                    llinks.add(sline[0]+";"+sline[i]);
                    if (!dests.containsKey(sline[i])) {
                        ldests.add(sline[i]);
                        CPUParams p = new CPUParams(1, nbDims);
                        params.allocateNewParamsFor(p);
                        dests.put(sline[i], p);
                    }
                    ri.add(sline[i]);
                }
            }
            System.out.println("Links Loaded");
        } catch (IOException e) {
            throw new RuntimeException("Probleme lecture links " + file + "\n " + e);
        }
    }
    public void learn(Optimizer optim,String dataFile,String linksFile)
    {
        loadTrainingData(dataFile);
        loadLinks(linksFile);
        // The trailing "/x" makes the parent of model_name the directory named after the data and
        // settings, where save writes "last" and "best".
        model_name="RecoSociale_Dims-"+dataFile+"_"+linksFile+"_"+nbDims+"_lambda-"+lambda+"_lambda2-"+lambda2+"_lambda3-"+lambda3+"_lambda4-"+lambda4+"_lambda5-"+lambda5+"/x";                
        term1=new SequentialModule();
        t1=new TableModule();
        // Placeholders only; forwardTerm1 swaps in the real source and item vectors.
        t1.addModule(new CPUParams(1,nbDims));
        t1.addModule(new CPUParams(1,nbDims));
        term1.addModule(t1);
        term1.addModule(new CPUTermByTerm(nbDims));
        term1.addModule(new CPUAverageCols(nbDims,2));
        predictedRating=new CPULogistic(1);
        term1.addModule(predictedRating);
        // With the offset at -v, term1 yields lambda*(prediction - v)^2. Example: prediction 0.7,
        // v 0.8 and lambda 1 give 0.01.
        add=new CPUAddVals(1,0);
        term1.addModule(add);
        term1.addModule(new CPUPower(1,2));
        term1.addModule(new CPUTimesVals(1, lambda));
        
        term2=new SequentialModule();
        t2=new TableModule();
        t2.addModule(new CPUParams(1,nbDims));
        t2.addModule(new CPUParams(1,nbDims));
        term2.addModule(t2);
        term2.addModule(new CPUTermByTerm(nbDims));
        term2.addModule(new CPUAverageCols(nbDims,2));
        term2.addModule(new CPULogistic(1));
        // The same add as term1, so term2 compares its logistic output with the offset that
        // forwardTerm2 sets.
        term2.addModule(add);
        term2.addModule(new CPUPower(1,2));
        term2.addModule(new CPUTimesVals(1, lambda2));
        
        // Terms three to five are lambda times the L2 norm of one vector; slot 0 of each chain is
        // replaced per sample.
        term3 = new SequentialModule();
        term3.addModule(new CPUParams(1,nbDims));
        term3.addModule(new CPUL2Norm(nbDims));
        term3.addModule(new CPUTimesVals(1, lambda3));

        term4 = new SequentialModule();
        term4.addModule(new CPUParams(1,nbDims));
        term4.addModule(new CPUL2Norm(nbDims));
        term4.addModule(new CPUTimesVals(1, lambda4));

        term5 = new SequentialModule();
        term5.addModule(new CPUParams(1,nbDims));
        term5.addModule(new CPUL2Norm(nbDims));
        term5.addModule(new CPUTimesVals(1, lambda5));
        
        // Starting at term5 makes the first forward dispatch to forwardTerm1.
        global=term5;
        System.out.println(global.toString());
        global.setName("global");
        System.out.println(global.toString());
        global.showStructure();
        
        currentInput = new Tensor(0);
        // No forward has run yet, so nbSum is 0 and the stored loss is 0.0/0.0 = NaN. A NaN loss
        // never passes the "loss < best" test, so "best" is copied only while best is still NaN.
        save();
        loaded=true;
        optim.optimize(this,0,1_000_000_000,1000,false);
    }
    
    /**
     * Needs ratings filled by loadData. Every ordered pair of distinct users is tested and drawn
     * separately, so u→v and v→u can differ. The cost grows with the square of the user count
     * times the items per user.
     */
    public void createLinks(double support,double confidence,double rate,String file){
         
        links = new HashMap<>();
        
        
        int nb=0;
        int nbr=ratings.size();
        int nbl=0;
        for (String u : ratings.keySet())
        {
            HashMap<String,Float> ru = ratings.get(u);
            for (String v : ratings.keySet())
            {
                HashMap<String,Float> rv = ratings.get(v);
                if (!u.equals(v)) {
                    int nbdac=0;
                    int nbpasdac=0;
                    for (String i : ru.keySet())
                    {
                        Float rvi = rv.get(i);
                        if (rvi != null) {
                            float rui = ru.get(i);
                            // Uses the scaled thresholds: 0.8 is a rating of 4 and 0.6 is a rating
                            // of 3. Ratings of 5 and 4 agree, 2 and 3 agree, and 4 and 3 disagree.
                            if ((rvi >= 0.8f && rui>= 0.8f))
                            {
                                nbdac++;        
                            }
                            else if ((rvi <= 0.6f && rui<= 0.6f)){
                                nbdac++;        
                            }
                            else 
                                nbpasdac++;
                        }
                    }
                    // Example: 5 co-rated items with 4 agreeing pass support 3 and confidence 0.75
                    // (0.8 ≥ 0.75). With no co-rated item and support 0, the ratio is 0/0 = NaN,
                    // which fails the test.
                    if (nbdac+nbpasdac >=support && (nbdac*1.0 / (nbdac+nbpasdac))>=confidence){
                        double x=Env.random();
                        // Keeps a qualifying link with probability rate.
                        if (x<rate){                        
                            HashSet<String> l = links.get(u);
                            if (l == null) {
                                l = new HashSet<>();
                                links.put(u,l);
                            } 
                            l.add(v);
                            nbl++;
                        }
                            
                    } 
                } 
            }
            nb++;
            // Progress is counted per source user, every 100 users.
            if (nb%100==0)
                System.out.println(nb + " traites sur "+nbr+"   "+nbl+" liens crees");
        }
        
        System.out.println("Sauvegarde links");
        try {
            File f = new File(file);
            File dir = f.getParentFile();
            if (dir != null)
                dir.mkdirs();
            // Writes the format that loadLinks reads; users with no links are not written.
            PrintStream p = new PrintStream(file);
            for (String u : links.keySet())
            {
                HashSet<String> hi = links.get(u);
                p.print(u);
                for (String v : hi)
                    p.print("\t"+v);
                p.println("");
            }
            p.close();
        } catch (IOException e) {
            System.out.println("Probleme sauvegarde modele " + file);
        }

                    
    }

     @Override
     public void load()
     {
        String filename=model_file;
        System.out.println("Load "+model_file);
        // Plain HashMaps, so a later save writes ids in hash order rather than file order.
        items = new HashMap();
        sources = new HashMap<>();
        dests = new HashMap<>();
        lsources=new ArrayList<>();
        litems = new ArrayList<>();
        ldests = new ArrayList<>();
        
        // A fresh Parameters drops earlier registrations; vectors that learn allocates afterwards
        // are added to this object.
        params=new Parameters();

        try (BufferedReader r=new BufferedReader(new FileReader(filename)))
        {
            String line;
            boolean sources_mode=false;
            boolean items_mode=false;
            boolean dests_mode=false;
            // -1 means unknown. The nbDims header line, which save writes before the sections,
            // sets it; otherwise the length of the first vector does.
            nbDims=-1;
            while ((line=r.readLine())!=null)
            {
                // Tags are tested before the section modes, so a tag line is never parsed as a
                // vector.
                if (line.contains("<Sources>"))
                {
                    sources_mode=true;
                    continue;
                }
                if (line.contains("</Sources>"))
                {
                    sources_mode=false;
                    continue;
                }
                if (line.contains("<Dests>"))
                {
                    dests_mode=true;
                    continue;
                }
                if (line.contains("</Dests>"))
                {
                    dests_mode=false;
                    continue;
                }
                if (line.contains("<Items>"))
                {
                    items_mode=true;
                    continue;
                }
                if (line.contains("</Items>"))
                {
                    items_mode=false;
                    continue;
                }

                if (sources_mode)
                {
                    String [] tokens=line.split("\t");
                    String user=tokens[0];
                    int nbd=tokens.length-1;
                    float [] vals=new float[nbd];
                    for (int i=1;i<tokens.length;i++)
                        vals[i-1]=Float.valueOf(tokens[i]);
                    if (nbDims<0)
                        nbDims=vals.length;
                    CPUParams cpuPars=new CPUParams(1,nbDims);
                    params.allocateNewParamsFor(cpuPars,vals);
                    sources.put(user,cpuPars);
                    cpuPars.paramsChanged();
                    lsources.add(user);
                }
                else if (items_mode)
                {
                    String [] tokens=line.split("\t");
                    String user=tokens[0];
                    float [] vals=new float[tokens.length-1];
                    for (int i=1;i<tokens.length;i++)
                        vals[i-1]=Float.valueOf(tokens[i]);
                    if (nbDims<0)
                        nbDims=vals.length;
                    CPUParams cpuPars=new CPUParams(1,nbDims);
                    params.allocateNewParamsFor(cpuPars,vals);
                    items.put(user,cpuPars);
                    litems.add(user);
                    cpuPars.paramsChanged();
                }
                else if (dests_mode)
                {
                    String [] tokens=line.split("\t");
                    String user=tokens[0];
                    float [] vals=new float[tokens.length-1];
                    for (int i=1;i<tokens.length;i++)
                        vals[i-1]=Float.valueOf(tokens[i]);
                    if (nbDims<0)
                        nbDims=vals.length;
                    CPUParams cpuPars=new CPUParams(1,nbDims);
                    params.allocateNewParamsFor(cpuPars,vals);
                    dests.put(user,cpuPars);
                    cpuPars.paramsChanged();                    
                    ldests.add(user);
                }
                else if (line.startsWith("nbDims"))
                {
                    String[] sline=line.split("=");
                    nbDims=Integer.parseInt(sline[1]);
                }                
                else if (line.startsWith("lambda="))
                {
                    String[] sline=line.split("=");
                    lambda=Float.valueOf(sline[1]);
                }                
                else if (line.startsWith("lambda2"))
                {
                    String[] sline=line.split("=");
                    lambda2=Float.valueOf(sline[1]);
                }                
                else if (line.startsWith("lambda3"))
                {
                    String[] sline=line.split("=");
                    lambda3=Float.valueOf(sline[1]);
                }                
                else if (line.startsWith("lambda4"))
                {
                    String[] sline=line.split("=");
                    lambda4=Float.valueOf(sline[1]);
                }                
                else if (line.startsWith("lambda5"))
                {
                    String[] sline=line.split("=");
                    lambda5=Float.valueOf(sline[1]);
                }                
            }
            loaded=true;
            model_name=model_file;
        }
        catch (IOException e)
        {
            throw new RuntimeException("Load model => Probleme lecture modele "+filename+"\n "+e);
        }
    }
     
    /**
     * Replaces ratings without allocating vectors and skips pairs whose user or item has no
     * vector. It prints the mean of (logistic output - rating/5)^2, which is NaN when no pair is
     * scored.
     */
    public void test(String filename)
    {
        loadData(filename);
        if (!loaded)
            load();
        
        // Stops at the logistic, so the output is the predicted rating itself rather than a
        // weighted error.
        term1=new SequentialModule();
        t1=new TableModule();
        t1.addModule(new CPUParams(1,nbDims));
        t1.addModule(new CPUParams(1,nbDims));
        term1.addModule(t1);
        term1.addModule(new CPUTermByTerm(nbDims));
        term1.addModule(new CPUAverageCols(nbDims,2));
        predictedRating=new CPULogistic(1);
        term1.addModule(predictedRating);
        
        currentInput=new Tensor(0);
        
        double loss=0;
        int nb=0;
        for (String s:ratings.keySet())
        {
            HashMap<String,Float> rs = ratings.get(s);
            for (String i:rs.keySet())
            {
                float v=rs.get(i);
                
                CPUParams p1 = sources.get(s);
                if (p1 == null)
                    continue;
                CPUParams p2 = items.get(i);
                if (p2 == null)
                    continue;
                
                t1.setModule(0,p1);
                t1.setModule(1,p2);
                term1.forward(currentInput);
                float pv=term1.getOutput().getMatrix(0).getValue(0, 0);
                double diff=pv-v;
                diff=diff*diff;
                loss+=diff;
                nb++;
            }
        }
        System.out.println("loss = "+(loss/nb));
    }
    
    
     /**
      * Writes "last" into the model directory, then copies it to "best" when the mean loss since
      * the last reset beats the best known. This call also changes model_file to that "last" path.
      */
     @Override
     public void save()
     {
        File f=new File(model_name);   
        File dir = f.getParentFile();
        File fileOut=new File(dir.getAbsolutePath()+"/last");
        save(dir.getAbsolutePath(),"last");
        double loss=sumLoss*1.0/(nbSum*1.0);
        try {
            // When best is unknown, it is read from the Loss line of an existing "best" file, so a
            // restarted run competes with the earlier best.
            if (Double.isNaN(best)){
                File fOut=new File(dir.getAbsolutePath()+"/best");
                if (fOut.exists()){
                    BufferedReader r=new BufferedReader(new FileReader(fOut));
                    String line;
                    while ((line=r.readLine())!=null)
                    {
                        if (line.startsWith("Loss"))
                        {
                            String[] sline=line.split("=");
                            best=Float.valueOf(sline[1]);
                            break;
                        }
                    }
                    r.close();
                }
            }

            if (Double.isNaN(best) || loss < best )
            {
                dir = f.getParentFile();
                File fOut=new File(dir.getAbsolutePath()+"/best");
                CopyFiles.copyFile(fileOut,fOut);
                best=loss;
            }            
            
        }
        catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException("Probleme sauvegarde modele " + fileOut.getAbsolutePath()+"\n "+e);
        }
        
     }
     public void save(String rep)
     {
         save(rep,"model");
     }
     /**
      * Sets model_file to rep/fic. After the header lines it writes sections in the order Sources,
      * Dests, Items, one line per id: the id followed by tab-separated values from getParamList,
      * in order. load accepts the sections in any order.
      */
     public void save(String rep,String fic)
     {
         model_file=rep+"/"+fic;
         PrintStream p = null;
        double loss=sumLoss*1.0/(nbSum*1.0);
        System.out.println("Saved Loss = "+loss+" "+model_file);
        try {
            File file=new File(model_file);
            File dir = file.getParentFile();
            if (dir != null)
                dir.mkdirs();
            p = new PrintStream(file);            
            p.println("argsLine="+argsLine);
            p.println("Loss="+loss);
            p.println("nbDims="+nbDims);
            StringBuilder sb = new StringBuilder();
            p.println("lambda="+lambda);
            p.println("lambda2="+lambda2);
            p.println("lambda3="+lambda3);
            p.println("lambda4="+lambda4);
            p.println("lambda5="+lambda5);
            p.println("<Sources>");
            for (String user:sources.keySet())
            {
                sb=new StringBuilder();
                CPUParams mod=sources.get(user);
                Parameters pars=mod.getParamList();
                sb.append(user);
                for (int i=0;i<pars.size();i++)
                {
                    sb.append("\t"+pars.get(i).getVal());
                }
                p.println(sb.toString());
            }
            p.println("</Sources>");
            p.println("<Dests>");
            for (String user:dests.keySet())
            {
                sb=new StringBuilder();
                CPUParams mod=dests.get(user);
                Parameters pars=mod.getParamList();
                sb.append(user);
                for (int i=0;i<pars.size();i++)
                {
                    sb.append("\t"+pars.get(i).getVal());
                }
                p.println(sb.toString());
            }
            p.println("</Dests>");
            p.println("<Items>");
            for (String user:items.keySet())
            {
                sb=new StringBuilder();
                CPUParams mod=items.get(user);
                Parameters pars=mod.getParamList();
                sb.append(user);
                for (int i=0;i<pars.size();i++)
                {
                    sb.append("\t"+pars.get(i).getVal());
                }
                p.println(sb.toString());
            }
            p.println("</Items>");
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException("Probleme sauvegarde modele " + model_file+"\n "+e);
        } finally {
            if (p != null)
                p.close();
        }
    }

     /**
      * nbForwards counts all steps, while nbSum and sumLoss cover only the window since the last
      * periodic save. sumLossTot is never reset.
      */
     private int nbForwards=0;
     private int nbSum =0;
     private int nbEstimations = 1_000_000;
     private int nbAffiche = 100_000;
     private double lastLoss=0;
     private double sumLossTot=0;
     private double sumLoss=0;
     double best=Double.NaN;
    @Override
    public void forward()
    {
        lastUsed.clear();
        // Every 100,000 steps this prints the all-time mean, the window mean and the last loss,
        // and arms a sample print for the next rating step.
        if (nbForwards%nbAffiche==0 && nbForwards!=0){
            System.out.println("LastLine = "+lastLine);
            System.out.println(" Average Loss = "+String.format("%.7f", sumLossTot/( 1.0 *nbForwards) )+", "+String.format("%.7f", sumLoss /( 1.0 *nbSum) )+", "+String.format("%.7f", lastLoss)+" nbSums="+nbSum+" nbForwards="+nbForwards);
            afficheSample=true;
        }

        // Every 1,000,000 steps this saves using the window as it stands before this step's loss
        // is added, then empties the window. At step 1,000,000 both the print and the save fire.
        if (nbForwards%nbEstimations==0 && nbForwards!=0){
            System.out.println("save "+nbForwards);
            save();
            sumLoss =0;
            nbSum =0;
            System.out.println("reinit sum");
        }

        // The chain run last picks the next one, in the cycle term5→term1→term2→term3→term4→term5.
        if (global==term5)
            forwardTerm1();
        else if (global==term1)
            forwardTerm2();
        else if (global==term2)
            forwardTerm3();
        else if (global==term3)
            forwardTerm4();
        else 
            forwardTerm5();
        
        // This is whatever getLossValue reports for the chain just run, so the running means mix
        // all five terms.
        lastLoss=getLossValue();
        sumLoss +=lastLoss;
        sumLossTot+=lastLoss;
        
        nbSum++;
        nbForwards++;

      
    }
    public void forwardTerm1(){
        global=term1;
        // Scales the random value by the list size and truncates it to an index; this needs at
        // least one rating.
        int x=(int)(Env.random()*lratings.size());
        String r=lratings.get(x);
        String[] sr = r.split(";");
        CPUParams p1 = sources.get(sr[0]);
        CPUParams p2 = items.get(sr[1]);
        t1.setModule(0, p1);
        t1.setModule(1, p2);
        // Only these two vectors are exposed to the update for this step.
        lastUsed.put("source" + sr[0], p1);
        lastUsed.put("item" + sr[1], p2);
        float v=ratings.get(sr[0]).get(sr[1]);
        add.setVals(-v);
        global.forward(currentInput);
        if (afficheSample)
        {
            
            // Prints the user, item, target, logistic prediction and weighted squared error.
            System.out.println("rating "+sr[0]+" pour "+sr[1]+"="+v+" "+predictedRating.getOutput().getMatrix(0).getValue(0, 0) +" "+global.getOutput().getMatrix(0).getValue(0, 0));
            afficheSample=false;
        }
    }
    public void forwardTerm2(){
        global=term2;
        // The users in llinks all have source vectors, because loadLinks filters them; each link
        // pair is pulled toward an output of 1.
        int x=(int)(Env.random()*llinks.size());
        String r=llinks.get(x);
        String[] sr = r.split(";");
        CPUParams p1 = sources.get(sr[0]);
        CPUParams p2 = dests.get(sr[1]);
        t2.setModule(0, p1);
        t2.setModule(1, p2);
        lastUsed.put("source" + sr[0], p1);
        lastUsed.put("dest" + sr[1], p2);
        add.setVals(-1);
        global.forward(currentInput);
    }
    public void forwardTerm3(){
        global=term3;
        int x=(int)(Env.random()*lsources.size());
        String r=lsources.get(x);
        CPUParams p = sources.get(r);
        // Replaces slot 0 of the chain itself, the placeholder CPUParams added in learn.
        term3.setModule(0, p);
        lastUsed.put("source" + r, p);
        global.forward(currentInput);
    }
    
    public void forwardTerm4(){
        global=term4;
        int x=(int)(Env.random()*litems.size());
        String r=litems.get(x);
        CPUParams p = items.get(r);
        term4.setModule(0, p);
        lastUsed.put("item" + r, p);
        global.forward(currentInput);
    }
 
    public void forwardTerm5(){
        global=term5;
        int x=(int)(Env.random()*ldests.size());
        String r=ldests.get(x);
        CPUParams p = dests.get(r);
        term5.setModule(0, p);
        lastUsed.put("dest" + r, p);
        global.forward(currentInput);
    }
    
    @Override
    public void backward()
    {
        // Runs on whichever chain the latest forward chose, so it must follow forward for the same
        // sample.
        global.backward_updateGradient(currentInput);
    }
    
    public double getLastLine()
    {
        return lastLine;
    }
    
    @Override
    public Parameters getUsedParams()
    {
        // Collects only the unlocked vectors that were plugged in during the latest forward.
        Parameters p=new Parameters();
        for (Module mod:lastUsed.values())
        {
            if (!mod.isLocked())
            {
                p.addSubParamList(mod.getParamList());
            }
            
        }
        return p;
    }
    
    @Override
    public void updateParams(double line)
    {
        lastLine=line;
        for (String mod:lastUsed.keySet())
        {
            Module m=lastUsed.get(mod);
            if (!m.isLocked())
            {
                // Applies the step to each unlocked used vector, then calls paramsChanged on it.
                m.updateParameters(line);
                m.paramsChanged();
            }
        }
    }        

    public static void main(String[] args)
    {
        Env.setVerbose(0);
        // train <fichier_data> <nbDims|fichier_modele> <lambda> <lambda2> <lambda3> <lambda4> <lambda5> <pas>
        // test <fichier_data> <fichier_modele>
        String sargs="sh run.sh fdms.RecoSociale "+String.join(" ",args);
        // A numeric third argument gives a fresh model with that many dims. Otherwise the argument
        // is taken as a model file and loaded, and since learn allocates only unseen ids, training
        // resumes from the saved vectors. The lambdas given on the command line replace the loaded
        // ones.
        if (args[0].equals("train")){
            RecoSociale rs;
            try{
                rs = new RecoSociale(Integer.valueOf(args[2]));
            }catch(java.lang.NumberFormatException e){
                rs = new RecoSociale(args[2]);
                rs.load();
            }
            rs.argsLine=sargs;
            rs.lambda=Float.valueOf(args[3]);
            rs.lambda2=Float.valueOf(args[4]);
            rs.lambda3=Float.valueOf(args[5]);
            rs.lambda4=Float.valueOf(args[6]);
            rs.lambda5=Float.valueOf(args[7]);
            // The link file path is fixed; args[8] is passed to getFactorLine together with 1.
            rs.learn(Optimizer.getDescent(DescentDirection.getGradientDirection(),LineSearch.getFactorLine(Float.valueOf(args[8]),1)),args[1],"recodata/movielens100k/u.links");

        }else{
            // Here args[1] is the data file and args[2] is the model file.
            RecoSociale rs = new RecoSociale(args[2]);
            rs.test(args[1]);
        }
    }
}
