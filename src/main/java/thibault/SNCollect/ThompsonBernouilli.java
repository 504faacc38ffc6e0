package thibault.SNCollect;

import core.Env;

import org.apache.commons.math3.random.RandomDataGenerator;
import org.apache.commons.math3.random.Well19937c;

/*
 * Thompson sampling with a Beta(1+S, 1+n-S) posterior; the summed rewards S are counts here,
 * so they are clamped to [0, n]. Unplayed arms first.
 */
class ThompsonBernouilli extends PolicyBase {

	RandomDataGenerator generator = new RandomDataGenerator(new Well19937c((long) (Env.random() * Long.MAX_VALUE)));

	public void updateScores() {
		for (Arm a : arms) {
			if (a.numberPlayed == 0) {
				a.score = GlobVar.MAX_SCORE;
			} else {
				double s = Math.max(0, Math.min(a.sumRewards, a.numberPlayed));
				a.score = generator.nextBeta(1 + s, 1 + a.numberPlayed - s);
			}
		}
	}

	public String toString() {
		return "ThompsonBernouilli";
	}

}
