package thibault.SNCollect;

/**
 * The hybrid LinUCB of the live collects: the sample stream brings far more new users than can be
 * played, so unplayed arms are not played first; every arm is scored by its bound, an unplayed
 * one on the context seen in the sample.
 */
class LinUCBHiddenLiveXP extends LinUCBHiddenHybrid {

	public LinUCBHiddenLiveXP(int sizeFeaturesCom, int sizeFeaturesInd, double regParam, double delta) {
		super(sizeFeaturesCom, sizeFeaturesInd, regParam, delta);
		unplayedFirst = false;
	}

	@Override
	public String toString() {
		return "LinUCBHiddenLiveXP";
	}
}
