/*
 * Scores a post 1.0 if any hashtag equals the arm's name, else 0.0, parsing the bracketed ",
 * "-separated hashtags entry of the post's other map.
 */
package thibault.SNCollect;

import core.Post;

public class ModelCountWord {

	public double eval(Post p, Arm a) {
		double score = 0.0;

		if (p.getOther() != null) {
			String[] hashtags = p.getOther().get("hashtags").toString().replace("[", "").replace("]", "").split(", ");

			for (int i = 0; i < hashtags.length; i++) {
				if (a.getName().equals(hashtags[i])) {
					score = 1.0;
				}
			}
			return score;
		}
		return score;
	}

	@Override
	public String toString() {
		return "ModelCountWord";
	}

}
