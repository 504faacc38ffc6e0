package thibault.SNCollect;

import core.Post;

/**
 * Sentiment of a post: its "sentiment" value ("1" positive, "0" negative), 0 when it has none.
 */
public class ModelSentiment {

	public double eval(Post p) {
		if (p.getOther() == null || p.getOther().get("sentiment") == null) {
			return 0;
		}
		return Double.parseDouble(p.getOther().get("sentiment").toString());
	}

	@Override
	public String toString() {
		return "ModelSentiment";
	}
}
