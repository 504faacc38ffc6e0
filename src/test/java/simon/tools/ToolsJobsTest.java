/*
 * Runs three simon.tools mains and checks what they produce. The toy generator runs in-process
 * against the fixture's MongoDB and is read back through User and Cascade after clearing their
 * static registries. The other two run as their own process in a temporary folder, and the test
 * reads the files they write there.
 */
package simon.tools;

import static org.junit.jupiter.api.Assertions.*;

import cascades.Cascade;

import core.Post;
import core.User;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

import standin.MongoFixture;

/** The simon.tools jobs from their mains, against an in-process MongoDB stand-in. */
@ExtendWith(MongoFixture.class)
class ToolsJobsTest {

	@Test
	void toyCascadesReadBack() {
		ToyCascadesCreater.main(new String[0]);
		User.reinitUsers();
		// Both registries are cleared so the reads below see only what the main stored.
		Post.reinitPosts();
		User.loadUsersFrom("testSourceDet", "users_1");
		assertEquals(Set.of("0", "1", "2", "3", "4"), User.users.keySet());
		Map<Integer, Set<String>> read = new HashMap<Integer, Set<String>>();
		for (Cascade c : Cascade.getCascadesFromDB("testSourceDet", "cascades_1")) {
			// Each post becomes "owner:timestamp" in a TreeSet, so the comparison ignores post
			// order.
			Set<String> s = new TreeSet<String>();
			for (Post p : c.getPosts())
				s.add(p.getOwner().getName() + ":" + p.getTimeStamp());
			read.put(c.getID(), s);
		}
		assertEquals(Map.of(0, Set.of("0:0", "2:1", "3:4", "4:5"), 1, Set.of("1:0", "3:3", "4:4"),
				2, Set.of("2:0", "3:3", "4:3"), 3, Set.of("3:0", "4:1")), read);
		// Reading the cascades adds no user beyond the five loaded.
		assertEquals(5, User.users.size());
	}

	@Test
	void testSkwednessCountsPostsPerUser(@TempDir Path dir) throws Exception {
		String out = MongoFixture.run(dir, "simon.tools.TestSkwedness");
		assertTrue(out.contains("3cascades") && out.contains("2uniques"), out);
		List<String> counts = new ArrayList<String>(Files.readAllLines(dir.resolve("outskwedusElections5000_hashtag")));
		// Sorted because the order of lines is not checked: four users with 1, 1, 2 and 3 posts.
		Collections.sort(counts);
		assertEquals(List.of("1", "1", "2", "3"), counts);
	}

	@Test
	void runMasseXPWritesOneCommandPerExperiment(@TempDir Path dir) throws Exception {
		// Two experiments, one tab-separated line each.
		Files.writeString(dir.resolve("xplist"), "digg\tcascades_1\tusers_1\tnet1\t0.5\nweibo\tcascades_2\tusers_3\tnet2\t0.1\n");
		MongoFixture.run(dir, "simon.tools.RunMasseXP");
		List<String> mlp = Files.readAllLines(dir.resolve("runMassXPmlp.sh"));
		assertEquals(2, mlp.size());
		assertTrue(mlp.get(1).endsWith("MainMLP.jar weibo cascades_2 users_3 net2 masseResults/mlp_weibo 0.0 1 false"), mlp.get(1));
		List<String> ic = Files.readAllLines(dir.resolve("runMassXPic.sh"));
		assertTrue(ic.get(0).endsWith("MainIC.jar digg cascades_1 users_1 0.5 masseResults/ic_digg 0.0 10 20 1 false"), ic.get(0));
	}
}
