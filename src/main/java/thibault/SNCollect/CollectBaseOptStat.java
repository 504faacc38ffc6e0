package thibault.SNCollect;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Collect of the oracle (OptimalStationnaire): a first pass plays every arm (BestArmFinder) to
 * get each one's total reward, the nbArms best ones in hindsight become the arms to play, then
 * the stream is replayed with the oracle and recorded.
 */
public class CollectBaseOptStat extends CollectBase {

	public CollectBaseOptStat(Streamer streamer, PolicyBase selectPolicy, int nbArms, long t) {
		super(streamer, selectPolicy, nbArms, t);
	}

	@Override
	public void run(CollectRecorder record) {
		PolicyBase oracle = policy;
		policy = new BestArmFinder();
		super.run(new CollectRecorder(toString(), record.getRewardFunction(), 0, 1));
		ArrayList<Arm> ranked = new ArrayList<Arm>(policy.arms);
		ranked.sort((a, b) -> Double.compare(b.sumRewards, a.sumRewards));
		oracle.NameOtpArmToPlay = new HashSet<String>();
		for (int i = 0; i < Math.min(nbArms, ranked.size()); i++) {
			oracle.NameOtpArmToPlay.add(ranked.get(i).getName());
		}
		policy = oracle;
		super.run(record);
	}
}
