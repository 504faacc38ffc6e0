/*
 * Runs the bandit loop on live users. A background sample stream supplies candidate user names,
 * and the loop waits until at least one appears. Each iteration scores arms, selects nbArms,
 * streams their posts for t and rewards them. Context comes from the text classifier: arms
 * observed in the last iteration read the previous stream, and selected arms not yet observed read
 * their recent timeline through GetTimelineUser. Newly sampled names become arms, and the arm
 * table is rewritten to a file after every iteration.
 */
package thibault.SNCollect;

import cc.mallet.classify.Classifier;

import core.Post;
import core.User;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import jgibblda.Inferencer;

import twitter4j.TwitterException;

public class CollectContextPartiallyHiddenLiveUsers extends CollectBase{

	protected long nbIt;
	protected StreamerLiveSample streamerSample;
	protected PolicyContextPartiallyHidden policyCtxtHidden;
	protected int sizeFeaturesCom;
	protected int sizeFeaturesInd;

	protected Classifier cl;
	protected Inferencer inferencer;

	protected GetTimelineUser getTimelineUser;


	public CollectContextPartiallyHiddenLiveUsers(Streamer streamer, int nbArms, long t, StreamerLiveSample streamerSample, GetTimelineUser getTimelineUser, PolicyContextPartiallyHidden policyCtxtHidden, int sizeFeaturesCom, int sizeFeaturesInd) throws FileNotFoundException, ClassNotFoundException, IOException {
		super(streamer, null, nbArms, t);
		this.streamerSample = streamerSample;
		this.nbIt = 0;
		this.getTimelineUser = getTimelineUser;
		this.policyCtxtHidden = policyCtxtHidden;
		this.sizeFeaturesCom = sizeFeaturesCom;
		this.sizeFeaturesInd = sizeFeaturesInd;
		MalletLoader textMallet = new MalletLoader();
		this.cl = textMallet.loadClassifier(GlobVar.textClassifierLoc);

	}
	
	/**
	 * Overwrites the file with nbIt on the first line, then a header, then one tab-separated row
	 * per arm giving name, plays, reward sum and score.
	 */
	public void saveState(String file) throws IOException{
		FileWriter fw = null;
		try {
			fw = new FileWriter(file);
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}

		BufferedWriter out = new BufferedWriter(fw);
		out.write(Long.toString(nbIt)+"\n");
		out.write("Id"+"\t"+"nbPlayed"+"\t"+"sumRwd"+"\t"+"score"+"\n");
		for(ArmContext a : this.policyCtxtHidden.arms){
			out.write(a.getName()+"\t"+a.numberPlayed+"\t"+a.sumRewards+"\t"+a.score+"\n");
		}
		out.close();
	}

	public void run(Reward rewardFunction) {
		// With freqRecords 0, the in-loop recording test never passes, so the state file saved
		// each iteration holds the results.
		this.run(new CollectRecorder(this.toString(), rewardFunction, 0, 100));
	}

	public void run(Reward rewardFunction, int freqRecords) {
		this.run(new CollectRecorder(this.toString(), rewardFunction, freqRecords, 1000));
	}

	public void run(Reward rewardFunction, int freqRecords, long maxNumberRecords) {
		this.run(new CollectRecorder(this.toString(), rewardFunction, freqRecords, maxNumberRecords));
	}

	public void reinit() {
		this.armNames = new HashSet<>();
		this.policyCtxtHidden.reinitPolicy();
		this.streamer.reinitStreamer();
	}


