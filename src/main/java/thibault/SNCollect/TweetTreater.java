package thibault.SNCollect;

import cc.mallet.classify.Classifier;

/**
 * Text of tweets: cleaning before classification, and the category a classifier gives.
 */
public class TweetTreater {

	/**
	 * Lower case text without links, mentions, retweet marks, '#' and punctuation.
	 */
	public static String ClearText(String tweet) {
		String s = tweet.replaceAll("https?://\\S+", " ").replaceAll("@\\w+", " ").replaceAll("\\bRT\\b", " ");
		return s.replaceAll("[\\p{Punct}]", " ").replaceAll("\\s+", " ").trim().toLowerCase();
	}

	/**
	 * Best label of the classifier for the text.
	 */
	public static String returnTextCategory(Classifier c, String text) {
		return c.classify(text).getLabeling().getBestLabel().toString();
	}
}
