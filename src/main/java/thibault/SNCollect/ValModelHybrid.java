package thibault.SNCollect;

import core.Post;

import java.util.Collection;

/**
 * Reward cos+count: for each post, its cosine with the language model plus its count.
 */
class ValModelHybrid extends Reward {

	ModelLanguage language;
	ModelCount count;

	public ValModelHybrid(ModelLanguage language, ModelCount count) {
		this.language = language;
		this.count = count;
	}

	@Override
	public double getReward(Collection<Post> posts, Arm arm) {
		double score = 0;
		for (Post post : posts) {
			score += language.eval(post) + count.eval(post);
		}
		return score;
	}

	public String toString() {
		return "ValModelHybrid(" + language.toString() + "," + count.toString() + ")";
	}
}
