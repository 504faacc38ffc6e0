package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import actionsBD.MongoDB;

import de.bwaldvogel.mongo.MongoServer;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * For a test class (@ExtendWith(MongoFixture.class)): the MongoDB stand-in on a free port, loaded
 * with the fixtures of src/test/resources/mongo, with the data classes pointed at it; stopped after
 * the class.
 */
public class MongoFixture implements BeforeAllCallback, AfterAllCallback {

	private MongoServer server;

	@Override
	public void beforeAll(ExtensionContext context) throws Exception {
		server = MongoServerLauncher.start(0, new File("src/test/resources/mongo"));
		System.setProperty(MongoDB.SERVER_PROPERTY, "127.0.0.1:" + server.getLocalAddress().getPort());
	}

	@Override
	public void afterAll(ExtensionContext context) {
		server.shutdownNow();
	}

	/** Runs main in the working folder dir, in its own process pointed at the stand-in; returns what it printed. */
	public static String run(Path dir, String main, String... args) throws Exception {
		String cp = Stream.of(System.getProperty("java.class.path").split(File.pathSeparator))
				.map(e -> new File(e).getAbsolutePath()).collect(Collectors.joining(File.pathSeparator));
		List<String> cmd = new ArrayList<String>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-D" + MongoDB.SERVER_PROPERTY + "=" + System.getProperty(MongoDB.SERVER_PROPERTY), "-cp", cp, main));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), out);
		return out;
	}
}
