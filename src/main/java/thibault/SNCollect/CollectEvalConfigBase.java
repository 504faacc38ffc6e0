package thibault.SNCollect;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Configuration of a collect evaluation: the models (collects) to run, the rewards to run each
 * one with, the measures of the records, and the run parameters pars (freqRecords, maxT,
 * nbResultPoints...). CollectEval.run runs it.
 */
public abstract class CollectEvalConfigBase {

	public HashMap<String, String> pars = new HashMap<String, String>();

	public abstract ArrayList<CollectBase> getModels();

	public abstract CollectEvalMeasureList getMeasures();

	public abstract ArrayList<Reward> getRewards() throws Exception;
}
