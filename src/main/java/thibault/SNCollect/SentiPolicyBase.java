/*
 * Experiment setup that streams posts from the "posts_1" source of the given database and picks
 * one arm-selection policy by numeric id. Rewards come from a ModelSentiClassifier for the chosen
 * sentiment, wrapped in ValModelSentiClassifier. The only measure is sumRewards.
 */
package thibault.SNCollect;

import java.util.ArrayList;

class SentiPolicyBase extends CollectEvalConfigBase {
	
	public String db;
	public int idPolicy;
	public int nbArms;
	public int timeWindow;
	public String sentiment;
	
	SentiPolicyBase(String db, int idPolicy, 
			int nbArms, 
			int timeWindow,
			String sentiment) {
		
		this.db = db;
		this.idPolicy = idPolicy;
		this.nbArms = nbArms;
		this.timeWindow = timeWindow;
		this.sentiment = sentiment;
        pars.put("freqRecords", "100");
        pars.put("freqAffiche", "1000");
        pars.put("maxT", "-1");
        pars.put("nbResultPoints", "10");
	}
	
	public ArrayList<CollectBase> getModels() {
		ArrayList<CollectBase> mods = new ArrayList<CollectBase>();
		// A new streamer and model are built on every call, so each call returns fresh objects.
		Streamer streamer = new StreamerDataBase(db,"posts_1");
		CollectBase mod = null;
		// Ids 0 to 6 are handled. Any other id leaves mod null, and that null is still added to
		// the returned list.
		switch (idPolicy) {
		case 0: 
		{
			PolicyBase pol = new thibault.SNCollect.Random();
			mod = new CollectBase(streamer, pol, 
					nbArms, timeWindow);
		}
		break;
		case 1:
			{
				PolicyBase pol = new CUCB();
				mod = new CollectBase(streamer, pol, nbArms, timeWindow);
			}
			break;
		case 2:
		{
			PolicyBase pol = new CUCBV();
			mod = new CollectBase(streamer, pol, nbArms, timeWindow);
		}
		break;
		case 3:
		{
			PolicyBase pol = new ThompsonBernouilli();
			mod = new CollectBase(streamer, pol, nbArms, timeWindow);
		}
		break;
		case 4:
		{
			PolicyBase pol = new ThompsonPoisson();
			mod = new CollectBase(streamer, pol, nbArms,timeWindow);
		}
		break;
		case 5:
		{
			PolicyBase pol = new OptimalStationnaire();
			// Only case 5 uses CollectBaseOptStat rather than CollectBase.
			mod = new CollectBaseOptStat(streamer,
					pol, nbArms, timeWindow);
		}
		break;
		case 6:
		{
			PolicyBase pol = new CUCBDelta();
			mod = new CollectBase(streamer, pol, nbArms, timeWindow);
		}
		break;
		}
		mods.add(mod);
		return mods;
	}

	@Override
	public CollectEvalMeasureList getMeasures() {
        ArrayList<CollectEvalMeasure> ev = new ArrayList<>();
        ev.add(new sumRewards());
        CollectEvalMeasureList mes = new CollectEvalMeasureList(ev);
        return mes;
    }

	@Override
	public ArrayList<Reward> getRewards() throws Exception {
        ArrayList<Reward> rewards = new ArrayList<>();
        // The classifier's constructor maps "positive" or "negative" to the stored label.
        ModelSentiClassifier l = new ModelSentiClassifier(sentiment);
        Reward reward = new ValModelSentiClassifier(l);
        rewards.add(reward);
        return rewards;
    }
}
