package thibault.SNCollect;

import experiments.Result;

import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.util.ArrayList;

/**
 * Runs a collect evaluation configuration: each of its models with each of its rewards, through
 * a CollectRecorder, then its measures at nbResultPoints of the recorded iterations (the last
 * one included), written to the output file.
 * Arguments: output ConfigClass arguments-of-its-constructor
 * (e.g. out.txt SentiPolicyBase sncollect 1 2 60 positive).
 */
public class CollectEval {

	public static void run(CollectEvalConfigBase conf, String output) throws Exception {
		long freqRecords = Long.parseLong(conf.pars.get("freqRecords"));
		long maxT = Long.parseLong(conf.pars.get("maxT"));
		int nbResultPoints = Integer.parseInt(conf.pars.get("nbResultPoints"));
		CollectEvalMeasureList measures = conf.getMeasures();
		ArrayList<Reward> rewards = conf.getRewards();
		try (PrintWriter out = new PrintWriter(output)) {
			for (CollectBase model : conf.getModels()) {
				// an unhandled idPolicy, or a model that failed to build, leaves a null
				if (model == null) {
					System.out.println("No model for this configuration");
					continue;
				}
				model.maxIt = maxT;
				for (Reward reward : rewards) {
					CollectRecorder recorder = new CollectRecorder(model.toString(), reward, freqRecords, 1000);
					model.run(recorder);
					Long[] times = recorder.getSums().keySet().toArray(new Long[0]);
					int n = Math.min(nbResultPoints, times.length);
					for (int i = 1; i <= n; i++) {
						Result res = measures.eval(recorder, times[(int) ((long) i * (times.length - 1) / n)]);
						out.println(res);
					}
				}
			}
		}
	}

	public static void main(String[] args) throws Exception {
		Class<?> c = Class.forName(CollectEval.class.getPackage().getName() + "." + args[1]);
		for (Constructor<?> cons : c.getDeclaredConstructors()) {
			Class<?>[] types = cons.getParameterTypes();
			if (types.length == args.length - 2) {
				Object[] values = new Object[types.length];
				for (int i = 0; i < types.length; i++) {
					String a = args[i + 2];
					values[i] = (types[i] == int.class) ? Integer.valueOf(a) : (types[i] == double.class) ? Double.valueOf(a) : a;
				}
				run((CollectEvalConfigBase) cons.newInstance(values), args[0]);
				return;
			}
		}
		System.out.println("No constructor of " + args[1] + " with " + (args.length - 2) + " arguments");
	}
}
