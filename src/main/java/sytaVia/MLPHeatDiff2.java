/*
 * Learns and simulates diffusion cascades in which each user holds a receiver point, and, with
 * dualPoint, a separate sender point, in an nbDims-dimensional space. A sender's delay to infect a
 * receiver has, per setTime and the inverse gamma builder, the density dist^a t^(-a-1)
 * exp(-dist/(4t)) / (Gamma(a) 4^a), with a = nbDims/2-1. Training draws one cascade and one target
 * per forward and stacks the sender points of earlier-infected users against the target's receiver
 * point in the shared points table. It then sets the time gaps through setTime and scores global
 * as minus the log of the mean, over senders, of a normalized distance weight times a delay term.
 * Inference needs a loaded model, rebuilds the distance modules and simulates infections up to
 * maxT from the initial users, averaging several runs. save writes key=value lines plus
 * tab-separated point sections, and load reads them back.
 */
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
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import mlp.CPUAddVals;
import mlp.CPUAverageRows;
import mlp.CPUCopyMatrix;
import mlp.CPUExp;
import mlp.CPUIncompleteGamma;
import mlp.CPUL2Norm;
import mlp.CPULog;
import mlp.CPUMatrix;
import mlp.CPUParams;
import mlp.CPUPower;
import mlp.CPUSum;
import mlp.CPUTermByTerm;
import mlp.CPUTimesVals;
import mlp.DescentDirection;
import mlp.LineSearch;
import mlp.Matrix;
import mlp.Module;
import mlp.Optimizer;
import mlp.Parameter;
import mlp.Parameters;
import mlp.SequentialModule;
import mlp.TableModule;
import mlp.Tensor;

import org.apache.commons.math3.special.Gamma;

import statistics.Distributions;

import utils.ArgsParser;
import utils.CopyFiles;
import utils.DeepCopy;

public class  MLPHeatDiff2 extends MLP {


	private static final long serialVersionUID = 1L;
	/**
	 * Empty Tensor(0) passed to every forward and backward; the actual inputs come from the
	 * parameter modules placed in points, so it carries no data.
	 */
	private Tensor currentInput;
	/**
	 * Point modules touched by the latest forwardSample, keyed by user plus _receiver or _sender;
	 * reset on each forward so getUsedParams and updateParams only reach this sample's points.
	 */
	private HashMap<String, Module> lastUsed;
	/**
	 * One 1 x nbDims point per user, the end a sender's distance is measured to; its keys are also
	 * the candidate users in simulation.
	 */
	protected HashMap<String, CPUParams> receivers;
	/**
	 * Sender points; when dualPoint is false this is the very same map object as receivers,
	 * aliased at the end of load and prepareLearning, so both roles share points.
	 */
	protected HashMap<String, CPUParams> senders;

	CPUParams candidates;

	TableModule observed;
	CPUSum diffDists;
	String argLine = "";
	/**
	 * Lowest saved loss so far; NaN until save reads it from an existing best file or stores a
	 * first value.
	 */
	double best = Float.NaN;
	CPUTimesVals moy = null;
	private int nbDims = 2;

	private boolean dualPoint = true;


	/**
	 * Bounds applied to every point coordinate by majParBounds; written to and read back from the
	 * model file.
	 */
	private float parSup = 100_000;
	private float parInf = -100_000;

	private boolean prepared = false;

	private boolean debugMode = true;


	protected String last_save="", model_name="", step;




	protected HashSet<String> potentialSources;
	protected HashSet<String> usersInfected;

	protected boolean addNegs = false;


	/**
	 * Simulation horizon and, plus one, the time given to never-infected targets; starts at -2 and
	 * is raised by prepareLearning to the latest training infection time, or read from a model
	 * file.
	 */
	long maxT = -2;


	/**
	 * nbForwards counts forwards in this run, nbSum those since the last reset of the averaging
	 * window.
	 */
	private int nbForwards=0, nbSum = 0;
	/**
	 * Periods, in forwards, of the loss-window reset, the progress print and the save; main sets
	 * the first and last to the same nE value.
	 */
	private int nbEstimations=1_000_000, nbAffiche=1_000_000, freqSave = 1_000_000;
	private double lastLoss =0, sumLossTot = 0, sumLoss = 0;
	double lastLine = 0;
	/**
	 * Forward count kept across runs: written as nbIterations and read back by load.
	 */
	private int nbForwardsTot = 0;
	/**
	 * True only during the save made in learn before optimizing, which marks that line of the
	 * iterations file.
	 */
	private boolean startingPoint = true;
	/**
	 * Thread CPU-time baseline in nanoseconds; save(rep, fic) moves it forward by the whole
	 * seconds it adds to timeTot.
	 */
	long tempsT1 = ManagementFactory.getThreadMXBean().getCurrentThreadCpuTime();
	long timeTot=0;
	int nbSimul = 1;



	CPUParams zero;


	/**
	 * Cache of sender-to-receiver distances from getDists, keyed by sender then receiver; reset by
	 * inferTimes and reused across its simulations.
	 */
	HashMap<String, HashMap<String, Float>> dists;

	SequentialModule wuvModule;
	TableModule points;
	SequentialModule dist;
	SequentialModule inverseGammaDensity;
	CPUTimesVals times1, times2, times3;
	SequentialModule cumulative ;
	TableModule prod;


	/**
	 * Above 0, simulations also store at time maxT a probability for each user still uninfected.
	 */
	int inferMode = 0;



	/**
	 * Starts with empty point maps; points are created later by prepareLearning or load.
	 */
	public MLPHeatDiff2(int nbDims, boolean dualPoint) {
		super("");
		this.nbDims = nbDims;
		this.dualPoint = dualPoint;
		senders = new HashMap<>();
		receivers = new HashMap<>();
		usersInfected = new HashSet<>();
	}


	/**
	 * nbDims stays 1 here until load replaces it with the file's value.
	 */
	public MLPHeatDiff2(String model_file) {
		this(1, true);
		this.model_file = model_file;
	}




	/**
	 * nbSimul is the number of runs that infer averages.
	 */
	public MLPHeatDiff2(String model_file, int nbSimul, int inferMode) {
		this(1, true);
		this.model_file = model_file;
		this.inferMode = inferMode;
		this.nbSimul = nbSimul;
	}


	@Override
	public String getModelFile() {
		return model_file;
	}


	@Override
	public String getName() {
		String sm = "MLPHeatDiff2 nbDims="+nbDims+" dualPoint="+dualPoint;

		return sm;
	}




