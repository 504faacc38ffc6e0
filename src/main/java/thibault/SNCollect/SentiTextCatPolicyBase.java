/*
 * Uses the same streaming setup and policy menu as the sentiment-only base configuration, for ids
 * 0 to 5, but builds the reward from two classifiers at once. ValModelSentiTextClassifier receives
 * a sentiment classifier and a text-category classifier. sumRewards is the only measure.
 */
package thibault.SNCollect;

import java.util.ArrayList;

class SentiTextCatPolicyBase extends CollectEvalConfigBase {
	
	public String db;
	public int idPolicy;
	public int nbArms;
	public int timeWindow;
	public String sentiment;
	/**
	 * ModelTextClassifier compares this category label exactly against each post's "category"
	 * entry.
	 */
	public String textCat;
	
	SentiTextCatPolicyBase(String db, int idPolicy, 
			int nbArms, 
			int timeWindow,
			String sentiment, String textCat) {
		
		this.db = db;
		this.idPolicy = idPolicy;
		this.nbArms = nbArms;
		this.timeWindow = timeWindow;
		this.sentiment = sentiment;
		this.textCat = textCat;
        pars.put("freqRecords", "100");
        pars.put("freqAffiche", "1000");
        pars.put("maxT", "-1");
        pars.put("nbResultPoints", "10");
	}
	
	public ArrayList<CollectBase> getModels() {
		ArrayList<CollectBase> mods = new ArrayList<CollectBase>();
		// A new streamer and model are built on each getModels call.
		Streamer streamer = new StreamerDataBase(db,"posts_1");
		CollectBase mod = null;
		// Ids 0 to 5 are handled, with no case 6. Any other id leaves mod null, and a list holding
		// null is returned.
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
			// Only case 5 builds a CollectBaseOptStat collector instead of CollectBase.
			mod = new CollectBaseOptStat(streamer,
					pol, nbArms, timeWindow);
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
        ModelSentiClassifier l1 = new ModelSentiClassifier(sentiment);
        // Unlike the sentiment, the category string is used without any mapping.
        ModelTextClassifier l2 = new ModelTextClassifier(textCat);
        Reward reward = new ValModelSentiTextClassifier(l1, l2);
        rewards.add(reward);
        return rewards;
    }
}
