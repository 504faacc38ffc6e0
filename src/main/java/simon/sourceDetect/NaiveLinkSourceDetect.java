/*
 * Learns, for each pair of users, a probability that one infects the other, using training
 * cascades, and then ranks the possible sources of an observed cascade by log-likelihood. learn or
 * load fills probas, either through NaiveLink or by counting co-infections directly. detect scores
 * each known user that has learned edges and was not itself observed infected: observed infected
 * users add log p and all others add log(1-p). The scores are written into the
 * SourceDetectStructure. When nbThread is above 1 the scoring is spread over NaiveThread workers
 * that share probas and the observed times. learn or load must run before detect, selectUsers or
 * complete.
 */
package simon.sourceDetect;

import core.Env;
import core.Structure;
import core.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import sytaVia.NaiveLink;
import sytaVia.PropagationStruct;
import sytaVia.PropagationStructLoader;

public class NaiveLinkSourceDetect implements SourceDetectInterface {

  /**
   * Outer key is a source user, inner key a target user, and the value is the learned probability
   * that the source infects the target; NaiveThread workers read this same map.
   */
  private HashMap<String,HashMap<String,Double>> probas;
  private String modelfile;
  private NaiveLink nl;
  private HashSet<String> obs;
  private HashSet<String> hid;
  private HashSet<String> allUsers;
  /**
   * detect and detectThreaded support only true; false makes them throw.
   */
  private boolean allHiddenMode;
  /**
   * if true, for non-oriented models both directions of an edge are combined with a Jacquard-like formula
   */
  public boolean computeJacquard = false;
  /**
   * Number of workers used by detectThreaded and by the threaded myLearn counting; with a value of
   * 1, detect scores serially.
   */
  private int nbThread = 4;
  /**
   * If it's not null, we aproxemate the likelihood of a cascade by using only
   * users in "selectedUser".
   */
  HashSet<String> selectedUser;
  /**
   * if myLearn == true we use another way to 'learn' the edge probability than NaiveLink does
   */
  private static boolean myLearn = false;
  /**
   * When true, users not seen infected add nothing to a score, so only observed infections count.
   */
  public boolean noNeg=false;
  /**If you want to 'complete' the propagation cascade.
   * Warnings : this does not depend on the observation timestamp.
   */
  public boolean completeMode = false;

  /**
   *
   * @param obs the observed users
   * @param hid the hidden users
   * @param allHidden are the users not in obs automatically hidden ?
   * @param model_file the file to recover the trust matrix that will be trained.
   */
  public NaiveLinkSourceDetect(HashSet<String> obs, HashSet<String> hid, boolean allHidden, String model_file) {
    // The sets are copied, so later changes to the caller's sets do not reach this detector.
    this.obs = new HashSet<String>(obs);
    this.hid = new HashSet<String>(hid);
    this.allHiddenMode = allHidden;
    this.modelfile = model_file;
    allUsers = new HashSet<String>(obs);
    allUsers.addAll(hid);
  }

  public void symetriser() {
    HashMap<String,HashMap<String,Double>> probas2 = new HashMap<String,HashMap<String,Double>>();
    for (String u : probas.keySet()) {
      if (!probas2.containsKey(u))
        probas2.put(u, new HashMap<String,Double>());
      for (String v : probas.get(u).keySet()) {
        double val = probas.get(u).get(v);
      }
    }
  }

