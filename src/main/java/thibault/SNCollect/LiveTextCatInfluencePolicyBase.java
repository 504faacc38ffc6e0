/*
 * Configures one live collection run. getModels builds a user streamer and a sample streamer on
 * compte and wraps them in a CollectBaseLiveUsers driven by the policy chosen by idPolicy. The run
 * is measured by summed rewards from a single ValModelClassifierInfluencer1 reward.
 */
package thibault.SNCollect;

import java.io.IOException;
import java.util.ArrayList;

class LiveTextCatInfluencePolicyBase extends CollectEvalConfigBase {

	public int idPolicy;
	public int nbArms;
	public int timeWindow;
	public int compte;

	public LiveTextCatInfluencePolicyBase(int idPolicy, int nbArms, int timeWindow, int compte) {
		this.idPolicy = idPolicy;
		this.nbArms = nbArms;
		this.timeWindow = timeWindow;

		this.compte = compte;

		// The run settings are stored as strings in the inherited pars map.
		pars.put("freqRecords", "1");
		pars.put("freqAffiche", "1");
		pars.put("maxT", "-1");
		pars.put("nbResultPoints", "10");

	}


	@Override
	public ArrayList<CollectBase> getModels() {
		ArrayList<CollectBase> mods = new ArrayList<CollectBase>();

		Streamer streamerUsers = new StreamerLiveUsers(compte);
		StreamerLiveSample streamerSample = null;

		// If this fails, the error is raised here rather than passing a null streamerSample on to the
		// model.
		try {
			streamerSample = new StreamerLiveSample(compte, timeWindow);
		} catch (ClassNotFoundException | IOException e) {
			throw new RuntimeException(e);
		}

		CollectBase mod = null;

		// Only ids 0 (Random) and 1 (CUCBV) build a model; any other id leaves mod null.
		switch (idPolicy) {
		case 0:
			PolicyBase pol = new Random();
			mod = new CollectBaseLiveUsers(streamerUsers, pol, nbArms, timeWindow, streamerSample);

			break;
		case 1:
			pol = new CUCBV();
			mod = new CollectBaseLiveUsers(streamerUsers, pol, nbArms, timeWindow, streamerSample);

			break;

		}


		// The returned list always has exactly one entry, which may be null.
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
