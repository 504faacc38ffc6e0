/*
 * Runs RandSeq.main, which writes the file hichhich in the working folder, and checks that it
 * holds 5000 comma-separated lines of 30 to 200 ids, each between 1 and 5000. The file is deleted
 * before and after the run.
 */
package thibault.testSt;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class RandSeqTest {

	@Test
	void writesFiveThousandSequencesOfKnownIds() throws Exception {
		File f = new File("hichhich");
		f.delete();
		try {
			RandSeq.main(new String[0]);
			List<String> lines = Files.readAllLines(f.toPath());
			assertEquals(5000, lines.size());
			for (String line : lines) {
				String[] ids = line.split(",");
				assertTrue(ids.length >= 30 && ids.length <= 200);
				for (String id : ids) {
					int v = Integer.parseInt(id);
					assertTrue(v >= 1 && v <= 5000);
				}
			}
		} finally {
			f.delete();
		}
	}
}
