package thibault.SNCollect;

import core.Post;
import core.User;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;

public class CollectContextAndSave extends CollectContextPartiallyHidden {

	public CollectContextAndSave(Streamer streamer, int nbArms, long t, PolicyContextPartiallyHidden policyCtxtHidden, int sizeFeaturesCom, int sizeFeaturesInd, double probObservation) throws FileNotFoundException, ClassNotFoundException, IOException {
		super(streamer, nbArms, t, policyCtxtHidden, sizeFeaturesCom, sizeFeaturesInd, probObservation); 	
			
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
	
	
	/**
	 * Resets the context policy rather than a PolicyBase.
	 */
	public void reinit() {
		armNames = new HashSet<String>();
		policyCtxtHidden.reinitPolicy();
		streamer.reinitStreamer();
		
	}
	
	public void run(CollectRecorder record) {
    	this.reinit();
		long freqRecords = record.getFreqRecords();
		rewardFunction = record.getRewardFunction();
		System.out.println("go !");
		boolean ok = true;
		
		
		// reinit iterations
		long nbIt = 0;
		
		// Set of all the posts 
		HashSet<Post> posts = null;
		
		double rwdTot = 0;


		while (ok) {
			
			System.out.println("new it " + nbIt);
			
			for (ArmContext context: policyCtxtHidden.arms) {
				
			}
					
			Post.reinitPosts();
			User.reinitUsers();
			
			// Records on iteration 0 and every freqRecords-th one after it, as
			// CollectContextPartiallyHidden does.
			if (freqRecords > 0 && nbIt % freqRecords == 0) {
				record(record, nbIt);
			}
			
			// We know max number of iterations
			if (maxIt > 0 && nbIt >= maxIt) { 
				break;
			} else {
				// Observe rewards by streaming t seconds
				posts = streamer.streamWhileT(new HashSet<String>(), t);
				if (posts == null) {
					ok = false;
					break;
				}
				
				int nbRwdNonNull = 0;
				// Reward the arms contexts
				for (ArmContext a: policyCtxtHidden.arms) {
					a.computeReward(rewardFunction, posts);
					
					// Only rewards above 1 count toward nbRwdNonNull.
					if (a.lastReward > 1) {
						nbRwdNonNull++;
					}
					
					// rwdTot adds every arm's reward over all rounds and is printed once the loop
					// ends; each arm's sum keeps its own share, for the records.
					rwdTot += a.lastReward;
					a.sumRewards += a.lastReward;
				}
				System.out.println("nbNonNull: " + nbRwdNonNull);
				// Create arms corresponding to owners of the posts streamed
				for (Post p: posts) {
					// Post owners become arms after this round's rewards are given, so their first
					// reward comes in the next round.
					if (!armNames.contains(p.getOwner().getName())) {
						String u = p.getOwner().getName();
						armNames.add(u);
						ArmContext a = new ArmContext(u, sizeFeaturesCom, sizeFeaturesInd, 0);
						policyCtxtHidden.arms.add(a);

					}
				}
				
				nbIt++;
			
			}
		}
		
		// The last state is always recorded.
		record(record, nbIt);
		System.out.println("Reward total: " + rwdTot);
	}
	
}
