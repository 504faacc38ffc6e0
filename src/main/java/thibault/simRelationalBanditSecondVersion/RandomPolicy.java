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
	public String toString() {
		return "RandomPolicy";
	}
}
