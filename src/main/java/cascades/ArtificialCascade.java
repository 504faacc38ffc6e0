package cascades;

import actionsBD.MongoDB;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;

import core.Post;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.bson.Document;

/**
 * A cascade built in memory (toy data, partial cascades), which can be written to the database.
 */
public class ArtificialCascade extends Cascade {

	public ArtificialCascade(int id, String name, HashSet<Post> posts, HashMap<Integer, Double> content) {
		super(id, name, posts, content);
	}

	/**
	 * Writes the cascade with its posts into the collection (replacing a cascade of the same id).
	 */
	public void indexInto(String db, String collection) {
		ArrayList<Document> ps = new ArrayList<Document>();
		for (Post p : posts)
			ps.add(p.toDocument());
		Document d = new Document("id", id).append("name", name)
				.append("content", Post.weightsDocument(content)).append("posts", ps);
		MongoDB.mongoDB.getCollection(db, collection).replaceOne(Filters.eq("id", id), d,
				new ReplaceOptions().upsert(true));
	}
}
