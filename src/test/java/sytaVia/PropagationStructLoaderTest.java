/*
 * Reads digg/cascades_1 through PropagationStructLoader and MultiSetsPropagationStructLoader and
 * checks how infection times become steps, how initial users are picked, and which cascades a
 * start and count select. A second test checks that a copied PropagationStruct has its own
 * infections and initial users, that replacing infections keeps the initial users, and how
 * getPBeforeT merges steps.
 */
package sytaVia;

import static org.junit.jupiter.api.Assertions.*;

import core.Post;
import core.User;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import standin.MongoFixture;

/** digg/cascades_1 of src/test/resources/mongo as PropagationStructs (cascade 1: a, b, d, e one second apart). */
@ExtendWith(MongoFixture.class)
class PropagationStructLoaderTest {

	/**
	 * The loader fills the static User registry, checked below, so it is emptied before each test.
	 */
	@BeforeEach
	void reinit() {
		User.reinitUsers();
		Post.reinitPosts();
	}

	@Test
	void readsCascadesAsTimeSteps() {
		// Arguments: db, collection, step 1, ratioInits 0.3, nbMaxInits -1, start 1, nbC -1; this
		// nbC reads all 10 cascades.
		PropagationStructLoader l = new PropagationStructLoader("digg", "cascades_1", 1L, 0.3, -1, 1, -1);
		assertEquals(10, l.getCascades().size());
		assertEquals(Set.of("a", "b", "c", "d", "e", "f", "g"), User.users.keySet());
		PropagationStruct c1 = l.getCascades().get(1);
		assertEquals(Map.of(1L, Map.of("a", 1.0), 2L, Map.of("b", 1.0), 3L, Map.of("d", 1.0), 4L, Map.of("e", 1.0)), c1.getInfections());
		// ceil(0.3*4) = 2 initial users, in time order.
		assertEquals(List.of("a", "b"), c1.getArrayInit());
		assertEquals(List.of("a", "b", "d", "e"), c1.getArrayContamined());
		// Cascade 4 has b and c at step 2: the initial users are taken by name within a step.
		assertEquals(List.of("a", "b"), l.getCascades().get(4).getArrayInit());
		// The step comes back as a string.
		assertEquals("1", l.getStep());
		assertEquals(Map.of(3, 2.5f), l.getUsers_profiles().get("a"));
		assertEquals(Map.of(1, 2L, 3, 1L, 4, 2L, 6, 3L, 10, 1L), l.getUsers_cascades().get("b"));

		// Steps of two seconds; at most 1 initial user; cascades 3 and 4 only.
		assertEquals(Map.of(1L, Map.of("a", 1.0, "b", 1.0), 2L, Map.of("d", 1.0, "e", 1.0)),
				new PropagationStructLoader("digg", "cascades_1", 2L, 1.0, -1, 1, -1).getCascades().get(1).getInfections());
		// Start 3 with nbC 2 selects cascades 3 and 4; nbMaxInits 1 keeps only b as initial user
		// of cascade 3.
		PropagationStructLoader part = new PropagationStructLoader("digg", "cascades_1", 1L, 1.0, 1, 3, 2);
		assertEquals(Set.of(3, 4), part.getCascades().keySet());
		assertEquals(List.of("b"), part.getCascades().get(3).getArrayInit());
		// Comma lists give one range each: start 1 for 2 cascades gives 1 and 2, start 5 for 1
		// gives 5.
		assertEquals(Set.of(1, 2, 5), new MultiSetsPropagationStructLoader("digg", "cascades_1", 1L, "1.0", "-1", "1,5", "2,1").getCascades().keySet());
	}

	@Test
	void initialContaminationsAndCopiesStayApart() {
		PropagationStruct ps = new PropagationStructLoader("digg", "cascades_1", 1L, 0.3, -1, 1, -1).getCascades().get(1);
		// Removing step 1 from the copy also drops a from its initial users, while the original
		// keeps all four steps and a, b.
		PropagationStruct copy = new PropagationStruct(ps);
		copy.removeTimeStep(1L);
		assertFalse(copy.getInfections().containsKey(1L));
		assertEquals(List.of("b"), copy.getArrayInit());
		assertEquals(Set.of(1L, 2L, 3L, 4L), ps.getInfections().keySet());
		assertEquals(List.of("a", "b"), ps.getArrayInit());

		ps.setInfections(new TreeMap<Long, HashMap<String, Double>>());
		assertTrue(ps.getInfectionTimes().isEmpty());
		assertEquals(List.of("a", "b"), ps.getArrayInit());
		assertEquals(Set.of("a", "b"), ps.getHashInit().keySet());

		TreeMap<Long, HashMap<String, Double>> inf = new TreeMap<Long, HashMap<String, Double>>();
		inf.put(1L, new HashMap<>(Map.of("a", 0.5)));
		inf.put(2L, new HashMap<>(Map.of("a", 0.7, "b", 0.2)));
		inf.put(3L, new HashMap<>(Map.of("c", 1.0)));
		// Step 3 is excluded, so c is absent; a, seen at steps 1 and 2, comes out as 1.0, and b
		// keeps 0.2.
		assertEquals(Map.of("a", 1.0, "b", 0.2), PropagationStruct.getPBeforeT(inf, 3L));
		// Without a bound every step counts, so c is included.
		assertEquals(Set.of("a", "b", "c"), PropagationStruct.getPBeforeT(inf).keySet());
	}
}
