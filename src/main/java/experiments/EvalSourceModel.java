/*
 * Evaluates source-detection models. getHyp builds a HypSource, which runs the model on a copy of
 * the cascade with time step 1 removed and takes the real step-1 infections as its reference. Only
 * cascades with exactly one source at step 1 are kept. main registers five models with one
 * iteration each and passes the config to run.
 */
package experiments;

import core.Model;

import java.util.HashMap;

import sytaVia.NaiveLink;
import sytaVia.PropagationStruct;
import sytaVia.SourceModel;
import sytaVia.source.MLPSource2;
import sytaVia.source.MLPSource3;
import sytaVia.source.NaiveSource;

/**
 * Evaluation des modèles de detection de la source
 *
 */
public class EvalSourceModel extends EvalDiffusion {

	public EvalSourceModel(SourceModel mod, EvalDiffusionConfig evalConfig, int nbIterations, EvalMeasureList mes, String name, String output) {
		super(mod, evalConfig, nbIterations, mes, name, output);
	}


	@Override
	public Hyp getHyp(PropagationStruct pstruct, Model model, int nbIterations) {
		// The model is run before the checks below, so inference time is spent even on cascades
		// that are then ignored.
		Hyp h = new HypSource(pstruct, (SourceModel) model, nbIterations);
		HashMap<String, Double> sources = h.getRef().get(1L);
		// Step 1 holds the sources: {u3} passes, while a missing step, an empty map or {u3, u7}
		// prints a message and returns null instead of a Hyp.
		if (sources == null || sources.size() == 0) {
			System.out.println("Ignoring cascade " + pstruct.getCascade().getID() + " : no source");
			return null;
		} else if (sources.size() > 1) {
			System.out.println("Ignoring cascade " + pstruct.getCascade().getID() + " : multiple sources");
			return null;
		}
		return h;
	}

	@Override
	public String getDescription() {
		return "EvalSourceModels";
	}

	public static void main(String[] args) {
		String db = args[0];
		String cascades_train = args[1];
		String cascades_test = args[2];
		String users = args[3];

		// Only the test cascades are passed to the config; the first argument gives the database
		// and the fourth the user list.
		EvalSourceConfig conf = new EvalSourceConfig(db, cascades_test, users);
		conf.addModel(new NaiveSource(new NaiveLink("./sytaVia/naiveLinkModel_step-1_ratioInits-1.0_nbMaxInits-1_db-weibo_cascadesCol-cascades_1_users-users_3_linkThreshold-1.0_timeOriented-true_start1_nbC-1")), 1);
		conf.addModel(new NaiveSource(new NaiveLink("./sytaVia/naiveLinkModel_step-1_ratioInits-1.0_nbMaxInits-1_db-weibo_cascadesCol-cascades_1_users-users_3_linkThreshold-1.0_timeOriented-true_start1_nbC-1"), false), 1);
		conf.addModel(new MLPSource2("/local/asmith/asmith/Propagation/Java/Propagation/sytaVia/MLPSource2_Dims-20_step-1_db-weibo_cascadesCol-cascades_1_start1_nbC-1/addNegsfalse_ratioObserved1.0_barymode_parInf-100000.0_parSup100000.0_gputrue_lambda1.0E-7/last"), 1);
		conf.addModel(new MLPSource2("/local/asmith/asmith/Propagation/Java/Propagation/sytaVia/MLPSource2_Dims-20_step-1_db-weibo_cascadesCol-cascades_1_start1_nbC-1/addNegsfalse_ratioObserved1.0_barymode_parInf-100000.0_parSup100000.0_gputrue_lambda10.0/last"), 1);
		conf.addModel(new MLPSource3("/local/asmith/asmith/Propagation/Java/Propagation/sytaVia/MLPSource3_Dims-20_step-1_db-weibo_cascadesCol-cascades_1_start1_nbC-1/addNegsfalse_ratioObserved1.0_barymode_parInf-100000.0_parSup100000.0_gpufalse_lambda100.0/last"), 1);

		run(conf, args[args.length-1]);
	}

}
