package sytaVia;

import java.util.ArrayList;
import java.util.HashMap;

import mlp.MLPModel;

/**
 * A propagation model learned as an MLPModel from training cascades. prepareLearning takes the
 * cascades and users of a loader; subclasses build their points and network from them.
 */
public abstract class MLP extends MLPModel implements PropagationModel {
	private static final long serialVersionUID = 1L;

	/** Training cascades by cascade id. */
	protected HashMap<Integer, PropagationStruct> train_cascades;
	/** Training users with their content profile (term id to weight). */
	protected HashMap<String, HashMap<Integer, Float>> train_users;
	protected ArrayList<String> users;
	protected ArrayList<Integer> cascades_ids;

	public MLP(String model_file) {
		this.model_file = model_file;
	}

	public String getModelFile() {
		return model_file;
	}

	public abstract String getName();

	public void prepareLearning(PropagationStructLoader ploader) {
		train_cascades = ploader.getCascades();
		train_users = ploader.getUsers_profiles();
		users = new ArrayList<String>(train_users.keySet());
		cascades_ids = new ArrayList<Integer>(train_cascades.keySet());
	}
}
