package thibault.SNCollect;

import core.Post;

import java.util.Collection;

/**
 * Reward cos+count: the cosine reward of the language model (ValModelLanguage) plus the count
 * reward (ValModelCount).
 */
class ValModelHybrid extends Reward {

	ValModelLanguage language;
	ValModelCount count;

	public ValModelHybrid(ModelLanguage language, ModelCount count) {
		this.language = new ValModelLanguage(language);
		this.count = new ValModelCount(count);
	}

	@Override
	public double getReward(Collection<Post> posts, Arm arm) {
		return language.getReward(posts, arm) + count.getReward(posts, arm);
	}

	public String toString() {
		return "ValModelHybrid(" + language.model.toString() + "," + count.model.toString() + ")";
	}
}
