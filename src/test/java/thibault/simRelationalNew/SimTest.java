package thibault.simRelationalNew;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class SimTest {

	@Test
	void mapAndGibbsCompletionRecoverTheTwoArmTheta() {
		Sim s = new Sim(200, 2);
		s.computeMAP(s.D, s.MAPtheta);
		for (int i = 0; i < 100; i++) {
			s.gibbsPass();
		}
		s.computeMAP(s.X, s.MAPthetaComp);
		assertTrue(s.theta.subtract(s.MAPtheta).getFrobeniusNorm() < 0.1);
		assertTrue(s.theta.subtract(s.MAPthetaComp).getFrobeniusNorm() < 0.2);
	}

	@Test
	void gibbsCompletionOfTheThreeArmChainStaysNearTheTruth() {
		SimBis s = new SimBis(500, 3);
		s.computeMAP(s.D, s.MAPtheta);
		for (int i = 0; i < 50; i++) {
			s.gibbsPass();
		}
		s.computeMAP(s.X, s.MAPthetaComp);
		assertTrue(s.theta.subtract(s.MAPtheta).getFrobeniusNorm() < 0.1);
		assertTrue(s.theta.subtract(s.MAPthetaComp).getFrobeniusNorm() < 0.6);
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
}
