package thibault.simRelationalBanditSecondVersion;

import static org.junit.jupiter.api.Assertions.assertTrue;

import core.Env;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Both testReg mains read ./simRelational_/sim.txt: a short 30-arm file is written there (a folder
 * already present is set aside and put back afterwards).
 */
class TestRegTest {
	static File rep = new File("simRelational_");
	static File aside = new File("simRelational_.testReg-aside");

	@BeforeAll
	static void writeSim() throws Exception {
		if (rep.exists())
			assertTrue(rep.renameTo(aside));
		rep.mkdirs();
		Env.reinitRandom(7);
		new DataGeneratorRelationalBandit(30).genere(rep.getPath(), 40);
	}

	@AfterAll
	static void restore() {
		new File(rep, "sim.txt").delete();
		rep.delete();
		if (aside.exists())
			aside.renameTo(rep);
	}

	/** Runs a main and checks that the printed loss ("step loss" every 10 steps) went down. */
	private static void lossDecreases(Runnable main) {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		try {
			main.run();
		} finally {
			System.setOut(out);
		}
		String[] lines = buf.toString().split("\n");
		double first = Double.parseDouble(lines[0].split(" ")[1]);
		double last = Double.parseDouble(lines[99].split(" ")[1]);
		assertTrue(last < first * 0.9, first + " -> " + last);
	}

	@Test
	void secondVersionTestReg() {
		lossDecreases(() -> {
			try {
				testReg.main(new String[0]);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	@Test
	void firstVersionTestReg() {
		lossDecreases(() -> {
			try {
				thibault.simRelationalBandit.testReg.main(new String[0]);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}
}
