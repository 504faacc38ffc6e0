/*
 * Runs a relational bandit that collects posts round by round. Each round, every arm's context is
 * rebuilt from the last rewards of the arms observed in the previous round. Scores are then
 * updated, the policy picks nbArms users, and the streamer returns their posts over window t.
 * Owners not seen before become new arms linked to all existing arms by random weights. Rewards,
 * parameters and the next observed set are then updated. Reward sums and play counts are recorded
 * every freqRecords rounds and once more after the loop.
 */
package thibault.SNCollect;

import cc.mallet.classify.Classifier;

import core.Env;
import core.Post;
import core.User;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

public class CollectRelational extends CollectBase {
	protected PolicyRelational policyRelational;
	protected Classifier cl;
	protected double probObservation;


	public CollectRelational(Streamer streamer, PolicyRelational policyRelational, int nbArms, long t, double probObservation) throws FileNotFoundException, ClassNotFoundException, IOException {
		super(streamer, null, nbArms, t);
		this.policyRelational = policyRelational;
		this.probObservation = probObservation;
		MalletLoader textMallet = new MalletLoader();
		this.cl = textMallet.loadClassifier(GlobVar.textClassifierLoc);
	}

	@Override
	public void run(Reward rewardFunction) {
		run(new CollectRecorder(this.toString(), rewardFunction, 0, 100));
	}

	@Override
	public void run(Reward rewardFunction, int freqRecords) {
		run(new CollectRecorder(this.toString(), rewardFunction, freqRecords, 1000));
	}

	@Override
	public void run(Reward rewardFunction, int freqRecords, long maxNumberRecords) {
		run(new CollectRecorder(this.toString(), rewardFunction, freqRecords, maxNumberRecords));
	}
	
	@Override
	public void reinit() {
		this.armNames = new HashSet<String>();
		this.policyRelational.reinitPolicy();
		this.streamer.reinitStreamer();
	}

	@Override
	public void run(CollectRecorder record) {
		// reinit clears the known arm names and resets the policy and the streamer, so a second
		// run starts again from an empty arm set.
		reinit();
		long freqRecords = record.getFreqRecords();
		this.rewardFunction = record.getRewardFunction();
		System.out.println("go !");
		boolean ok = true;
		long nbIt = 0;
		HashSet<Post> posts = null;

		while (ok) {
			System.out.println("Iteration "+nbIt);
			// Update prior context
			for (ArmRelational arm : this.policyRelational.arms) {
				// A fresh map is built each round, so an arm that is no longer observed drops out
				// of the contexts. Each arm maps to itself with weight 1.
				arm.currentContext = new HashMap<String, Double>();
				arm.currentContext.put(arm.getName(), 1.);
				for (ArmRelational other : this.policyRelational.arms) {
					if (this.policyRelational.observedArms.contains(other) && arm!=other) {
						arm.currentContext.put(other.getName(), other.lastReward);
					}
				}
			}
			// On réinitialise aussi les posts, new à 0
			Post.reinitPosts();
			User.reinitUsers();
			// On doit mettre a jour les scores de chaque arm => thetas / contextes
			this.policyRelational.updateScores();
			if (freqRecords > 0 && nbIt % freqRecords == 0) {
				HashMap<String, Double> rarms = new HashMap<String, Double>();
				HashMap<String, Integer> narms = new HashMap<String, Integer>();
				for (ArmRelational arm : this.policyRelational.arms) {
					rarms.put(arm.getName(), arm.sumRewards);
					narms.put(arm.getName(), arm.numberPlayed);
				}
				record.record(nbIt, rarms, narms);
			}
			// Criterion for stopping
			if (this.maxIt > 0 && nbIt >= this.maxIt) {
				break;
			}
			// on selectionne
			this.policyRelational.select(this.nbArms);
			HashSet<String> users = new HashSet<String>();
			for (ArmRelational arm : policyRelational.lastSelected) {
				users.add(arm.getName());
			}
			// On sélectionne ensuite les posts seulement après
			posts = this.streamer.streamWhileT(users, this.t);
			// on verifie que c'est pas vide
			if (posts == null) {
				ok = false;
				break;
			}
			// on ajoute les nouveaux influences
			for (Post p : posts) {
				if (!this.armNames.contains(p.getOwner().getName())) {
					// mise à jour
					String u = p.getOwner().getName();
					this.armNames.add(u);
					ArmRelational arm = new ArmRelational(u);
					
					// Init: add a feature for each of the active elements
					for (ArmRelational other: policyRelational.arms) {
						// A new arm gets one random weight toward each existing arm, and each
						// existing arm gets one toward it. The arm is added only after this loop,
						// so it gets no weight toward itself.
						arm.thetas.put(other.getName(), Env.random());
						other.thetas.put(u, Env.random());
					}
					this.policyRelational.arms.add(arm);
				}
			}

			// on update les récompenses
			for (ArmRelational arm : this.policyRelational.arms) {
				arm.computeReward(rewardFunction, posts);
			}

			
			// on update les paramètres
			this.policyRelational.updateParameters();
			
			// on choisit les nouveaux observés - ou rien
			this.policyRelational.observedArms = new HashSet<ArmRelational>();
			
			// Update observed arms
			if(this.probObservation==0) {
				for (ArmRelational arm : this.policyRelational.lastSelected) {
					this.policyRelational.observedArms.add(arm);
				}
			}

			nbIt++;
		}
		HashMap<String, Double> rarms = new HashMap<String, Double>();
		HashMap<String, Integer> narms = new HashMap<String, Integer>();
		for (ArmRelational arm : this.policyRelational.arms) {
			rarms.put(arm.getName(), arm.sumRewards);
			narms.put(arm.getName(), arm.numberPlayed);
		}
		record.record(nbIt, rarms, narms);
	}

}
