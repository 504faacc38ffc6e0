package thibault.SNCollect;

import core.Env;

/*
 * Random choice among the played arms, unplayed arms first.
 */
class Random extends PolicyBase {

	public void updateScores() {
		for (Arm a : arms) {
			a.score = (a.numberPlayed == 0) ? GlobVar.MAX_SCORE : Env.random();
		}
	}

	public String toString() {
		return "Random";
	}

}
