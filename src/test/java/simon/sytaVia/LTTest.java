package simon.sytaVia;

import static org.junit.jupiter.api.Assertions.*;

import core.Post;
import core.User;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import standin.MongoFixture;
import sytaVia.PropagationStruct;
import sytaVia.PropagationStructLoader;

/** The simon.sytaVia.LT job on database digg of src/test/resources/mongo (it writes tmplt and tmpres here). */
@ExtendWith(MongoFixture.class)
class LTTest {

	@BeforeAll
	static void reinit() {
		User.reinitUsers();
		Post.reinitPosts();
	}

	@Test
	void learnsThresholdsAndEvaluatesThem() throws Exception {
		Path model = Path.of("tmplt"), res = Path.of("tmpres");
		try {
			LT.main(new String[0]);
			// d, e and f follow one infected predecessor in the training cascades; a, b, c and g start cascades.
			assertEquals(List.of("a\t0", "b\t0", "c\t0", "d\t1", "e\t1", "f\t1", "g\t0"), Files.readAllLines(model).stream().sorted().toList());
			List<String> lines = Files.readAllLines(res);
			assertEquals(2, lines.size());
			assertTrue(lines.get(1).contains("\t5 cascades\t"));
			// The learned thresholds carry the propagation well past the 9 initial users of the 5 test cascades.
			double nb = Double.parseDouble(lines.get(1).replaceAll(".*\tNbContaminated=([^\t]*).*", "$1"));
			assertTrue(nb > 3, lines.get(1));
			// Loaded back (the links are still loaded), it propagates a test cascade as the learned model does
			LT back = new LT("tmplt");
			back.load();
			PropagationStruct ps = new PropagationStructLoader("digg", "cascades_2", 1L, 1., -1, 0, 20000).getCascades().values().iterator().next();
			back.infer(ps);
			// a to f are its initial users; g, whose threshold is 0, follows at step 2
			assertEquals(7, ps.getInfections().get(1L).size());
			assertEquals(0.5, ps.getInfections().get(1L).get("g"));
		} finally {
			Files.deleteIfExists(model);
			Files.deleteIfExists(res);
		}
	}
}
