package core;

import actionsBD.MongoDB;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;

import java.util.ArrayList;
import java.util.HashMap;

import org.bson.Document;

/**
 * A user of the network. Every user is registered by name in the static map users, so posts
 * and links loaded from the database share one instance per name.
 * Database document: { name: String, links: [ { to: String, weight: double } ] }, one link
 * per successor (README, "Database layout").
 */
public class User {

	public static HashMap<String, User> users = new HashMap<String, User>();

	private String name;
	private HashMap<String, Link> successeurs = new HashMap<String, Link>();
	private HashMap<String, Link> predecesseurs = new HashMap<String, Link>();
	private HashMap<Integer, Post> posts = new HashMap<Integer, Post>();

	public User(String name) {
		this.name = name;
		users.put(name, this);
	}

	/**
	 * Returns the user of that name, created (and registered) if it is not known yet.
	 */
	public static User getUser(String name) {
		User u = users.get(name);
		return (u != null) ? u : new User(name);
	}

	public static void reinitUsers() {
		users.clear();
	}

	public static void reinitAllLinks() {
		for (User u : users.values()) {
			u.successeurs.clear();
			u.predecesseurs.clear();
		}
	}

	/**
	 * Registers every user of the collection, without links.
	 */
	public static void loadUsersFrom(String db, String collection) {
		for (Document d : MongoDB.mongoDB.getCollection(db, collection).find())
			getUser(d.getString("name"));
	}

	/**
	 * Loads the links of every user of the collection (users met only as link ends are created).
	 */
	public static void loadAllLinksFrom(String db, String collection) {
		for (Document d : MongoDB.mongoDB.getCollection(db, collection).find())
			getUser(d.getString("name")).addLinks(d, Double.NEGATIVE_INFINITY);
	}

	/**
	 * Loads the links of this user whose weight is at least threshold.
	 */
	public void loadLinksFrom(String db, String collection, double threshold) {
		Document d = MongoDB.mongoDB.getCollection(db, collection).find(Filters.eq("name", name)).first();
		if (d != null)
			addLinks(d, threshold);
	}

	private void addLinks(Document d, double threshold) {
		for (Document l : d.getList("links", Document.class, new ArrayList<Document>())) {
			double w = ((Number) l.get("weight")).doubleValue();
			if (w >= threshold) {
				User v = getUser(l.getString("to"));
				Link link = new Link(w);
				successeurs.put(v.name, link);
				v.predecesseurs.put(name, link);
			}
		}
	}

	/**
	 * Writes this user and its links to successors into the collection (replacing its former document).
	 */
	public void indexInto(String db, String collection) {
		ArrayList<Document> links = new ArrayList<Document>();
		for (String v : successeurs.keySet())
			links.add(new Document("to", v).append("weight", successeurs.get(v).getVal()));
		MongoCollection<Document> col = MongoDB.mongoDB.getCollection(db, collection);
		col.replaceOne(Filters.eq("name", name), new Document("name", name).append("links", links),
				new ReplaceOptions().upsert(true));
	}

	public String getName() {
		return name;
	}

	public HashMap<String, Link> getSuccesseurs() {
		return successeurs;
	}

	public HashMap<String, Link> getPredecesseurs() {
		return predecesseurs;
	}

	/**
	 * Posts of this user created since the last reinitialisation, by post id.
	 */
	public HashMap<Integer, Post> getPosts() {
		return posts;
	}
}
