/*
 * Checks the fdms IC loader on the default cascades and on a small cascade file: it links only
 * users who come strictly later. It also checks that BanditDataGenerator writes one line per step
 * with contexts and non-negative rewards. Console output is captured so it can be checked.
 */
package fdms;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FdmsTest {

	@TempDir
	Path dir;

	/**
	 * Returns what r printed; the finally block restores System.out even when r throws.
	 */
	private static String runQuietly(Runnable r) {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		try {
			r.run();
		} finally {
			System.setOut(out);
		}
		return buf.toString();
	}

	@Test
	void icMainLoadsTheShippedCascades() {
		assertEquals("71 liens charges", runQuietly(() -> IC.main(new String[0])).trim());
	}

	@Test
	void onlyStrictlyLaterUsersBecomeCandidates() throws Exception {
		Path f = dir.resolve("c.txt");
		// One cascade per line, each a list of user:time pairs separated by semicolons.
		Files.writeString(f, "a:1;b:2;c:2\nb:1;a:2\n");
		IC ic = runQuietlyIC(f.toString());
		// In the first cascade a (time 1) precedes b and c, and in the second b precedes a, so a
		// gets two candidates and b gets one.
		assertEquals(2, ic.pij.get("a").size());
		assertEquals(1, ic.pij.get("b").size());
		assertNull(ic.pij.get("c").get("b"), "equal times give no link");
		assertEquals(2, ic.ensemble.get("a").get("b"));
	}

	private static IC runQuietlyIC(String file) {
		IC[] ic = new IC[1];
		runQuietly(() -> ic[0] = new IC(file));
		return ic[0];
	}

	@Test
	void generatorWritesContextsAndNonNegativeRewards() throws Exception {
		Path f = dir.resolve("out/CTR.txt");
		BanditDataGenerator b = new BanditDataGenerator(10, 5);
		// The totals printed per arm come back as the captured text.
		String totals = runQuietly(() -> b.genere(f.toString(), 50));
		List<String> lines = Files.readAllLines(f);
		assertEquals(50, lines.size());
		double sum0 = 0;
		for (int i = 0; i < 50; i++) {
			String[] parts = lines.get(i).split(":");
			assertEquals(String.valueOf(i), parts[0]);
			assertEquals(5, parts[1].split(";").length);
			String[] rewards = parts[2].split(";");
			assertEquals(10, rewards.length);
			for (String r : rewards) {
				assertTrue(Double.parseDouble(r) >= 0);
			}
			sum0 += Double.parseDouble(rewards[0]);
		}
		assertTrue(totals.startsWith("arm 0 = "));
		// substring(8) drops the 8-character "arm 0 = " prefix; the first total must equal the sum
		// of the arm 0 rewards read from the file.
		assertEquals(sum0, Double.parseDouble(totals.split("\\R")[0].substring(8)), 1e-9);
	}
}
