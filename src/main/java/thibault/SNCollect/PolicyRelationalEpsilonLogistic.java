/*
 * Ranks arms the same epsilon-style way as the linear variant, but fits each arm's thetas by
 * logistic regression. updateParameters turns each selected arm's reward into a label and stores
 * it with a context copy. It then sweeps every stored observation of every arm, taking one
 * regularized gradient step for each. Scores stay raw dot products, which rank arms in the same
 * order as their sigmoid probabilities.
 */
package thibault.SNCollect;

import core.Env;

import java.util.HashMap;

import statistics.Distributions;

class PolicyRelationalEpsilonLogistic extends PolicyRelational {
    public double epsilon;
    public double gradStep;
    public double regulCoef;

    public PolicyRelationalEpsilonLogistic(double epsilon, double gradStep, double regulCoef) {
        this.epsilon = epsilon;
        this.gradStep = gradStep;
        this.regulCoef = regulCoef;
    }

    @Override
    public void updateScores() {
        Distributions d = new Distributions();
        boolean isExploitation = d.nextBoolean(epsilon);
        if (!isExploitation) {
            for (ArmRelational a : arms) {
                if (a.numberPlayed == 0) {
                    a.score = maxScore;
                }
                else {
                    a.score = Env.random();
                }
            }
        }
        else {
            for (ArmRelational a : arms) {
                if (a.numberPlayed == 0) {
                    a.score = maxScore;
                }
                else {
                    a.score = 0.0;
                    for (String s : a.currentContext.keySet()) {
                        a.score += a.currentContext.get(s) * a.thetas.get(s);
                    }
                }
            }
        }
    }

    @Override
    public void updateParameters() {
        for (ArmRelational a : lastSelected) {
            a.sumRewards += a.lastReward;
            a.numberPlayed++;
            // rewards stored as -1/+1 labels for the logistic loss
            a.rewardsList.add(2 * a.lastReward - 1);
            a.contextsList.add(new HashMap<>(a.currentContext));
        }

        // Unlike the linear variant, this refits all arms over their whole history on every call,
        // so the cost grows with the total number of observations.
        for (ArmRelational a : arms) {
            for (int t = 0; t < a.rewardsList.size(); t++) {
                double dotProd = 0.0;
                for (String s : a.contextsList.get(t).keySet()) {
                    dotProd += a.contextsList.get(t).get(s) * a.thetas.get(s);
                }
                // The logistic-loss factor is -y/(1+exp(y*z)). With y = 1 and z = 0 it is -0.5, so
                // after decay, theta for feature x rises by gradStep*0.5*x.
                double multFactor = -a.rewardsList.get(t) / (1 + Math.exp(a.rewardsList.get(t) * dotProd));
                for (String s : a.contextsList.get(t).keySet()) {
                    double gradTheta_s = a.contextsList.get(t).get(s) * multFactor;
                    a.thetas.put(s, (1 - regulCoef * gradStep) * a.thetas.get(s) - gradStep * gradTheta_s);
                }
            }
        }
    }

    @Override
    public String toString() {
        return "PolicyRelationalEpsilonLogistic_" + epsilon;
    }
}
