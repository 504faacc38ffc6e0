/*
 * Connects to the Twitter streaming API with OAuth credentials and prints the text of sampled
 * public statuses for about ten seconds. Each of the two credential sets produces a
 * ConfigurationBuilder, an OAuthAuthorization and a TwitterStream. listener1 is attached to the
 * stream of the second set, which then starts the sample endpoint. Statuses arrive on the
 * library's own thread, so main sleeps to keep the process alive while they are printed, then
 * calls cleanUp to shut the stream down.
 */
package thibault.testSt;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import twitter4j.FilterQuery;
import twitter4j.StallWarning;
import twitter4j.Status;
import twitter4j.StatusDeletionNotice;
import twitter4j.StatusListener;
import twitter4j.TwitterStream;
import twitter4j.TwitterStreamFactory;
import twitter4j.auth.OAuthAuthorization;
import twitter4j.conf.ConfigurationBuilder;

public class CrawlerSimple {
	
	

	public static void main(String[] args) throws FileNotFoundException, ClassNotFoundException, IOException {
		
		
		String ConsumerKey = "YOUR_CONSUMER_KEY";
	    String ConsumerSecret = "YOUR_CONSUMER_SECRET";
	    String AccessToken = "YOUR_ACCESS_TOKEN";
	    String AccessTokenSecret = "YOUR_ACCESS_TOKEN_SECRET";
	    ConfigurationBuilder cb;
	    OAuthAuthorization auth;
	    TwitterStream streamBis;
	    cb = new ConfigurationBuilder();
	    // JSON store keeps the raw JSON of each received object available through the library's
	    // object factory, and debug turns on verbose library logging.
	    cb.setJSONStoreEnabled(true);
	    cb.setDebugEnabled(true);
	    cb.setOAuthAccessToken(AccessToken);
	    cb.setOAuthAccessTokenSecret(AccessTokenSecret);
	    cb.setOAuthConsumerKey(ConsumerKey);
	    cb.setOAuthConsumerSecret(ConsumerSecret);
	    // The authorization takes its four OAuth values from the configuration built here.
	    auth = new OAuthAuthorization(cb.build());
	    streamBis = new TwitterStreamFactory().getInstance(auth);
	    FilterQuery query = new FilterQuery();
	
	
    String ConsumerKey1 = "YOUR_CONSUMER_KEY_1";
    String ConsumerSecret1 = "YOUR_CONSUMER_SECRET_1";
    String AccessToken1 = "YOUR_ACCESS_TOKEN_1";
    String AccessTokenSecret1 = "YOUR_ACCESS_TOKEN_SECRET_1";
    ConfigurationBuilder cb1;
    OAuthAuthorization auth1;
    TwitterStream streamBis1;
    cb1 = new ConfigurationBuilder();
    cb1.setJSONStoreEnabled(true);
    cb1.setDebugEnabled(true);
    cb1.setOAuthAccessToken(AccessToken1);
    cb1.setOAuthAccessTokenSecret(AccessTokenSecret1);
    cb1.setOAuthConsumerKey(ConsumerKey1);
    cb1.setOAuthConsumerSecret(ConsumerSecret1);
    auth1 = new OAuthAuthorization(cb1.build());
    streamBis1 = new TwitterStreamFactory().getInstance(auth1);
    FilterQuery query1 = new FilterQuery();
    
	// It is captured by the anonymous listener below, so the variable must stay effectively final;
	// its entries are printed after each status.
	ArrayList<String> listTags = new ArrayList<String>();
   
    StatusListener listener =
	          new StatusListener() {
	            @Override
	            public void onStatus(Status status) {
	            	
	            	System.out.println("Streamer1 " + status.getText());
	            	for(String s:listTags){
	            		System.out.println(s);
	            	}
	            	
	            }

	
	          
	            @Override
	            public void onDeletionNotice( StatusDeletionNotice statusDeletionNotice ) {}

	            @Override
	            public void onTrackLimitationNotice(int numberOfLimitedStatuses) {
	              System.out.println("Got track limitation notice:" +
	                          numberOfLimitedStatuses);
	            }

	            @Override
	            public void onScrubGeo(long userId, long upToStatusId) {
	              System.out.println("Got scrub_geo event userId:" + userId +
	                          " upToStatusId:" + upToStatusId);
	            }

	            @Override
	            public void onStallWarning(StallWarning warning) {
	              System.out.println("Got stall warning:" + warning);
	            }

	            // Stream errors, connection failures included, reach this callback and are only
	            // printed.
	            @Override
	            public void onException(Exception ex) {
	              ex.printStackTrace();
	            }
	          };
	          
	 StatusListener listener1 =
	          new StatusListener() {
	            @Override
	            public void onStatus(Status status) {
	            	System.out.println(status.getText());
	            	if(status.getLang().equals("en")){
	            		
	            	}
	            }

	            @Override
	            public void onDeletionNotice( StatusDeletionNotice statusDeletionNotice ) {}

	            @Override
	            public void onTrackLimitationNotice(int numberOfLimitedStatuses) {
	              System.out.println("Got track limitation notice:" +
	                          numberOfLimitedStatuses);
	            }

	            @Override
	            public void onScrubGeo(long userId, long upToStatusId) {
	              System.out.println("Got scrub_geo event userId:" + userId +
	                          " upToStatusId:" + upToStatusId);
	            }

	            @Override
	            public void onStallWarning(StallWarning warning) {
	              System.out.println("Got stall warning:" + warning);
	            }

	            @Override
	            public void onException(Exception ex) {
	              ex.printStackTrace();
	            }
	          };
	          
	 streamBis1.addListener(listener1);
	 // Starts the random sample stream asynchronously; the call returns at once, and statuses go
	 // to listener1 on the library's thread.
	 streamBis1.sample();
	 
		 try {
			    // The sleep gives the background stream time to deliver statuses; an interrupt
			    // just ends the wait early.
			    Thread.sleep(10000); // Waits for 10 seconds
			} catch(InterruptedException ex) {
			    // Interrupted
			}
		 
	 // Shuts down the stream's connection and threads so that the program can exit.
	 streamBis1.cleanUp();
	 System.out.println("husss");
	}
	


}
