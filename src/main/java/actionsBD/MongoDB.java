package actionsBD;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.util.Date;
import java.util.HashSet;

import org.bson.Document;

/**
 * Access to the MongoDB server holding users, cascades and posts (layout in the README,
 * section "Database layout"). The server is given by the system property mongodb.server
 * (host:port, localhost:27017 by default); the connection follows the property if it changes.
 */
public class MongoDB {

	public static final String SERVER_PROPERTY = "mongodb.server";

	public static MongoDB mongoDB = new MongoDB();

	private MongoClient client;
	private String server;

	public synchronized MongoDatabase getDB(String db) {
		String s = System.getProperty(SERVER_PROPERTY, "localhost:27017");
		if (client == null || !s.equals(server)) {
			if (client != null)
				client.close();
			client = new MongoClient(new MongoClientURI("mongodb://" + s));
			server = s;
		}
		return client.getDatabase(db);
	}

	public MongoCollection<Document> getCollection(String db, String collection) {
		return getDB(db).getCollection(collection);
	}

	/**
	 * Creates the collection prefix_N with the first N from 1 that is free in db, and records it
	 * (name, prefix, description, creation date) in the collection "collections" of db.
	 * Returns the name of the new collection.
	 */
	public String createCollection(String db, String prefix, String description) {
		MongoDatabase d = getDB(db);
		MongoCollection<Document> record = d.getCollection("collections");
		HashSet<String> taken = d.listCollectionNames().into(new HashSet<String>());
		for (Document r : record.find())
			taken.add(r.getString("name"));
		int n = 1;
		while (taken.contains(prefix + "_" + n))
			n++;
		String name = prefix + "_" + n;
		d.createCollection(name);
		record.insertOne(new Document("name", name).append("prefix", prefix)
				.append("description", description).append("created", new Date()));
		return name;
	}
}
