/*
 * Ranks candidate sources of a partly observed cascade using pairwise user-to-user weights held in
 * probas, which learn builds (through NaiveLink or by its own counting) or load reads back. detect
 * scores each user that is unobserved and has a probas row by summing log p over observed users
 * and log(1-p) over the rest. The work runs either inline or dealt round-robin to NaiveThread
 * workers, and the scores go to the SourceDetectStructure. complete reuses those scores to rank
 * unobserved users as likely infected. learn or load must run before detect, complete, selectUsers
 * or save.
 */
package simon.sd;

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
	 * probas.get(u).get(v) is the learned weight from u to v; a missing entry is treated as zero.
	 */
	private HashMap<String, HashMap<String, Double>> probas;
	/**
	 * Besides naming the model for NaiveLink, its text decides whether detect applies the Jaccard
	 * conversion.
	 */
	private String modelfile;
	private NaiveLink nl;
	private HashSet<String> obs;
	private HashSet<String> hid;
	private HashSet<String> allUsers;
	/**
	 * Only true is supported; both detect paths throw otherwise.
	 */
	private boolean allHiddenMode;

	public boolean computeJacquard = false;

	/**
	 * Above 1, detect and the myLearn branch of learn split work over this many threads; at 4,
	 * detect always takes the threaded path.
	 */
	private int nbThread = 4;

	/**
	 * When set, only these users enter each source's score; null means no restriction.
	 */
	HashSet<String> selectedUser;

	/**
	 * Chooses this class's own counting in learn over NaiveLink.learn.
	 */
	private static boolean myLearn = false;

	/**
	 * Drops the log(1-p) terms for unobserved users, so only observed users count toward a
	 * source's score.
	 */
	public boolean noNeg = false;

	/**
	 * Makes detect return target scores from complete instead of source scores.
	 */
	public boolean completeMode = false;

	/**
	 * Both sets are copied, so later changes to the caller's sets do not reach this detector.
	 */
	public NaiveLinkSourceDetect(HashSet<String> obs, HashSet<String> hid,
			boolean allHidden, String model_file) {
		this.obs = new HashSet<String>(obs);
		this.hid = new HashSet<String>(hid);
		this.allHiddenMode = allHidden;
		this.modelfile = model_file;
		this.allUsers = new HashSet<String>(obs);
		this.allUsers.addAll(hid);
	}

	public void symetriser() {
		HashMap<String,HashMap<String,Double>> probas2 = new HashMap<String,HashMap<String,Double>>();
		for (String u : probas.keySet()) {
			if (!probas2.containsKey(u)) probas2.put(u, new HashMap<String,Double>());
			for (String v : probas.get(u).keySet()) {
				double proba = probas.get(u).get(v);
			}
		}
	}

	public void detect(Structure s) {

		// The flag is cleared around complete because complete calls detect, which would otherwise
		// re-enter complete without end; it is restored afterwards.
		if (completeMode) {
			completeMode = false;
			complete(s);
			completeMode = true;
			return;
		}

		if (nbThread > 1) {
			detectThreaded(s);
			return;
		}

		double minTime = Double.MAX_VALUE;
		SourceDetectStructure sds = (SourceDetectStructure) s;
		HashMap<String, Double> times = sds.getObsTimes();
		for (String u : times.keySet()) {
			minTime = Math.min(minTime, times.get(u));
		}
		HashMap<String,Double> scores = new HashMap<String,Double>();
		HashSet<String> us = new HashSet<String>();

		if (!allHiddenMode) throw new RuntimeException("No allHidden not implemented yet");

		for (String source : User.users.keySet()) {
			// Observed users cannot be the source, and users without a probas row have no outgoing
			// weights to score.
			if (!probas.containsKey(source) || times.containsKey(source)) continue;

			double score = 0;

			us.clear();
			// The union covers users the source can reach and users seen infected, so an observed
			// user with no weight from the source still adds log of the floor value.
			us.addAll(probas.get(source).keySet());				
			us.addAll(times.keySet());

			if (selectedUser != null) us.retainAll(selectedUser);
			for (String v : us) {
				double p = probas.get(source).containsKey(v) ? probas.get(source).get(v) : 0;
				if (this.modelfile.contains("timeOriented-false") || this.modelfile.contains("orientedfalse")) {

					// jaccard coef
					if (computeJacquard) {
						double x = p;
						double y = probas.containsKey(v) && probas.get(v).containsKey(source) ? probas.get(v).get(source) : 0;

						// With x and y as co-count ratios over each user's own count, x/(1+x/y-x)
						// equals |A∩B|/(|A|+|B|-|A∩B|); for example x=0.5, y=0.25 gives 0.5/2.5 =
						// 0.2. If either is zero, the larger one is kept.
						if (x!=0&&y!=0) p = x / (1+x/y-x);
						else p = Math.max(x, y);
					}
				}

				// Maps p into [0.00001, 0.99991] so neither log(p) nor log(1-p) becomes infinite;
				// p=0 gives 0.00001.
				p = p * 0.9999 + 0.00001;

				if (times.containsKey(v)) {
					score += Math.log(p);
				}
				else {
					if (!noNeg) score += Math.log(1-p);
				}
			}
			// The tiny random term only breaks ties between equal sums.
			scores.put(source, score + 0.000001 * Env.random());
		}

		sds.setSourcesScores(scores);
	}

	/**
	 * Same scoring as detect, with candidate sources dealt round-robin: with 4 threads, the 1st
	 * and 5th candidates go to thread 0.
	 */
	private void detectThreaded(Structure s) {

		double minTime = Double.MAX_VALUE;
		SourceDetectStructure sds = (SourceDetectStructure) s;
		HashMap<String, Double> times = sds.getObsTimes();
		for (String u : times.keySet()) {
			minTime = Math.min(minTime, times.get(u));
		}
		HashSet<String> us = new HashSet<String>();

		if (!allHiddenMode) throw new RuntimeException("No allHidden not implemented yet");
		ArrayList<NaiveThread> th = new ArrayList<NaiveThread>();

		for (int idT = 0; idT < nbThread; idT ++) {
			th.add(new NaiveThread(new HashSet<String>(),this.probas,times));
		}
		int i = 0;
		for (String source : User.users.keySet()) {
			if (!probas.containsKey(source) || times.containsKey(source)) continue;
			th.get(i).giveSourceToDo(source);
			th.get(i).selectedUser = selectedUser;
			i = (i+1) % nbThread;
		}
		for (int idT = 0; idT < nbThread; idT++) {
			// Same condition as the inline path: Jaccard is applied only for non-oriented model
			// names and when computeJacquard is set.
			th.get(idT).jacquard = (this.modelfile.contains("timeOriented-false") || this.modelfile.contains("orientedfalse")) && computeJacquard;
			th.get(idT).noNeg = this.noNeg;
			th.get(idT).start();
		}

		boolean alive = true;
		// Polls until no thread is alive; the first live thread found sets alive and skips the
		// remaining checks.
		while (true)					// while loop for waiting the end
		{
			alive = false;
			for (int idT = 0; idT < nbThread; idT++) alive = alive ? alive : th.get(idT).isAlive();
			if (!alive) break;
		}
		HashMap<String, Double> scores = new HashMap<String, Double>();
		// Each source went to exactly one thread, so the merged maps share no keys.
		for (int idT = 0; idT < nbThread; idT++) scores.putAll(th.get(idT).scores);
		sds.setSourcesScores(scores);
		th.clear();
	}

	public Set<String> getObsUsers() {
		return (new HashSet<String>(obs));
	}

	public Set<String> getHidUsers() {
		return (new HashSet<String>(hid));
	}

	/**
	 * Covers four cases. Without myLearn, both oriented and non-oriented learning delegate to
	 * NaiveLink.learn. Oriented with myLearn counts ordered follow-ups, threaded or not.
	 * Non-oriented with myLearn computes a symmetric Jaccard co-occurrence.
	 */
	public void learn(PropagationStructLoader ploader, String usersDb, String usersCollection, boolean orientedLearn) {
		nl = new NaiveLink(this.modelfile);
		if (orientedLearn) {
			if (!myLearn) {
				nl.learn(ploader, usersDb, usersCollection, 0, orientedLearn);
				probas = nl.getProbas();
			}
			if (myLearn) {
				if (nbThread > 1) {
					HashMap<Integer,PropagationStruct> cas = ploader.getCascades();
					int idx = 0;
					for (Integer i : cas.keySet()) {
						PropagationStruct ps = cas.get(i);

						if (++idx % 100 == 0) System.out.println("cascade " + idx + " distribuÃ©e");
					}

					ArrayList<NaiveLearnThread> th = new ArrayList<NaiveLearnThread>();
					for (int idT = 0; idT < nbThread; idT++) th.add(new NaiveLearnThread());
					int idC = 0;
					for (Integer i : cas.keySet()) {
						PropagationStruct ps = cas.get(i);
						if (ps.getInfectionTimes().size()<2) continue; // ignore cascades with a single node

						th.get(idC).addPs(ps);
						idC = (idC + 1)%nbThread;
					}
					for (int idT = 0; idT < nbThread; idT++) th.get(idT).start();

					boolean alive = true;
					while (true)					// while loop for waiting the end
					{
						alive = false;
						for (int idT = 0; idT < nbThread; idT++) alive = alive ? alive : th.get(idT).isAlive();
						if (!alive) break;
					}

					// The map from nl is emptied and refilled with the counted ratios.
					probas = nl.getProbas();
					probas.clear();
					// Thread 0's maps serve as the totals, and counts from the other threads are
					// added in.
					HashMap<String,Integer> aPuisBpos = th.get(0).aPuisBpos;
					HashMap<String,Integer> aPotentialB = th.get(0).aPotentialB;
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
						// Every key in aPuisBpos also got at least 1 in aPotentialB, since the two
						// are incremented together, so the division is defined.
						double p = (double)aib / (double)a;
						if (!probas.containsKey(u)) probas.put(u, new HashMap<String,Double>());
						probas.get(u).put(v, p);
					}
				}
				else {
					probas = nl.getProbas();
					probas.clear();
					HashMap<Integer,PropagationStruct> cas = ploader.getCascades();
					HashMap<String,Integer> aPuisBpos = new HashMap<String,Integer>();
					HashMap<String,Integer> aPotentialB = new HashMap<String,Integer>();
					int ix = 0;
					for (Integer i : cas.keySet()) {
						System.out.println("Learning " + ix++);
						PropagationStruct ps = cas.get(i);
						HashMap<String,Long> inf = ps.getInfectionTimes();
						for (String u : inf.keySet()) {
							for (String v : User.users.keySet()) {
								int comp = u.compareTo(v);
								// The entry is created even for u=v and for an earlier v, so
								// aPotentialB may hold zeros; only keys in aPuisBpos become
								// probabilities.
								if (!aPotentialB.containsKey(u+";"+v)) aPotentialB.put(u+";"+v, 0);
								Integer aPotB = aPotentialB.get(u+";"+v);
								if (comp == 0) continue;
								else if (inf.containsKey(v)) {
									// For example, if u is in 4 cascades, with v after u once,
									// absent twice and earlier once, then aPuisBpos is 1 and
									// aPotentialB is 3.
									if (inf.get(v) > inf.get(u)) {
										aPotentialB.put(u+";"+v, aPotB+1);
										if (!aPuisBpos.containsKey(u+";"+v)) aPuisBpos.put(u+";"+v, 0);
										Integer aPuisB = aPuisBpos.get(u+";"+v);
										aPuisBpos.put(u+";"+v, aPuisB + 1);
									}
								}
								else aPotentialB.put(u+";"+v, aPotB+1);
							}
						}
					}
					for (String uv : aPuisBpos.keySet()) {
						String u = uv.split(";")[0];
						String v = uv.split(";")[1];
						int aib = aPuisBpos.get(uv);
						int a = aPotentialB.get(uv);
						probas = nl.getProbas();
						// Ratio of follow-ups to chances; the example above gives 1/3.
						double p = (double)aib / (double)a;
						if (!probas.containsKey(u)) probas.put(u, new HashMap<String,Double>());
						probas.get(u).put(v, p);
					}
				}
			}
		}
		else {
			if (myLearn) {
				
				probas = nl.getProbas();
				probas.clear();
				HashMap<Integer,PropagationStruct> cas = ploader.getCascades();
				HashMap<String,Integer> aInterb = new HashMap<String,Integer>();
				HashMap<String,Integer> nbOcc = new HashMap<String,Integer>();
				int ix = 0;
				for (Integer i : cas.keySet()) {
					System.out.println("Learning " + ix++);
					PropagationStruct ps = cas.get(i);
					Set<String> inf = ps.getInfectionTimes().keySet();
					for (String u : inf) {
						// nbOcc counts the cascades each user appears in.
						int a = nbOcc.containsKey(u) ? nbOcc.get(u) : 0;
						nbOcc.put(u, a+1);
						for (String v : inf) {
							int comp = u.compareTo(v);
							if (comp > 0) { // on ne garde que les cas ou u a un id plus grand que v
								int aIb = aInterb.containsKey(u+";"+v) ? aInterb.get(u+";"+v) : 0;
								aInterb.put(u+";"+v, aIb+1);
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
					// Jaccard of the two users' cascade sets: with a=3, b=2 and aib=1, p =
					// 1/(3+2-1) = 0.25. It is stored in both directions because the measure is
					// symmetric.
					double p = (double)aib / (double)(a+b-aib);
					if (!probas.containsKey(u)) probas.put(u, new HashMap<String,Double>());
					probas.get(u).put(v, p);
					if (!probas.containsKey(v)) probas.put(v, new HashMap<String,Double>());
					probas.get(v).put(u, p);
				}
			}
			else {
				nl.learn(ploader, usersDb, usersCollection, 0, orientedLearn);
				probas = nl.getProbas();
			}
		}
	}

	/**
	 * nl is only set by learn or load, so one of them must run first.
	 */
	public void save() {
		nl.save();
	}

	/**
	 * Replaces the current probas with the stored model named by modelfile.
	 */
	public void load() {
		nl = new NaiveLink(this.modelfile);
		nl.load();
		probas = nl.getProbas();
	}

	@Override
	public String getmodelfile() {
		return this.modelfile;
	}

	/**
	 * Keeps the first n users, in the order entryComp sets, ranked by how many probas rows hold an
	 * entry for them. The count is checked after adding, so n ≤ 0 still keeps one user when any
	 * exist.
	 */
	public void selectUsers(int n) {
		selectedUser = new HashSet<String>();
		HashMap<String,Double> indegs = new HashMap<String,Double>(this.probas.keySet().size());
		for (String u : probas.keySet()) {
			for (String v : probas.get(u).keySet()) {
				if (!indegs.containsKey(v)) indegs.put(v, 0d);
				double x = indegs.get(v);
				indegs.put(v, x+1);
			}
		}
		ArrayList<Map.Entry<String,Double>> set = new ArrayList<Map.Entry<String,Double>>(indegs.entrySet());
		set.sort(new entryComp());
		int i = 0;
		for (Map.Entry<String,Double> e : set) {
			selectedUser.add(e.getKey());
			if (++i >= n) break;
		}
	}

	/**
	 * Scores each user u by how well the first initial user of each cascade predicts u: log psu
	 * when u was contaminated, log(1-psu) otherwise, summed over cascades. Pairs with zero weight
	 * and the source itself are skipped, and the first n in entryComp order are kept.
	 */
	public void selectUsersSmart(int n, PropagationStructLoader ploader) {

		HashMap<Integer,PropagationStruct> cas = ploader.getCascades();
		selectedUser = new HashSet<String>();
		HashMap<String,Double> wus = new HashMap<String,Double>(this.probas.keySet().size());
		for (int i : cas.keySet()) {
			PropagationStruct ps = cas.get(i);
			String source = ps.getArrayInit().get(0);
			for (String u : User.users.keySet()) {
				double wu = wus.containsKey(u) ? wus.get(u) : 0;
				double psu = probas.containsKey(source) && probas.get(source).containsKey(u) ? probas.get(source).get(u) : 0;
				if (psu == 0 || u.equals(source)) continue;
				if (ps.getArrayContamined().contains(u))	wu += Math.log(psu);
				else										wu += Math.log(1-psu);
				wus.put(u, wu);
			}
		}
		ArrayList<Map.Entry<String,Double>> set = new ArrayList<Map.Entry<String,Double>>(wus.entrySet());
		set.sort(new entryComp());
		int i = 0;
		for (Map.Entry<String,Double> e : set) {
			selectedUser.add(e.getKey());
			if (++i >= n) break;
		}
	}

	public void selectUsers(Set<String> s) {
		selectedUser = new HashSet<String>(s);
	}

	/*
	 *
	 *	Given a set of cascades with potentially some nodes not observed, and a detection, it will update its prediction and put a score to user which are infected but not observed
	 *
	 * */

	public void complete(Structure s) {

		// When reached from detect, completeMode is cleared, so this call fills source scores
		// rather than recursing.
		detect(s);

		SourceDetectStructure sds = (SourceDetectStructure) s;

		HashMap<String,Double> newSscores = new HashMap<String,Double>();

		double maxScore = Double.NEGATIVE_INFINITY;
		// Shifting by the largest score gives the best source weight exp(0)=1, so the weights do
		// not all underflow to zero.
		for (double sc : sds.getSourcesScores().values()) maxScore = Math.max(maxScore, sc);

		for (String target : User.users.keySet()) {
			double res = 0d;

			// Observed users are known to be infected and get no score.
			if (sds.getObsTimes().containsKey(target)) continue;

			for (String source : sds.getSourcesScores().keySet()) {
				// Every scored source has a probas row, since detect skips sources without one, so
				// probas.get(source) is defined here.
				double p = probas.get(source).containsKey(target) ? probas.get(source).get(target) : 0;
				// Scores are log-likelihoods, and exp of their gap to the best score turns them back
				// into relative weights, so a target's score is the likelihood-weighted chance of
				// being reached from each source.
				res += Math.exp(sds.getSourcesScores().get(source) - maxScore) * p;
			}

			newSscores.put(target, res);
		}

		// The new map replaces the source scores with scores for unobserved targets.
		sds.setSourcesScores(newSscores);
	}

	public String toString() {
		return "NaiveLink";
	}

	/**
	 * Splits users into observed and hidden by the parity of their id length, learns and saves a
	 * model, then hands the detector to EvalSourceDetectModel with the listed measures on a second
	 * cascade collection.
	 */
	public static void main(String[] args) {

		String DB = "lastfm_songs";
		String C = "cascades_1_partial_20_minSize_2" + "unsureSource_1";
		String C2 = "cascades_2";
		String U = "users_5";
		boolean allHiddenMode = true;
		boolean oriented = true;
		int nbMaxInit = 1;
		myLearn = false;

		PropagationStructLoader ploader = new PropagationStructLoader(DB, C,
				1, 1.0, nbMaxInit, 1, 300000);
		HashSet<String> obs = new HashSet<String>();
		HashSet<String> hid = new HashSet<String>();

		User.reinitUsers();
		User.loadUsersFrom(DB, U);
		int totreussi = 0, totrate = 0, nbU = 0;
		for (String u : User.users.keySet()) {
			if (u.length() % 2 == 0) {
				obs.add(u);
				System.out.println("adding " + u + " to obs");
			} else {
				hid.add(u);
				System.out.println("adding " + u + " to hid");
			}
			nbU++;
		}
		NaiveLinkSourceDetect nlsd = new NaiveLinkSourceDetect(obs, hid,
				allHiddenMode,
				"/local/someuser/nlSourceDetectModel/nl" + DB + "_" + C
				+ "_" + U + "_oriented" + oriented + "_myLearn"
				+ myLearn);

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