	@Override
	public void run(CollectRecorder record) {

		this.reinit();
		long freqRecords = record.getFreqRecords();
		this.rewardFunction = record.getRewardFunction();

		System.out.println("go !");
		boolean ok = true;
		nbIt = 0;
		new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
		HashSet<Post> posts = null;

		/* start the sample stream to get a first set of candidate users */

		// LiveSampleStream
		Thread threadSample = new Thread(streamerSample);
		threadSample.start();

		// wait until at least one candidate is found
		System.out.println("looking for first candidtes...");
		// Polls every 5 seconds. An interrupt is printed and the wait continues, so this blocks
		// until the sample yields a name.
		while(streamerSample.armNames.size() == 0) {
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			System.out.println(streamerSample.armNames.size());
		}
		System.out.println("first candidates number: "+ streamerSample.armNames.size());
		for(String s : streamerSample.armNames) {
			this.armNames.add(s);
			ArmContext a = new ArmContext(s, this.sizeFeaturesCom, this.sizeFeaturesInd,0);
			policyCtxtHidden.arms.add(a);

		}


		while(ok) {
			
			System.out.println("Policy iteration:   "+nbIt+"\n");

			// update context of observed arms with the posts of the last iteration

			for(ArmContext a : policyCtxtHidden.observedArms ) {
				// posts is null on the first iteration and afterwards holds the previous
				// iteration's stream. From the second iteration on, observedArms is the previous
				// lastSelected set.
				a.observeContext1(posts, cl, true);
			}


			Post.reinitPosts();
			User.reinitUsers();
			
			policyCtxtHidden.updateScores();

			/*stop conditions and recording of results*/

			if(freqRecords > 0 && nbIt%freqRecords==0) {
				HashMap<String, Double> rarms = new HashMap<>();
				HashMap<String, Integer> narms = new HashMap<>();
				for(ArmContext a : policyCtxtHidden.arms) {
					rarms.put(a.getName(), a.sumRewards);
					narms.put(a.getName(), a.numberPlayed);
				}
				record.record(nbIt, rarms, narms);
			}


			if(this.maxIt > 0 && nbIt>=this.maxIt) {
				break;
			}

			/*Run*/

			
			policyCtxtHidden.select(nbArms);
			HashSet<String> users = new HashSet<>();
			for(ArmContext a : policyCtxtHidden.lastSelected) {
				users.add(a.getName());
			}



			/* get posts for t units of time from "end" ie now */
			Date dateEnd = new Date();
			long startMillis = dateEnd.getTime() - (t*1000);
			Date dateStart = new Date(startMillis);

			posts = streamer.streamWhileT(users, t);

			// no more posts: stop
			if(posts == null) {
				ok = false;
				break;
			}

			/*reward*/

			System.out.println("Computing rewards...");

			for(ArmContext a : policyCtxtHidden.lastSelected) { //compute reward
				// Exceptions are caught per arm, so one failing reward does not stop the rest or
				// the run.
				try {
					a.computeReward(rewardFunction, posts);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			System.out.println("Done");

			System.out.println("Nombre de bras au total: "+policyCtxtHidden.arms.size());
			
			/*aquisition of context (past tweets) of selected arms not observed yet */

			for(ArmContext a : policyCtxtHidden.lastSelected) {
				// Arms already observed got their context from the stream at the top of the loop,
				// so only the others fetch past posts. An arm whose lookup throws TwitterException
				// is skipped and gets no context this round.
				if(!policyCtxtHidden.observedArms.contains(a)) {
					try {
						a.observeContext1(this.getTimelineUser.getPastPostFromUser(a.getName(), dateStart, dateEnd), cl, true);
					} catch (TwitterException e) {
						continue;
					}
				}
			}


			/*update of parameters of policy*/
			
			policyCtxtHidden.updateParameters();

			/* add new arms to dataset */
			for(String s : streamerSample.armNames) {
				// Names already in armNames are skipped, so each sampled user becomes at most one
				// arm.
				if(!armNames.contains(s)) {
					this.armNames.add(s);
					ArmContext a = new ArmContext(s, this.sizeFeaturesCom, this.sizeFeaturesInd,0);
					policyCtxtHidden.arms.add(a);
				}
			}

			policyCtxtHidden.observedArms = new HashSet<>();
			// observedArms now refers to the same set object as lastSelected, so the next
			// iteration observes exactly the arms played in this one.
			policyCtxtHidden.observedArms = policyCtxtHidden.lastSelected;

			try {
				// Because this runs after every iteration, a stopped run leaves the table from its
				// last completed iteration.
				this.saveState("./src/thibault/savedStreamed"+this.toString()+".txt");
			} catch (IOException e) {
				e.printStackTrace();
			}
			nbIt ++;

			
		}
	}

}
