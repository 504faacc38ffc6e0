/*
 * Scores a post by counting how many words of the set occur as substrings of its text, one point
 * each, so a three-word set yields a score from 0.0 to 3.0.
 */
package thibault.SNCollect;

import core.Post;

import java.util.HashSet;

class ModelLiveWords extends ModelLive{
	public HashSet<String> words;
	
	public ModelLiveWords(HashSet<String> words) {
		this.words = words;
	}
	
	double eval(Post p) {
		double scoreWord = 0.0;
		String text = p.getTexte();
		for (String word : words) {
			if (text.indexOf(word) != -1) {
				scoreWord += 1.0;
			}
		}
		return scoreWord;
	}
	
	@Override 
	public String toString() {
		String r = new String();
		for(String word : words) {
			r+=word+" ";
		}
			return "RewardLiveWords: "+r;
		}
}
