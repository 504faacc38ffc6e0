/*
 * Epsilon-style bandit policy in which each arm keeps a linear model (thetas) over named context
 * features. updateScores ranks arms either at random or by the dot product of the current context
 * and thetas, and never-played arms get maxScore in both cases. updateParameters logs each
 * selected arm's reward with a copy of its context and takes one regularized squared-loss gradient
 * step on that newest observation. Once nbIt passes 5, it also replays randomly drawn past
 * observations for extra steps.
 */
package thibault.SNCollect;

import core.Env;

import java.util.HashMap;

import statistics.Distributions;

class PolicyRelationalEpsilonLinear extends PolicyRelational {
	public double epsilon;
	public double gradStep;
	public double regulCoef;

	public PolicyRelationalEpsilonLinear(double epsilon, double gradStep, double regulCoef) {
		this.epsilon = epsilon;
		this.gradStep = gradStep;
		this.regulCoef = regulCoef;
	}

	@Override
	public void updateScores() {
		Distributions d = new Distributions();
		// The branch depends on nextBoolean(epsilon): when it returns false, every played arm gets
		// a random score instead of its model estimate.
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
						// Each context key needs a theta entry, because the product unboxes the
						// looked-up value.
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
			a.rewardsList.add(a.lastReward);
			a.contextsList.add(new HashMap<>(a.currentContext));
		}

		for (ArmRelational a : lastSelected) {
			int t = a.rewardsList.size() - 1;
			double dotProd = 0.0;
			for (String s : a.contextsList.get(t).keySet()) {
				dotProd += a.contextsList.get(t).get(s) * a.thetas.get(s);
			}
			// This is the squared-loss residual. With context {x: 2}, theta 1 and reward 1, the
			// prediction is 2, so the factor is 1 and the gradient for x is 2.
			double multFactor = dotProd - a.rewardsList.get(t);
			for (String s : a.contextsList.get(t).keySet()) {
				double gradTheta_s = a.contextsList.get(t).get(s) * multFactor;
				// Theta is decayed and then stepped. With gradStep 0.01 and regulCoef 0.1, a theta
				// of 1 with gradient 2 becomes 0.999 - 0.02 = 0.979.
				a.thetas.put(s, (1 - regulCoef * gradStep) * a.thetas.get(s) - gradStep * gradTheta_s);
			}
		}

		int nbEx = 100;
		// extra gradient steps on randomly drawn past observations
		if (nbIt > 5) {
			for (int j = 0; j < nbEx; j++) {
				java.util.Random r = new java.util.Random();
				int i = r.nextInt(arms.size());
				// At least one arm must have recorded rewards, or this redraw never ends.
				while (arms.get(i).rewardsList.size() == 0) {
					i = r.nextInt(arms.size());
				}
				int t = r.nextInt(arms.get(i).rewardsList.size());
				ArmRelational a = arms.get(i);
				double dotProd = 0.0;
				for (String s : a.contextsList.get(t).keySet()) {
					dotProd += a.contextsList.get(t).get(s) * a.thetas.get(s);
				}
				double multFactor = dotProd - a.rewardsList.get(t);
				for (String s : a.contextsList.get(t).keySet()) {
					double gradTheta_s = a.contextsList.get(t).get(s) * multFactor;
					a.thetas.put(s, (1 - regulCoef * gradStep) * a.thetas.get(s) - gradStep * gradTheta_s);
				}
			}
		}
	}

	public double dotProd(ArmRelational a, int t) {
		double dotProd = 0.0;
		for (String s : a.contextsList.get(t).keySet()) {
			dotProd += a.contextsList.get(t).get(s) * a.thetas.get(s);
		}
		return dotProd;
	}

	public double gradTheta_a_s(ArmRelational a, int t, String s) {
		return (dotProd(a, t) - a.rewardsList.get(t)) * a.contextsList.get(t).get(s);
	}

	@Override
	public String toString() {
		return "PolicyRelationalEpsilonLinear_" + epsilon;
	}
}
