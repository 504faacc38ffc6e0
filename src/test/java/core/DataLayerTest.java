package core;

import static org.junit.jupiter.api.Assertions.*;

import actionsBD.MongoDB;

import cascades.ArtificialCascade;
import cascades.Cascade;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.bson.Document;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import standin.MongoFixture;

/** The database layout as read and written by User, Post, Cascade and MongoDB (fixtures in src/test/resources/mongo). */
@ExtendWith(MongoFixture.class)
class DataLayerTest {

	@BeforeEach
	void reinit() {
		User.reinitUsers();
		Post.reinitPosts();
	}

	@Test
	void usersAndLinksRoundTrip() {
		User.loadUsersFrom("fixture", "users_1");
		assertEquals(Set.of("a", "b", "c"), User.users.keySet());
		assertTrue(User.getUser("a").getSuccesseurs().isEmpty());
		User.loadAllLinksFrom("fixture", "users_1");
		assertEquals(Set.of("b", "c"), User.getUser("a").getSuccesseurs().keySet());
		assertEquals(Set.of("a", "b"), User.getUser("c").getPredecesseurs().keySet());
		assertEquals(2.0, User.getUser("a").getSuccesseurs().get("b").getVal());

		for (User u : User.users.values())
			u.indexInto("fixture", "users_copy");
		User.reinitUsers();
		User.loadAllLinksFrom("fixture", "users_copy");
		assertEquals(Set.of("a", "b", "c"), User.users.keySet());
		assertEquals(0.5, User.getUser("a").getSuccesseurs().get("c").getVal());
		assertEquals(Set.of("a"), User.getUser("b").getPredecesseurs().keySet());

		User.reinitAllLinks();
		assertTrue(User.getUser("a").getSuccesseurs().isEmpty() && User.getUser("c").getPredecesseurs().isEmpty());
	}

	@Test
	void linksBelowThresholdAreDropped() {
		User a = User.getUser("a");
		a.loadLinksFrom("fixture", "users_1", 1.0);
		User.getUser("b").loadLinksFrom("fixture", "users_1", 1.0);
		assertEquals(Set.of("b"), a.getSuccesseurs().keySet());
		// a link weighing exactly the threshold is kept
		assertEquals(Set.of("b"), User.getUser("c").getPredecesseurs().keySet());
	}

	@Test
	void cascadesRegisterOwnersAndRoundTrip() {
		HashSet<Cascade> cs = Cascade.getCascadesFromDB("fixture", "cascades_1");
		assertEquals(1, cs.size());
		Cascade c = cs.iterator().next();
		assertEquals(Set.of("a", "x"), User.users.keySet());
		assertEquals(Set.of(10, 11), Post.posts.keySet());
		assertEquals(3L, User.getUser("x").getPosts().get(11).getTimeStamp());
		assertEquals(0.25, c.getContent().get(4));

		new ArtificialCascade(5, "copy", c.getPosts(), c.getContent()).indexInto("fixture", "cascades_copy");
		Cascade back = Cascade.getCascadesFromDB("fixture", "cascades_copy").iterator().next();
		assertEquals(5, back.getID());
		HashMap<String, Long> times = new HashMap<String, Long>();
		for (Post p : back.getPosts())
			times.put(p.getOwner().getName(), p.getTimeStamp());
		assertEquals(java.util.Map.of("a", 0L, "x", 3L), times);
		assertEquals(c.getContent(), back.getContent());
	}

	@Test
	void postDocumentGivesTextWeightsAndOther() {
		Post p = Post.fromDocument(MongoDB.mongoDB.getCollection("fixture", "posts_1").find().first());
		assertEquals(1450000000000L, p.getTimeStamp());
		assertEquals("vote today", p.getTexte());
		assertEquals(java.util.Map.of(3, 0.5, 8, 1.5), p.getWeights());
		assertEquals("politic", p.getOther().get("category").toString());
		// the form ModelCountWord parses
		assertEquals("[vote, usa]", p.getOther().get("hashtags").toString());
		assertSame(p, User.getUser("a").getPosts().get(1));
	}

	@Test
	void createCollectionTakesNextFreeNumberAndRecordsIt() {
		// cascades_1 was loaded without a record
		assertEquals("cascades_2", MongoDB.mongoDB.createCollection("fixture", "cascades", "first"));
		assertEquals("cascades_3", MongoDB.mongoDB.createCollection("fixture", "cascades", "second"));
		Document r = MongoDB.mongoDB.getCollection("fixture", "collections").find(new Document("name", "cascades_3")).first();
		assertEquals("second", r.getString("description"));
		assertTrue(MongoDB.mongoDB.getDB("fixture").listCollectionNames().into(new HashSet<String>()).contains("cascades_2"));
	}

	@Test
	void reinitPostsEmptiesTheOwnersPosts() {
		User a = User.getUser("a");
		new Post(1, a, 0);
		Post.reinitPosts();
		assertTrue(a.getPosts().isEmpty());
	}
}
