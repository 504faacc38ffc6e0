package fdms;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import core.Env;
import mlp.Descent;
import mlp.DescentDirection;
import mlp.LineSearch;
import mlp.MLPModel;

/**
 * train (the main's settings, cut to 200,000 steps) then the main's test on the held-out ratings
 * of recodata/movielens100k (two groups of users who like their group's items).
 */
class RecoSocialeTest {

	@Test
	void trainedFactorsPredictHeldOutRatings() {
		PrintStream out = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setOut(new PrintStream(b));
		String data = "recodata/movielens100k/";
		Env.reinitRandom(1);
		RecoSociale rs = new RecoSociale(4);
		rs.lambda = 1;
		rs.lambda2 = 0.1f;
		rs.lambda3 = 0.002f;
		rs.lambda4 = 0.002f;
		rs.lambda5 = 0.002f;
		File dir = null;
		double before, after;
		try {
			rs.learn(new Descent(DescentDirection.getGradientDirection(), LineSearch.getFactorLine(0.1, 1)) {
				@Override
				public void optimize(MLPModel loss, float epsilon, long maxit, int minit, float max_norm, boolean copyParams) {
					super.optimize(loss, epsilon, 200_000, minit, max_norm, copyParams);
				}
			}, data + "u.data", data + "u.links");
			dir = new File(rs.model_name).getParentFile();
			before = mse(b, data + "u.test", dir + "/best");
			rs.save();
			after = mse(b, data + "u.test", dir + "/last");
		} finally {
			System.setOut(out);
			if (dir != null) {
				for (File x : dir.listFiles())
					x.delete();
				// the model folder, then its parents while they are empty
				for (File f = dir; f != null && f.delete(); f = f.getParentFile())
					;
			}
		}
		assertTrue(before > 0.1, "untrained " + before);
		assertTrue(after < 0.05, "trained " + after);
	}

	/** The mean squared error the main's test prints. */
	static double mse(ByteArrayOutputStream b, String data, String model) {
		b.reset();
		RecoSociale.main(new String[] {"test", data, model});
		String s = b.toString();
		return Double.parseDouble(s.substring(s.lastIndexOf("loss = ") + 7).trim());
	}
}