  @Override
  public void detect(Structure s) {
    //if completeMode we don't want to recommend but to complete the observation structure
    if (completeMode){
      completeMode=false;
      complete(s);
      completeMode=true;
      return;
    }
    if (nbThread > 1) {
      detectThreaded(s);
      return;
    }
    double minTime = Double.MAX_VALUE;
    SourceDetectStructure sds = (SourceDetectStructure)s;
    HashMap<String,Double> times = sds.getObsTimes();
    for (String u : times.keySet())
      minTime =Math.min(minTime, times.get(u));

    HashMap<String,Double> scores = new HashMap<String,Double>();
    HashSet<String> us = new HashSet<String>();
    if (allHiddenMode) {
      // Candidate sources are the known users that have outgoing learned edges and are not among
      // the observed infected.
      for (String source : User.users.keySet()) {
        if (!probas.containsKey(source) || times.containsKey(source))continue;
        double score = 0;
        us.clear();
        // The users scored against a source are its learned targets plus every observed infected
        // user; when selectedUser is set, only those users are kept, as an approximation.
        us.addAll(probas.get(source).keySet());
        us.addAll(times.keySet());
        if (selectedUser != null)
          us.retainAll(selectedUser);
        for (String u : us) {
          double p = probas.get(source).containsKey(u) ? probas.get(source).get(u):0;
          if ((modelfile.contains("timeOriented-false") || modelfile.contains("orientedfalse")) && computeJacquard) {
            double x = p;
            double y = probas.containsKey(u) && probas.get(u).containsKey(source) ?
                    probas.get(u).get(source) : 0;

            // This equals xy/(x+y-xy); for example x=0.5 and y=0.5 give 0.25/0.75=0.333. If either
            // direction is 0, the other one is used.
            if (x != 0 && y != 0)
              p = x / (1.0 + x / y - x);
            else p = Math.max(x, y);
          }
          // Maps p in [0,1] into [0.00001, 0.99991], so both log(p) and log(1-p) stay finite; p=0
          // gives log(0.00001), about -11.5.
          p = 0.9999 * p + 0.00001;
          //if we have seen u infected
          if (times.containsKey(u)) {
            score += Math.log(p);
          }
          //if not
          else {
            if (!noNeg) score += Math.log(1- p) ;
          }
        }

        // Adds 0.000001 times Env.random() so that sources with equal likelihood get slightly
        // different scores.
        scores.put(source, score + 0.000001 * Env.random());
      }
    } else {
      throw new RuntimeException("No allHidden not implemented yet");
    }
    sds.setSourcesScores(scores);

  }

  private void detectThreaded(Structure s) {
    double minTime = Double.MAX_VALUE;
    SourceDetectStructure sds = (SourceDetectStructure)s;
    HashMap<String,Double> times = sds.getObsTimes();
    for (String u : times.keySet())
      minTime =Math.min(minTime, times.get(u));

    HashSet<String> us = new HashSet<String>();
    if (allHiddenMode) {
      // Every worker shares probas and times but gets its own empty set of sources.
      ArrayList<NaiveThread> th = new ArrayList<NaiveThread>();
      for (int idT=0; idT <nbThread ; idT++)
        th.add(new NaiveThread(new HashSet<String>(), probas, times));
      int i=0;
      for (String source : User.users.keySet()) {
        if (!probas.containsKey(source) || times.containsKey(source))continue;
        // Round-robin: with 4 workers, the 1st, 5th and 9th candidates go to worker 0, and so on,
        // so the sets do not overlap.
        th.get(i).giveSourceToDo(source);
        th.get(i).selectedUser=this.selectedUser;
        i=(i+1)%nbThread;
      }
      for (int idT=0; idT < nbThread; idT++) {
        // Uses the same condition for the Jacquard combination as the serial path.
        th.get(idT).jacquard = (modelfile.contains("timeOriented-false") || modelfile.contains("orientedfalse")) && computeJacquard? true : false;
        th.get(idT).noNeg=noNeg;
        th.get(idT).start();
      }
      boolean alive=true;
      // Loops until no worker is alive, so every scores map is complete before the maps are
      // merged.
      while (true) {
        alive=false;
        for (int idT = 0; idT < nbThread; idT++) {
          alive = alive || th.get(idT).isAlive();
        }
        if (!alive) {
          break;
        }
      }
      HashMap<String,Double> scores = new HashMap<String, Double>();
      // The workers' source sets are disjoint, so putAll never overwrites another worker's score.
      for (int idT = 0; idT < nbThread; idT++)
        scores.putAll(th.get(idT).scores);
      sds.setSourcesScores(scores);
      th.clear();
      return;
    } else {
      throw new RuntimeException("No allHidden not implemented yet");
    }
  }

  @Override
  public Set<String> getObsUsers() {
    return new HashSet<String>(obs);
  }

  @Override
  public Set<String> getHidUsers() {
    return new HashSet<String>(hid);
  }

