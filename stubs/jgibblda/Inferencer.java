/*
 * Stand-in for JGibbLDA's Inferencer (the library is not served by Maven Central), written from
 * the project's callers (thibault.SNCollect): loads a trained LDA model and infers the topic
 * mixture of new documents by collapsed Gibbs sampling, the trained counts staying fixed.
 *
 * Model files, in the folder option.dir:
 *   <modelName>.others   lines key=value; alpha, beta and ntopics are read
 *                        (ndocs, nwords, liters may be there too and are ignored)
 *   <modelName>.tassign  one line per training document, its tokens as wordId:topic
 *   wordmap.txt          first line the vocabulary size V, then one "word id" per line
 * The word-topic counts are rebuilt from the .tassign file.
 *
 * A document is a string of words separated by white space; words missing from wordmap.txt are
 * skipped (no case folding). A document with no known word gets the prior mean, 1/K per topic.
 */
package jgibblda;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class Inferencer {

	private int K, V, niters;
	private double alpha, beta;
	private HashMap<String, Integer> wordIds = new HashMap<>();
	/** Trained counts: nw[w][k] tokens of word w on topic k, nwsum[k] tokens on topic k. */
	private int[][] nw;
	private int[] nwsum;
	private Random random = new Random(1);

	public Inferencer() {
	}

	public void init(LDACmdOption option) throws IOException {
		niters = option.niters;
		File dir = new File(option.dir);
		try (BufferedReader in = new BufferedReader(new FileReader(new File(dir, option.modelName + ".others")))) {
			String line;
			while ((line = in.readLine()) != null) {
				String[] kv = line.trim().split("=");
				if (kv[0].equals("alpha")) alpha = Double.parseDouble(kv[1]);
				else if (kv[0].equals("beta")) beta = Double.parseDouble(kv[1]);
				else if (kv[0].equals("ntopics")) K = Integer.parseInt(kv[1]);
			}
		}
		try (BufferedReader in = new BufferedReader(new FileReader(new File(dir, "wordmap.txt")))) {
			V = Integer.parseInt(in.readLine().trim());
			String line;
			while ((line = in.readLine()) != null) {
				String[] wi = line.trim().split("\\s+");
				if (wi.length == 2) wordIds.put(wi[0], Integer.parseInt(wi[1]));
			}
		}
		nw = new int[V][K];
		nwsum = new int[K];
		try (BufferedReader in = new BufferedReader(new FileReader(new File(dir, option.modelName + ".tassign")))) {
			String line;
			while ((line = in.readLine()) != null) {
				for (String tok : line.trim().split("\\s+")) {
					if (tok.isEmpty()) continue;
					String[] wz = tok.split(":");
					int w = Integer.parseInt(wz[0]), z = Integer.parseInt(wz[1]);
					nw[w][z]++;
					nwsum[z]++;
				}
			}
		}
	}

	/** Topic mixture of each document of strs, in the same order. */
	public Model inference(String[] strs) {
		int M = strs.length;
		int[][] words = new int[M][];
		for (int m = 0; m < M; m++) {
			ArrayList<Integer> ids = new ArrayList<>();
			for (String tok : strs[m].trim().split("\\s+")) {
				Integer id = wordIds.get(tok);
				if (id != null) ids.add(id);
			}
			words[m] = ids.stream().mapToInt(Integer::intValue).toArray();
		}
		// Counts of the new documents, added to the trained ones while sampling.
		int[][] newnw = new int[V][K];
		int[] newnwsum = new int[K];
		int[][] nd = new int[M][K];
		int[][] z = new int[M][];
		for (int m = 0; m < M; m++) {
			z[m] = new int[words[m].length];
			for (int n = 0; n < words[m].length; n++) {
				int k = random.nextInt(K);
				z[m][n] = k;
				newnw[words[m][n]][k]++;
				newnwsum[k]++;
				nd[m][k]++;
			}
		}
		double[] p = new double[K];
		for (int it = 0; it < niters; it++) {
			for (int m = 0; m < M; m++) {
				for (int n = 0; n < words[m].length; n++) {
					int w = words[m][n], k = z[m][n];
					newnw[w][k]--;
					newnwsum[k]--;
					nd[m][k]--;
					double sum = 0;
					for (k = 0; k < K; k++) {
						sum += (nw[w][k] + newnw[w][k] + beta) / (nwsum[k] + newnwsum[k] + V * beta) * (nd[m][k] + alpha);
						p[k] = sum;
					}
					double u = random.nextDouble() * sum;
					for (k = 0; k < K - 1 && p[k] <= u; k++);
					z[m][n] = k;
					newnw[w][k]++;
					newnwsum[k]++;
					nd[m][k]++;
				}
			}
		}
		Model model = new Model();
		model.theta = new double[M][K];
		for (int m = 0; m < M; m++)
			for (int k = 0; k < K; k++)
				model.theta[m][k] = (nd[m][k] + alpha) / (words[m].length + K * alpha);
		return model;
	}
}
