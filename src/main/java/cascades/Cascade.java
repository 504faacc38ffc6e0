package cascades;

import actionsBD.MongoDB;

import core.Post;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.bson.Document;

/**
 * An information cascade: the posts of the users it reached, and its content (term weights).
 * Database document (README, "Database layout"):
 * { id: int, name: String, content: { "termId": double }, posts: [ post documents ] }.
 */
public class Cascade {

	protected int id;
	protected String name;
	protected HashSet<Post> posts;
	protected HashMap<Integer, Double> content;

	protected Cascade(int id, String name, HashSet<Post> posts, HashMap<Integer, Double> content) {
		this.id = id;
		this.name = name;
		this.posts = posts;
		this.content = content;
	}

	/**
	 * Reads every cascade of the collection; post owners are registered in User.users.
	 */
	public static HashSet<Cascade> getCascadesFromDB(String db, String collection) {
		HashSet<Cascade> cascades = new HashSet<Cascade>();
		for (Document d : MongoDB.mongoDB.getCollection(db, collection).find()) {
			HashSet<Post> posts = new HashSet<Post>();
			for (Document p : d.getList("posts", Document.class, new ArrayList<Document>()))
				posts.add(Post.fromDocument(p));
			cascades.add(new Cascade(((Number) d.get("id")).intValue(), d.getString("name"), posts,
					Post.readWeights(d.get("content", Document.class))));
		}
		return cascades;
	}

	public int getID() {
		return id;
	}

	public HashSet<Post> getPosts() {
		return posts;
	}

	/**
	 * Term weights of the cascade's content, by term id.
	 */
	public HashMap<Integer, Double> getContent() {
		return content;
	}
}