  /**
   * The branch is chosen by orient and the static myLearn flag; without myLearn, NaiveLink does
   * the learning for both orientations.
   */
  public void learn(PropagationStructLoader ploader, String usersDb, String usersCollection,boolean orient) {
    nl = new NaiveLink(modelfile);

    if (orient) {
      if (!myLearn) {
        nl.learn(ploader, usersDb, usersCollection, 0, orient);
        probas = nl.getProbas();
      }
      if (myLearn) {
        // This first loop only counts the cascades and prints progress every 100.
        if (nbThread > 1) {
          HashMap<Integer, PropagationStruct> cas = ploader.getCascades();
          int idx=0;
          for (Integer i: cas.keySet()){
            PropagationStruct ps= cas.get(i);
            idx++;
            if (idx%100==0)System.out.println("cascade "+idx+" distribu\u00c3\u00a9e");
          }
          ArrayList<NaiveLearnThread> th = new ArrayList<NaiveLearnThread>();
          for (int idT = 0; idT < nbThread; idT++)
            th.add(new NaiveLearnThread());
          int idC = 0;
          for (Integer i: cas.keySet()){
            PropagationStruct ps= cas.get(i);
            // A cascade with fewer than two infected users has no pair to count.
            if (ps.getInfectionTimes().size()<2)continue;
            th.get(idC).addPs(ps);
            idC = (idC + 1) % nbThread;
          }
          for (int idT = 0; idT < nbThread; idT++) {
            th.get(idT).start();
          }
          boolean alive = true;
          while (true) {
            alive = false;
            for (int idT = 0; idT < nbThread; idT++) {
              alive = alive || th.get(idT).isAlive();
            }
            if (!alive) {
              break;
            }
          }
          probas = nl.getProbas();
          probas.clear();
          // Worker 0's count maps act as accumulators, and the counts of the other workers are
          // added into them per "u;v" key.
          HashMap<String, Integer> aPuisBpos = th.get(0).aPuisBpos;
          HashMap<String, Integer> aPotentialB = th.get(0).aPotentialB;
          for (int idT = 1; idT < nbThread; idT++) {
            for (String uv : th.get(idT).aPuisBpos.keySet()) {
              int apuibPos = aPuisBpos.containsKey(uv) ? aPuisBpos.get(uv) : 0;
              aPuisBpos.put(uv, apuibPos + th.get(idT).aPuisBpos.get(uv));
            }
            for (String uv : th.get(idT).aPotentialB.keySet()) {
              int aPotB = aPotentialB.containsKey(uv) ? aPotentialB.get(uv) : 0;
              aPotentialB.put(uv, aPotB + th.get(idT).aPotentialB.get(uv));
            }
          }
          for (String uv : aPuisBpos.keySet()) {
            String u = uv.split(";")[0];
            String v = uv.split(";")[1];
            int aib = aPuisBpos.get(uv);
            int a = aPotentialB.get(uv);
            // Share of the cascades where v could follow u in which v did follow; for example 3 of
            // 10 gives 0.3.
            double p = (double) aib / (double) a;
            if (!probas.containsKey(u))
              probas.put(u, new HashMap<String, Double>());
            probas.get(u).put(v, p);
          }
          return;
        }
        probas = nl.getProbas();
        probas.clear();
        HashMap<Integer, PropagationStruct> cas = ploader.getCascades();
        HashMap<String, Integer> aPuisBpos = new HashMap<String, Integer>();
        HashMap<String, Integer> aPotentialB = new HashMap<String, Integer>();
        int ix = 0;
        for (Integer i : cas.keySet()) {
          System.out.println("Learning " + (ix++));
          PropagationStruct ps = cas.get(i);
          HashMap<String, Long> inf = ps.getInfectionTimes();
          // For each infected u and each known user v: aPotentialB counts the cascades where v is
          // uninfected or infected after u, and aPuisBpos counts only those where v is infected
          // after u.
          for (String u : inf.keySet())
            for (String v : User.users.keySet()) {
              int comp = u.compareTo(v);
              if (!aPotentialB.containsKey(u + ";" + v))
                aPotentialB.put(u + ";" + v, 0);
              Integer aPotB = aPotentialB.get(u + ";" + v);
              // The self pair gets a zero entry in aPotentialB before it is skipped, so it never
              // receives a probability.
              if (comp == 0) continue;
              if (inf.containsKey(v)) {
                if (inf.get(v) > inf.get(u)) {
                  aPotentialB.put(u + ";" + v, aPotB + 1);
                  if (!aPuisBpos.containsKey(u + ";" + v))
                    aPuisBpos.put(u + ";" + v, 0);
                  Integer aPuisB = aPuisBpos.get(u + ";" + v);
                  aPuisBpos.put(u + ";" + v, aPuisB + 1);
                }
              } else aPotentialB.put(u + ";" + v, aPotB + 1);
            }
        }
        for (String uv : aPuisBpos.keySet()) {
          String u = uv.split(";")[0];
          String v = uv.split(";")[1];
          int aib = aPuisBpos.get(uv);
          // a is incremented with every aib increment, so a >= aib >= 1 and p lies in (0,1].
          int a = aPotentialB.get(uv);
          probas = nl.getProbas();
          double p = (double) aib / ((double) a);
          if (!probas.containsKey(u))
            probas.put(u, new HashMap<String, Double>());
          probas.get(u).put(v, p);
        }
        return;
      }
    }
    else {
      /** We don't care about the orientation !*/
      if (myLearn){
        probas = nl.getProbas();
        probas.clear();
        HashMap<Integer, PropagationStruct> cas = ploader.getCascades();
        HashMap<String, Integer> aInterb = new HashMap<String, Integer>();
        HashMap<String, Integer> nbOcc = new HashMap<String, Integer>();
        int ix = 0;
        for (Integer i : cas.keySet()) {
          System.out.println("Learning " + (ix++));
          PropagationStruct ps = cas.get(i);
          Set<String> inf = ps.getInfectionTimes().keySet();
          for (String u : inf) {

            int a = nbOcc.containsKey(u) ? nbOcc.get(u) : 0;
            nbOcc.put(u, a + 1);

            for (String v : inf) {

              int comp = u.compareTo(v);
              // count each unordered pair once
              if (comp > 0) {
                int aIb = aInterb.containsKey(u + ";" + v) ? aInterb.get(u + ";" + v) : 0;
                aInterb.put(u + ";" + v, aIb + 1);
              }
            }
          }
        }
        for (String uv : aInterb.keySet()) {
          String u = uv.split(";")[0];
          String v = uv.split(";")[1];
          int aib = aInterb.get(uv);
          int a = nbOcc.get(u);
          int b = nbOcc.get(v);
          // Jaccard index: a=4, b=6, aib=2 gives 2/(4+6-2)=0.25, which is stored in both
          // directions.
          double p = (double) aib / ((double) (a + b - aib));
          if (!probas.containsKey(u))
            probas.put(u, new HashMap<String, Double>());
          probas.get(u).put(v, p);
          if (!probas.containsKey(v))
            probas.put(v, new HashMap<String, Double>());
          probas.get(v).put(u, p);
        }
        return;
      }
      else {
        nl.learn(ploader, usersDb, usersCollection, 0, orient);
        probas = nl.getProbas();
      }
    }

  }

