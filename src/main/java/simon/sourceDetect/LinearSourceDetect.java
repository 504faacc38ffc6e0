/*
 * Trains and applies a small neural network that scores which user started a cascade. The network
 * takes a row marking the users infected after the source and outputs one score per user. `learn`
 * sizes the network from the global user registry, unless a model was loaded, and hands this
 * object to a gradient-descent optimizer. That optimizer uses `forward` to sample a labelled batch
 * and `backward` to back-propagate it. `detect` encodes one observed set the same way and keeps
 * the scores of users already seen as sources. Every matrix column is the user's position in
 * `usersId`, and `save`/`load` persist that list with the weights.
 */
package simon.sourceDetect;

import core.Structure;
import core.User;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import mlp.CPULinear;
import mlp.CPUMatrix;
import mlp.CPUParams;
import mlp.CPUSquareLoss;
import mlp.CPUTanh;
import mlp.DescentDirection;
import mlp.LineSearch;
import mlp.MLPModel;
import mlp.Matrix;
import mlp.Optimizer;
import mlp.Parameter;
import mlp.Parameters;
import mlp.SequentialModule;
import mlp.Tensor;

import sytaVia.PropagationStruct;
import sytaVia.PropagationStructLoader;

public class LinearSourceDetect extends MLPModel implements
		SourceDetectInterface {

	/**
	 * `nbUsers` is the width of both the input and the output layer, so it must be set before
	 * `construct` runs.
	 */
	private int nbUsers, nbDims;
	private double logK, logA, logL;
	float initLine = 8e-5f;
	float decFact = (float) 1.;
	/**
	 * Holds the batch built by the last `forward`, so that `backward` propagates the same input.
	 */
	CPUMatrix lastIn;
	private CPUSquareLoss crit;
	private HashMap<Integer, PropagationStruct> trainCascades;
	/**
	 * A user's position in this list is its column in every input, label and output matrix, and
	 * `getUserId` extends the list.
	 */
	ArrayList<String> usersId;
	private int batchSize = 50;
	private CPUTanh predOutput;
	/**
	 * `detect` reports scores only for users in this set, which `forward` fills with sampled
	 * sources and `setAllreadySeen` replaces.
	 */
	HashSet<String> allreadySeenAsSources;

	public LinearSourceDetect(int nbDims, String modelfile) {
		super();
		model_file = modelfile;
		this.nbDims = nbDims;
		usersId = new ArrayList<String>();
		allreadySeenAsSources = new HashSet<String>();
	}

	/**
	 * The square loss is the last module of the chain, so any `global.forward` needs labels set on
	 * `crit` beforehand.
	 */
	public void construct() {
		CPULinear lin1 = new CPULinear(nbUsers, nbDims);
		params.allocateNewParamsFor(lin1);
		CPUTanh log1 = new CPUTanh(nbDims);

		CPULinear lin2 = new CPULinear(nbDims, nbUsers);
		params.allocateNewParamsFor(lin2, 0);
		predOutput = new CPUTanh(nbUsers);
		global = new SequentialModule();
		global.addModule(lin1);
		global.addModule(log1);
		global.addModule(lin2);
		global.addModule(predOutput);

		crit = new CPUSquareLoss(nbUsers);

		global.addModule(crit);
	}

	@Override
	public void detect(Structure s) {
		// One row with a 1 in the column of each observed user and 0 elsewhere.
		CPUMatrix in = new CPUMatrix(1, nbUsers, 0);
		SourceDetectStructure sds = (SourceDetectStructure) s;

		for (String u : sds.getObsTimes().keySet()) {
			in.setValue(0, getUserId(u), 1);
		}
		// The loss module needs labels before the forward pass, and the input is passed because
		// only `predOutput`'s activations are read.
		crit.setLabels(new Tensor(in));
		global.forward((new Tensor(in)));
		Tensor t = predOutput.getOutput();
		HashMap<String, Double> scores = new HashMap<String, Double>();
		// Both bounds apply because `usersId` can be shorter than `nbUsers`, or longer after
		// `getUserId` adds unseen users.
		for (int i = 0; i < nbUsers && i < usersId.size(); i++) {
			// Users never seen as a source get no entry at all, so a measure like `MeanRank` ranks
			// such a true source past the last entry.
			if (allreadySeenAsSources.contains(usersId.get(i)))
				scores.put(usersId.get(i), (double) t.getMatrix(0).getValue(0,
						i));
		}

		sds.setSourcesScores(scores);
	}

	/**
	 * The argument is copied, so later changes to `seen` do not reach this model.
	 */
	public void setAllreadySeen(Set<String> seen) {
		allreadySeenAsSources = new HashSet<String>();
		allreadySeenAsSources.addAll(seen);
	}

	public void learn(PropagationStructLoader ploader, long maxiter) {
		this.trainCascades = ploader.getCascades();
		// A loaded model keeps the network size it was built with.
		if (!loaded) {
			// `Math.max` keeps an already larger `nbUsers` rather than shrinking the network to
			// the registry size.
			nbUsers = Math.max(nbUsers, User.users.size());
			construct();
		}

		Optimizer opt;
		opt = Optimizer.getDescent(DescentDirection.getGradientDirection(),
				LineSearch.getFactorLine(initLine, decFact));

		opt.optimize(this, 0, maxiter, 10, false);
	}

	@Override
	public Set<String> getObsUsers() {
		return null;
	}

	@Override
	public Set<String> getHidUsers() {
		return null;
	}

	@Override
	public String getmodelfile() {
		return null;
	}

	@Override
	public void load() throws IOException {
		// A first pass counts the lines, because the barycentric format derives `nbUsers` from
		// that count.
		File file = new File(model_file);
		BufferedReader f = new BufferedReader(new FileReader(file));
		int nblines = 0;
		while (f.readLine() != null) {
			nblines++;
		}
		f.close();
		f = new BufferedReader(new FileReader(file));
		try {

		// The format is chosen only by whether the file name contains "barymodel".
		if (!model_file.contains("barymodel")) {
			String s;
			s = f.readLine();
			// `substring(8)` skips "nbUsers=" and `substring(7)` skips "nbDims=", the prefixes
			// `save` writes.
			nbUsers = Integer.parseInt(s.substring(8));
			s = f.readLine();
			nbDims = Integer.parseInt(s.substring(7));
			// Building the network first allocates the parameter list that the values below fill.
			construct();
			ArrayList<Parameter> pars = params.getParams();
			int i = 0;
			// Lines up to "/USERS" are user ids in column order; if the marker is absent, `s`
			// becomes null and `contains` throws.
			for (s = f.readLine(); !s.contains("/USERS"); s = f.readLine()) {
				usersId.add(s);
			}
			// Values are assigned in the order of `params.getParams()`, the same order `save`
			// writes them, stopping at end of file or a blank line.
			for (s = f.readLine(); s != null && !s.isEmpty(); s = f.readLine()) {

				pars.get(i).setVal(Float.parseFloat(s));
				i++;
			}
			loaded = true;
			return;
		}

		// Barycentric model: header lines, then one line per user with its
		// input and output weights
		boolean header = true;
		String s;
		int i = 0;
		// `i` counts every line read, including the two skipped after "usersSelect"; the first
		// line matching no header prefix ends the loop and stays in `s` as the first user line.
		do {
			i++;
			s = f.readLine();
			if (s.startsWith("dualPoint")) {
				continue;
			}
			if (s.startsWith("nbDims")) {
				nbDims = Integer.parseInt(s.substring(7));
				continue;
			}
			if (s.startsWith("usersSelect")) {
				s = f.readLine();
				s = f.readLine();
				i++;
				i++;
				continue;
			}
			header = false;
		} while (header);

		// For 3 header lines and 5 user lines, `nblines` is 8 and the loop ends with `i` = 4,
		// which counts the first user line, so `nbUsers` = 8 - 4 + 1 = 5.
		nbUsers = nblines - i + 1;

		construct();
		// The list is reset so that users get columns in the order of their lines.
		usersId = new ArrayList<String>();
		Parameters thispars = params;
		for (; s != null && !s.isEmpty(); s = f.readLine()) {
			String[] t = s.split("\t");
			String u = t[0];
			int idu = getUserId(u);
			System.out.println("loading user " + u);
			CPUParams p = new CPUParams(1, nbDims);
			for (int j = 0; j < nbDims; j++) {
				float d = Float.parseFloat(t[j + 1]);
				// With `nbDims` = 30, each line holds the name, 30 first-layer weights and 30
				// second-layer weights; the second block's indices are offset by `nbUsers*nbDims`,
				// the size of the first layer's parameters.
				thispars.get(Matrix.IDX2C(idu, j, nbUsers)).setVal(d);
			}
			for (int j = 0; j < nbDims; j++) {
				float d = Float.parseFloat(t[nbDims + j + 1]);
				thispars.get(Matrix.IDX2C(j, idu, nbDims) + nbUsers * nbDims)
						.setVal(d);
			}

			idu++;
		}
		loaded = true;
		} finally {
			f.close();
		}
	}

	@Override
	public void save() throws IOException {
		File file = new File(model_file);
		File dir = file.getParentFile();
		if (dir != null)
			dir.mkdirs();
		// Writes the layout that the non-barycentric branch of `load` reads back.
		PrintStream p = new PrintStream(file);
		p.println("nbUsers=" + nbUsers);
		p.println("nbDims=" + nbDims);
		for (String s : usersId) {
			p.println(s);
		}
		p.println("/USERS");
		for (Parameter par : params.getParams())
			p.println(par.getVal());
		p.close();
	}

	@Override
	public void forward() {
		Random r = new Random();
		lastIn = new CPUMatrix(batchSize, nbUsers, 0);
		CPUMatrix l = new CPUMatrix(batchSize, nbUsers, 0);
		// Cascades are drawn at random with replacement, one per batch row.
		for (int nc = 0; nc < batchSize; nc++) {
			ArrayList<Integer> k = new ArrayList<Integer>(
					trainCascades.keySet());
			PropagationStruct c;
			// Cascades that infect every user or fewer than 2 users are redrawn, so at least one
			// training cascade must pass or this loop does not end.
			do {
				c = trainCascades.get(k.get(r.nextInt(k.size())));
			} while (c.getInfectionTimes().size() == nbUsers
					|| c.getInfections().size() < 2);
			String source = c.getArrayInit().get(0);
			allreadySeenAsSources.add(source);
			// The label row is one-hot on the cascade's first initial user.
			l.setValue(nc, getUserId(source), 1);
			for (String u : c.getArrayContamined()) {
				// Only users infected strictly later than the source are marked, so a source at
				// time 5 excludes itself and users at 5 but includes one at 7.
				if (c.getInfectionTimes().get(u) > c.getInfectionTimes().get(
						source))
					lastIn.setValue(nc, this.getUserId(u), 1);
			}

		}
		crit.setLabels(new Tensor(l));
		global.forward(new Tensor(lastIn));
	}

	/**
	 * This is a linear search, and an unknown name is appended, so a lookup can grow `usersId` and
	 * give a column beyond `nbUsers`.
	 */
	private int getUserId(String u) {
		int i = usersId.indexOf(u);
		if (i == -1) {
			usersId.add(u);
			i = usersId.size() - 1;
			System.out.println("NEW USER : " + u);
		}
		return i;
	}

	@Override
	public void backward() {
		global.backward(new Tensor(lastIn));
	}

	/**
	 * Trains on one fixed cascade set, saves the model and evaluates it by top-1 accuracy and mean
	 * rank.
	 */
	public static void main(String[] args) throws IOException {

		String DB = "weibo";
		String U = "users_6";
		String C = "cascades_1";
		String C2 = "cascades_3_partial_100_minSize_10_1";
		int nbDims = 30;
		LinearSourceDetect lsd = new LinearSourceDetect(nbDims,
				"sourceDetectModels/linearModel" + nbDims + "_" + DB + "_" + C);

		PropagationStructLoader ploader = new PropagationStructLoader(DB, C,
				1, 1, 1, 1, -1);
		lsd.learn(ploader, 10000000);

		lsd.model_file = "sourceDetectModels/linearModel" + lsd.nbDims + "_"
				+ DB + "_" + C;
		lsd.save();

		ArrayList<Measure> m = new ArrayList<Measure>();
		m.add(new TopKmeasure(1));
		m.add(new MeanRank());
		ArrayList<SourceDetectInterface> mods = new ArrayList<SourceDetectInterface>();
		mods.add(lsd);

		new EvalSourceDetectModel(mods, null, m, "tmp", true, DB, C, 1, 1000,
				true);

	}
}
