/*
 * Runs OptimSwitch's gradient search for 2000 iterations with a constant step of 0.01 and reads
 * its progress from standard output. Each "loss = " line is followed by a line of change points.
 * The loss must fall below 80% of its first value, and the last printed points must be ordered and
 * end at 2000.
 */
package thibault.simBandit;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import mlp.DescentDirection;
import mlp.LineSearch;
import mlp.Optimizer;

/** The main's search (50 change points over 2000 steps), cut to 2000 iterations. */
class OptimSwitchTest {

	@Test
	void gradientSearchLowersTheBoundWithOrderedChangePoints() {
		PrintStream out = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setOut(new PrintStream(b));
		try {
			Optimizer opt = Optimizer.getDescent(DescentDirection.getGradientDirection(), LineSearch.getConstantLine(0.01));
			OptimSwitch test = new OptimSwitch(50, 2000, 10, 10, 0.05, 1, 1, 1, opt);
			opt.optimize(test, 0f, 2000L, false);
		} finally {
			System.setOut(out);
		}
		// Only lines starting with "loss = " are parsed, from character 7 on. The line after each
		// is kept, so points ends as the last set printed.
		String[] l = b.toString().split("\n");
		float first = Float.NaN, last = Float.NaN;
		String points = null;
		for (int i = 0; i < l.length; i++)
			if (l[i].startsWith("loss = ")) {
				last = Float.parseFloat(l[i].substring(7));
				if (Float.isNaN(first))
					first = last;
				points = l[i + 1];
			}
		assertEquals(30022.2f, first, 1f);
		assertTrue(last < 0.8f * first, first + " -> " + last);
		String[] p = points.trim().split(" ");
		// There must be more than two and at most 51 points. Starting prev at 0 means the values
		// must be non-negative and non-decreasing, and the last must be exactly 2000.
		assertTrue(p.length > 2 && p.length <= 51);
		float prev = 0;
		for (String s : p) {
			float v = Float.parseFloat(s);
			assertTrue(v >= prev, points);
			prev = v;
		}
		assertEquals(2000f, prev);
	}
}
