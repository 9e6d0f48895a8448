/*
 * Switches users listed in a spreadsheet to an external login: each row's first cell is a userName
 * in the USER collection, and its second cell is the login id stored as aadLoginId. main passes
 * args to updateLoginId. That method reads the Mongo address and the inputFile path from the
 * properties file in args[0], opens the workbook's first sheet and updates matching users one row
 * at a time.
 */
package Utility.com.parablu;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.bson.Document;

public class UpdateOktaOrAADLoginId {

	public static void main(String[] args) throws Exception {
	
		updateLoginId(args);

	}

	/**
	 * The catch rethrows, so config errors, the exception for empty settings and errors reading
	 * the workbook or updating a user end the process with an error. Users updated before the
	 * error keep their update.
	 */
	private static void updateLoginId(String[] args) throws ConfigurationException, IOException {
		
		try {
			
			PropertiesConfiguration config = null;

			config = new PropertiesConfiguration(args[0]);// to read the configuration properties.

		    String mongoIP = config.getProperty("mongoIP").toString();
			String mongoPort = config.getProperty("mongoPort").toString();
			String inputFile = config.getProperty("inputFile").toString();
			
			if (!StringUtils.isEmpty(mongoIP) && !StringUtils.isEmpty(mongoPort) && !StringUtils.isEmpty(inputFile)) {
				
				System.out.println("mongo IP:" + mongoIP);

				MongoClientURI uri = new MongoClientURI("mongodb://USERNAME:PASSWORD@"
						+ mongoIP + ":" + mongoPort + "/parablu001");
				MongoClient client = new MongoClient(uri);
				MongoDatabase db = client.getDatabase(uri.getDatabase());
				MongoCollection<Document> userCollection = db.getCollection("USER");
				System.out.println("connectivity success ");


				// try-with-resources closes the file stream after the sheet has been read, or when
				// reading fails.
				try (InputStream inp =new FileInputStream(inputFile)) {
		            Workbook wb = WorkbookFactory.create(inp);
		            Sheet sheet = wb.getSheetAt(0);
		            // getLastRowNum is a zero-based index, so the loop includes it; a sheet with
		            // rows 0 to 9 reports 9 and gives ten iterations.
		            int rowCount = sheet.getLastRowNum();
		            System.out.println(sheet.getLastRowNum());
		          

		            // each row holds the user name and the login id
		            for(int i = 0; i <= rowCount; i++) {
		            	
		                // getRow returns null for rows that were never written, and getCell
		                // returns null for missing cells, so blank rows and rows with fewer than
		                // two cells are skipped.
		                Row row = sheet.getRow(i);
		                if (row == null) {
		                	continue;
		                }
		                
		              Cell cell1 = row.getCell(0);
		              Cell cell2 = row.getCell(1);	                
		                
		                if (cell1 != null && cell2 != null) {
		                	
		                	// Both values are trimmed, so stray spaces in the sheet do not defeat
		                	// the exact-match lookup on userName.
		                	String userName = cell1.toString().trim();
		                	String loginId=cell2.toString().trim();		                	
		                	
							System.out.println("user id : "+userName);
							System.out.println("user okta  id : "+loginId);

		                	
		                	// When several users share a name, only the first one returned is
		                	// updated, and a name that matches no user is skipped without a
		                	// message.
		                	Document user = userCollection.find(new Document("userName",userName)).first();
		                	
		                	if(user!=null) {
		                  		                	
		    					BasicDBObject userSearchQuery = new BasicDBObject();
		    					// The update is keyed on the found document's _id, so it changes
		    					// exactly that user.
		    					userSearchQuery.append("_id", user.get("_id"));
		    					BasicDBObject updateFields = new BasicDBObject();
		    					BasicDBObject updateQuery = new BasicDBObject();
		    					// The $set marks the user as not local and blanks passwdHash,
		    					// leaving other fields untouched; running again with the same
		    					// sheet writes the same values.
		    					updateFields.append("aadLoginId",loginId);
		    					updateFields.append("localUser",false);
		    					updateFields.append("passwdHash","");
		    					updateQuery.append("$set", updateFields);
		    					userCollection.updateOne(userSearchQuery, updateQuery);
		                	
		                	}
		                }
		            }
					System.out.println("Done successfully.....");

		        }
							
			}else{
				System.out.println("mongoIP, port or inputFile cannot be empty in config file...Please configure and run again");
				throw new ArrayIndexOutOfBoundsException();
			}
			
		} catch (Throwable e) {
			throw e;
		}
		
	}
	
}