	/**
	 * Builds the weight branch: points holds sender rows in slot 0 and receiver rows in slot 1,
	 * dist gives their row-wise norm, and each value d becomes d^(1-nbDims/2) divided by the mean
	 * over rows, per the inline comments. With nbDims 3 the power is -0.5, so distances 4 and 1
	 * give 0.5 and 1, mean 0.75, weights about 0.667 and 1.333. Calling it again replaces points
	 * and dist.
	 */
	private void buildWuv() {

		wuvModule = new SequentialModule();

		points = new TableModule();
		points.addModule(new CPUParams(1, nbDims));
		points.addModule(new CPUParams(1, nbDims));
		points.setName("points "+points.name);
		dist = new SequentialModule();
		dist.addModule(points); //Tensor [0] =  parsi et Tensor[1] = parsj

		dist.addModule(new CPUSum(nbDims, 2, new float[] {1.f, -1.f})); // parsi - parsj
		dist.addModule(new CPUL2Norm(nbDims)); // distance for every couple

		dist.setName("dist "+dist.name);


		wuvModule.addModule(dist);
		wuvModule.addModule(new CPUPower(1, -nbDims/2.f+1)); //dist^(1-k/2) (vector for every couple)
		wuvModule.addModule(new CPUCopyMatrix(1,2)); // two copies of the weights



		TableModule tab = new TableModule();
		tab.addModule(new CPUCopyMatrix(1, 1)); // dist^(1-k/2) (vector for every couple)
		SequentialModule seq = new SequentialModule();
		seq.addModule(new CPUAverageRows(1, 2)); // mean of the weights
		seq.addModule(new CPUPower(1, -1)); // 1 / mean
		tab.addModule(seq);


		wuvModule.addModule(tab);
		wuvModule.addModule(new CPUTermByTerm(1));// normalized weights W[u,v]

		wuvModule.setName("wuv "+wuvModule.name);


	}



	/**
	 * Product of dist^(nbDims/2-1) scaled by times1 and the exp of dist scaled by times2; setTime
	 * fills both per row, so it must run before each forward. Both factors start from
	 * dist.forwardSharedModule(), so buildWuv must run first.
	 */
	private void buildInverseGammaDensity() {
		SequentialModule firstTermfinverseGamma = new SequentialModule();
		firstTermfinverseGamma.addModule(dist.forwardSharedModule()); //distance parsi parsj
		firstTermfinverseGamma.addModule(new CPUPower(1, nbDims/2.f-1));
		times1 = new CPUTimesVals(1, 1);
		firstTermfinverseGamma.addModule(times1); // dist^(n/2-1) * t^(-a-1) / (Gamma(a) 4^a)


		SequentialModule secondTermfinverseGamma = new SequentialModule();
		secondTermfinverseGamma.addModule(dist.forwardSharedModule());//distance parsi parsj
		times2 = new CPUTimesVals(1, 1f);
		times2.setName("times2 "+times2.name);
		secondTermfinverseGamma.addModule(times2);// -dist/(4t)


		CPUExp exp = new CPUExp(1);
		exp.setName("exp "+exp.name);

		secondTermfinverseGamma.addModule(exp); //exp(-dist/(4t))
		inverseGammaDensity = new SequentialModule();
		TableModule tab = new TableModule();
		tab.addModule(firstTermfinverseGamma);
		tab.addModule(secondTermfinverseGamma);
		inverseGammaDensity.addModule(tab);
		inverseGammaDensity.addModule(new CPUTermByTerm(1));

	}


	/**
	 * Term for targets never infected: 1 minus the incomplete gamma of dist/(4t), shape a, divided
	 * by Gamma(a), with 1/(4t) from times3. times4 is fixed here from Gamma(a), so a change of
	 * nbDims needs this rebuilt.
	 */
	private void buildGammaCumulative( ) {
		float a = nbDims/2.f-1;

		cumulative = new SequentialModule();
		cumulative.addModule(dist.forwardSharedModule());


		times3 = new CPUTimesVals(1, 0.25f);
		cumulative.addModule(times3); // dist/(4t)  (vecteur)

		CPUIncompleteGamma g = new CPUIncompleteGamma(1, 2, a);

		cumulative.addModule(g); // Gamma(a, D(t)/(4t)) (vecteur)

		float gamma = (float) Gamma.gamma(a);


		CPUTimesVals times4 = new CPUTimesVals(1, -1/gamma);
		cumulative.addModule(times4); // -Gamma(a, D(t)/(4t)) / Gamma(a) (vecteur)

		cumulative.addModule(new CPUAddVals(1, 1)); //1 - Gamma(a, D(t)/(4t)) / Gamma(a) (vecteur)

	}


	/**
	 * Order matters, since buildWuv creates the dist the other two builders share. global
	 * multiplies each sender row's weight by its time term, averages over rows and negates the
	 * log, so a target's loss is -log(mean_i W_i f_i). prod's slot 1 starts as cumulative and
	 * forwardSample swaps it per sample.
	 */
	private void buildLearnStruct() {
		buildWuv();
		buildInverseGammaDensity();
		buildGammaCumulative();

		global = new SequentialModule();
		prod = new TableModule();
		prod.addModule(wuvModule);
		prod.addModule(cumulative);

		global.addModule(prod);
		global.addModule(new CPUTermByTerm(1));

		global.addModule(new CPUAverageRows(1, 2));
		global.addModule(new CPULog(1));
		global.addModule(new CPUTimesVals(1, -1));

	}



	/**
	 * Fills per-row time factors from the gaps t: times1 = t^(-a-1)/(Gamma(a) 4^a), times2 =
	 * -1/(4t), times3 = 1/(4t), with a = nbDims/2-1. For nbDims 3 and t = 4: a = 0.5, Gamma(0.5)
	 * about 1.7725, 4^0.5 = 2, so times1 about 0.125/3.545 = 0.0353, times2 -0.0625, times3
	 * 0.0625.
	 */
	private void setTime(Matrix tdiff) {
		if(Env.debug)System.out.println("Time Diff : "+tdiff);
		float a = nbDims/2.f - 1;
		float gamma = (float) Gamma.gamma(a);
		float gamma4a = (float)(gamma*Math.pow(4, a));
		Matrix t1 =  tdiff.copy(); //t
		t1.pow(-a-1);
		t1.times(1/gamma4a);

		times1.setVals(t1);


		Matrix t2 = tdiff.copy(); //t;
		t2.pow(-1);
		t2.times(-0.25f);


		times2.setVals(t2);


		Matrix t3 = tdiff.copy(); //t;
		t3.pow(-1);
		t3.times(0.25f);
		times3.setVals(t3);

	}


