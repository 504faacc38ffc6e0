package thibault.SNCollect;

import cc.mallet.classify.Classifier;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import twitter4j.Status;
import twitter4j.TwitterStream;

/**
 * The sample stream (about 1% of all statuses) of account compte, looking for candidate users:
 * the authors of statuses in GlobVar.langToFind that the text classifier puts in
 * GlobVar.classToFind. Each run streams timeWindow seconds (less if the service closes the
 * stream) and adds their user ids to armNames, which keeps growing.
 */
public class StreamerLiveSample implements Runnable {

	protected int compte;
	protected long timeWindow;
	protected Classifier cl;
	// read by the collects while a stream may still add to it
	public Set<String> armNames = ConcurrentHashMap.newKeySet();

	public StreamerLiveSample(int compte, long timeWindow) throws ClassNotFoundException, IOException {
		this.compte = compte;
		this.timeWindow = timeWindow;
		this.cl = new MalletLoader().loadClassifier(GlobVar.textClassifierLoc);
	}

	@Override
	public void run() {
		StreamerLiveUsers.listen(compte, timeWindow, this::candidate, TwitterStream::sample);
	}

	/**
	 * Starts the sample stream in the background, for good.
	 */
	public void LaunchIndefinitely() {
		StreamerLiveUsers.listen(compte, -1, this::candidate, TwitterStream::sample);
	}

	/**
	 * The candidates found so far.
	 */
	public Iterable<String> getArmNames() {
		return new ArrayList<String>(armNames);
	}

	void candidate(Status s) {
		if (GlobVar.langToFind.equals(s.getLang())
				&& GlobVar.classToFind.equals(TweetTreater.returnTextCategory(cl, TweetTreater.ClearText(s.getText())))) {
			armNames.add(Long.toString(s.getUser().getId()));
		}
	}
}