  /**
   * Needs nl to have been set by learn or load.
   */
  public void save() {
    nl.save();
  }

  public void load() {
    nl = new NaiveLink(modelfile);
    nl.load();
    probas = nl.getProbas();
  }

  @Override
  public String getmodelfile() {
    return modelfile;
  }

  /**
   * Counts, for each user, how many sources have a learned edge to it, then keeps the first n
   * entries in the order entryComp sorts them.
   */
  public void selectUsers(int n) {
    selectedUser = new HashSet<String>();
    HashMap<String,Double> indegs = new HashMap<String,Double>(probas.keySet().size());
    for (String u : probas.keySet())
      for (String v : probas.get(u).keySet()) {
        if (!indegs.containsKey(v)) indegs.put(v, 0.);
        double x= indegs.get(v);
        indegs.put(v,(x+1));
      }
    // we sort the entries in a list
    ArrayList<Map.Entry<String, Double>> set = new ArrayList<Map.Entry<String, Double>>(indegs.entrySet());
    set.sort(new entryComp());
    int i=0;
    for (Map.Entry<String, Double> e : set) {
      selectedUser.add(e.getKey());
      if (++i>=n)break;
    }
  }

  /**
   * For each training cascade, takes its first initial user as the source and builds a per-user
   * weight from that source's edge probability: log p if the user was contaminated, log(1-p)
   * otherwise. The first n users in entryComp order are kept.
   */
  public void selectUsersSmart(int n,PropagationStructLoader ploader) {
    HashMap<Integer, PropagationStruct> cas = ploader.getCascades();
    selectedUser = new HashSet<String>();
    HashMap<String,Double> wus = new HashMap<String,Double>(probas.keySet().size());
    /** We iterate over casscades*/
    for (int i : cas.keySet()) {
      PropagationStruct ps = cas.get(i);
      String source = ps.getArrayInit().get(0);
      /** We iterate over all possible target*/
      for (String u : User.users.keySet()) {
        double wu = wus.containsKey(u) ? wus.get(u) : 0;
        double psu = probas.containsKey(source) && probas.get(source).containsKey(u) ? probas.get(source).get(u):0;
        //we don't want to select the source
        if (psu == 0||u.equals(source))continue;
        /**
         * if u participate in the cascade, wu = Sum log(p_v)
         * if not, wu = sum log(1-pv)
         *
         */
        if (ps.getArrayContamined().contains(u))
          wu += Math.log(psu);
        else wu+=Math.log(1-psu);
        wus.put(u, wu);

      }
    }
    /** we select the n first users in the sorted order*/
    ArrayList<Map.Entry<String, Double>> set = new ArrayList<Map.Entry<String, Double>>(wus.entrySet());
    set.sort(new entryComp());
    int i=0;
    for (Map.Entry<String, Double> e : set) {
      selectedUser.add(e.getKey());
      if (++i>=n)break;
    }
  }

