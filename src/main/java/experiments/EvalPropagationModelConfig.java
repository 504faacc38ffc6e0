/*
 * Sets up an evaluation of propagation models. The constructor stores the database, cascade
 * collection and user collection names in the inherited pars map, along with fixed settings for
 * how initial infections are sampled. addModel registers each model with a count. The overridden
 * hooks then give the evaluation framework three things: the registered models, a fixed list of
 * measures, and an EvalPropagationModel for each run.
 */
package experiments;

import core.Model;

import experiments.EvalDiffusion;
import experiments.EvalDiffusionConfig;
import experiments.EvalMeasure;
import experiments.EvalMeasureList;
import experiments.EvalPropagationModel;
import experiments.FMeasure;
import experiments.LogLikelihood;
import experiments.MAP;
import experiments.MeanRank;
import experiments.NbContaminated;
import experiments.PrecisionForRecall;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import sytaVia.PropagationModel;

public class EvalPropagationModelConfig extends EvalDiffusionConfig{

	private String model;
	private int nbDims;
	/**
	 * A LinkedHashMap keeps models in the order they were added, so getModels returns them that
	 * way. Adding the same model again replaces its count.
	 */
	LinkedHashMap<Model,Integer> mods=new LinkedHashMap<>();
	public EvalPropagationModelConfig(String db,String cascades,String users){
		pars.put("db", db);
		pars.put("cascadesCol", cascades);
		pars.put("allUsers", users);
		pars.put("nbMaxInits", "1000");
		pars.put("ratioInits", "0.3");
		pars.put("ignoreDiffInitFinallyLessThan", "0");
	}

	public void addModel(PropagationModel mod,Integer nb){
		mods.put(mod, nb);
	}
	
	@Override
	public LinkedHashMap<Model,Integer> getModels() {
		return mods;
	}

	@Override
	public EvalMeasureList getMeasures() {
		ArrayList<EvalMeasure> ev=new ArrayList<EvalMeasure>();
		ev.add(new NbContaminated());
		
		ev.add(new FMeasure(false,1.0));
		// allUsers is loaded only on first need and before the next four measures, because each of
		// them is built from it. NbContaminated and FMeasure do not take it.
		if(allUsers==null) loadAllUsers();
		
		ev.add(new MAP(allUsers,true));
		ev.add(new MeanRank(allUsers,false));
		ev.add(new LogLikelihood(allUsers));
		ev.add(new PrecisionForRecall(allUsers,10,false));
		EvalMeasureList mes=new EvalMeasureList(ev);
		return mes;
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

}
