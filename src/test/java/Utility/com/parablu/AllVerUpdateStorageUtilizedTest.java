/*
 * Runs AllVerUpdateStorageUtilized.main against an empty in-memory database and checks the
 * storageUtilized values it writes to DEVICE_BACKUP_OVERVIEW. Each test seeds DEVICE, an overview
 * preset to 999 and a backup collection through device, overview and entry. It then points the
 * tool at them with a properties file and reads the totals back with storageUtilized. A device
 * that still shows 999 afterwards is one the tool left alone.
 */
package Utility.com.parablu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.Test;

class AllVerUpdateStorageUtilizedTest extends StandInTest {

	@Test
	void listedDevicesGetTheSumOfPresentFilesUnderPresentFolders() throws Exception {
		device("uuid1", "BACKUP_1", 1);
		device("uuid2", "BACKUP_2", 5);
		device("uuid3", "BACKUP_3", 7);

		// The list has a space after the comma, and the expected 15 for uuid2 shows that this
		// entry must still match.
		AllVerUpdateStorageUtilized.main(new String[] { settings("mongoIP=127.0.0.1\ndeviceUUID=uuid1, uuid2\n") });

		assertEquals(3L, storageUtilized("uuid1"));
		assertEquals(15L, storageUtilized("uuid2"));
		// uuid3 is not listed, so its preset value survives.
		assertEquals(999L, storageUtilized("uuid3"));
	}

	@Test
	void emptyDeviceUUIDRecomputesEveryDevice() throws Exception {
		device("uuid1", "BACKUP_1", 1);
		device("uuid3", "BACKUP_3", 7);

		AllVerUpdateStorageUtilized.main(new String[] { settings("mongoIP=127.0.0.1\ndeviceUUID=\n") });

		assertEquals(3L, storageUtilized("uuid1"));
		// With deviceUUID empty, every DEVICE entry is recomputed, giving 3 * 7 = 21 for the
		// device the first test skips.
		assertEquals(21L, storageUtilized("uuid3"));
	}

	@Test
	void foldersPastTheFirstPageAreCounted() throws Exception {
		overview("uuid1", "BACKUP_1");
		List<Document> entries = new ArrayList<>();
		for (int i = 0; i < 501; i++) {
			// Each folder's file adds 1, so any folder that paging drops brings the total below
			// 501.
			entries.add(entry("uuid1", true, true, "", "f" + i, 0));
			entries.add(entry("uuid1", false, true, "f" + i, "file", 1));
		}
		db.getCollection("BACKUP_1").insertMany(entries);

		AllVerUpdateStorageUtilized.main(new String[] { settings("mongoIP=127.0.0.1\ndeviceUUID=uuid1\n") });

		assertEquals(501L, storageUtilized("uuid1"));
	}

	@Test
	void emptyMongoIPThrowsAndChangesNothing() throws Exception {
		device("uuid1", "BACKUP_1", 1);
		String settings = settings("mongoIP=\ndeviceUUID=\n");

		// The test expects the tool to fail with this exception on an empty mongoIP, and the
		// unchanged 999 below shows nothing was written before the failure.
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> AllVerUpdateStorageUtilized.main(new String[] { settings }));

		assertEquals(999L, storageUtilized("uuid1"));
	}

	/**
	 * A device whose backup collection counts 3 * size: a file in a root folder with an empty
	 * devicePath and one in a folder inside it. Left out: a file that is not present, a file under
	 * a folder that is not present, and a file of another device.
	 */
	private void device(String uuid, String collection, long size) {
		overview(uuid, collection);
		String root = "/" + uuid;
		List<Document> entries = new ArrayList<>();
		// A folder with an empty devicePath has its fileName as its path, so "/uuid1" here. Its
		// children carry that as devicePath, and "docs" under it becomes "/uuid1/docs".
		entries.add(entry(uuid, true, true, "", root, 0));
		entries.add(entry(uuid, true, true, root, "docs", 0));
		entries.add(entry(uuid, true, false, root, "old", 0));
		entries.add(entry(uuid, false, true, root, "a", size));
		entries.add(entry(uuid, false, true, root + "/docs", "b", 2 * size));
		entries.add(entry(uuid, false, false, root + "/docs", "c", 100 * size));
		entries.add(entry(uuid, false, true, root + "/old", "d", 1000 * size));
		entries.add(entry("other", false, true, root, "e", 10000 * size));
		db.getCollection(collection).insertMany(entries);
	}

	private void overview(String uuid, String collection) {
		db.getCollection("DEVICE").insertOne(new Document("deviceUUID", uuid).append("destCollection", collection));
		db.getCollection("DEVICE_BACKUP_OVERVIEW").insertOne(new Document("deviceUUID", uuid).append("storageUtilized", 999L));
	}

	private static Document entry(String uuid, boolean folder, boolean present, String devicePath, String fileName, long size) {
		return new Document("deviceUUID", uuid).append("folder", folder).append("present", present)
				.append("devicePath", devicePath).append("fileName", fileName).append("size", size);
	}

	private long storageUtilized(String uuid) {
		// first() gives null when no overview exists, so this call would fail rather than return
		// 0. getLong casts, so the tool must store the total as a 64-bit number.
		return db.getCollection("DEVICE_BACKUP_OVERVIEW").find(new Document("deviceUUID", uuid)).first().getLong("storageUtilized");
	}

}
