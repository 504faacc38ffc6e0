/*
 * Scores a collection of posts by counting how many of them the loaded text classifier assigns to
 * the class GlobVar.classToFind. The constructor loads a text classifier and a sentiment
 * classifier from the paths in GlobVar. getReward cleans each post's text with TweetTreater and
 * asks it for that text's category.
 */
package thibault.SNCollect;

import cc.mallet.classify.Classifier;

import core.Post;

import java.io.IOException;
import java.util.Collection;

class ValModelClassifierInfluencer1 extends Reward {

	MalletLoader textMallet = new MalletLoader();
	MalletLoader sentiMallet = new MalletLoader();
	Classifier textClassifier;//model
	Classifier sentiClassifier;//model sentiment

	
	public ValModelClassifierInfluencer1() {
		
		try {
			textClassifier = textMallet.loadClassifier(GlobVar.textClassifierLoc);
		} catch (ClassNotFoundException | IOException e) {
			// A failed text-classifier load stops construction, because getReward cannot score
			// anything without it; a failed sentiment-classifier load below is only printed.
			throw new IllegalStateException("Cannot load text classifier: " + GlobVar.textClassifierLoc, e);
		}
		
		
		try {
			sentiClassifier = sentiMallet.loadClassifier(GlobVar.sentimentClassifierLoc);
		} catch (ClassNotFoundException | IOException e) {
			e.printStackTrace();
		}
	}
	
	
	@Override
	public double getReward(Collection<Post> postSet, Arm arm) {
		double score = 0;
		for(Post post:postSet){
	    	String tweet = post.getTexte();
	    	String tweetCategory="";
	    		
  			tweetCategory = TweetTreater.returnTextCategory(textClassifier, TweetTreater.ClearText(tweet));
  			if(tweetCategory.equals(GlobVar.classToFind)){
  				score += 1;
	        }
		}
		return(score);
	}
	
	

	
	public String toString() {
		return "ModelClassifierInfluencer1";
	}

}
