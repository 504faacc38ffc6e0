package thibault.SNCollect;

import core.Env;

import org.apache.commons.math3.random.RandomDataGenerator;
import org.apache.commons.math3.random.Well19937c;

/*
 * Thompson sampling for count rewards: Gamma posterior of shape 1+S and rate 1+n.
 * Unplayed arms first.
 */
class ThompsonPoisson extends PolicyBase {

	RandomDataGenerator generator = new RandomDataGenerator(new Well19937c((long) (Env.random() * Long.MAX_VALUE)));

	public void updateScores() {
		for (Arm a : arms) {
			if (a.numberPlayed == 0) {
				a.score = GlobVar.MAX_SCORE;
			} else {
				a.score = generator.nextGamma(1 + a.sumRewards, 1.0 / (1 + a.numberPlayed));
			}
		}
	}

	public String toString() {
		return "ThompsonPoisson";
	}

}
