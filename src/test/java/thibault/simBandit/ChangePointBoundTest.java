/*
 * Pins results of the change-point bounds in test: the best single change point between 1 and
 * 10000, how a total bound splits into period bounds, and the eigenvalues printed by
 * testNormComparison's main.
 */
package thibault.simBandit;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class ChangePointBoundTest {

	@Test
	void bestSingleChangePointOfTheMainsSearch() {
		test t = new test();
		double min = 1e8;
		int best = 0;
		// Every interior point is tried, and the strict < keeps the first minimizer if several
		// tie. The expected 38 and its bound are the scan's results.
		for (int i = 1; i < 10000; i++) {
			double d = t.computeTotalUpperBound(new int[] {1, i, 10000});
			if (d < min) {
				min = d;
				best = i;
			}
		}
		assertEquals(38, best);
		assertEquals(1637.85260939412, min, 1e-9);
	}

	@Test
	void totalBoundSumsThePeriodsAndNeedsTwoPoints() {
		test t = new test();
		assertEquals(t.computePartialUpperBound(1, 500) + t.computePartialUpperBound(500, 10000),
				t.computeTotalUpperBound(new int[] {1, 500, 10000}), 1e-9);
		// A single point forms no period, so the total is 0. The optimized bound over 10000 steps
		// must be below the bound with no interior change point.
		assertEquals(0, t.computeTotalUpperBound(new int[] {1}));
		assertTrue(t.computeTotalUpperBoundOpt(10000) < t.computeTotalUpperBound(new int[] {1, 10000}));
	}

	@Test
	void inverseOfIdentityPlusRankOneHasEigenvalueOneOverLambda() {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		try {
			testNormComparison.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String[] lines = buf.toString().split("\\R");
		int atTwo = 0;
		// Nine of the first ten printed lines must equal 2 within 1e-9.
		for (int i = 0; i < 10; i++) {
			if (Math.abs(Double.parseDouble(lines[i]) - 2) < 1e-9) {
				atTwo++;
			}
		}
		assertEquals(9, atTwo);
	}
}
