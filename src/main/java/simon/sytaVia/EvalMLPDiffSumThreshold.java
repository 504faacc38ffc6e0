/*
 * Configures an evaluation of a single MLPDiffSumThreshold model. The constructor keeps the model,
 * fills pars with database, cascade and sampling settings, and copies the user list into allUsers.
 * getModels wraps the model with count 1, the only measure is MAP, and each run uses an
 * EvalPropagationModel.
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

class EvalMLPDiffSumThreshold extends EvalDiffusionConfig{
	
	private MLPDiffSumThreshold mlpst;
	
	public EvalMLPDiffSumThreshold(MLPDiffSumThreshold mlpst,String db,String cascades,ArrayList<String> users) {
		this.mlpst=mlpst;
		
		pars.put("db", db);
		pars.put("cascadesCol", cascades);
		pars.put("step", "1");
		pars.put("nbCascades", "1000");
		// The init ratio depends on the model: 0.3 when getNoIterModeInfer() is true, otherwise
		// -1.0.
		pars.put("ratioInits", mlpst.getNoIterModeInfer()?"0.3":"-1.0");
		// Duplicate users are dropped and the first-seen order is kept. This must be set before
		// getMeasures, because MAP is built from it.
		allUsers =  new LinkedHashSet<String>(users);
	}
	@Override
	public LinkedHashMap<Model, Integer> getModels() {
		LinkedHashMap<Model,Integer> h=new LinkedHashMap<>();
		h.put(mlpst, 1);
		return h;
	}
	@Override
	public EvalMeasureList getMeasures() {
		MAP map=new MAP(this.allUsers,true);
		ArrayList<EvalMeasure> arrayev=new ArrayList<EvalMeasure>(1);
		arrayev.add(map);
		EvalMeasureList ev=new EvalMeasureList(arrayev);
		return ev;
	}
	@Override
	public EvalDiffusion getEvalInstance(Model mod, EvalDiffusionConfig evalConfig, int nbIterations, EvalMeasureList mes,
			String name, String output) {
		return new EvalPropagationModel(mod, evalConfig, nbIterations, mes, name, output);
	}
	@Override
	public String getEvalType() {
		return "EvalPropagationModel";
	}
}
