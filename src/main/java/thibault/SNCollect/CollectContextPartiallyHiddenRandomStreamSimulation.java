package thibault.SNCollect;

import core.Post;
import core.User;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;

import org.apache.commons.math3.linear.ArrayRealVector;

import statistics.Distributions;

/*
 * Variante où les posts observés sont tirés aléatoirement parmi tous les posts connus, avec la probabilité probObservation.
 * Les posts des bras sélectionnés sont toujours observés.
 */
public class CollectContextPartiallyHiddenRandomStreamSimulation extends CollectContextPartiallyHidden {

	/**
	 * The extra probObservation argument is the chance that any known post is observed, as drawn
	 * at the end of each iteration.
	 */
	public CollectContextPartiallyHiddenRandomStreamSimulation(Streamer streamer, int nbArms, long t, PolicyContextPartiallyHidden policyCtxtHidden, int sizeFeaturesCom, int sizeFeaturesInd, double probObservation) throws FileNotFoundException, ClassNotFoundException, IOException {
		super(streamer, nbArms, t, policyCtxtHidden, sizeFeaturesCom, sizeFeaturesInd, probObservation);
	}

	@Override
	public void run(Reward rewardFunction) {
		// With freqRecords 0, no records are made inside the loop, so only the final record after
		// the loop is written.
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
		// Arm names, policy state and stream position are all reset, so each run starts with no
		// known arms.
		this.armNames = new HashSet<String>();
		this.policyCtxtHidden.reinitPolicy();
		this.streamer.reinitStreamer();
	}
	
	@Override
	public void saveTemp(double d1, double d2, String fileName) throws IOException {
		// Opens the file in append mode, so every call adds one line "d1<TAB>d2" after the lines
		// already there.
		FileWriter fw = null;
		try {
			fw = new FileWriter(fileName, true);
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
		BufferedWriter out = new BufferedWriter(fw);
		out.write(d1 + "\t" + d2+ "\n");
		out.close();
	}

	@Override
	public void run(CollectRecorder record) {
		reinit();
		long freqRecords = record.getFreqRecords();
		this.rewardFunction = record.getRewardFunction();
		System.out.println("go !");
		boolean ok = true;
		long nbIt = 0;
		HashSet<Post> posts = null;
		HashSet<Post> postRandomStream = null;

		while (ok) {
			System.out.println("new it "+nbIt);

			// On met à jour les contextes (une fois qu'on a "streamé")
			for (ArmContext arm : this.policyCtxtHidden.arms) {
				// On the first iteration postRandomStream is still null, because it is only filled
				// at the end of an iteration.
				arm.observeContext3(postRandomStream, inferencer);
				// Update the list of observed arms
				if (arm.isActive) {
					this.policyCtxtHidden.observedArms.add(arm);
				}
				// When prob=1, all arms are observed
				if (!arm.isActive && this.probObservation == 1) {
					// With probObservation exactly 1, an inactive arm still counts as observed,
					// with an all-zero common feature vector of length sizeFeaturesCom.
					arm.featuresCom = new ArrayRealVector(new double[sizeFeaturesCom]);
					this.policyCtxtHidden.observedArms.add(arm);
				}
			}
			System.out.println("nbActiveObserved :" + this.policyCtxtHidden.observedArms.size());
			System.out.println("nbArms :" + this.policyCtxtHidden.arms.size());

			// On réinitialise aussi les posts, new à 0
			Post.reinitPosts();
			User.reinitUsers();

			// On doit mettre a jour les scores de chaque arm => thetas / contextes
			this.policyCtxtHidden.updateScores();

			// si affichage on recup les scores de l'iteration
			if (freqRecords > 0 && nbIt % freqRecords == 0) {
				record(record, nbIt);
			}

			// maxIt of 0 or less means no limit. Otherwise, with maxIt = 10, the loop breaks at
			// nbIt = 10, after scoring and recording but before selecting.
			if (this.maxIt > 0 && nbIt >= this.maxIt) {
				break;
			}

			// on selectionne
			this.policyCtxtHidden.select(this.nbArms);

			HashSet<String> users = new HashSet<String>();
			for (ArmContext arm : policyCtxtHidden.lastSelected) {
				users.add(arm.getName());
			}
			// On sélectionne ensuite les posts seulement après
			posts = this.streamer.streamWhileT(users, this.t);
			// on verifie que c'est pas vide
			if (posts == null) {
				// A null batch ends the stream. The break skips nbIt++, so the final record uses
				// the count of completed iterations.
				ok = false;
				break;
			}
			// on ajoute les nouveaux influences
			for (Post p : posts) {
				if (!this.armNames.contains(p.getOwner().getName())) {
					// mise à jour
					String u = p.getOwner().getName();
					this.armNames.add(u);
					ArmContext arm = new ArmContext(u, this.sizeFeaturesCom, this.sizeFeaturesInd, 0);
					// New owners become arms only after selection has been made, so they can be
					// chosen from the next iteration on.
					this.policyCtxtHidden.arms.add(arm);
				}
			}

			// on update les récompenses
			for (Arm arm : this.policyCtxtHidden.lastSelected) {
				arm.computeReward(rewardFunction, posts);
			}

			// on update les paramètres
			this.policyCtxtHidden.updateParameters();
			
			// Observed arms are cleared here and refilled at the top of the next iteration from
			// each arm's isActive flag.
			this.policyCtxtHidden.observedArms = new HashSet<ArmContext>();
			// On tire au sort les posts observés parmi tous les posts
			postRandomStream = new HashSet<Post>();
			for (Integer i: Post.posts.keySet()) {
				// Each known post is kept on its own, with probability probObservation.
				Distributions d = new Distributions();
				boolean isSeen = d.nextBoolean(this.probObservation);
				if (isSeen) {
					postRandomStream.add(Post.posts.get(i));
				}
			}
			// On rajoute les posts des bras sélectionnés
			for (Arm arm : this.policyCtxtHidden.lastSelected) {
				// The posts of the selected arms are added whatever the draw gave. The set removes
				// duplicates.
				User me = User.getUser(arm.getName());
				Collection<Post> mines = me.getPosts().values();
				for (Post p : mines) {
					postRandomStream.add(p);
				}
			}

			nbIt++;

		}
		// This final record is written even when the last iteration was already recorded.
		record(record, nbIt);
	}
}
