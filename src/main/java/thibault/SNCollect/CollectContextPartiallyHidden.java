/*
 * Runs a contextual bandit collection loop in which users are arms. Each iteration, some arms take
 * a context from the previous iteration's posts through LDA topic inference, and the policy
 * rescores all arms. It then selects nbArms of them, streams their posts for t, rewards the
 * selected arms and updates its parameters. Owners of streamed posts are added as new arms. The
 * policy object is shared state: its arms, observedArms and lastSelected collections are read and
 * rewritten here, and observedArms is rebuilt only after updateParameters has used it.
 */
package thibault.SNCollect;

import cc.mallet.classify.Classifier;

import core.Post;
import core.User;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

import jgibblda.Inferencer;
import jgibblda.LDACmdOption;

import statistics.Distributions;

public class CollectContextPartiallyHidden extends CollectBase{



	protected PolicyContextPartiallyHidden policyCtxtHidden;
	protected int sizeFeaturesCom;
	protected int sizeFeaturesInd;

	protected double probObservation;

	protected Classifier cl;
	protected Inferencer inferencer;



	public CollectContextPartiallyHidden(Streamer streamer, int nbArms, long t, PolicyContextPartiallyHidden policyCtxtHidden, int sizeFeaturesCom, int sizeFeaturesInd, double probObservation) throws FileNotFoundException, ClassNotFoundException, IOException {
		super(streamer, null, nbArms, t);
		this.policyCtxtHidden = policyCtxtHidden;
		this.sizeFeaturesCom = sizeFeaturesCom;
		this.sizeFeaturesInd = sizeFeaturesInd;
		this.probObservation = probObservation;
		MalletLoader textMallet = new MalletLoader();
		this.cl = textMallet.loadClassifier(GlobVar.textClassifierLoc);


		/* LDA */
		
		LDACmdOption ldaOption = new LDACmdOption();
		// Only inference is enabled, with no estimation or continued estimation, so the topic
		// model named GlobVar.LDANameUS under GlobVar.LDADirUS must already exist; each new
		// document is sampled for 20 iterations.
		ldaOption.est = false;
		ldaOption.estc 	= false;
		ldaOption.inf = true; 
		ldaOption.dir = GlobVar.LDADirUS;
		ldaOption.niters = 20;
		ldaOption.modelName = GlobVar.LDANameUS;
				
		this.inferencer = new Inferencer();
		this.inferencer.init(ldaOption);
	}

	public void run(Reward rewardFunction) {
		// freqRecords 0 turns off periodic recording, so only the final record written after the
		// loop is kept.
		this.run(new CollectRecorder(this.toString(), rewardFunction, 0, 100));
	}

	public void run(Reward rewardFunction, int freqRecords) {
		this.run(new CollectRecorder(this.toString(), rewardFunction, freqRecords, 1000));
	}

	public void run(Reward rewardFunction, int freqRecords, long maxNumberRecords) {
		this.run(new CollectRecorder(this.toString(), rewardFunction, freqRecords, maxNumberRecords));
	}

	/**
	 * Called at the start of every run, so repeated runs begin from an empty name set and a reset
	 * policy and stream.
	 */
	public void reinit() {
		armNames = new HashSet<>();
		policyCtxtHidden.reinitPolicy();
		streamer.reinitStreamer();
	}
	
	public void saveTemp(double meanReward, double meanRegret, String file) throws IOException {
		FileWriter fw = null;
		try {
			// The true flag opens the file in append mode, so each call adds one tab-separated
			// line of mean reward and mean regret.
			fw = new FileWriter(file, true);
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}

		BufferedWriter out = new BufferedWriter(fw);

		out.write(meanReward+"\t"+meanRegret+"\n");

		out.close();
	}


	public void run(CollectRecorder record) {

		reinit();
		long freqRecords = record.getFreqRecords();
		this.rewardFunction = record.getRewardFunction();

		System.out.println("go !");
		boolean ok = true;
		long nbIt = 0;
		HashSet<Post> posts = null;

		while(ok) {
			System.out.println("new it " + nbIt);
			
			/*middle part of algorithm : observe contexts and update scores of arms*/
			
			for(ArmContext a : policyCtxtHidden.arms) {
				// With a positive probObservation, each arm is observed independently with that
				// probability. Otherwise, an arm is observed while its numberObserved is at most
				// 100. posts holds the previous iteration's stream and is null on the first pass.
				if(probObservation > 0) {
					Distributions d = new Distributions();
					boolean isSeen = d.nextBoolean(probObservation);
					if(isSeen) {
						policyCtxtHidden.observedArms.add(a);
						a.observeContext2(posts, inferencer, true);
					}
				}else {
					if(a.numberObserved <= 100){
						policyCtxtHidden.observedArms.add(a);
						a.observeContext2(posts, inferencer, true);
					}
				}
			}
			System.out.println("nbObserved "+policyCtxtHidden.observedArms.size());
			System.out.println("nbTotArm "+policyCtxtHidden.arms.size());

			// The global Post and User registries are cleared after contexts are read, so the next
			// streaming round starts from empty registries.
			Post.reinitPosts();
			User.reinitUsers();


			policyCtxtHidden.updateScores();
			
			
			/*stop conditions and recording of results*/

			if(freqRecords > 0 && nbIt%freqRecords==0) {
				record(record, nbIt);
			}
			
			
			// The break happens once nbIt reaches maxIt, so maxIt 5 allows five selections
			// (iterations 0 to 4).
			if(maxIt > 0 && nbIt>=maxIt) {
				break;
			}
			
			/*Run*/
			
			policyCtxtHidden.select(nbArms);

			// no threads : from selected get list of usernames
			HashSet<String> users = new HashSet<>();
			for(ArmContext a : policyCtxtHidden.lastSelected) {
				users.add(a.getName());
			}
			posts = this.streamer.streamWhileT(users, t); // gather posts over times t for selected users

			// no more posts: stop
			if(posts == null) {
				// Both the flag and the break end the loop, and the final record after the loop
				// still runs.
				ok = false;
				break;
			}
			
			
			/*add the owners of the posts as new arms*/
			
			for(Post p : posts) {
				if(!this.armNames.contains(p.getOwner().getName())) {
					String u = p.getOwner().getName();
					this.armNames.add(u);
					ArmContext a = new ArmContext(u, this.sizeFeaturesCom, this.sizeFeaturesInd,0);
					policyCtxtHidden.arms.add(a);


				}
			}
			
			/*reward*/

			for(Arm a : policyCtxtHidden.lastSelected) { //compute reward
				a.computeReward(rewardFunction, posts);
			}
			
			/*update of parameters of policy*/
			policyCtxtHidden.updateParameters();
			// A fresh set is made after updateParameters has used the current one. With
			// probObservation 0, the arms just played are carried into the next round's
			// observation step, which can then add more.
			policyCtxtHidden.observedArms = new HashSet<>();
			if(probObservation == 0) {
				for(ArmContext a : policyCtxtHidden.lastSelected) {
					policyCtxtHidden.observedArms.add(a);
				}
			}
			nbIt ++;
		}

		record(record, nbIt);
	}

	/**
	 * Records each arm's cumulated reward and number of plays at iteration nbIt.
	 */
	protected void record(CollectRecorder record, long nbIt) {
		HashMap<String, Double> rarms = new HashMap<>();
		HashMap<String, Integer> narms = new HashMap<>();
		for(ArmContext a : policyCtxtHidden.arms) {
			rarms.put(a.getName(), a.sumRewards);
			narms.put(a.getName(), a.numberPlayed);
		}
		record.record(nbIt, rarms, narms);
	}

}
