/*
 * Replays the sample Yahoo log through the main and parses the CTR line it prints. It then runs
 * CollectContextYahoo on a two-event log, to check that only the event whose displayed article
 * matches the policy's pick is counted and changes the picked arm.
 */
package thibault.YahooCollect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CollectEvalYahooTest {

	@Test
	void mainReplaysTheSampleLog() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// System.out is redirected to a buffer so that the printed summary can be matched. The
		// finally block restores it even if main throws.
		System.setOut(new PrintStream(buf));
		try {
			CollectEvalYahoo.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		Matcher m = Pattern.compile("ProbitUCB CTR = (\\S+) \\((\\d+) clicks on (\\d+) matched events of 200\\)").matcher(buf.toString());
		assertTrue(m.find(), buf.toString());
		int clicks = Integer.parseInt(m.group(2));
		int matched = Integer.parseInt(m.group(3));
		assertTrue(matched > 0 && clicks > 0 && clicks <= matched);
		// The printed CTR must equal clicks divided by matched events; for example, 3 clicks on 12
		// matched events give 0.25.
		assertEquals((double) clicks / matched, Double.parseDouble(m.group(1)), 1e-12);
	}

	/** An event counts, and teaches the policy, only when the policy picks the displayed article. */
	@Test
	void onlyEventsOnThePickedArticleCount(@TempDir Path dir) throws Exception {
		Path log = dir.resolve("log.txt");
		Files.writeString(log, "1 id-2 1 |user 1 3 |id-1 |id-2\n" // ties go to id-1: not matched
				+ "2 id-1 1 |user 1 3 |id-1 |id-2\n");
		ProbitUCB p = new ProbitUCB(2, 1, 2);
		CollectContextYahoo c = new CollectContextYahoo(p, 2);
		c.fileName = log.toString();
		c.run();
		// Both lines are read as events, but only the second, which displays id-1, matches the
		// pick.
		assertEquals(2, c.nbEvents);
		assertEquals(1, c.nbMatched);
		assertEquals(1.0, c.G);
		assertEquals("id-1", p.arms.get(0).getName());
		// Only the matched event was learned from: id-1 has one play, while id-2 was never played
		// and its theta still has norm 0.
		assertEquals(1, p.arms.get(0).numberPlayed);
		assertEquals(0, p.arms.get(1).numberPlayed);
		assertEquals(0.0, p.arms.get(1).thetaArm.getNorm());
		assertEquals(1.0, p.featuresVect.getEntry(1)); // token 3 sets entry 1
	}
}
