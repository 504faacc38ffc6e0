/*
 * Combines several measures into one. getName joins their names with tabs, and eval runs each
 * measure in list order on the same recorder and time t, adding each sub-result into one Result
 * labelled with the model and reward names.
 */
package thibault.SNCollect;

import experiments.Result;

import java.util.ArrayList;

/**
 * 
 * Classe de Measure : donne pour chaque itération et croisement pour un t fixé, une liste de mesures
 *
 */
public class CollectEvalMeasureList extends CollectEvalMeasure {
	
	protected ArrayList<CollectEvalMeasure> mes;
	
	public CollectEvalMeasureList(ArrayList<CollectEvalMeasure> mes){
		this.mes = mes;
	}

	@Override
	public String getName() {
		String s = " List of Measures : ";
		for (CollectEvalMeasure m : this.mes){
			s += m.getName()+" \t ";
		}
		return s;
	}

	@Override
	public Result eval(CollectRecorder recorder, long t) {
		// The label is the reward's text plus a suffix such as "_t=10" when t is 10, so results
		// for different t stay apart.
		Result res = new Result(recorder.getModelName(), recorder.getRewardFunction().toString() + "_t=" + t);
		for (CollectEvalMeasure m : this.mes){
			if (verbose >= 2){
				System.out.println("Evaluation par " + m.getName());
			}
			Result r = m.eval(recorder, t);
			if (verbose >= 1){
				System.out.println(r);
			}
			res.add(r);
		}
		return res;
	}
	

}
