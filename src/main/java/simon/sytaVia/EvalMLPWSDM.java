/*
 * Configures an evaluation of a single MLPWSDM model, scored only by MAP over the given users. The
 * constructor fixes the database, cascade and sampling parameters and copies the users into
 * allUsers. getModels returns the model with count 1, and each run uses an EvalPropagationModel.
 */
package simon.sytaVia;

import core.Model;

import experiments.EvalDiffusion;
import experiments.EvalDiffusionConfig;
import experiments.EvalMeasure;
import experiments.EvalMeasureList;
import experiments.EvalPropagationModel;
import experiments.MAP;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

class EvalMLPWSDM extends EvalDiffusionConfig {

	private MLPWSDM mlpst;

	public EvalMLPWSDM(MLPWSDM mlpst, String db, String cascades, ArrayList<String> users) {
		this.mlpst = mlpst;

		pars.put("db", db);
		pars.put("cascadesCol", cascades);
		pars.put("step", "1");
		pars.put("nbCascades", "1000");
		// Unlike EvalMLPDiffSumThreshold, the init settings are fixed here and do not depend on
		// the model.
		pars.put("ratioInits", "1.0");
		pars.put("maxInits", "1.0");
		allUsers = new LinkedHashSet<String>(users);
	}

	@Override
	public LinkedHashMap<Model, Integer> getModels() {
		LinkedHashMap<Model, Integer> h = new LinkedHashMap<>();
		h.put(mlpst, 1);
		return h;
	}

	@Override
	public EvalDiffusion getEvalInstance(Model mod, EvalDiffusionConfig evalConfig, int nbIterations,
			EvalMeasureList mes, String name, String output) {
		return new EvalPropagationModel(mod, evalConfig, nbIterations, mes, name, output);
	}

	@Override
	public String getEvalType() {
		return "EvalPropagationModel";
	}
	@Override
	public EvalMeasureList getMeasures() {
		// MAP needs allUsers, which the constructor has already set.
		MAP map = new MAP(this.allUsers, true);
		ArrayList<EvalMeasure> arrayev = new ArrayList<EvalMeasure>(1);
		arrayev.add(map);
		EvalMeasureList ev = new EvalMeasureList(arrayev);
		return ev;
	}
}
