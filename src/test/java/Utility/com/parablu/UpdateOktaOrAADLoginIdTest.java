/*
 * Runs UpdateOktaOrAADLoginId.main on a spreadsheet of user names and login ids, against three
 * local users that each have a password hash. Listed users should get aadLoginId, localUser false
 * and an emptied passwdHash. Rows the tool must skip are mixed in: a header, an unknown user, a
 * row without a login id and a gap.
 */
package Utility.com.parablu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileOutputStream;
import java.util.Arrays;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.bson.Document;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UpdateOktaOrAADLoginIdTest extends StandInTest {

	@BeforeEach
	void users() {
		db.getCollection("USER").insertMany(Arrays.asList(user("alice"), user("bob"), user("carol")));
	}

	@Test
	void listedUsersGetTheirLoginIdAndBecomeNonLocal() throws Exception {
		String workbook = dir.resolve("users.xlsx").toString();
		try (Workbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(workbook)) {
			Sheet sheet = wb.createSheet();
			row(sheet, 0, "User Name", "Login Id");
			row(sheet, 1, "alice", "alice@example.com");
			// This name is not in USER, and the count of 3 below shows that no user is created for
			// it.
			row(sheet, 2, "nobody", "nobody@example.com");
			// This row has no login id cell, and the third user is expected to stay local with its
			// hash.
			sheet.createRow(3).createCell(0).setCellValue("carol");
			// Row 4 is never created, so the last user is updated only if the tool reads past the
			// gap.
			row(sheet, 5, "bob", "bob@example.com");
			wb.write(out);
		}

		UpdateOktaOrAADLoginId.main(new String[] { settings("mongoIP=127.0.0.1\ninputFile=" + workbook + "\n") });

		assertEquals(new Document("aadLoginId", "alice@example.com").append("localUser", false).append("passwdHash", ""), loginOf("alice"));
		assertEquals(new Document("aadLoginId", "bob@example.com").append("localUser", false).append("passwdHash", ""), loginOf("bob"));
		assertEquals(new Document("localUser", true).append("passwdHash", "hash"), loginOf("carol"));
		assertEquals(3, db.getCollection("USER").countDocuments());
	}

	@Test
	void emptyInputFileThrowsAndChangesNothing() throws Exception {
		String settings = settings("mongoIP=127.0.0.1\ninputFile=\n");

		// An empty inputFile makes the tool fail before it writes, which leaves the first user
		// unchanged.
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> UpdateOktaOrAADLoginId.main(new String[] { settings }));

		assertEquals(new Document("localUser", true).append("passwdHash", "hash"), loginOf("alice"));
	}

	private static Document user(String userName) {
		return new Document("userName", userName).append("localUser", true).append("passwdHash", "hash");
	}

	private static void row(Sheet sheet, int index, String userName, String loginId) {
		sheet.createRow(index).createCell(0).setCellValue(userName);
		sheet.getRow(index).createCell(1).setCellValue(loginId);
	}

	private Document loginOf(String userName) {
		Document user = db.getCollection("USER").find(new Document("userName", userName)).first();
		// Document equality compares the fields as a map, so only the remaining login fields and
		// their values matter, not their order.
		user.remove("_id");
		user.remove("userName");
		return user;
	}

}
