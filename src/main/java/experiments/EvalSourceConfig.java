/*
 * Configures the source-detection evaluation. The constructor fills pars with the database, the
 * cascades, the user list and fixed settings. addModel records each SourceModel with its iteration
 * count, getMeasures supplies the measures, and getEvalInstance supplies the EvalSourceModel that
 * runs each model.
 */
package experiments;

import core.Model;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import sytaVia.SourceModel;

class EvalSourceConfig extends EvalDiffusionConfig {
	
	/**
	 * Insertion order is kept, so models are evaluated in the order they were added; adding an
	 * equal model again only replaces its count.
	 */
	LinkedHashMap<Model,Integer> mods = new LinkedHashMap<Model,Integer>();

	public EvalSourceConfig(String db, String cascades, String users) {
		pars.put("db", db);
		pars.put("cascadesCol", cascades);
		pars.put("allUsers", users);
		pars.put("nbMaxInits", "1");
		pars.put("ratioInits", "1.0");
		pars.put("ignoreDiffInitFinallyLessThan", "1");

		pars.put("fromInfectedDiscard", "true");
		pars.put("discardUsers", "0.5");
		pars.put("discardUsersFixe", "false");
		pars.put("nbCascades", "1000");
	}
	
	/**
	 * Ajoute un modèle à l'expérience
	 * @param mod le modèle
	 * @param nb le nombre d'itérations
	 */
	public void addModel(SourceModel mod, Integer nb) {
		mods.put(mod, nb);
	}

	@Override
	public LinkedHashMap<Model, Integer> getModels() {
		return mods;
	}

	@Override
	public EvalMeasureList getMeasures() {
		ArrayList<EvalMeasure> ev = new ArrayList<EvalMeasure>();
		ev.add(new NbContaminated());
		// Both measures below take allUsers, so it is loaded on first use if still null.
		if (allUsers == null)
			loadAllUsers();
		ev.add(new MeanRank(allUsers,false));
		ev.add(new PrecisionForLevel(allUsers, new int[]{1,5,10,20,50,100,500},false));
		EvalMeasureList mes = new EvalMeasureList(ev);
		return mes;
	}

	@Override
	public EvalDiffusion getEvalInstance(Model mod, EvalDiffusionConfig evalConfig, int nbIterations, EvalMeasureList mes, String name, String output) {
		return new EvalSourceModel((SourceModel) mod, evalConfig, nbIterations, mes, name, output);
	}

	@Override
	public String getEvalType() {
		return "EvalSourceModel";
	}

}
