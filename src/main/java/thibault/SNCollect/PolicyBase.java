package thibault.SNCollect;

import core.Env;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Base of the policies over plain arms: updateScores gives each arm its score, select keeps the
 * best ones, updateParameters adds the last rewards of the selected arms to their counters.
 */
public abstract class PolicyBase {

	public ArrayList<Arm> arms = new ArrayList<Arm>();
	public HashSet<Arm> lastSelected = new HashSet<Arm>();
	// names of the optimal arms to play (filled by CollectBaseOptStat for the oracle)
	public HashSet<String> NameOtpArmToPlay = new HashSet<String>();
	// iteration, from 1 (log(nbIt) in the bounds)
	public int nbIt = 1;

	public PolicyBase() {
	}

	public abstract void updateScores();

	/**
	 * The nbToSelect arms of best score into a new set, ties broken at random.
	 */
	public void select(int nbToSelect) {
		lastSelected = best(arms, nbToSelect);
	}

	static <A extends Arm> HashSet<A> best(List<A> arms, int nbToSelect) {
		ArrayList<A> l = new ArrayList<A>(arms);
		Collections.shuffle(l, new java.util.Random((long) (Env.random() * Long.MAX_VALUE)));
		l.sort((a, b) -> Double.compare(b.score, a.score));
		return new HashSet<A>(l.subList(0, Math.min(nbToSelect, l.size())));
	}

	public void updateParameters() {
		for (Arm a : lastSelected) {
			a.numberPlayed++;
			a.sumRewards += a.lastReward;
			a.sumProdRewards += a.lastReward * a.lastReward;
			a.numberPlayedDisc += 1;
			a.sumRewardsDisc += a.lastReward;
		}
		nbIt++;
	}

	public void reinitPolicy() {
		arms = new ArrayList<Arm>();
		lastSelected = new HashSet<Arm>();
		nbIt = 1;
	}
}
