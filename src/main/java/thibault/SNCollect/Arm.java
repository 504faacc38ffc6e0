package thibault.SNCollect;

import core.Post;

import java.util.ArrayList;
import java.util.Collection;

/**
 * An arm of the bandit: a user (or a word) that can be followed. The policies read and update
 * its counters; computeReward only sets lastReward, each policy adds it to the sums itself.
 */
public class Arm {

	private String name;

	public int numberPlayed = 0;
	public double sumRewards = 0;
	// sum of the squared rewards
	public double sumProdRewards = 0;
	public double score = 0;
	public double lastReward = 0;
	// discounted counters (DiscountCUCB, CUCBNew)
	public double numberPlayedDisc = 0;
	public double sumRewardsDisc = 0;

	public Arm(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Reward of the posts of this arm's owner among all the streamed posts (null or empty: no post).
	 */
	public void computeReward(Reward r, Collection<Post> posts) {
		lastReward = r.getReward(mine(posts), this);
	}

	/**
	 * The posts of this arm's owner among posts (null: none).
	 */
	ArrayList<Post> mine(Collection<Post> posts) {
		ArrayList<Post> mine = new ArrayList<Post>();
		if (posts != null) {
			for (Post p : posts) {
				if (p.getOwner().getName().equals(name)) {
					mine.add(p);
				}
			}
		}
		return mine;
	}

	/**
	 * Reward of posts that are already this arm's own (live streams).
	 */
	public void computeRewardLive(Reward r, Collection<Post> mine) {
		lastReward = r.getReward(mine, this);
	}

	/**
	 * Word arms: the reward tests every post of the shared set against the word (the arm's name).
	 */
	public void computeRewardWord(Reward r, Collection<Post> posts) {
		lastReward = r.getReward(posts, this);
	}
}