	@Override
	public int infer(Structure struct){
		if(!loaded) {
			System.out.println("Load Model...");
			load();
		}

		return inferTimes(struct);
	}





	@Override
	public int inferSimulation(Structure struct) {
		nbSimul = 1;
		return inferTimes(struct);
	}




	/**
	 * Rebuilds the weight modules so getDists has a points table and dist to fill, resets the
	 * distance cache and runs nbSimul simulations. For each time and user it stores the sum of
	 * each run's value divided by nbSimul: with 4 runs where a user is infected at time 10 in
	 * three, the stored value is 0.75. inferMode probabilities are averaged the same way.
	 */
	public int inferTimes(Structure struct) {
		if(!loaded) {
			System.out.println("Load Model...");
			load();
		}


		buildWuv();
		currentInput = new Tensor(0);

		System.out.println("Inference...");


		dists = new HashMap<>();


		PropagationStruct pstruct = (PropagationStruct)struct;


		Tensor t = new Tensor(0);
		currentInput = t;

		TreeMap<Long, HashMap<String, Double>> moyContaminated = new TreeMap<>();
		for(int i = 0; i < nbSimul; i++) {

			this.inferSimulationTimes(pstruct);
			TreeMap<Long, HashMap<String, Double>> infections = pstruct.getInfections();
			for(long ti : infections.keySet()) {
				HashMap<String, Double> us = infections.get(ti);
				HashMap<String, Double> h = moyContaminated.get(ti);
				if(h == null) {
					h = new HashMap<>();
					moyContaminated.put(ti, h);
				}
				for(String u : us.keySet()) {
					Double n = h.get(u);
					double v = us.get(u)/nbSimul;
					h.put(u, n == null ? v : n +  v );
				}
			}
		}


		pstruct.setInfections(moyContaminated);
		return 0;
	}



	/**
	 * Event-driven run: ftimes is a queue of users sorted by scheduled time, and times holds those
	 * times. Each step takes the earliest user and, if it is before maxT, records it as infected
	 * at the truncated time. If that user is a sender, each user still in users adds the weight
	 * d^(1-nbDims/2) to a running sum and, with probability weight/sum, draws a new time from it.
	 * The run stops when the queue is empty or its head reaches maxT.
	 */
	public int inferSimulationTimes(Structure struct) {
		if(!loaded)load();

		Distributions distribs = new Distributions((long) (Env.random()* Long.MAX_VALUE));


		PropagationStruct pstruct = (PropagationStruct)struct;


		TreeMap<Long, HashMap<String, Double>> contaminated = pstruct.getInitContaminated();
		TreeMap<Long, HashMap<String, Double>> infections = new TreeMap<>();


		HashSet<String> oldU = new HashSet<>(PropagationStruct.getPBeforeT(contaminated).keySet());
		HashSet<String> users = new HashSet<>(receivers.keySet());

		HashMap<String, Double> times = new HashMap<>();
		ArrayList<String> ftimes = new ArrayList<>();
		double currentT = 0;

		// contaminated is a TreeMap, so initial users enter in increasing time order and ftimes
		// starts sorted.
		for(Long l : contaminated.keySet()) {
			long t = l;
			HashMap<String, Double> infectedStep = contaminated.get(t);
			for(String s : infectedStep.keySet()) {
				times.put(s, t+0.);
				ftimes.add(s);
				users.remove(s);
			}
		}

		HashMap<String, Double> sums = new HashMap<>();

		while(true) {
			String u="";
			if(ftimes.size() > 0) {
				u = ftimes.get(0);
			} else {
				System.out.println("break. ftimes vide");
				break;
			}
			double t = times.get(u);
			// Initial users also pass here, so one whose time is at or after maxT ends the run at
			// once.
			if(t < maxT) {
				users.remove(u);
				HashMap<String, Double> infectedStep = infections.get((long)t);
				if(infectedStep == null) {
					infectedStep = new HashMap<>();
					infections.put((long)t, infectedStep);
				}

				infectedStep.put(u, 1.);
				ftimes.remove(0);
				//u est infecte, on mesure les probabilites qu'il contamine les autres users.
				if(senders.containsKey(u)) {
					HashMap<String, Float> w = dists.get(u);
					if(w == null) {
						w = getDists(u);
						dists.put(u, w);
					}
					// users still includes users scheduled but not yet reached, so their time can
					// be redrawn by a later sender.
					for(String user : users) {


						Double sum = sums.get(user);
						sum = (sum == null ? 0. : sum);

						Float v =w.get(user);
						v = (v == null ? 0f : v);

						//u.w[u, v]
						v = (float)Math.pow(v, -nbDims/2.f+1);

						sum += v;

						sums.put(user, sum);
						if(sum == 0) {
							throw new RuntimeException("Sum 0 for user "+user);
						}
						double p = Env.random();
						double su = v/sum;

						// Accepting the newest sender with probability v/sum, where sum covers
						// every sender processed so far for this user, is weighted reservoir
						// sampling. With weights 1 then 3, the second replaces the first with
						// probability 3/4, so the final parent is chosen in proportion to weight
						// when each accepted time falls before maxT.
						if(p - su <= 0) {


							// The delay is the inverse of a gamma draw with shape nbDims/2-1 and
							// second parameter 4/d, added to the sender's time.
							double x = distribs.nextGamma(nbDims/2d-1,  4. /dists.get(u).get(user));


							x = 1/x; //Inverse



							x += times.get(u); //p(t - t_j)

							System.out.println(user +" from "+u+"="+x +" ("+w.get(user)+", "+v+")");

							// A later time from a newly accepted sender still replaces an earlier
							// one; a time at or after maxT leaves the previous schedule in place.
							if(x < maxT) {
								Double oldt = times.get(user);
								times.put(user, x);
								if(oldt != null) {
									ftimes.remove(user);
								}
								// Inserting before the first queued user with an equal or later
								// time keeps ftimes sorted: inserting 5 into times [3, 5, 8] lands
								// at index 1.
								int i = 0;
								for(String s : ftimes) {
									double ts = times.get(s);
									if(x <= ts) {
										break;
									}
									i++;
								}
								ftimes.add(i, user);

							}
						}
					}
				}

			} else {
				System.out.println("break. next at "+t);
				break;
			}
		}
		System.out.println("maxT = "+maxT+" times ="+times);

		//calcul des probas
		if(inferMode>0) {
			// Each remaining user gets the sum, over sender users with a time, of weight/sum times
			// Q(a, d/(4 gap)), with gap = maxT minus that sender's time. This is each sender's
			// share times the chance that its inverse gamma delay fits in the gap; the result is
			// stored under key maxT.
			HashMap<String, Double> infectedStep = new HashMap<>();

			for(String user : users) {
				double p=0;
				for(String before : times.keySet()) {
					if(!senders.containsKey(before)) continue;
					double diff = maxT - times.get(before);
					double d =  dists.get(before).get(user);
					double f = Gamma.regularizedGammaQ(nbDims/2.-1, d / (4*diff));

					double w = Math.pow(d, -nbDims/2.f+1);
					p += w/sums.get(user)*f;

				}


				infectedStep.put(user, p);

			}

			infections.put(maxT, infectedStep);
		}


		pstruct.setInfections(infections);


		return 0;
	}



