/*
 * Reward equal to the sum of ModelLanguage.eval over all posts, returning 0 for an empty
 * collection.
 */
package thibault.SNCollect;

import core.Post;

import java.util.Collection;

class ValModelLanguage extends Reward {

	ModelLanguage model;

	public ValModelLanguage(ModelLanguage model) {
		this.model = model;
	}

	@Override
	public double getReward(Collection<Post> posts, Arm arm) {
		double score = 0;
		for(Post post : posts){
			score += model.eval(post);
		}
		return score;
	}

	public String toString() {
		return "ValModelLanguage("+model.toString()+")";
	}
}
