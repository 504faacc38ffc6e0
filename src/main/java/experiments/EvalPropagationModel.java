/*
 * Evaluates propagation models through EvalDiffusion. For each cascade, getHyp wraps the model in
 * a HypPropagation, which runs its inference nbIterations times and keeps each predicted
 * contamination beside the cascade's real infections. main builds the config from command-line
 * arguments, registers two models for 100 iterations each and hands the config to run.
 */
package experiments;

import core.Model;

import sytaVia.IC;
import sytaVia.PropagationModel;
import sytaVia.PropagationStruct;

/**
 * Evaluation des modèles de propagation
 *
 */
public class EvalPropagationModel extends EvalDiffusion {


	public EvalPropagationModel(Model mod, EvalDiffusionConfig evalConfig, int nbIterations, EvalMeasureList mes, String name, String output) {
		super(mod, evalConfig, nbIterations, mes, name, output);
	}

	@Override
	public Hyp getHyp(PropagationStruct pstruct, Model model, int nbIterations) {
		// The cast requires the evaluated model to be a PropagationModel; any other Model fails
		// here with a ClassCastException.
		return new HypPropagation(pstruct, (PropagationModel) model, nbIterations);
	}

	@Override
	public String getDescription() {
		return "EvalSytaVia";
	}


	public static void main(String[] args) {
		String db = args[0];
		String cascades_train = args[1];
		String cascades_test = args[2];
		String users = args[3];

		EvalPropagationModelConfig conf = new EvalPropagationModelConfig(db, cascades_test, users);

		conf.addModel(new IC("sytaVia/ICmodel_step1_ratioInits-1.0_nbMaxInits--1_db-fdms_cascadesCol-cascades_1_start1_nbC-1/usersusers_1_linkThreshold1.0_contaMaxDelay1_addNeg-0.0_unbiased-0.0_l1reg-1_lambdaReg-0.0_globalExtern-0.0_individualExtern-0.0", 100L, 0), 100);
		conf.addModel(new IC("sytaVia/ICmodel_step1_ratioInits-1.0_nbMaxInits--1_db-fdms_cascadesCol-cascades_1_start1_nbC-1/usersusers_1_linkThreshold1.0_contaMaxDelay-1_addNeg-0.0_unbiased-0.0_l1reg-1_lambdaReg-0.0_globalExtern-0.0_individualExtern-0.0", 100L, 0), 100);
		run(conf, args[args.length-1]);
	}

}
