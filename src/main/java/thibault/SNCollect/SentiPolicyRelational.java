/*
 * Experiment setup for relational policies whose arms carry named context features, reading posts
 * from the "posts_1" stream of the database. getModels pairs the chosen epsilon policy, linear or
 * logistic, with a CollectRelational collector that also takes the observation probability.
 * Rewards use the sentiment classifier through ValModelSentiClassifier and are measured by
 * sumRewards.
 */
package thibault.SNCollect;

import java.io.IOException;
import java.util.ArrayList;

class SentiPolicyRelational extends CollectEvalConfigBase {
    public String db;
    public int idPolicy;
    public int nbArms;
    public int timeWindow;
    public int sizeFeaturesInd;
    public int sizeFeaturesCom;
    public int caseContext;
    public String sentiment;
    public double probObservation;

    SentiPolicyRelational (String db, int idPolicy,
                              int nbArms,
                              int timeWindow,
                              String sentiment,
                              double probObservation) {

        this.db = db;
        this.idPolicy = idPolicy;
        this.nbArms = nbArms;
        this.timeWindow = timeWindow;
        this.sentiment = sentiment;
        this.probObservation = probObservation;

        // Run settings are stored as strings in the inherited pars map, with the same values the
        // other sentiment setups use.
        pars.put("freqRecords", "100");
        pars.put("freqAffiche", "1000");
        pars.put("maxT", "-1");
        pars.put("nbResultPoints", "10");
    }


    @Override
    public ArrayList<CollectBase> getModels() {
        ArrayList<CollectBase> mods = new ArrayList<CollectBase>();
        Streamer streamer = new StreamerDataBase(db,"posts_1");
        CollectRelational mod = null;
        // Id 0 picks the linear-model policy and id 1 the logistic one. Any other id returns a
        // list holding null.
        switch (idPolicy) {
            case 0:
            {
                // The arguments are epsilon 0.9, gradient step 0.01 and regularization coefficient
                // 0.1, so each decay step multiplies thetas by 0.999.
                PolicyRelational pol = new PolicyRelationalEpsilonLinear(0.9, 0.01, 0.1);
                try {
                    mod = new CollectRelational(streamer, pol,
                            nbArms, timeWindow, probObservation);
                } catch (ClassNotFoundException | IOException e) {
                    // On either checked exception the trace is printed and mod stays null, rather
                    // than the error propagating.
                    e.printStackTrace();
                }
            }
            break;
            case 1:
            {
                PolicyRelational pol = new PolicyRelationalEpsilonLogistic(0.9, 0.01, 0.1);
                try {
                    mod = new CollectRelational(streamer, pol,
                            nbArms, timeWindow, probObservation);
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
        ModelSentiClassifier l = new ModelSentiClassifier(sentiment);
        Reward reward = new ValModelSentiClassifier(l);
        rewards.add(reward);
        return rewards;
    }
}
