package elie.dataGenerator.execs;

import static org.junit.jupiter.api.Assertions.*;

import elie.dataGenerator.Representations.Item;
import elie.dataGenerator.Representations.ItemSet;
import elie.dataGenerator.Representations.Representation;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

public class generateTracesTest {

	static final File OUT = new File("/home/jdoe/AMMICO/GreatBlackMusic/Generated/Traces100i50000u");
	static final File TEST = new File(OUT.getParentFile(), "Traces100i12500u");

	@Test
	public void mainWritesTracesOfKnownItems() throws Exception {
		File kept = OUT.getParentFile();
		while (!kept.exists()) {
			kept = kept.getParentFile();
		}
		try {
			generateTraces.main(new String[0]);
			assertEquals(12500, Files.readAllLines(TEST.toPath()).size());
			List<String> lines = Files.readAllLines(OUT.toPath());
			assertEquals(50000, lines.size());
			for (String line : lines) {
				for (String item : line.split(":")) {
					int id = Integer.parseInt(item);
					assertTrue(id >= 1 && id <= 100, line);
				}
			}
		} finally {
			OUT.delete();
			TEST.delete();
			for (File dir = OUT.getParentFile(); !dir.equals(kept); dir = dir.getParentFile()) {
				dir.delete();
			}
		}
	}

	static Representation rep(boolean... bits) {
		Representation r = new Representation();
		for (int i = 0; i < bits.length; i++) {
			r.add(i, bits[i]);
		}
		return r;
	}

	@Test
	public void getNextDrawsOnlySuccessorsSharingFeatures() {
		ItemSet items = new ItemSet();
		items.add(0, new Item(null, rep(true, false), 1, null));
		items.add(1, new Item(new ArrayList<Integer>(Arrays.asList(2, 0, 3)), rep(true, true), 1, null));
		items.add(2, new Item(null, rep(false, true), 2, null));
		items.add(3, new Item(null, rep(true, true), 3, null));
		Representation user = rep(true, false);
		int[] drawn = new int[4];
		for (int i = 0; i < 1000; i++) {
			drawn[items.getNext(user, 1)]++;
		}
		assertEquals(0, drawn[2]);
		assertTrue(drawn[0] > 350 && drawn[3] > 350, Arrays.toString(drawn));
	}
}
