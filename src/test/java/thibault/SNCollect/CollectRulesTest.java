package thibault.SNCollect;

import static org.junit.jupiter.api.Assertions.*;

import core.Post;
import core.User;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Selection rules of the policies, the oracle's two passes, the recorder's records and the measures. */
class CollectRulesTest {

	/** Streams windows of hand-made posts, one post per owner name; null after the last window. */
	static Streamer windows(String... w) {
		return new Streamer() {
			int cur = 0;

			public HashSet<Post> streamWhileT(Set<String> names, long t) {
				if (cur >= w.length) {
					return null;
				}
				HashSet<Post> posts = new HashSet<Post>();
				for (String owner : w[cur++].split(" ")) {
					posts.add(new Post(Post.posts.size(), User.getUser(owner), 0));
				}
				return posts;
			}

			public void reinitStreamer() {
				cur = 0;
			}
		};
	}

	/** Reward: the number of posts. */
	static final Reward COUNT = new Reward() {
		public double getReward(java.util.Collection<Post> posts, Arm arm) {
			return posts.size();
		}
	};

	static Arm arm(String name, int n, double sum) {
		Arm a = new Arm(name);
		a.numberPlayed = n;
		a.sumRewards = sum;
		a.sumProdRewards = sum * sum / Math.max(n, 1);
		return a;
	}

	@Test
	void unplayedArmComesFirst() {
		for (PolicyBase p : List.of(new Random(), new CUCB(), new CUCBV(), new ThompsonBernouilli(), new ThompsonPoisson(), new CUCBDelta())) {
			p.arms.add(arm("a", 10, 10));
			p.arms.add(arm("new", 0, 0));
			p.arms.add(arm("b", 10, 9));
			p.nbIt = 21;
			p.updateScores();
			p.select(1);
			assertEquals("new", p.lastSelected.iterator().next().getName(), p.toString());
		}
		for (PolicyRelational p : List.of(new PolicyRelationalEpsilonLinear(0.9, 0.01, 0.1), new PolicyRelationalEpsilonLogistic(0.9, 0.01, 0.1))) {
			for (String n : new String[] { "a", "new", "b" }) {
				ArmRelational a = new ArmRelational(n);
				a.numberPlayed = n.equals("new") ? 0 : 3;
				p.arms.add(a);
			}
			p.updateScores();
			p.select(1);
			assertEquals("new", p.lastSelected.iterator().next().getName(), p.toString());
		}
	}

	@Test
	void cucbTradesMeanForExploration() {
		CUCB p = new CUCB();
		p.arms.add(arm("good", 100, 60));
		p.arms.add(arm("bad", 100, 50));
		p.arms.add(arm("rare", 1, 0.5));
		p.nbIt = 201;
		p.updateScores();
		p.select(2);
		// rare: 0.5 + sqrt(2 ln 201) = 3.76 ; good: 0.6 + 0.33 ; bad: 0.5 + 0.33
		assertEquals(Set.of("rare", "good"), names(p.lastSelected));
		// only the selected arms learn their last reward
		for (Arm a : p.arms) {
			a.lastReward = 1;
		}
		p.updateParameters();
		assertEquals(101, p.arms.get(0).numberPlayed);
		assertEquals(100, p.arms.get(1).numberPlayed);
		assertEquals(1.5, p.arms.get(2).sumRewards);
		assertEquals(202, p.nbIt);
	}

	@Test
	void oraclePlaysTheBestArmsInHindsight() {
		// the first window only brings the arms; then c posts 4 times, a 3 times, b twice
		CollectBase oracle = new CollectBaseOptStat(windows("a b c", "a b c", "a c", "a b c", "c"), new OptimalStationnaire(), 1, 60);
		CollectRecorder rec = new CollectRecorder(oracle.toString(), COUNT, 0, 100);
		oracle.run(rec);
		assertEquals(Set.of("c"), oracle.policy.NameOtpArmToPlay);
		assertEquals(4.0, rec.getSums().get(5L).get("c"));
		assertEquals(0.0, rec.getSums().get(5L).get("a"));
		assertEquals(4, rec.counts.get(5L).get("c"));
	}

