package thibault.SNCollect;

import core.Post;
import core.User;

import java.util.HashMap;
import java.util.HashSet;

/**
 * The collect loop: at each iteration the policy scores the known arms and selects nbArms of
 * them, the streamer gives the posts of the next t seconds, the owners of the posts become new
 * arms, the selected arms get the reward of their own posts and the policy learns from it.
 * Stops when the stream is over or after maxIt iterations (maxIt > 0).
 */
public class CollectBase {

	protected Streamer streamer;
	protected PolicyBase policy;
	protected int nbArms;
	protected long t;
	protected long maxIt = -1;
	protected HashSet<String> armNames = new HashSet<String>();
	protected Reward rewardFunction;

	public CollectBase(Streamer streamer, PolicyBase selectPolicy, int nbArms, long t) {
		this.streamer = streamer;
		this.policy = selectPolicy;
		this.nbArms = nbArms;
		this.t = t;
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

	public void reinit() {
		armNames = new HashSet<String>();
		policy.reinitPolicy();
		streamer.reinitStreamer();
	}

	public void run(CollectRecorder record) {
		reinit();
		long freqRecords = record.getFreqRecords();
		rewardFunction = record.getRewardFunction();
		long nbIt = 0;
		while (true) {
			Post.reinitPosts();
			User.reinitUsers();
			policy.updateScores();
			if (freqRecords > 0 && nbIt % freqRecords == 0) {
				record(record, nbIt);
			}
			if (maxIt > 0 && nbIt >= maxIt) {
				break;
			}
			policy.select(nbArms);
			HashSet<String> users = new HashSet<String>();
			for (Arm a : policy.lastSelected) {
				users.add(a.getName());
			}
			HashSet<Post> posts = streamer.streamWhileT(users, t);
			if (posts == null) {
				break;
			}
			for (Post p : posts) {
				if (armNames.add(p.getOwner().getName())) {
					policy.arms.add(new Arm(p.getOwner().getName()));
				}
			}
			for (Arm a : policy.lastSelected) {
				a.computeReward(rewardFunction, posts);
			}
			policy.updateParameters();
			nbIt++;
		}
		record(record, nbIt);
	}

	private void record(CollectRecorder record, long nbIt) {
		HashMap<String, Double> rarms = new HashMap<String, Double>();
		HashMap<String, Integer> narms = new HashMap<String, Integer>();
		for (Arm a : policy.arms) {
			rarms.put(a.getName(), a.sumRewards);
			narms.put(a.getName(), a.numberPlayed);
		}
		record.record(nbIt, rarms, narms);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + (policy == null ? "" : "_" + policy) + "_" + nbArms + "_" + t;
	}
}
