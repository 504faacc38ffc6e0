/*
 * Learns one vector of length D per user, then ranks unobserved users as sources by how close
 * their vectors lie to those of the observed users. learn draws one uniform random vector per
 * training cascade and sets each user's vector to the mean of the vectors of the cascades that
 * user appears in. detect reads these vectors, so learn must run before it, since zusers stays
 * null until then.
 */
package simon.sd;

import core.Structure;
import core.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import sytaVia.PropagationStruct;
import sytaVia.PropagationStructLoader;

public class RandomProjSourceDetect implements SourceDetectInterface {

	/**
	 * Length of every vector; dist, addBtoA, multAbyB and the initialisers only touch indices 0 to
	 * D-1.
	 */
	private int D;
	private HashMap<String, Double[]> zusers;
	/**
	 * Lower and upper bounds of each coordinate drawn by initVectRand.
	 */
	private double parInf;
	private double parSup;
	private boolean loaded = false;

	public RandomProjSourceDetect(int D, double parInf, double parSup) {
		this.D = D;
		this.parInf = parInf;
		this.parSup = parSup;
	}

	public HashMap<String, Double[]> getZusers() {
		return zusers;
	}

	@Override
	public void detect(Structure s) {
		SourceDetectStructure sds = (SourceDetectStructure) s;
		HashMap<String, Double> observed = sds.getObsTimes();
		HashMap<String, Double> scores = new HashMap<String, Double>();
		double totsco = 0;
		// Observed users are never candidates; each remaining user scores the sum of its distances
		// to the observed users that have a vector.
		for (String u : zusers.keySet()) {
			if (observed.containsKey(u)) {
				continue;
			}
			double sco = 0;
			for (String v : observed.keySet()) {
				if (zusers.containsKey(v))
					sco += dist(zusers.get(u), zusers.get(v));
			}
			scores.put(u, sco);
			totsco += sco;
		}
		for (String u : scores.keySet()) {
			double sco = scores.get(u);
			// A larger summed distance gives a lower value. For example, summed distances 2, 3 and
			// 5 give a total of 10 and values 0.8, 0.7 and 0.5. If the total is 0, every candidate
			// gets 0.
			sco = totsco > 0 ? (totsco - sco) / totsco : 0;
			if (sco > 1 || sco < 0)
				throw new RuntimeException("Proba bad interval : " + sco);
			scores.put(u, sco);
		}

		sds.setSourcesScores(scores);
	}

	/**
	 * Euclidean distance over the first D coordinates.
	 */
	private double dist(Double[] a, Double[] b) {
		double d = 0;
		for (int i = 0; i < D; i++) {
			d += (a[i] - b[i]) * (a[i] - b[i]);
		}
		return Math.sqrt(d);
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

	/**
	 * Each infected user of a cascade must be a key of User.users, because only those users get a
	 * vector and a count.
	 */
	public void learn(PropagationStructLoader ploader) {
		System.out.println("allo ?");
		int xx = 0;
		if (!loaded) {
			HashMap<String, Double> counts = new HashMap<String, Double>();
			this.zusers = new HashMap<String, Double[]>();
			HashMap<Integer, PropagationStruct> trainCascades = ploader.getCascades();
			for (String u : User.users.keySet()) {
				zusers.put(u, initVectZero());
				counts.put(u, 0.);
			}
			System.out.println(trainCascades.size());
			for (int i : trainCascades.keySet()) {
				PropagationStruct ps = trainCascades.get(i);
				// One shared random vector per cascade, so users that often appear in the same
				// cascades end up with nearby means.
				Double[] x = initVectRand();
				for (String u : ps.getInfectionTimes().keySet()) {
					System.out.println("======"+zusers.get(u)[1]);
					addBtoA(zusers.get(u), x);
					counts.put(u, counts.get(u) + 1);
					System.out.println(zusers.get(u)[1]);

				}
				System.out.println("Learning " + xx + "/" + trainCascades.size());
				xx++;
			}
			for (String u : User.users.keySet()) {
				// Users never infected keep the zero vector, and this check also avoids dividing
				// by a zero count.
				if (counts.get(u) > 0)
					multAbyB(zusers.get(u), 1 / counts.get(u));
			}
		}
	}

	public void addBtoA(Double[] a, Double[] b) {
		for (int i = 0; i < D; i++) {
			a[i] += b[i];
		}
	}

	public void multAbyB(Double[] a, Double b) {
		for (int i = 0; i < D; i++) {
			a[i] *= b;
		}
	}

	public Double[] initVectRand() {
		Double[] x = new Double[D];
		for (int i = 0; i < D; i++) {
			// Uniform in [parInf, parSup), for example [-10, 10) with the bounds used in main.
			x[i] = (Math.random() * (parSup - parInf)) + parInf;
		}
		return x;
	}

	public Double[] initVectZero() {
		Double[] x = new Double[D];
		for (int i = 0; i < D; i++) {
			x[i] = 0.;
		}
		return x;
	}

	public static void main(String[] args) {
		RandomProjSourceDetect rpsd = new RandomProjSourceDetect(30, -10, 10);
		rpsd.learn(new PropagationStructLoader("lastfm_songs", "cascades_1_partial_10000_minSize_2_1", 1, 1,1,1,-1));

		ArrayList<SourceDetectInterface> a = new ArrayList<>();
		a.add(rpsd);
		EvalCascadeCompletion ev = new EvalCascadeCompletion(a, 0.2, "tempres", "lastfm_songs", "cascades_2", 1, 1000,10);
		try {
			ev.run();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