  public void selectUsers(Set<String> s) {
    selectedUser = new HashSet<String>(s);
  }

  /**
   * Turns source scores into scores for unobserved targets: each target gets the sum over sources
   * of exp(score - maxScore) times p(source, target). The source scores in the structure are then
   * replaced by these target scores.
   */
  public void complete (Structure s) {
    detect(s);
    SourceDetectStructure sds = (SourceDetectStructure)s;
    HashMap<String,Double> newSscores = new HashMap<String,Double>();
    double res;
    double p;
    double maxScore = Double.NEGATIVE_INFINITY;
    // Subtracting the top score keeps every weight at most 1 and at least one weight at 1; for
    // example, scores -10 and -12 give weights 1 and e^-2, about 0.135.
    for (double sc : sds.getSourcesScores().values()) maxScore = Math.max(maxScore, sc);
    for (String target : User.users.keySet()) {
      res = 0;
      //we don't want to affect scores to observed user
      if (sds.getObsTimes().containsKey(target)) continue;
      for (String source : sds.getSourcesScores().keySet()) {
        // detect scores only sources present in probas, so probas.get(source) exists here.
        p = probas.get(source).containsKey(target) ? probas.get(source).get(target) : 0.;
        res += Math.exp(sds.getSourcesScores().get(source) - maxScore) * p;
      }
      newSscores.put(target,res);
    }
    sds.setSourcesScores(newSscores);
  }

  @Override
  public String toString(){
    return "NaiveLink";
  }

  /**
   * Demo run: users with an even-length id are observed and the rest are hidden; it learns on one
   * cascade collection, saves the model, then evaluates top-1 to top-20 and mean rank on a second
   * collection.
   */
  public static void main(String[] args) {
    String DB = "lastfm_songs";
    String C = "cascades_1_partial_20_minSize_2unsureSource_1";
    String C2 = "cascades_2";
    String U = "users_5";
    boolean allHiddenMode = true;
    boolean oriented = true;
    int nbMaxInit = 1;
    myLearn = false;
    PropagationStructLoader ploader = new PropagationStructLoader(DB, C, 1, 1, nbMaxInit, 1, 300000);
    HashSet<String> obs = new HashSet<String>();
    HashSet<String> hid = new HashSet<String>();
    int totreussi = 0, totrate = 0, nbU = 0;
    User.reinitUsers();
    User.loadUsersFrom(DB, U);
    for (String u : User.users.keySet()) {
      if (u.length()%2==0){
        obs.add(u);
        System.out.println("adding "+u+" to obs");
      }
      else {
        hid.add(u);
        System.out.println("adding "+u+" to hid");
      }
      nbU++;
    }

    NaiveLinkSourceDetect nlsd = new NaiveLinkSourceDetect(obs, hid, allHiddenMode, "/local/someuser/nlSourceDetectModel/nl" + DB + "_" + C + "_" + U + "_oriented" + oriented + "_myLearn" + myLearn);
    nlsd.learn(ploader, DB, U, oriented);
    nlsd.save();
    ArrayList<Measure> m = new ArrayList<Measure>();
    m.add(new TopKmeasure(1));
    m.add(new TopKmeasure(3));
    m.add(new TopKmeasure(5));
    m.add(new TopKmeasure(10));
    m.add(new TopKmeasure(20));
    m.add(new MeanRank());
    ArrayList<SourceDetectInterface> mods = new ArrayList<SourceDetectInterface>();
    mods.add(nlsd);
    new EvalSourceDetectModel(mods, obs, m, "tmp", true, DB, C2, 1, 1000, true, 2);
  }
}
