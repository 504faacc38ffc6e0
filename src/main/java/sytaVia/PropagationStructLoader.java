package sytaVia;

import cascades.Cascade;

import core.Post;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Loads the cascades of collection col of database db (README, "Database layout") as
 * PropagationStructs, by cascade id. Cascades are taken in id order from the start-th one (1 or
 * less: the first) and nbC of them (-1: all). Every post owner is registered in User.users.
 * Also gives each user's profile (the summed term weights of its posts) and the time step of
 * each cascade it took part in.
 */
public class PropagationStructLoader {

	protected String db;
	protected String collection;
	protected String step;
	protected String ratioInits;
	protected String nbMaxInits;
	protected String start;
	protected String nbC;
	protected HashMap<Integer, PropagationStruct> cascades = new HashMap<Integer, PropagationStruct>();
	protected HashMap<String, HashMap<Integer, Float>> users_profiles = new HashMap<String, HashMap<Integer, Float>>();
	protected HashMap<String, HashMap<Integer, Long>> users_cascades = new HashMap<String, HashMap<Integer, Long>>();

	public PropagationStructLoader(String db, String col, long step, double ratioInits, int nbMaxInits) {
		this(db, col, step, ratioInits, nbMaxInits, 1, -1);
	}

	public PropagationStructLoader(String db, String col, long step, double ratioInits, int nbMaxInits, int start, int nbC) {
		this.db = db;
		this.collection = col;
		this.step = "" + step;
		this.ratioInits = "" + ratioInits;
		this.nbMaxInits = "" + nbMaxInits;
		this.start = "" + start;
		this.nbC = "" + nbC;
		load(readCascades(), step, ratioInits, nbMaxInits, start, nbC);
	}

	protected PropagationStructLoader() {
	}

	/**
	 * The cascades of the collection, by id.
	 */
	protected TreeMap<Integer, Cascade> readCascades() {
		TreeMap<Integer, Cascade> all = new TreeMap<Integer, Cascade>();
		for (Cascade c : Cascade.getCascadesFromDB(db, collection))
			all.put(c.getID(), c);
		return all;
	}

	/**
	 * Adds the cascades start to start+nbC-1 (in id order) of all.
	 */
	protected void load(TreeMap<Integer, Cascade> all, long step, double ratioInits, int nbMaxInits, int start, int nbC) {
		ArrayList<Integer> ids = new ArrayList<Integer>(all.keySet());
		int from = Math.max(start - 1, 0);
		int to = (nbC < 0) ? ids.size() : Math.min(ids.size(), from + nbC);
		for (int i = from; i < to; i++) {
			Cascade c = all.get(ids.get(i));
			PropagationStruct ps = new PropagationStruct(c, step, ratioInits, nbMaxInits);
			ps.possibleUsers = users_profiles.keySet();
			cascades.put(c.getID(), ps);
			for (Post p : c.getPosts()) {
				String u = p.getOwner().getName();
				HashMap<Integer, Float> prof = users_profiles.computeIfAbsent(u, k -> new HashMap<Integer, Float>());
				for (Map.Entry<Integer, Double> w : p.getWeights().entrySet())
					prof.merge(w.getKey(), w.getValue().floatValue(), Float::sum);
			}
			for (Map.Entry<String, Long> e : ps.getInfectionTimes().entrySet())
				users_cascades.computeIfAbsent(e.getKey(), k -> new HashMap<Integer, Long>()).put(c.getID(), e.getValue());
		}
	}

	public HashMap<Integer, PropagationStruct> getCascades() {
		return cascades;
	}

	/**
	 * User to its profile: term id to the summed weights of its posts in the loaded cascades.
	 */
	public HashMap<String, HashMap<Integer, Float>> getUsers_profiles() {
		return users_profiles;
	}

	/**
	 * User to the cascades it took part in: cascade id to its time step there.
	 */
	public HashMap<String, HashMap<Integer, Long>> getUsers_cascades() {
		return users_cascades;
	}

	public String getDb() {
		return db;
	}

	public String getCollection() {
		return collection;
	}

	public String getStep() {
		return step;
	}

	public String getRatioInits() {
		return ratioInits;
	}

	public String getNbMaxInits() {
		return nbMaxInits;
	}

	public String getStart() {
		return start;
	}

	public String getNbC() {
		return nbC;
	}

	@Override
	public String toString() {
		return "db=" + db + " collection=" + collection + " step=" + step + " ratioInits=" + ratioInits
				+ " nbMaxInits=" + nbMaxInits + " start=" + start + " nbC=" + nbC + " : " + cascades.size() + " cascades, "
				+ users_profiles.size() + " users";
	}
}
