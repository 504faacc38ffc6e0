package core;

import java.util.Random;

/**
 * Shared settings of a run: the debug switch, the verbosity level and the one
 * seeded random generator every class draws from.
 */
public class Env {
	public static boolean debug = false;
	public static int verbose = 1;
	private static Random random = new Random(1);

	/** Uniform value in [0,1). */
	public static double random() {
		return random.nextDouble();
	}

	public static void reinitRandom(long seed) {
		random = new Random(seed);
	}

	public static void setVerbose(int level) {
		verbose = level;
	}
}