	/**
	 * Round-based variant: each round takes the users first infected at currentT as newInfected.
	 * For every uninfected user it adds their weights to its running sum and picks one of them by
	 * cumulative share; a pick draws a fresh time that replaces the user's earlier one. The next
	 * round is the earliest pending time, and rounds end when none is before maxT.
	 */
	public int inferSimulationTimes2(Structure struct) {
		if(!loaded)load();

		Distributions distribs = new Distributions((long) (Env.random()*Long.MAX_VALUE));

		PropagationStruct pstruct = (PropagationStruct)struct;


		TreeMap<Long, HashMap<String, Double>> contaminated = pstruct.getInitContaminated();
		TreeMap<Long, HashMap<String, Double>> infections = new TreeMap<>();


		HashSet<String> oldU = new HashSet<>(PropagationStruct.getPBeforeT(contaminated).keySet());
		HashSet<String> users = new HashSet<>(receivers.keySet());

		HashMap<String, Long> times = new HashMap<>();
		TreeSet<Long> ftimes = new TreeSet<>();


		ArrayList<String> newInfected = new ArrayList<>();
		long currentT = 0;

		for(Long l : contaminated.keySet()) {
			long t = l;
			// Copied through DeepCopy.deepClone because later picks add users to these per-time
			// maps.
			HashMap<String, Double> infectedStep = DeepCopy.deepClone(contaminated.get(t));
			infections.put(t, infectedStep);
			for(String s : infectedStep.keySet()) {
				times.put(s, t);
				users.remove(s);
				newInfected.add(s);
			}
			currentT = t;
		}

		HashMap<String, Double> sums = new HashMap<>();

		boolean ok = false;
		while(!ok) {

			// Drops the round being processed from the pending times; in the first round it is not
			// there.
			ftimes.remove(currentT);
			
			System.out.println("currentT="+currentT+" newInf="+newInfected);
			for(String user : users) {

				Double sum = sums.get(user);
				sum = (sum == null ? 0. : sum);
				ArrayList<Float> newComponents = new ArrayList<>();

				for(String u : newInfected) { 
					HashMap<String, Float> w = dists.get(u);
					if(w == null) {
						w = getDists(u);
						dists.put(u, w);
					}

					Float v =w.get(user);
					v = (v == null ? 0f : v);
					v = (float)Math.pow(v, -nbDims/2.f+1);
					newComponents.add(v);


					sum += v;

				}


				sums.put(user, sum);
				if(sum == 0) {
					throw new RuntimeException("Sum 0 for user "+user);
				}
				double p = Env.random();
				double su = 0;
				// Cumulative pick among newcomers: with sum 8 after adding weights 1 and 3, the
				// thresholds are 0.125 and 0.5. p = 0.3 picks the second and p = 0.7 picks none,
				// which keeps any earlier schedule from older senders.
				int i = 0;
				String selected = null;
				for(Float u: newComponents) {
					su += u;
					double v = su/sum;
					if(p - v <= 0) {
						selected = newInfected.get(i);
						break;
					}
					i++;

				}
				System.out.println(user +" from "+selected );
				if(selected != null) {

					// The user's previous time is dropped, and that time key is removed when the
					// user was the only one there.
					Long old = times.get(user);
					if(old != null) {
						infections.get(old).remove(user);
						if(infections.get(old).size() == 0) {
							infections.remove(old);
							ftimes.remove(old);
						}
						times.remove(user);
					}

					double x = distribs.nextGamma(nbDims/2d-1,  4. /dists.get(selected).get(user));


					x = 1/x; //Inverse



					x += times.get(selected); //p(t - t_j)

					System.out.println(user +" from "+selected+"="+x);

					// Times are truncated to whole units here, so users falling in the same unit
					// share a round.
					long t = (long)x;
					if(t < maxT) {
						HashMap<String, Double> infectedStep = infections.get(t);
						if(infectedStep == null) {
							infectedStep = new HashMap<>();
							infections.put(t, infectedStep);
						}

						infectedStep.put(user, 1.);
						times.put(user, t);

						ftimes.add(t);
					}
				}

			}
			// Long.MAX_VALUE when nothing is pending, which ends the loop.
			currentT = Long.MAX_VALUE;
			if(ftimes.size() >0) {
				currentT = ftimes.first();
			}
			if(currentT < maxT) {
				ArrayList<String> old = newInfected;
				// Users at this time minus the previous round's newcomers; users.removeAll then
				// stops them from being resampled.
				HashSet<String> inf = new HashSet<>(infections.get(currentT).keySet());
				for(String s : old)inf.remove(s);
				newInfected = new ArrayList<>(inf);

				users.removeAll(newInfected);

			} else {
				System.out.println("maxT = "+maxT+" times ="+times);
				ok = true;

				if(inferMode>0) {
					HashMap<String, Double> infectedStep = new HashMap<>();

					for(String user : users) {
						double p=0;

						for(String before : times.keySet()) {
							if(!senders.containsKey(before)) continue;
							double diff = maxT - times.get(before);
							double d =  dists.get(before).get(user);

							double f = Gamma.regularizedGammaQ(nbDims/2.-1, d / (4*diff));
							double w = Math.pow(d, -nbDims/2.f+1);

							p += w/sums.get(user)*f;

						}


						infectedStep.put(user, p);

					}




					infections.put(maxT, infectedStep);
				}
			}

		}



		System.out.println(infections);

		pstruct.setInfections(infections);


		return 0;
	}


