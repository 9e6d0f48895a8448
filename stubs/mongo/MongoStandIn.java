/*
 * Stand-in for a MongoDB server, for trying the tools and for the tests: not part of the tools.
 * mongo-java-server's memory backend stores and queries the documents; this class adds the
 * SCRAM-SHA-1 login (saslStart, saslContinue) for the one user and password it is started with.
 */
package mongo;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.Document;
import io.netty.channel.Channel;

public class MongoStandIn extends MemoryBackend {

	private static final int ITERATIONS = 10000;

	private final String user;

	private final String password;

	/** A login under way on one connection: the nonce, the auth message so far, the salted password. */
	private record Conversation(String nonce, String authMessage, byte[] saltedPassword) {
	}

	private final Map<Channel, Conversation> conversations = new ConcurrentHashMap<>();

	public MongoStandIn(String user, String password) {
		this.user = user;
		this.password = password;
	}

	/** Usage: MongoStandIn port user password. Serves on 127.0.0.1 until stopped. */
	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("MongoDB stand-in listening on 127.0.0.1:" + args[0]);
		Thread.currentThread().join();
	}

	/** Starts a stand-in on 127.0.0.1; port 0 takes a free one. */
	public static MongoServer start(int port, String user, String password) {
		MongoServer server = new MongoServer(new MongoStandIn(user, password));
		server.bind("127.0.0.1", port);
		return server;
	}

	@Override
	public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
		// Both SASL commands are answered with SCRAM-SHA-1, whatever mechanism or database the
		// request names. MongoDB instead honours the mechanism field, such as SCRAM-SHA-256, and
		// the user's authentication database.
		if (command.equals("saslStart")) {
			return saslStart(channel, text(query));
		} else if (command.equals("saslContinue")) {
			return saslContinue(channel, text(query));
		}
		return super.handleCommand(channel, databaseName, command, query);
	}

	private Document saslStart(Channel channel, String clientFirst) {
		// client-first: "n,,n=<user>,r=<client nonce>"
		String clientFirstBare = clientFirst.substring(clientFirst.indexOf("n=", 2));
		String[] parts = clientFirstBare.split(",");
		// Only the single user passed to start can log in, whereas MongoDB looks users up in its
		// stored user records.
		if (!parts[0].equals("n=" + user)) {
			return authenticationFailed();
		}
		byte[] salt = random(16);
		String nonce = parts[1].substring(2) + Base64.getEncoder().encodeToString(random(18));
		String serverFirst = "r=" + nonce + ",s=" + Base64.getEncoder().encodeToString(salt) + ",i=" + ITERATIONS;
		conversations.put(channel, new Conversation(nonce, clientFirstBare + "," + serverFirst, saltedPassword(salt)));
		return reply(serverFirst, false);
	}

	private Document saslContinue(Channel channel, String clientFinal) {
		Conversation conversation = conversations.remove(channel);
		// A saslContinue with no login under way on the connection ends as done whatever its
		// payload, whereas MongoDB rejects an unknown conversation.
		if (conversation == null) {
			// the client has checked the server's signature: the login is done
			return reply("", true);
		}
		// client-final: "c=<channel binding>,r=<nonce>,p=<proof>"
		int proofAt = clientFinal.lastIndexOf(",p=");
		String withoutProof = clientFinal.substring(0, proofAt);
		String authMessage = conversation.authMessage() + "," + withoutProof;
		byte[] saltedPassword = conversation.saltedPassword();
		byte[] clientKey = hmac(saltedPassword, "Client Key");
		byte[] clientSignature = hmac(sha1(clientKey), authMessage);
		byte[] proof = Base64.getDecoder().decode(clientFinal.substring(proofAt + 3));
		for (int i = 0; i < proof.length; i++) {
			proof[i] ^= clientSignature[i];
		}
		if (!withoutProof.endsWith(",r=" + conversation.nonce()) || !MessageDigest.isEqual(proof, clientKey)) {
			return authenticationFailed();
		}
		byte[] serverSignature = hmac(hmac(saltedPassword, "Server Key"), authMessage);
		return reply("v=" + Base64.getEncoder().encodeToString(serverSignature), false);
	}

	private static String text(Document query) {
		return new String(((BinData) query.get("payload")).getData(), StandardCharsets.UTF_8);
	}

	private static Document reply(String payload, boolean done) {
		Document reply = new Document("conversationId", 1);
		reply.put("done", done);
		reply.put("payload", new BinData(payload.getBytes(StandardCharsets.UTF_8)));
		reply.put("ok", 1.0);
		return reply;
	}

	private static Document authenticationFailed() {
		Document error = new Document("ok", 0.0);
		error.put("errmsg", "Authentication failed.");
		error.put("code", 18);
		error.put("codeName", "AuthenticationFailed");
		return error;
	}

	/** MongoDB's SCRAM-SHA-1 salts the hex MD5 of "user:mongo:password", not the password. */
	private byte[] saltedPassword(byte[] salt) {
		try {
			byte[] md5 = MessageDigest.getInstance("MD5")
					.digest((user + ":mongo:" + password).getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : md5) {
				hex.append(String.format("%02x", b));
			}
			PBEKeySpec spec = new PBEKeySpec(hex.toString().toCharArray(), salt, ITERATIONS, 160);
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] hmac(byte[] key, String message) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key, "HmacSHA1"));
			return mac.doFinal(message.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] sha1(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-1").digest(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] random(int length) {
		byte[] bytes = new byte[length];
		new SecureRandom().nextBytes(bytes);
		return bytes;
	}

}
