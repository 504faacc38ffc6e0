package experiments;

import actionsBD.MongoDB;

import core.Model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

import org.bson.Document;

/**
 * Settings of an evaluation: the models with their numbers of iterations, the measures, and in
 * pars the test cascades and how to read them (keys db, cascadesCol, step, ratioInits,
 * nbMaxInits, nbCascades, ignoreDiffInitFinallyLessThan, discardUsers, discardUsersFixe,
 * fromInfectedDiscard; see EvalDiffusion.run) and allUsers, the users collection of db.
 */
public abstract class EvalDiffusionConfig {

	protected HashMap<String, String> pars = new HashMap<String, String>();

	/**
	 * Every possible user; null until loadAllUsers.
	 */
	protected HashSet<String> allUsers;

	/**
	 * Reads the names of the users of collection pars allUsers of database pars db.
	 */
	protected void loadAllUsers() {
		allUsers = new HashSet<String>();
		for (Document d : MongoDB.mongoDB.getCollection(pars.get("db"), pars.get("allUsers")).find())
			allUsers.add(d.getString("name"));
	}

	public abstract LinkedHashMap<Model, Integer> getModels();

	public abstract EvalMeasureList getMeasures();

	public abstract EvalDiffusion getEvalInstance(Model mod, EvalDiffusionConfig evalConfig, int nbIterations, EvalMeasureList mes, String name, String output);

	public abstract String getEvalType();
}