	/**
	 * Returns distances from init's sender point to every other receiver point, or an empty map
	 * when init has no sender point or no other receiver exists. It stacks init's point nbLignes
	 * times against one receiver per row, installs both into the points table and runs dist.
	 * points must already exist through buildWuv, and afterwards it holds these modules.
	 */
	public HashMap<String, Float> getDists(String init){

		ArrayList<String> users = new ArrayList<>(receivers.keySet());

		HashMap<String, Float> ret = new HashMap<>();

		ArrayList<String> lreceivers = new ArrayList<>();
		int nbLignes = 0;
		if(senders.containsKey(init)) {
			for(String user : users) {
				if(user.equals(init)) continue;
				lreceivers.add(user);
				nbLignes++;
			}
		}

		if(nbLignes>0) {

				CPUParams modUs = new CPUParams(nbLignes, nbDims);
				CPUParams modInit = new CPUParams(nbLignes, nbDims);
				CPUParams mi = null;

				mi = senders.get(init);

				CPUParams msi = null;
				for(int i = 0; i < nbLignes; i++) {
					modInit.addParametersFrom(mi);

					String uk = lreceivers.get(i);
					modUs.addParametersFrom(receivers.get(uk));
				}

				points.setModule(0, modInit);
				points.setModule(1, modUs);

			dist.forward(currentInput);
			Tensor res = dist.getOutput();


			Matrix m = res.getMatrix(0);

			for(int i = 0; i < nbLignes; i++) {

				System.out.println("dist "+init+" => "+senders.get(init).getParameters());
				System.out.println("dist "+lreceivers.get(i)+" => "+receivers.get(lreceivers.get(i)).getParameters());
				System.out.println("dist "+init+" => "+lreceivers.get(i)+" = "+m.getValue(i, 0));
				ret.put(lreceivers.get(i), m.getValue(i, 0));

			}
			return ret;
		}
		return ret;
	}






	@Override
	public HashSet<String> getUsers() {
		return usersInfected;
	}

	@Override
	public int getContentNbDims() {
		return 0;
	}



	@Override
	public String toString() {
		// Example: model file a/b/last with inferMode 1 gives MLPHeatDiff2_inferMode=1_a_b_last.
		String sm = model_file.replaceAll("/", "_");
		return "MLPHeatDiff2_inferMode="+inferMode+"_"+sm;
	}




	public void learn(PropagationStructLoader ploader, Optimizer optim) {
		prepareLearning(ploader);
		System.out.println(global.toString());
		global.setName("global");

		System.out.println(global.toString());
		global.showStructure();

		// Saves once before optimizing with startingPoint set, so the iterations file starts with
		// a marked line and last and best files exist; loaded is set so infer skips load.
		startingPoint = true;
		save();
		startingPoint = false;
		loaded = true;
		optim.optimize(this);

	}


	@Override
	public void prepareLearning(PropagationStructLoader ploader) {
		// A model file is loaded only when one is named and not yet loaded.
		if(model_file.length() != 0 && !loaded) {
			load();
		}

		String format = "dd.MM.yyyy_H.mm.ss";
		SimpleDateFormat formater = new SimpleDateFormat(format);

		Date date = new Date();

		// model_name ends in a timestamp and save writes into its parent directory, so each run
		// gets its own directory of last, best and iterations.
		model_name = "propagationModels/MLPHeatDiff2"
				+ "_Dims-"+nbDims+"" 
				+ "_step-"+ploader.getStep()
				+ "_db-"+ploader.getDb()
				+ "_cascadesCol-"+ploader.getCollection()
				+ "_start"+ploader.getStart()
				+ "_nbC"+ploader.getNbC()
				+ "/dP"+dualPoint
				+ "_parInf"+parInf
				+ "_parSup"+parSup
				+"/"+formater.format(date) ;




		System.out.println("learn : "+model_name);

		// super.prepareLearning runs before train_cascades and users are read below.
		super.prepareLearning(ploader);

		System.out.println("load data:"+ploader);


		// Collects every user infected in training and raises maxT to the latest infection time
		// found.
		for(PropagationStruct prop : train_cascades.values()) {
			HashMap<String, Long> infTimes = prop.getInfectionTimes();
			for(String u : infTimes.keySet()) {
				usersInfected.add(u);
			}

			TreeMap<Long, HashMap<String, Double>> inf = prop.getInfections();
			for(Long t : inf.keySet()) {
				if(t > maxT)
					maxT = t;
			}
		}


		System.out.println("learn : "+model_name);


		currentInput = new Tensor(0);
		// A loaded one-point model switched to dualPoint gets its own sender map.
		if(dualPoint && senders == receivers) {
			senders = new HashMap<>();
		}
		// Only users infected in some training cascade get points, so others stay out of receivers
		// and are not simulation candidates. Receivers are allocated with ±1/nbDims and senders
		// with 0, both within parInf and parSup.
		for(String user : users) {
			if(!receivers.containsKey(user) && usersInfected.contains(user)) {
				CPUParams mod = new CPUParams(1, nbDims); 
				mod.setName(user); 
				params.allocateNewParamsFor(mod, -1f/nbDims, 1f/nbDims, parInf, parSup);
				receivers.put(user, mod);
			}


			if(dualPoint && !senders.containsKey(user) && usersInfected.contains(user)) {
				CPUParams mod = new CPUParams(1, nbDims); 
				mod.setName(user+"_sender"); 
				params.allocateNewParamsFor(mod, 0f, parInf, parSup);
				senders.put(user, mod);
			}
		}


		// Aliasing after allocation makes a single-point model use its receiver points as senders
		// too.
		if(!dualPoint) {
			senders = receivers;
		}

		buildLearnStruct();
		prepared = true;

	}
	@Override
	public void load() {
		// Reads the format save(rep, fic) writes: key=value lines outside sections, then user and
		// tab-separated coordinates in User_Modules for receivers and Sender_Modules for senders.
		// nbDims is reset to -1 and then set by its key line or, failing that, by the first
		// vector's length.
		String filename = model_file;

		System.out.println("Load "+model_file);

		User.reinitAllLinks();

		receivers = new HashMap<>();
		senders = new HashMap<>();

		params = new Parameters();
		try (BufferedReader r = new BufferedReader(new FileReader(filename))) {
			String line;
			boolean modules_mode = false, dual_mode = false, profiles = false;

			nbDims = -1;
			dualPoint = false;


			String[] sline;
			while ((line = r.readLine()) != null) {


				if (line.contains("<User_Modules>")) modules_mode = true;
				else if (line.contains("</User_Modules>")) modules_mode = false;
				else if (line.contains("<Sender_Modules>")) {
					dual_mode = true;
				}
				else if (line.contains("</Sender_Modules>")) dual_mode = false;

				else if (line.contains("<User_Profiles>")) {
					profiles = true;
				} else if (line.contains("</User_Profiles>")) {
					profiles = false;
				}

				else {
					if (modules_mode) {
						String[] tokens = line.split("\t");
						String user = tokens[0];
						int nbd = tokens.length-1;
						float[] vals = new float[nbd];
						for (int i = 1; i < tokens.length; ++i) {
							vals[i - 1] = Float.valueOf(tokens[i]);
						}

						if(nbDims<0) {
							nbDims = vals.length;
						}

						CPUParams cpuPars = new CPUParams(1, nbDims);
						params.allocateNewParamsFor(cpuPars, vals, parInf, parSup);
						receivers.put(user, cpuPars);

						cpuPars.paramsChanged();
					} else if (dual_mode) {
						// A sender section turns dualPoint on; without one, it stays off and the
						// senders share the receivers' points.
						dualPoint = true;
						String[] tokens = line.split("\t");
						String user = tokens[0];
						float[] vals = new float[tokens.length-1];
						for (int i = 1; i < tokens.length; ++i) {
							vals[i - 1] = Float.valueOf(tokens[i]);
						}
						if(nbDims<0) {
							nbDims = vals.length;
						}
						CPUParams cpuPars = new CPUParams(1, nbDims);
						params.allocateNewParamsFor(cpuPars, vals, parInf, parSup);
						senders.put(user, cpuPars);

						cpuPars.paramsChanged();
					} else if (profiles) {
						String[] tokens = line.split("\t");
						String user = tokens[0];
						HashMap<Integer, Float> weights = new HashMap<>();
						for (int i = 1; i < tokens.length; ++i) {
							String[] els = tokens[i].split("=");
							int st = Integer.parseInt(els[0]);
							float val = Float.valueOf(els[1]);
							weights.put(st, val);
						}

					} else if (line.startsWith("nbIterations")) {
						sline = line.split("=");
						nbForwardsTot = Integer.valueOf(sline[1]);
					} else if (line.startsWith("cpuTime")) {
						sline = line.split("=");
						timeTot = Long.valueOf(sline[1]);
					}else if (line.startsWith("maxT")) {
						sline = line.split("=");
						maxT = Long.valueOf(sline[1]);
					}else if (line.startsWith("nbDims")) {
						sline = line.split("=");
						nbDims = Integer.parseInt(sline[1]);

					} else if (line.startsWith("parInf")) {
						sline = line.split("=");
						parInf = Float.valueOf(sline[1]);
					} else if (line.startsWith("parSup")) {
						sline = line.split("=");
						parSup = Float.valueOf(sline[1]);
					}
				}
			}

			if(!dualPoint) {
				senders = receivers;
			}
			// Bounds are applied again once all lines are read, so the final parInf and parSup
			// reach every point whatever the line order.
			majParBounds();
			loaded = true;
			System.out.println("size embeddings loaded ="+receivers.size());
			model_name = model_file;
		} catch (IOException e) {
			throw new RuntimeException("Load model"
					+ " => Probleme lecture modele " + filename + "\n "
					+ e);
		}
	}



