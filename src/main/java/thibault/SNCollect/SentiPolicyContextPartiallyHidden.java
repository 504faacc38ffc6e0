/*
 * Experiment setup for policies that see arm contexts only in part, reading posts from the
 * "posts_1" stream of the given database. getModels wraps the chosen LinUCB-style policy in a
 * CollectContextPartiallyHidden collector, configured with the common and individual feature sizes
 * and the observation probability. Rewards come from the sentiment classifier wrapped in
 * ValModelSentiClassifier and are measured by sumRewards.
 */
package thibault.SNCollect;

import java.io.IOException;
import java.util.ArrayList;

class SentiPolicyContextPartiallyHidden extends CollectEvalConfigBase {
    public String db;
    public int idPolicy;
    public int nbArms;
    public int timeWindow;
    public int sizeFeaturesInd;
    public int sizeFeaturesCom;
    public int caseContext;
    public String sentiment;
    /**
     * Passed unchanged to the collector as its observation probability.
     */
    public double probObservation;

    SentiPolicyContextPartiallyHidden (String db, int idPolicy,
                              int nbArms,
                              int timeWindow,
                              String sentiment,
                              int sizeFeaturesCom,
                              int sizeFeaturesInd,
                              double probObservation) {

        this.db = db;
        this.idPolicy = idPolicy;
        this.nbArms = nbArms;
        this.timeWindow = timeWindow;
        this.sizeFeaturesCom = sizeFeaturesCom;
        this.sizeFeaturesInd = sizeFeaturesInd;
        this.sentiment = sentiment;
        this.probObservation = probObservation;

        // Run settings are stored as strings in the inherited pars map, with the same values as
        // the other sentiment setups in this package.
        pars.put("freqRecords", "100");
        pars.put("freqAffiche", "1000");
        pars.put("maxT", "-1");
        pars.put("nbResultPoints", "10");
    }

    public ArrayList<CollectBase> getModels() {
        ArrayList<CollectBase> mods = new ArrayList<>();
        Streamer streamer = new StreamerDataBase(db, "posts_1");
        CollectContextPartiallyHidden mod = null;
        // Only ids 0, 1 and 7 are handled. Any other id leaves mod null, and the returned list
        // holds that null.
        switch (idPolicy) {
            case 0:
            {
                // Each policy receives the two feature sizes and the same constants, 1.0 and 0.9.
                PolicyContextPartiallyHidden pol = new LinUCBHidden(sizeFeaturesCom, sizeFeaturesInd,
                        1.0, 0.9);
                // If the collector constructor throws ClassNotFoundException or IOException, the
                // trace is printed and mod stays null. The caller then gets a null entry instead
                // of an exception.
                try {
                    mod = new CollectContextPartiallyHidden(streamer, nbArms, timeWindow, pol,
                            sizeFeaturesCom, sizeFeaturesInd, probObservation);
                } catch (ClassNotFoundException | IOException e) {
	                e.printStackTrace();
                }
            }
            break;
            case 1:
            {
                PolicyContextPartiallyHidden pol = new LinUCBHiddenHybrid(sizeFeaturesCom, sizeFeaturesInd,
                        1.0, 0.9);
                try {
                    mod = new CollectContextPartiallyHidden(streamer, nbArms, timeWindow, pol,
                            sizeFeaturesCom, sizeFeaturesInd, probObservation);
                } catch (ClassNotFoundException | IOException e) {
	                e.printStackTrace();
                }
            }
            break;
            case 7:
            {
                // Id 7 selects LinUCBHiddenHybridOnEmpiricalMeans, while ids 2 to 6 fall through
                // to the null result.
                PolicyContextPartiallyHidden pol = new LinUCBHiddenHybridOnEmpiricalMeans(sizeFeaturesCom, sizeFeaturesInd,
                        1.0, 0.9);
                try {
                    mod = new CollectContextPartiallyHidden(streamer, nbArms, timeWindow, pol,
                            sizeFeaturesCom, sizeFeaturesInd, probObservation);
                } catch (ClassNotFoundException | IOException e) {
	                e.printStackTrace();
                }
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
        // ModelSentiClassifier converts the sentiment string to its "1" or "0" label.
        ModelSentiClassifier l = new ModelSentiClassifier(sentiment);
        Reward reward = new ValModelSentiClassifier(l);
        rewards.add(reward);
        return rewards;
    }
}
