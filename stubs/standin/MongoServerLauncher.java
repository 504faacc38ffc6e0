package standin;

import com.mongodb.MongoClient;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.bson.Document;

/**
 * Stand-in for a MongoDB server (none can be installed here): starts the in-memory
 * mongo-java-server on 127.0.0.1. Arguments: [port (default 27017)] [folder]. Each file
 * db.collection.json of the folder holds one JSON document per line; they are inserted into
 * collection "collection" of database "db" at start. The data live as long as the process.
 * Tests call start(0, folder) for a free port.
 */
public class MongoServerLauncher {

	public static MongoServer start(int port, File folder) throws IOException {
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind("127.0.0.1", port);
		if (folder != null)
			load(server, folder);
		return server;
	}

	/**
	 * Inserts the documents of every db.collection.json file of the folder.
	 */
	public static void load(MongoServer server, File folder) throws IOException {
		File[] files = folder.listFiles((dir, n) -> n.endsWith(".json") && n.indexOf('.') < n.length() - 5);
		if (files == null)
			throw new IOException("No folder " + folder);
		Arrays.sort(files);
		InetSocketAddress a = server.getLocalAddress();
		try (MongoClient client = new MongoClient(a.getHostString(), a.getPort())) {
			for (File f : files) {
				String n = f.getName().substring(0, f.getName().length() - 5);
				int dot = n.indexOf('.');
				ArrayList<Document> docs = new ArrayList<Document>();
				for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
					if (!line.trim().isEmpty())
						docs.add(Document.parse(line));
				if (!docs.isEmpty())
					client.getDatabase(n.substring(0, dot)).getCollection(n.substring(dot + 1)).insertMany(docs);
				System.out.println(n + " : " + docs.size() + " documents");
			}
		}
	}

	public static void main(String[] args) throws IOException {
		int port = (args.length > 0) ? Integer.parseInt(args[0]) : 27017;
		MongoServer server = start(port, (args.length > 1) ? new File(args[1]) : null);
		System.out.println("MongoDB stand-in listening on " + server.getLocalAddress() + " (Ctrl-C to stop)");
	}
}