	@Override
	public void save() {

		File f = new File(model_name);
		File dir = f.getParentFile();
		File fileOut = new File(dir.getAbsolutePath() + "/last");
		save(dir.getAbsolutePath(), "last");



		double loss = sumLoss * 1.d/ (nbSum * 1.f);

		try {

			// best is read back from an existing best file only while it is still unknown.
			if(Double.isNaN(best)) {
				File fOut = new File(dir.getAbsolutePath() + "/best");

				if (fOut.exists()) {
					try (BufferedReader r = new BufferedReader(new FileReader(fOut))) {
					String line;
					while ((line = r.readLine()) != null) {

						if(line.startsWith("Loss")) {
							String[] sline = line.split("=");
							this.best = Float.valueOf(sline[1]);
							break;
						}
					}


					}
				}
			}

			if(Double.isNaN(best) || loss < best) {

				dir = f.getParentFile();


				File fOut = new File(dir.getAbsolutePath() + "/best");


				CopyFiles.copyFile(fileOut, fOut);
				best = loss;

			}



			fileOut = new File(dir.getAbsolutePath() + "/iterations");

			boolean conc = true;
			// The iterations file is overwritten when no forward has ever run and appended to
			// otherwise.
			if(nbForwardsTot == 0) {
				conc =false;
			}

			FileWriter fw = new FileWriter(fileOut, conc);
			BufferedWriter bw = new BufferedWriter(fw);
			PrintWriter pw = new PrintWriter(bw);

			if(startingPoint) {
				pw.println("startingPoint");
			}

			pw.println(nbForwardsTot+"\t"+loss+"\t"+timeTot);
			pw.close();


		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException("Probleme sauvegarde modele "
					+  fileOut.getAbsolutePath() + "\n " + e);
		}


	}




	public void save(String rep) {
		save(rep,"model");
	}

