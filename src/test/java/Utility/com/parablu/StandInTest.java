package Utility.com.parablu;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoDatabase;

import de.bwaldvogel.mongo.MongoServer;
import mongo.MongoStandIn;

/** Starts the MongoDB stand-in on a free port with the user and password of the tools' URI. */
abstract class StandInTest {

	static MongoServer server;

	static MongoClient client;

	MongoDatabase db;

	@TempDir
	Path dir;

	@BeforeAll
	static void startStandIn() {
		// Port 0 takes a free port; settings() reads it back for mongoPort.
		server = MongoStandIn.start(0, "USERNAME", "PASSWORD");
		client = new MongoClient("127.0.0.1", server.getLocalAddress().getPort());
	}

	@AfterAll
	static void stopStandIn() {
		client.close();
		server.shutdownNow();
	}

	@BeforeEach
	void emptyDatabase() {
		db = client.getDatabase("parablu001");
		// Server and client live for the whole class, so each test starts from an emptied
		// parablu001.
		db.drop();
	}

	/** Writes a properties file with mongoPort set to the stand-in and the given lines. */
	String settings(String lines) throws Exception {
		Path file = dir.resolve("tool.properties");
		Files.writeString(file, "mongoPort=" + server.getLocalAddress().getPort() + "\n" + lines);
		return file.toString();
	}

}
