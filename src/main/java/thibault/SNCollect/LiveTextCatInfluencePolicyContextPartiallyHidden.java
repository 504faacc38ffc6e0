/*
 * Configures a live run with a partially hidden context policy. For idPolicy 0, getModels builds a
 * LinUCBHiddenLiveXP policy with parameters 1.0 and 0.9 and a GetTimelineUser. It combines them
 * with a user streamer and a context sample streamer, all on compte, in a
 * CollectContextPartiallyHiddenLiveUsersLast sized by the two feature counts. The run is measured
 * by summed rewards from one ValModelClassifierInfluencer1 reward.
 */
package thibault.SNCollect;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Live config estimating the influence of users with a partially hidden
 * context policy
 *
 */
class LiveTextCatInfluencePolicyContextPartiallyHidden extends CollectEvalConfigBase {

	public int idPolicy;
	public int nbArms;
	public int timeWindow;
	public int compte;
	/**
	 * These two sizes are passed unchanged to both the policy and the model constructors.
	 */
	int sizeFeaturesCom;
	int sizeFeaturesInd;

	public LiveTextCatInfluencePolicyContextPartiallyHidden(int idPolicy, int nbArms, int timeWindow, int compte, int sizeFeaturesCom,
			int sizeFeaturesInd) {
		this.idPolicy = idPolicy;
		this.nbArms = nbArms;
		this.timeWindow = timeWindow;

		this.compte = compte;

		this.sizeFeaturesCom = sizeFeaturesCom;
		this.sizeFeaturesInd = sizeFeaturesInd;

		pars.put("freqRecords", "1");
		pars.put("freqAffiche", "1");
		pars.put("maxT", "-1");
		pars.put("nbResultPoints", "10");

	}

	@Override
	public ArrayList<CollectBase> getModels() {
		ArrayList<CollectBase> mods = new ArrayList<CollectBase>();

		Streamer streamerUsers = new StreamerLiveUsers(compte);
		StreamerLiveSampleContext streamerSample = null;

		// If the context streamer cannot be built, the error is rethrown as an unchecked
		// exception.
		try {
			streamerSample = new StreamerLiveSampleContext(compte, timeWindow);
		} catch (ClassNotFoundException | IOException e) {
			throw new RuntimeException(e);
		}

		CollectBase mod = null;

		// Only id 0 is handled; any other id returns a list holding null.
		switch (idPolicy) {
		case 0:
			PolicyContextPartiallyHidden pol = new LinUCBHiddenLiveXP(this.sizeFeaturesCom, this.sizeFeaturesInd, 1.0, 0.9);
			GetTimelineUser g = new GetTimelineUser(compte);

			// If this constructor fails, the stack trace is only printed and mod stays null,
			// unlike the streamer failure above, which is rethrown.
			try {
				mod = new CollectContextPartiallyHiddenLiveUsersLast(streamerUsers, nbArms, timeWindow, streamerSample, g, pol,
						sizeFeaturesCom, sizeFeaturesInd);
			} catch (ClassNotFoundException | IOException e) {
				e.printStackTrace();
			}
			break;
		}

		mods.add(mod);
		return mods;
	}

	@Override
	public CollectEvalMeasureList getMeasures() {
		ArrayList<CollectEvalMeasure> ev = new ArrayList<CollectEvalMeasure>();
		ev.add(new sumRewards());
		CollectEvalMeasureList mes = new CollectEvalMeasureList(ev);
		return mes;
	}

	@Override
	public ArrayList<Reward> getRewards() throws IOException {
		ArrayList<Reward> rewards = new ArrayList<Reward>();
		Reward reward = new ValModelClassifierInfluencer1();
		rewards.add(reward);
		return rewards;
	}

}
