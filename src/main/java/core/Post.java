package core;

import java.util.HashMap;
import java.util.Map;

import org.bson.Document;

/**
 * A post of a user at a time. Every post is registered by id in the static map posts and in
 * its owner's posts. Database document (README, "Database layout"):
 * { id: int, owner: String, timestamp: long, text: String, weights: { "termId": double },
 *   other: { category: String, sentiment: "1"|"0", hashtags: [String] } },
 * where text, weights and other are optional.
 */
public class Post {

	public static HashMap<Integer, Post> posts = new HashMap<Integer, Post>();

	private int id;
	private User owner;
	private long timeStamp;
	private String texte;
	private HashMap<Integer, Double> weights = new HashMap<Integer, Double>();
	private Map<String, Object> other;

	public Post(int id, User owner, long timeStamp) {
		this.id = id;
		this.owner = owner;
		this.timeStamp = timeStamp;
		posts.put(id, this);
		owner.getPosts().put(id, this);
	}

	public static void reinitPosts() {
		for (Post p : posts.values())
			p.owner.getPosts().remove(p.id);
		posts.clear();
	}

	/**
	 * Builds the post of a database document; its owner is registered in User.users if new.
	 */
	public static Post fromDocument(Document d) {
		Post p = new Post(((Number) d.get("id")).intValue(), User.getUser(d.getString("owner")),
				((Number) d.get("timestamp")).longValue());
		p.texte = d.getString("text");
		p.weights = readWeights(d.get("weights", Document.class));
		p.other = d.get("other", Document.class);
		return p;
	}

	public Document toDocument() {
		Document d = new Document("id", id).append("owner", owner.getName()).append("timestamp", timeStamp);
		if (texte != null)
			d.append("text", texte);
		d.append("weights", weightsDocument(weights));
		if (other != null)
			d.append("other", new Document(other));
		return d;
	}

	/**
	 * Term weights of a document { "termId": weight } (empty if absent).
	 */
	public static HashMap<Integer, Double> readWeights(Document d) {
		HashMap<Integer, Double> w = new HashMap<Integer, Double>();
		if (d != null)
			for (String k : d.keySet())
				w.put(Integer.parseInt(k), ((Number) d.get(k)).doubleValue());
		return w;
	}

	public static Document weightsDocument(Map<Integer, Double> w) {
		Document d = new Document();
		for (Integer k : w.keySet())
			d.append(k.toString(), w.get(k));
		return d;
	}

	public User getOwner() {
		return owner;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public String getTexte() {
		return texte;
	}

	/**
	 * Term weights of the post's text, by term id.
	 */
	public HashMap<Integer, Double> getWeights() {
		return weights;
	}

	/**
	 * Other attributes of the post (category, sentiment, hashtags), or null.
	 */
	public Map<String, Object> getOther() {
		return other;
	}
}
