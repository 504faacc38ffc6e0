/*
 * Reports the total of all per-key sums the recorder holds at time t. When from is positive, it
 * subtracts the total held at time t - from, or at the nearest recorded earlier time, which gives
 * the gain over that window.
 */
package thibault.SNCollect;

import experiments.Result;

import java.util.HashMap;
import java.util.TreeMap;

class sumRewards extends CollectEvalMeasure{

	long from = 0;

	public sumRewards(long from){
		this.from = from;
	}
	public sumRewards(){
		this(0);
	}

	@Override
	public String getName() {
		return "sumRewards_from=" + from ;

	}

	@Override
	public Result eval(CollectRecorder recorder, long t) {
		TreeMap<Long, HashMap<String, Double>> sums = recorder.getSums();
		HashMap<String, Double> ht = sums.get(t);
		HashMap<String, Double> htold = null;
		double sumold = 0;
		if (from > 0) {
			int n=0;
			 htold = sums.get(t - from);

			// step back until a recorded time is found
			while (htold == null) {
				n += 1;
				// Stepping back stops before the lookup key would drop below zero. For example,
				// with from = 5 and t = 7, keys 2, 1 and 0 are tried. If none is recorded, nothing
				// is subtracted.
				if (from + n > t) {
					break;
				}
				htold = sums.get(t - from - n);
			}
			if (htold != null) {
				for (String v : htold.keySet()) {
					sumold += htold.get(v);
				}
			}
		}

		double sum = 0;
		// A missing entry at t counts as 0, so the result is then minus the older total.
		if (ht != null) {
			for (String v : ht.keySet()) {
				sum += ht.get(v);
			}
		}
		sum = sum -sumold;
		Result res = new Result(getName(), recorder.getRewardFunction().toString()+"_"+t);
		res.addScore(getName(), sum);
		return res;
	}

}