	public void save(String rep, String fic) {

		// Also points model_file at the written file, so getModelFile and toString follow the
		// latest save.
		model_file = rep+"/"+fic;

		PrintStream p = null;
		double loss ;
		loss = sumLoss * 1d/ (nbSum * 1.f);

		System.out.println("Saved Loss = "+loss+" "+model_file);

		long tempsT2 = ManagementFactory.getThreadMXBean().getCurrentThreadCpuTime();
		// Adds whole seconds of thread CPU time: 2.5e9 ns to 4.2e9 ns adds 1 s, and the 0.7 s
		// left over is carried to the next save.
		long secs = (tempsT2-tempsT1)/1_000_000_000L;
		timeTot = timeTot+secs;
		tempsT1 = tempsT1+secs*1_000_000_000L;

		try {
			File file = new File(model_file);
			File dir = file.getParentFile();

			if(dir!=null){
				dir.mkdirs();
			}

			p = new PrintStream(file);
			p.println("Loss="+loss);
			p.println("commandLine="+argLine);
			p.println("nbIterations="+nbForwardsTot);
			p.println("cpuTime="+timeTot);
			p.println("nbDims="+nbDims);
			StringBuilder sb = new StringBuilder();
			p.println("maxT="+maxT);

			p.println("parInf="+parInf);
			p.println("parSup="+parSup);

			// Each line has as many coordinates as the point's parameter list; load takes nbDims
			// from the nbDims line written above.
			p.println("<User_Modules>");
			for (String user : receivers.keySet()) {
				sb = new StringBuilder();
				CPUParams mod = receivers.get(user);
				Parameters pars = mod.getParamList();

				sb.append(user);
				for (int i = 0; i < pars.size(); i++) {
					sb.append("\t").append(pars.get(i).getVal());
				}

				p.println(sb.toString());
			}
			p.println("</User_Modules>");

			if(dualPoint) {
				p.println("<Sender_Modules>");
				for (String user : senders.keySet()) {
					sb = new StringBuilder();

					CPUParams mod = senders.get(user);
					Parameters pars = mod.getParamList();
					sb.append(user);

					for (int i = 0; i < pars.size(); i++) {
						sb.append("\t").append(pars.get(i).getVal());
					}

					p.println(sb.toString());
				}
				p.println("</Sender_Modules>");

			}

			// Profiles come from train_users, one user per line with step=value pairs.
			p.println("<User_Profiles>");
			for (String user : train_users.keySet()) {

				sb = new StringBuilder();
				sb.append(user);
				HashMap<Integer, Float> w = train_users.get(user);
				for(Integer st : w.keySet()) {
					sb.append("\t").append(st).append("=").append(w.get(st));
				}
				p.println(sb.toString());
			}
			p.println("</User_Profiles>");


		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException("Probleme sauvegarde modele "
					+  model_file + "\n " + e);
		} finally {

			if (p != null)
				p.close();
		}

	}





	@Override
	public void forward() {
		// These checks run before the sample: at each multiple of freqSave the save averages the
		// window just ended, and then at each multiple of nbEstimations the window restarts. With
		// both at 1000, the save at count 1000 covers forwards 1 to 1000; at count 0 only the
		// reset fires.
		if (nbForwards%nbAffiche == 0 && nbForwards != 0) {
			System.out.println("LastLine = "+lastLine);
			System.out.println(getName()+" Average Loss = "+String.format("%.7f",sumLossTot/(1.d * nbForwards))+", "+String.format("%.7f",(sumLoss / (1.d * nbSum)))+", "+String.format("%.7f",(lastLoss))+" nbSums="+nbSum+" nbForwards="+nbForwards);
		}
		if (nbForwards%freqSave == 0 && nbForwards != 0) {
			System.out.println("save "+nbForwards);
			save();
		}
		if (nbForwards%nbEstimations == 0) {
			sumLoss = 0;
			nbSum = 0;
			System.out.println("reinit sum");
		}


		lastUsed = new HashMap<>();

		forwardSample();


	}

	public void forwardSample() {
		PropagationStruct pstruct = null;
		TreeMap<Long, HashMap<String, Double>> infections = null;
		ArrayList<String> users = null;
		Set<String> inits = null;
		boolean ok = false;
		String user = null;
		// Retries until the drawn cascade has initial users and the drawn user is not in its first
		// infection step.
		while(!ok) {
			int x = (int)(Env.random()*cascades_ids.size());
			int c =  cascades_ids.get(x);
			pstruct = train_cascades.get(c);
			infections = pstruct.getInfections();
			users = new ArrayList<>(pstruct.getPossibleUsers());
			inits = pstruct.getHashInit().keySet();
			if(inits.size() == 0) continue;

			int u = (int)(Env.random()*users.size());
			user = users.get(u);
			if(!infections.firstEntry().getValue().containsKey(user)) {
				ok = true;
			}
		}

		HashMap<String, Long> times =pstruct.getInfectionTimes();
		Long t = times.get(user);
		Long at = t;
		Set<String> before = null;
		// A never-infected target is scored against all infected users at time maxT+1 with the
		// survival branch, and an infected one against users infected before it with the density
		// branch. A target at 7 with senders at 2 and 5 gives gaps 5 and 2; an uninfected target
		// with maxT 20 and a sender at 2 gives 19.
		if(t == null) {
			before = times.keySet();
			at = maxT+1;
		} else {
			before = PropagationStruct.getPBeforeT(infections, t).keySet();
		}


		// Reuses the points modules: row i pairs sender point i with the target's receiver point,
		// repeated once per sender.
		CPUParams parsi = (CPUParams) points.getModule(0);
		parsi.setNbVecs(before.size());
		CPUParams parsj = (CPUParams) points.getModule(1);
		parsj.setNbVecs(before.size());
		CPUParams parj = receivers.get(user);

		lastUsed.put(user+"_receiver", parj);


		Matrix time = new CPUMatrix(before.size(), 1);

		int i = 0;
		for(String u : before) {

			Long tu = times.get(u);
			Long diff = at - tu;
			time.setValue(i, 0, diff);


			CPUParams par = senders.get(u);
			parsj.addParametersFrom(parj);
			parsi.addParametersFrom(par);
			lastUsed.put(u+"_sender", par);

			i++;
		}

		// Gaps must be set before forward because the time factors feed both branches.
		setTime(time);
		if(t  == null) {
			System.out.println("non infect");
			prod.setModule(1, cumulative);
		} else {
			System.out.println("infect");
			prod.setModule(1, inverseGammaDensity);
		}


		// A failure is retried once in debug mode; a second failure propagates.
		try {
			global.forward(currentInput);

		}catch(Exception e) {
			e.printStackTrace();
			System.out.println("retry in debug mode");
			Env.debug = true;
			setTime(time);
			global.forward(currentInput);
		}
		nbForwards ++;
		nbForwardsTot ++;

		lastLoss = getLossValue();
		sumLoss += lastLoss;
		sumLossTot += lastLoss;
		nbSum++;




	}





	@Override
	public void backward() {
		// On failure, switches on debug mode, re-forwards the points table and retries once.
		try {
			global.backward_updateGradient(currentInput);
		}catch(Exception e) {
			e.printStackTrace();
			System.out.println("retry in debug mode");
			Env.debug = true;
			points.forward(currentInput);
			global.backward_updateGradient(currentInput);
		}
	}





	public double getLastLine() {
		return lastLine;
	}


	public double getGlobalLoss() {

		// Mean loss over every forward of this run; 0 before the first.
		if(nbForwards==0) return 0;

		return sumLossTot/nbForwards;
	}

	public double getLoss() {

		// Mean loss over the current window since the last reset.
		if(nbSum==0) return 0;

		return sumLoss/nbSum;
	}

