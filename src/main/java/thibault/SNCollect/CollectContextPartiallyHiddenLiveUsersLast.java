/*
 * Runs the live bandit loop with two streams per iteration. One is a focused stream on the
 * selected users; the other is a sample stream, started on a new thread each iteration and joined
 * before its results are used. The posts each user produced are read back from the global User
 * registry into per-name maps: one rewards the selected arms, and the other gives context to the
 * arms observed next iteration. Both maps are built before the registries are cleared at the top
 * of the loop. Sampled users become arms while the pool holds at most 100000, and the arm table is
 * saved every iteration.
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
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import jgibblda.Inferencer;

import twitter4j.TwitterException;

public class CollectContextPartiallyHiddenLiveUsersLast extends CollectBase{

	protected long nbIt;
	protected StreamerLiveSampleContext streamerSample;
	protected PolicyContextPartiallyHidden policyCtxtHidden;
	protected int sizeFeaturesCom;
	protected int sizeFeaturesInd;

	protected Classifier cl;
	protected Inferencer inferencer;

	protected GetTimelineUser getTimelineUser;


	public CollectContextPartiallyHiddenLiveUsersLast(Streamer streamer, int nbArms, long t, StreamerLiveSampleContext streamerSample, GetTimelineUser getTimelineUser, PolicyContextPartiallyHidden policyCtxtHidden, int sizeFeaturesCom, int sizeFeaturesInd) throws FileNotFoundException, ClassNotFoundException, IOException {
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
	 * Overwrites the file on each call with nbIt, a header, then name, plays, reward sum and score
	 * for each arm, tab-separated.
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
		// freqRecords 0 skips every in-loop record call, leaving the per-iteration state file as
		// the saved results; main uses this overload.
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
		// posts starts as an empty set rather than null, so the end-of-stream test passes while
		// the focused stream is skipped for lack of arm names.
		HashSet<Post> posts = new HashSet<>();
		HashSet<Post> posts1 = new HashSet<>();
		HashMap<String, Collection<Post>> mapNameStreamedPosts = new HashMap<>();
		// Both maps are filled late in one iteration and read at the next, and the observed map is
		// empty on the first pass.
		HashMap<String, Collection<Post>> mapNameObervedPosts = new HashMap<>();



		while(ok) {

			System.out.println("Policy iteration:   "+nbIt);
			
			/* Observe posts of the arms observed at the last iteration */
			
			System.out.println("Nombre de bras au total: "+policyCtxtHidden.arms.size());
			System.out.println("Nombre de bras selectionnes avant: "+policyCtxtHidden.lastSelected.size());
			System.out.println("Nombre de bras observes: "+policyCtxtHidden.observedArms.size());
			

			long startTime = System.currentTimeMillis();
			
			System.out.println("Observing context...");

			for(ArmContext a : policyCtxtHidden.observedArms) {
				// Each observed arm reads the posts gathered under its name at the end of the
				// previous iteration.
				a.observeContext1Live(mapNameObervedPosts.get(a.getName()), cl, true);
			}
			long endTime = System.currentTimeMillis();

			System.out.println("Done in " + (endTime-startTime));



			// Clearing the registries here is why each name's post collection was gathered into a
			// map before this point.
			Post.reinitPosts();
			User.reinitUsers();

			System.out.println("Updating scores...");
			startTime = System.currentTimeMillis();
			policyCtxtHidden.updateScores();
			endTime = System.currentTimeMillis();
			System.out.println("Done in " + (endTime-startTime));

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


			// The break happens once nbIt reaches maxIt, so maxIt 5 allows five selections.
			if(this.maxIt > 0 && nbIt>=this.maxIt) {
				break;
			}

			/* Run */


			policyCtxtHidden.select(nbArms);

			HashSet<String> users = new HashSet<>();

			for(ArmContext a : policyCtxtHidden.lastSelected) {
				users.add(a.getName());
			}

			/* get posts for t units of time from "end" ie now */
			Date dateEnd = new Date();
			// t is read as seconds. For example, t 50 makes the timeline window run from 50,000 ms
			// before now up to now, the moment the streams start.
			long startMillis = dateEnd.getTime() - (t*1000);
			Date dateStart = new Date(startMillis);

			// A new Thread is built each iteration because a Thread can be started only once; the
			// same streamerSample object runs in each one.
			Thread threadSample = new Thread(streamerSample);
			System.out.println("SampleStream Started...");
			threadSample.start();

			System.out.println("FocusedStream Started..");
			
			// With no arm names yet, the focused stream is skipped and posts keeps its previous
			// value. On the first iteration this means only the sample gathers candidates.
			if(!this.armNames.isEmpty()) {
				posts = streamer.streamWhileT(users, t);
			}
			System.out.println("FocusedStream Finished, number of posts " + (posts == null ? 0 : posts.size()));

			try {
				// Waits for the sample stream so that its posts, armNames and streamedArmNames are
				// complete before they are read below. An interrupt is printed and the loop goes
				// on.
				threadSample.join();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			posts1 = new HashSet<>();
			posts1 = streamerSample.posts;
			System.out.println("SampleStream Finished, number of posts " + posts1.size());

			System.out.println("BothStreams Finished");



			// no more posts: stop
			if(posts == null) {
				ok = false;
				break;
			}
			
			mapNameStreamedPosts = new HashMap<>();
			// Rewards use the posts that the global User registry holds for each selected name
			// after streaming, not the posts set itself.
			for(Arm a : policyCtxtHidden.lastSelected) {
				User me = User.getUser(a.getName());
				Collection<Post> mines = new ArrayList<>();
				mines = me.getPosts().values();
				mapNameStreamedPosts.put(a.getName(), mines);
			}


			/* Compute rewards in base of posts seen live */

			System.out.println("Computing rewards...");

			startTime = System.currentTimeMillis();
			for(ArmContext a : policyCtxtHidden.lastSelected) { //compute reward
				// Exceptions are caught per arm, so one failed reward does not stop the others.
				try {
					a.computeRewardLive(rewardFunction, mapNameStreamedPosts.get(a.getName()));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			endTime = System.currentTimeMillis();
			System.out.println("Done in " + (endTime-startTime));


			/* acquisition of context (past tweets) of selected arms not observed yet */

			System.out.println("Getting context of unobserved arms...");
			// j counts lookup attempts, including those that throw TwitterException and are
			// skipped.
			int j = 0;
			startTime = System.currentTimeMillis();
			for(ArmContext a : policyCtxtHidden.lastSelected) {
				if(!policyCtxtHidden.observedArms.contains(a)) {
					try {
						j ++;
						a.observeContext1Live(this.getTimelineUser.getPastPostFromUser(a.getName(), dateStart, dateEnd), cl, true);
					} catch (TwitterException e) {
						continue;
					}
				}
			}

			System.out.println("Number of unobserved arms "+j);
			endTime = System.currentTimeMillis();
			System.out.println("Done in " + (endTime-startTime));


			/* Update policy parameters */

			System.out.println("Updating policy parameters...");
			startTime = System.currentTimeMillis();
			policyCtxtHidden.updateParameters();
			endTime = System.currentTimeMillis();
			System.out.println("Done in " + (endTime-startTime));

			/*add new arms*/
			
			System.out.println("Adding new arms...");
			startTime = System.currentTimeMillis();

			int i = 0;

			// The size is tested once before the loop, so one batch can take the pool above
			// 100000; after that, no new arms are added.
			if(policyCtxtHidden.arms.size() <= 100000){
				for(String s : streamerSample.armNames) {
					if(!armNames.contains(s)) {
						i++;
						this.armNames.add(s);
						ArmContext a = new ArmContext(s, this.sizeFeaturesCom, this.sizeFeaturesInd,0);
						policyCtxtHidden.arms.add(a);
						// mapNamesArms is filled alongside arms because the observed set below
						// finds sampled arms by name through it.
						policyCtxtHidden.mapNamesArms.put(s, a);
					}
				}
			}

			endTime = System.currentTimeMillis();
			System.out.println("New arms found: "+i);
			System.out.println("Done in " + (endTime-startTime));

			
			/* Build observed arms for next policy iteration (past arms + new arms) */
			
			policyCtxtHidden.observedArms = new HashSet<>();
			for(ArmContext a : policyCtxtHidden.lastSelected) { //<-- observe arms already played once
				policyCtxtHidden.observedArms.add(a);
			}

			for(String s : streamerSample.streamedArmNames) {  //<-- observe arms streamed from 1% sample
				// A streamed name with no entry, for example one not added because of the size
				// cap, is skipped.
				if(policyCtxtHidden.mapNamesArms.containsKey(s)) {
					policyCtxtHidden.observedArms.add(policyCtxtHidden.mapNamesArms.get(s));
				}
			}
			
			/* posts of each observed arm, used as context at the next iteration */

			mapNameObervedPosts = new HashMap<>();
			// Posts are gathered per name now, before the next iteration clears the registries,
			// and serve there as each arm's context.
			for(ArmContext a : policyCtxtHidden.observedArms) {
				User me = User.getUser(a.getName());
				Collection<Post> mines = new ArrayList<>();
				mines = me.getPosts().values();
				mapNameObervedPosts.put(a.getName(), mines);
			}

			try {
				// The file is overwritten every iteration, so it holds the state after the last
				// completed iteration.
				this.saveState("./src/thibault/savedStreamedBis"+this.toString()+".txt");
			} catch (IOException e) {
				e.printStackTrace();
			}
			System.out.println("\n");
			nbIt ++;


		}

	}
	
	/**
	 * Selects 90 arms per iteration. timeWindow is passed both as t and to the sample streamer.
	 * The policy uses 20 common features and 1 individual feature. Running with only a reward
	 * function records nothing inside the loop.
	 */
	public static void main(String[] args) throws FileNotFoundException, ClassNotFoundException, IOException {
		/*initializing */
		int nbArms = 90;
		int timeWindow = 50; //units of time to get posts from user
		int sizeFeaturesCom = 20;
		int sizeFeaturesInd = 1;

		Streamer streamer  = new StreamerLiveUsers(1);
		StreamerLiveSampleContext streamerSample = new StreamerLiveSampleContext(1, timeWindow);
		GetTimelineUser g = new GetTimelineUser(1);

		PolicyContextPartiallyHidden pol = new LinUCBHiddenLiveXP(sizeFeaturesCom, sizeFeaturesInd, 1, 0.9);


		CollectBase mod = new CollectContextPartiallyHiddenLiveUsersLast(streamer, nbArms, timeWindow, streamerSample, g, pol, sizeFeaturesCom, sizeFeaturesInd);

		Reward rewardFunction = new ValModelClassifierInfluencer1();


		mod.run(rewardFunction);

	}
}
