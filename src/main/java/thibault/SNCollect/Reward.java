/*
 * Contract that turns the posts collected for one arm into a single numeric reward.
 */
package thibault.SNCollect;

import core.Post;

import java.util.Collection;

public abstract class Reward {
	public abstract double getReward(Collection<Post> posts, Arm arm);
}
