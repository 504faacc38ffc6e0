package thibault.SNCollect;

import java.util.HashMap;
import java.util.TreeMap;

/**
 * Records of a collect run: at each recorded iteration, the cumulated reward and the number of
 * plays of every arm. At most maxNumberRecords records are kept: past that, each new record takes
 * the place of the last one kept, so the final state is always there.
 */
public class CollectRecorder {

	protected String modelName;
	protected Reward rewardFunction;
	protected long freqRecords;
	protected long maxNumberRecords;
	protected TreeMap<Long, HashMap<String, Double>> sums = new TreeMap<Long, HashMap<String, Double>>();
	protected TreeMap<Long, HashMap<String, Integer>> counts = new TreeMap<Long, HashMap<String, Integer>>();

	public CollectRecorder(String modelName, Reward rewardFunction, long freqRecords, long maxNumberRecords) {
		this.modelName = modelName;
		this.rewardFunction = rewardFunction;
		this.freqRecords = freqRecords;
		this.maxNumberRecords = maxNumberRecords;
	}

	public void record(long nbIt, HashMap<String, Double> sumRewardsPerArm, HashMap<String, Integer> playsPerArm) {
		if (!sums.isEmpty() && !sums.containsKey(nbIt) && sums.size() >= maxNumberRecords) {
			counts.remove(sums.pollLastEntry().getKey());
		}
		sums.put(nbIt, sumRewardsPerArm);
		counts.put(nbIt, playsPerArm);
	}

	public String getModelName() {
		return modelName;
	}

	public Reward getRewardFunction() {
		return rewardFunction;
	}

	public long getFreqRecords() {
		return freqRecords;
	}

	public TreeMap<Long, HashMap<String, Double>> getSums() {
		return sums;
	}
}