	@Test
	void recorderKeepsEveryFreqRecordsAndTheLast() {
		CollectBase collect = new CollectBase(windows("a", "a b", "a", "b", "a"), new CUCB(), 2, 60);
		CollectRecorder rec = new CollectRecorder(collect.toString(), COUNT, 2, 1000);
		collect.run(rec);
		assertEquals(Set.of(0L, 2L, 4L, 5L), rec.getSums().keySet());
		assertTrue(rec.getSums().get(0L).isEmpty());
		// an arm earns from the window after the one that brought it: a 3 posts, b 1
		assertEquals(3.0, rec.getSums().get(5L).get("a"));
		assertEquals(1.0, rec.getSums().get(5L).get("b"));
		assertEquals(4, rec.counts.get(5L).get("a"));

		// past maxNumberRecords, the new record takes the place of the last one kept
		rec = new CollectRecorder(collect.toString(), COUNT, 1, 3);
		collect.run(rec);
		assertEquals(Set.of(0L, 1L, 5L), rec.getSums().keySet());
	}

	@Test
	void measuresOnHandMadeRecords() {
		CollectRecorder rec = new CollectRecorder("m", COUNT, 1, 100);
		rec.record(0, new HashMap<String, Double>(), new HashMap<String, Integer>());
		rec.record(12, new HashMap<String, Double>(java.util.Map.of("a", 1.0, "b", 2.0)), new HashMap<String, Integer>());
		rec.record(25, new HashMap<String, Double>(java.util.Map.of("a", 4.0, "b", 3.5)), new HashMap<String, Integer>());
		assertTrue(new sumRewards().eval(rec, 25).toString().endsWith("sumRewards_from=0=7.5"));
		// from 10 at t 25: no record at 15, 14 or 13, so the one at 12 is taken off
		assertTrue(new sumRewards(10).eval(rec, 25).toString().endsWith("sumRewards_from=10=4.5"));
		// from 30 at t 25: nothing to take off
		assertTrue(new sumRewards(30).eval(rec, 25).toString().endsWith("sumRewards_from=30=7.5"));
		String list = new CollectEvalMeasureList(new java.util.ArrayList<CollectEvalMeasure>(List.of(new sumRewards(), new sumRewards(13)))).eval(rec, 25).toString();
		assertTrue(list.startsWith("m " + COUNT + "_t=25 : "));
		assertTrue(list.contains("sumRewards_from=0=7.5 ") && list.endsWith("sumRewards_from=13=4.5"));
	}

	static Set<String> names(Set<? extends Arm> arms) {
		HashSet<String> s = new HashSet<String>();
		for (Arm a : arms) {
			s.add(a.getName());
		}
		return s;
	}

	@Test
	void contextAndSaveRecordsEachArmsRewards() throws Exception {
		CollectContextAndSave collect = new CollectContextAndSave(windows("a b", "a", "b a"), 1, 60, new LinUCBHidden(2, 1, 1.0, 0.9), 2, 1, 0);
		CollectRecorder rec = new CollectRecorder(collect.toString(), COUNT, 1, 100);
		collect.run(rec);
		// a and b become arms on the first window; the next two reward a twice and b once
		assertEquals(Set.of(0L, 1L, 2L, 3L), rec.getSums().keySet());
		assertEquals(Map.of("a", 2.0, "b", 1.0), rec.getSums().get(3L));
	}

	@Test
	void maxItStopsAfterMaxItIterations() {
		CollectBase collect = new CollectBase(windows("a", "a", "a", "a", "a"), new CUCB(), 1, 60);
		collect.maxIt = 2;
		CollectRecorder rec = new CollectRecorder(collect.toString(), COUNT, 0, 100);
		collect.run(rec);
		assertEquals(Set.of(2L), rec.getSums().keySet());
	}
}
