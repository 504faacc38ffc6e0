/*
 * Random scores redrawn each step make selectBest's choice independent of past rewards, while
 * updateCounts still tracks plays.
 */
package thibault.simBandit;

import core.Env;

/**
 * Plays arms uniformly at random.
 */
public class RandomPolicy extends Policy {

	@Override
	public void updateScore() {
		for (Arm a : arms) {
			// No MAX_SCORE for unplayed arms, so they get no priority.
			a.score = Env.random();
		}
	}

	@Override
	public void updateArmParameter() {
		updateCounts();
	}

	@Override
	public void select(int nbToSelect) {
		selectBest(nbToSelect);
	}

	@Override
	public void reinitPolicy() {
		reinitCounts();
	}

	@Override
	public String toString() {
		return "RandomPolicy";
	}
}
