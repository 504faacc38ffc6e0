package thibault.simRelationalNew;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class SimTest {

	@Test
	void mapRecoversThetaAndGibbsResamplesOnlyTheHiddenValues() {
		Sim s = new Sim(200, 2);
		s.computeMAP(s.D, s.MAPtheta);
		assertTrue(s.theta.subtract(s.MAPtheta).getFrobeniusNorm() < 0.1);
		for (int i = 0; i < 20; i++) {
			s.gibbsPass();
		}
		s.computeMAP(s.X, s.MAPthetaComp);
		for (int t = 0; t < 200; t++) {
			assertEquals(1, s.I.getEntry(t, 0) + s.I.getEntry(t, 1), "one hidden value per step");
			for (int i = 0; i < 2; i++) {
				// A visible entry must equal D exactly and a hidden one must differ from it, so
				// the check also fails if a hidden value is left at its true value.
				assertEquals(s.I.getEntry(t, i) == 0, s.X.getEntry(t, i) == s.D.getEntry(t, i));
			}
		}
		assertTrue(Double.isFinite(s.MAPthetaComp.getFrobeniusNorm()));
	}

	@Test
	void hiddenValueIsDrawnWithTheLikelihoodVariance() {
		SimBis s = new SimBis(100, 3);
		s.computeMAP(s.D, s.MAPtheta);
		s.currentValTheta = s.theta.copy();
		int t = 50;
		double sum = 0, sumSq = 0;
		for (int k = 0; k < 4000; k++) {
			s.sampleMissingX(t, 1);
			double x = s.X.getEntry(t, 1);
			sum += x;
			sumSq += x * x;
		}
		double mean = sum / 4000;
		// theta is a rotation, so every column has norm 1 and the variance is sigma^2/2.
		assertEquals(0.005, sumSq / 4000 - mean * mean, 0.001);
	}

	@Test
	void banditRunsRandomOptimalAndThompsonOverEveryStep() {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		SimBandit s = new SimBandit(20, 2, 1);
		try {
			s.launchCollect();
		} finally {
			System.setOut(out);
		}
		String[] lines = buf.toString().trim().split("\\R");
		// The run must print 3 * 19 lines, and the last must read step 18 followed by the final
		// sumRwd.
		assertEquals(3 * 19, lines.length);
		assertEquals("18 " + s.sumRwd, lines[lines.length - 1]);
		int played = 0;
		for (int ind = 0; ind < 2; ind++) {
			if (s.I.getEntry(18, ind) == 0) {
				played++;
				assertEquals(s.D.getEntry(18, ind), s.X.getEntry(18, ind), "a played value is copied into X");
			}
		}
		assertEquals(1, played);
	}

	@Test
	void gibbsRedrawsEveryHiddenArmOfAStep() {
		SimBis s = new SimBis(50, 3);
		for (int i = 0; i < 3; i++)
			s.I.setEntry(10, i, 1);
		double[] before = s.X.getRow(10);
		s.gibbsPass();
		for (int i = 0; i < 3; i++)
			assertNotEquals(before[i], s.X.getEntry(10, i));
	}
}