	public void reinitLoss(){
		sumLoss = 0;
		nbSum = 0;
	}


	@Override
	public Parameters getUsedParams() {
		// Collects the parameter lists of the unlocked points used by the last sample.
		Parameters p = new Parameters();

		for(Module mod : lastUsed.values()) {
			if(!mod.isLocked()) {
				p.addSubParamList(mod.getParamList());
			}
		}

		return p;
	}


	@Override
	public void updateParams(double line) {
		// Kept as lastLine for the progress print; each unlocked point from the last sample gets
		// the step, then paramsChanged.
		lastLine = line;

		for(String mod : lastUsed.keySet()) {
			Module m = lastUsed.get(mod);
			if(!m.isLocked()) {
				System.out.println("params before of "+m+":"+m.getParameters());

				m.updateParameters(line);

				m.paramsChanged();
				System.out.println("params after of "+m+":"+m.getParameters());

			}
		}

	}




	public void majParBounds() {
		// Without dualPoint, senders is the receivers map, so this receiver pass covers both
		// roles.
		for(CPUParams mod : receivers.values()) {
			for(Parameter p :mod.getParamList().getParams()) {
				p.setLowerBound(parInf);
				p.setUpperBound(parSup);
			}
		}

		if(dualPoint) {
			for(CPUParams mod : senders.values()) {
				for(Parameter p :mod.getParamList().getParams()) {
					p.setLowerBound(parInf);
					p.setUpperBound(parSup);
				}
			}
		}
	}




	public void changeNbDims(int nbd) {
		// Resizes each point's parameters with adjustParameters and wraps them in a new CPUParams
		// of the new width. Putting new values for existing keys does not change a HashMap's
		// structure, so this is allowed while iterating keySet. Senders are resized only with
		// dualPoint, since otherwise they are the receivers map. Modules already built keep the
		// old width until prepareLearning rebuilds them.
		if(nbd == nbDims) return;

		nbDims = nbd;


		for(String user : receivers.keySet()) {
			CPUParams mod = receivers.get(user);
			Parameters pars = mod.getParamList();
			pars.adjustParameters(nbd, parInf, parSup);

			CPUParams nmod = new CPUParams(1, nbd);
			nmod.setName(user);
			nmod.setParameters(pars);


			receivers.put(user, nmod);

			if(dualPoint) {
				mod = senders.get(user);
				pars = mod.getParamList();
				pars.adjustParameters(nbd, parInf, parSup);

				nmod = new CPUParams(1, nbd);
				nmod.setName(user);
				nmod.setParameters(pars);
				senders.put(user, nmod);
			}

		}

	}




	public static void main(String[] args) {

		String sargs =  "sh run.sh sytaVia.MLPHeatDiff2 "+String.join(" ", args);
		HashMap<String, String> hargs = ArgsParser.parseArgs(args);
		
		String modelFile = hargs.containsKey("mF") ? hargs.get("mF") : "";
		String db = hargs.containsKey("db") ? hargs.get("db") : "digg";
		String cascades = hargs.containsKey("c") ? hargs.get("c") :"cascades_1" ;


		// 3 by default: the delays' inverse gamma law has shape nD/2-1, which must be positive.
		int nbDims = hargs.containsKey("nD") ? Integer.parseInt(hargs.get("nD")) : hargs.containsKey("nbDims") ? Integer.parseInt(hargs.get("nbDims")) : 3;

		boolean dualPoint = hargs.containsKey("dP") ? Boolean.valueOf(hargs.get("dP")) : hargs.containsKey("dualPoints") ? Boolean.valueOf(hargs.get("dualPoints")) : false ;

		float line = hargs.containsKey("l") ? Float.valueOf(hargs.get("l")) : .02f;
		float decFactor = hargs.containsKey("dF") ? Float.valueOf(hargs.get("dF")) : 1f;

		float parInf = hargs.containsKey("pI") ? Float.valueOf(hargs.get("pI")) : hargs.containsKey("parInf") ? Float.valueOf(hargs.get("parInf")) : -1_000f;
		float parSup = hargs.containsKey("pS") ? Float.valueOf(hargs.get("pS")) : hargs.containsKey("parSup") ? Float.valueOf(hargs.get("parSup")) : 1_000f;


		int nbE = hargs.containsKey("nE") ? Integer.valueOf(hargs.get("nE")) : 1_000_000;
		int nbA = hargs.containsKey("nA") ? Integer.valueOf(hargs.get("nA")) : 1_000;

		String nbC = hargs.containsKey("nbC") ? hargs.get("nbC") : "-1";
		String start = hargs.containsKey("start") ? hargs.get("start") : "1";




		MLPHeatDiff2 mlp1 =null;
		if(modelFile.length() == 0) {
			mlp1 = new MLPHeatDiff2(nbDims, dualPoint);
		} else {
			mlp1 = new MLPHeatDiff2(modelFile);
			mlp1.load();
		}
		mlp1.argLine = sargs;



		PropagationStructLoader ploader =  new MultiSetsPropagationStructLoader(db, cascades, 1, "1.0", "-1", start, nbC);


		boolean changed = false;



		if(hargs.containsKey("dualPoints") || hargs.containsKey("dP")) {
			mlp1.dualPoint = dualPoint;
			changed = true;
		} 

		if(hargs.containsKey("parInf") || hargs.containsKey("pI")) {
			mlp1.parInf =	parInf;
		} 

		if(hargs.containsKey("parSup") || hargs.containsKey("pS")) {
			mlp1.parSup = parSup;
		} 


		
		mlp1.nbEstimations = nbE;
		// nE sets both the loss window and the save period, so each periodic save reports a full
		// window.
		mlp1.freqSave = nbE;
		mlp1.nbAffiche = nbA;


		if(hargs.containsKey("nbDims") || hargs.containsKey("nD")) {
			int nbd = mlp1.nbDims;
			if(nbd != nbDims) {
				mlp1.changeNbDims(nbDims);
				changed = true;
			}
		}



		if(changed) {
			mlp1.global.clearListeners();
			mlp1.global.clearModules();
			mlp1.prepareLearning(ploader);
		}

		System.out.println("parSup="+mlp1.parSup);

		mlp1.majParBounds();

		Env.setVerbose(0);
		Optimizer opt = Optimizer.getDescent(
				DescentDirection.getGradientDirection(),
				LineSearch.getFactorLine(line , decFactor));


		// learn calls prepareLearning again; the final save records the last window.
		mlp1.learn(ploader, opt);
		mlp1.save();


	}



}
