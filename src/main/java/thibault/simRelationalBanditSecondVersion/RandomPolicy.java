package thibault.simRelationalBanditSecondVersion;

import core.Env;

/**
 * Plays arms uniformly at random.
 */
public class RandomPolicy extends PolicyRelational {

	@Override
	public void updateScore() {
		for (ArmRelational a : arms)
			a.score = Env.random();
	}

	@Override
	public void updateArmParameters() {
		for (ArmRelational a : lastSelected) {
			a.sumRewards += a.lastReward;
			a.numberPlayed++;
		}
		nbIt++;
	}

	@Override
	public String toString() {
		return "RandomPolicy";
	}
}
