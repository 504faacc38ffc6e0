package thibault.SNCollect;

import core.Post;
import core.User;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

/*
 * The collect model based on CollectBase, where the arms are words: at each
 * iteration the posts for the chosen words are streamed, while a sample
 * stream running in the background provides new arms.
 */

public class CollectBaseLiveWord extends CollectBase {

	
	// The iteration, number of iterations done so far
	protected long nbIt = 0;
	protected StreamerLiveSample streamerSample;
	
	public CollectBaseLiveWord(Streamer streamer, PolicyBase selectPolicy, int nbArms, long t, StreamerLiveSample streamerSample) {
		super(streamer, selectPolicy, nbArms, t); 	
		this.streamerSample = streamerSample;
	}
	

	public void saveState(String fileName) throws IOException {
	
		FileWriter fw = null;
		try {
			fw = new FileWriter(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
		BufferedWriter out = new BufferedWriter(fw);
		
		
		// The count is written as an int, and each row ends with the squared-reward sum, not a
		// score.
		out.write((int) nbIt + "\n");
		for (Arm a : policy.arms) {
			out.write(a.getName() + "	" + a.numberPlayed + "	" + a.sumRewards + "	" + a.sumProdRewards + "\n");
		}
		out.close();
		
	}

	
	public void run(Reward rewardFunction) {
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
		
        long freqRecords = record.getFreqRecords();
		rewardFunction = record.getRewardFunction();
		System.out.println("go !");
		boolean ok = true;
		
		// reinit iterations
		nbIt = 0;
		
		// Set of all the posts 
		HashSet<Post> posts;
				
		// Let the sample stream gather a first set of arms for 10 seconds
		streamerSample.LaunchIndefinitely();
		// Spins on the clock instead of sleeping, so a core stays busy for the whole 10 seconds.
		Long startTime = System.currentTimeMillis();
		while(System.currentTimeMillis() - startTime <= 10000) {} 
		
		// Names already in armNames are skipped, so each word becomes at most one arm.
		for (String s: streamerSample.getArmNames()) { 
			if (!armNames.contains(s)) {
	        	armNames.add(s);
	        	Arm a = new Arm(s);
	        	policy.arms.add(a);
	        }
		}
		
		while (ok) {			
						
			// Rewards from the previous round are folded in here, at the top of the loop; the
			// first round has none.
			policy.updateParameters();

			
			// Retrieve reward each freqRecords iterations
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
				
				policy.select(nbArms);
				
				HashSet<String> words = new HashSet<String>();
				for (Arm a: policy.lastSelected) {
					words.add(a.getName());
				}
				
				// Observe rewards by streaming t seconds
				posts = streamer.streamWhileT(words, t);
				
				
				if (posts == null) {
					ok = false;
					break;
				}
				
				
				// New arms join after streaming but before rewards; they are not in lastSelected,
				// so they get no reward this round.
				for (String s: streamerSample.getArmNames()) { 
					if (!armNames.contains(s)) {
			        	armNames.add(s);
			        	Arm a = new Arm(s);
			        	policy.arms.add(a);
			        }
				}
				
		
				for (Arm a: policy.lastSelected) {
					// Every selected word is rewarded against the same shared set of posts.
					a.computeRewardWord(rewardFunction, posts);
				}
				
				
				System.out.println("Nombre de bras au total: "+ policy.arms.size());
				System.out.println("Nombre de bras selectionnes: " + policy.lastSelected.size());
				
					
				try {
					saveState("./src/thibault/savedStreamed" + toString() + ".txt");
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				// Here the caches are cleared at the end of the round, while the users model
				// clears them at the start.
				Post.reinitPosts();
				User.reinitUsers();
				
				nbIt++;
			}
		}
	}	
	
}
