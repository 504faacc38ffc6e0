/*
 * Runs a bandit loop over user arms. Each round it rescores the arms, may record reward sums,
 * selects arms, and streams those users' posts for t seconds while a sample stream runs on its own
 * thread. It then computes each selected arm's reward from that user's posts, updates the policy
 * and adds names seen by the sample stream as new arms. The round counter nbIt is shared by the
 * loop, the records and both save files, and a null post set from the focused stream ends the run.
 */
package thibault.SNCollect;

import core.Post;
import core.User;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

/* 
 * The collect model based on CollectBase, streaming at each iteration the posts
 * of the chosen users, while a sample stream provides new arms.
*/

public class CollectBaseLiveUsers extends CollectBase {

	
	// The iteration, number of iterations done so far
	protected long nbIt = 0;
	/**
	 * Runs on its own thread each round alongside the focused stream, and its armNames set
	 * supplies the new arms.
	 */
	protected StreamerLiveSample streamerSample;
	
	public CollectBaseLiveUsers(Streamer streamer, PolicyBase selectPolicy, int nbArms, long t, StreamerLiveSample streamerSample) {
		super(streamer, selectPolicy, nbArms, t); 	
		this.streamerSample = streamerSample;
	}
	

	/**
	 * Overwrites fileName with the round counter, a tab-separated header, then one row per arm
	 * with name, play count, reward sum and score.
	 */
	public void saveState(String fileName) throws IOException { 
		
		FileWriter fw = null;
		try {
			fw = new FileWriter(fileName);
		} catch (IOException e) {
			// The error is printed and then rethrown, so the caller still sees it.
			e.printStackTrace();
			throw e;
		}
		BufferedWriter out = new BufferedWriter(fw);
		
		
		out.write(Long.toString(nbIt) + "\n");
		out.write("Id" + "	" + "nbPlayed" + "	" + "sumRwd" + "	" + "score" + "\n");
		for (Arm a : policy.arms) {
			out.write(a.getName() + "	" + a.numberPlayed + "	" + a.sumRewards + "	" + a.score + "\n");
		}
		out.close();
		
	}
	
	
	/**
	 * Appends one tab-separated line holding the given round and value, so the file grows by one
	 * line per call and is never truncated.
	 */
	public void saveStateTemp(String fileName, double nbIt, double d) throws IOException { 
	
		FileWriter fw = null;
		try {
			fw = new FileWriter(fileName, true);
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
		BufferedWriter out = new BufferedWriter(fw);
		
		out.write(nbIt + "	" + d + "\n");		
		out.close();
	}
	
	public void run(Reward rewardFunction) {
		// freqRecords is 0 here, so the snapshot test in the loop never passes and nothing is
		// recorded.
		run(new CollectRecorder(toString(), rewardFunction, 0, 100)); 
	}
	
	public void run(Reward rewardFunction, int freqRecords) {
		run(new CollectRecorder(toString(), rewardFunction, freqRecords, 1000)); 
	}
	
	public void run(Reward rewardFunction, int freqRecords, long maxNumberRecords) {
		run(new CollectRecorder(toString(), rewardFunction, freqRecords, maxNumberRecords)); 	
	}
	
	public void run(CollectRecorder record) {
		
    	reinit();

        // Running total of lastReward; it is never reset between rounds, so each value appended to
        // the temp file is cumulative.
        double d = 0;
		
        long freqRecords = record.getFreqRecords();
		rewardFunction = record.getRewardFunction();
		System.out.println("go !");
		boolean ok = true;
		
		// reinit iterations
		nbIt = 0;
		
		// Set of all the posts 
		HashSet<Post> posts = new HashSet<Post>();
		
		// Map of the names of the arms to their streamed tweets
		HashMap<String, Collection<Post>> mapNameStreamedPosts = new HashMap<String, Collection<Post>>();
		
		while (ok) {			
			
			System.out.println("Policy iteration:   " + nbIt);
			System.out.println("Nombre de bras au total: "+ policy.arms.size());
			System.out.println("Nombre de bras selectionnes avant: " + policy.lastSelected.size());
			
			// The post and user registries are reset at the start of each round, before anything
			// is streamed.
			Post.reinitPosts();
			User.reinitUsers();
			
			System.out.println("Updating scores...");
			long startTime = System.currentTimeMillis();
			policy.updateScores();
			long endTime = System.currentTimeMillis();
			System.out.println("Done in " +(endTime - startTime));

			// Snapshots every arm's reward sum and play count on round 0 and on each
			// freqRecords-th round after it; a freqRecords of 0 turns this off.
			if ((freqRecords > 0) && (nbIt % freqRecords == 0)) {
				HashMap<String, Double> rarms = new HashMap<String, Double>();
				HashMap<String, Integer> narms = new HashMap<String, Integer>();
				for (Arm arm:  policy.arms) {
					rarms.put(arm.getName(), arm.sumRewards);
					narms.put(arm.getName(), arm.numberPlayed);
				}
				record.record(nbIt, rarms, narms);
			}	
			
			// Stop after maxIt iterations
			if ( (maxIt > 0) && (nbIt >= maxIt)) {
				break;
			} else {
				
				// Select nbArms selected arms 
				policy.select(nbArms);
				
				// The selected arm names are user names, and they become the focused stream's
				// filter.
				HashSet<String> users = new HashSet<String>();
				for (Arm arm: policy.lastSelected) {
					users.add(arm.getName());
				}
				
				// Observe rewards by streaming t seconds
				
				System.out.println("SampleStream Started...");
				// A new Thread is built each round around the same streamerSample object. It is
				// started before the focused stream and joined after it, so the two streams
				// overlap.
				Thread threadSample = new Thread(streamerSample);
				threadSample.start();
				
				System.out.println("FocusedStream Started..");
				// When armNames is empty the focused stream is skipped and posts keeps the
				// previous round's set, which starts empty, so the null check below cannot fire.
				if (!armNames.isEmpty()) {
				posts = new HashSet<Post>();
				posts = streamer.streamWhileT(users, t);
				}
				System.out.println("FocusedStream Finished, number of posts " + (posts == null ? 0 : posts.size()));
				try {
					// An interruption while waiting is only printed, and the round carries on.
					threadSample.join();
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				System.out.println("SampleStream Finished");
				
				System.out.println("BothStreams Finished");
				// Breaking here skips the reward and parameter updates for the arms selected this
				// round.
				if (posts == null) {
					ok = false;
					break;
				}
				
				// Map the arm's names and their personal stream
				mapNameStreamedPosts = new HashMap<String, Collection<Post>>();
				Collection<Post> mines;
				for (Arm a: policy.lastSelected) {
					// Each user's posts are read from the User registry, not from the posts set
					// returned by the stream.
					User me = User.getUser(a.getName());
					mines = new ArrayList<Post>();
					mines = me.getPosts().values(); 
					mapNameStreamedPosts.put(a.getName(), mines);
				}
					
				System.out.println("Computing rewards...");
				startTime = System.currentTimeMillis();
				// A failure on one arm is printed, and the remaining arms are still processed.
				for (Arm a: policy.lastSelected) {
					try {
						a.computeRewardLive(rewardFunction, mapNameStreamedPosts.get(a.getName()));
					} catch (Exception e) {
						e.printStackTrace();
					} 
				}
				endTime = System.currentTimeMillis();
				System.out.println("Done in " +(endTime - startTime));
				
				// Adds the lastReward of at most the first 90 arms in list order, selected or not;
				// with 50 arms all 50 are added, with 5000 only indices 0 to 89.
				int m = Math.min(policy.arms.size(), 90);
				for (int i=0; i<m; i++){
					d = d + policy.arms.get(i).lastReward;
				}
				
				try {
					// Appends the round and the running total to a fixed relative path; an IO
					// error is printed and the round continues.
					saveStateTemp("./tempLiveCUCBV5000", nbIt, d);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				
				System.out.println("Updating policy parameters...");
				startTime = System.currentTimeMillis();
				// Runs after the rewards are computed and before new arms are appended below.
				policy.updateParameters();
				endTime = System.currentTimeMillis();
				System.out.println("Done in " +(endTime - startTime));
								
					
				System.out.println("Adding new arms...");
				
				startTime = System.currentTimeMillis();
				int i = 0;
				// The cap is checked once per round, so a policy holding 100000 arms can still
				// gain many arms in that round.
				if (policy.arms.size() <= 100000) {
				for (String s: streamerSample.armNames) {
					// armNames prevents duplicates, so a name already known never gets a second
					// arm.
					if (!armNames.contains(s)) {
						i++;
						armNames.add(s);
						Arm a = new Arm(s);
						policy.arms.add(a);
					}
				}
				}
				endTime = System.currentTimeMillis();
				System.out.println("New arms found: " + i);
				System.out.println("Done in " +(endTime - startTime));
				
				try {
					// The state file is overwritten every round and holds only the latest round.
					saveState("./src/thibault/savedStreamed" + toString() + ".txt");
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				System.out.println("\n");
				nbIt++;
			}
		}
	}	
		
	
	
	/* Example 
	 * Create and run a model that selects 
	 * at each time window 4500 arms with CUCB
	 */
	public static void main(String [ ] arg) throws FileNotFoundException, ClassNotFoundException, IOException{

		int nbArms = 4500;
		int timeWindow = 50;

		Streamer streamer = new StreamerLiveUsers(2);
		StreamerLiveSample streamerSample = new StreamerLiveSample(2, timeWindow);
		
		PolicyBase pol = new CUCB();
		
		CollectBase mod = new CollectBaseLiveUsers(streamer, pol, nbArms, timeWindow, streamerSample);
		
			
		Reward rewardFunction = new ValModelClassifierInfluencer1();
		
        // Uses the single-argument run, so no reward snapshots are recorded.
        mod.run(rewardFunction);        

	}
	


	
}
