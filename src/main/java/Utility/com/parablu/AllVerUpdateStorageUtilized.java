/*
 * Recomputes each device's storageUtilized figure in DEVICE_BACKUP_OVERVIEW from the sizes of the
 * file records in its backup collection. main reads the Mongo address and an optional device UUID
 * list from the properties file named by args[0], and loads the chosen DEVICE records into Device
 * objects. For each device it pages through the present folder records, sums the sizes of present
 * files whose devicePath equals each folder's full path, and writes that sum with $set.
 * getFilteredBackupImageList is a separate helper that reduces backup images to the newest version
 * per path and name.
 */
package Utility.com.parablu;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.Device;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;

public class AllVerUpdateStorageUtilized {

	/**
	 * Every exception is printed at the end and rethrown, so the process ends with an error. That
	 * includes a missing args[0] and a missing property, whose null toString throws. Processing
	 * stops at the first failing device, and devices handled before it keep their update.
	 */
	public static void main(String[] args) throws ConfigurationException {

		try {

			PropertiesConfiguration config = null;

			config = new PropertiesConfiguration(args[0]);// to read the
															// configuration
															// properties.

			String mongoIP = config.getProperty("mongoIP").toString();

			String mongoPort = config.getProperty("mongoPort").toString();

			String deviceUUIDList = config.getProperty("deviceUUID").toString();

			if (!StringUtils.isEmpty(mongoIP)
					&& !StringUtils.isEmpty(mongoPort)) {
				System.out.println("mongo IP:" + mongoIP);

				MongoClientURI uri = new MongoClientURI(
						"mongodb://USERNAME:PASSWORD@" + mongoIP + ":" + mongoPort
								+ "/parablu001");
				MongoClient client = new MongoClient(uri);

				MongoDatabase db = client.getDatabase(uri.getDatabase());

				System.out.println("connectivity success  ");

				MongoCollection<Document> deviceColl = db.getCollection("DEVICE");
				
				MongoCollection<Document> deviceBkpOverviewColl = db.getCollection("DEVICE_BACKUP_OVERVIEW");
								
				FindIterable<Document> devices = null;

				// An empty deviceUUID setting selects every device; otherwise the value is a comma
				// list, optionally in brackets, so "[a, b]" becomes the UUIDs a and b once the
				// brackets and spaces are stripped.
				if (!StringUtils.isEmpty(deviceUUIDList)) {

					String[] deviceUUIDs = deviceUUIDList.split(",");

					ArrayList<String> uuids = new ArrayList<>();

					for (String uuid : deviceUUIDs) {
						uuid = uuid.replace("[", "");
						uuid = uuid.replace("]", "");
						uuid=uuid.trim();
						uuids.add(uuid);
					}
					System.out.println("uuids ..." + uuids);
					BasicDBObject inQuery = new BasicDBObject();

					inQuery.append("deviceUUID",
							new BasicDBObject("$in", uuids));

					devices = deviceColl.find(inQuery);
				} else {

					devices = deviceColl.find();
				}

				
				
				
				System.out.println("Converting device Db object to list of  device ...");

				List<Device> devList = new ArrayList<Device>();

				for (Document dev : devices) {

					Device device = new Device();
					device.setDeviceUUID(dev.getString("deviceUUID"));					
					device.setDestCollection(dev.getString("destCollection"));

					devList.add(device);

				}

				System.out.println("total device size is...."	+ devList.size());
				
				
				for (Device device : devList) {
					
					MongoCollection<Document> bkpColl = db.getCollection(device.getDestCollection());
					
					String deviceUUID = device.getDeviceUUID();
					
					
					BasicDBObject andQuery = new BasicDBObject();
					List<BasicDBObject> whereQuery = new ArrayList<BasicDBObject>();
					
					whereQuery.add(new BasicDBObject("deviceUUID", deviceUUID));
					whereQuery.add(new BasicDBObject("folder", true));
					whereQuery.add(new BasicDBObject("present", true));

					andQuery.put("$and", whereQuery);
					

					List<Document> allFoldersList = new ArrayList<Document>();
				
					int skip = 0;
			
					System.out.println("getting folders................");
					FindIterable<Document> folders;

					while (true) {// this loop to get all folders from backup collection of this device
						// Folders are read in pages of 500, where page n skips n*500 records, so
						// 1200 folders come back as 500, 500 and 200, and the empty fourth page
						// ends the loop.
						folders = bkpColl.find(andQuery).skip(skip*500).limit(500);

						// first() runs the page query once to test whether the page is empty, and
						// the for loop below runs it again to collect the documents; totals are
						// computed only in this branch, after every page has been gathered.
						if (folders.first() == null) {

							System.out.println("Done folders   "+allFoldersList.size()+ " for deviceUUID "+deviceUUID);

							long allFilesSizes = 0;
							for (Document folder : allFoldersList) {// for each folder we get files from db
								
								// A folder's full path is devicePath + "/" + fileName, or just
								// fileName when devicePath is empty, so devicePath "/home/u" and
								// fileName "docs" give "/home/u/docs"; files are matched by exact
								// equality on devicePath, so each present folder contributes only
								// the files directly inside it, and files under no present folder
								// are not counted.
								String folderName = "";
								
								if (StringUtils.isEmpty(folder.getString("devicePath"))) {
									folderName = folder.getString("fileName");
								} else {
									folderName = folder.getString("devicePath") + "/" + folder.getString("fileName");
								}
								
								
								// Reusing andQuery and whereQuery for the file query does not
								// disturb the paging, because the while loop breaks as soon as the
								// total is written.
								andQuery = new BasicDBObject();
								whereQuery = new ArrayList<BasicDBObject>();

								whereQuery.add(new BasicDBObject("deviceUUID", deviceUUID));
								whereQuery.add(new BasicDBObject("folder", false));
								whereQuery.add(new BasicDBObject("present", true));
								whereQuery.add(new BasicDBObject("devicePath",folderName));
								
								andQuery.put("$and", whereQuery);
								
								
								
								FindIterable<Document> files = bkpColl.find(andQuery);
								
								
								for (Document document : files) {
									
									// getLong is unboxed into the long sum, so a file record
									// without a size throws and ends the run.
									allFilesSizes = allFilesSizes + document.getLong("size");
									
								}
								
								
								

							} // for loop ends for each folder.

							System.out.println("Total size...................................... :" + allFilesSizes+ " for deviceUUID "+deviceUUID);
							
							BasicDBObject overviewQuery = new BasicDBObject();
							List<BasicDBObject> overviewWhereQuery = new ArrayList<BasicDBObject>();
							
							overviewWhereQuery.add(new BasicDBObject("deviceUUID", deviceUUID));

							overviewQuery.put("$and", overviewWhereQuery);
							// Only the first overview document for the device is read, and
							// updateOne changes at most one; if none exists, get on the null
							// result throws before anything is written.
							Document deviceBkpOverviewInfo = deviceBkpOverviewColl.find(overviewQuery).first();

							System.out.println("......existing storageutilized..."+deviceBkpOverviewInfo.get("storageUtilized"));
							// update the storage value of device level
							BasicDBObject updateFields = new BasicDBObject();
							BasicDBObject updateQuery = new BasicDBObject();
							// The sum replaces storageUtilized outright rather than adding to it,
							// so a second run over unchanged data writes the same figure.
							updateFields.append("storageUtilized", allFilesSizes);
							updateQuery.append("$set",updateFields);
							deviceBkpOverviewColl.updateOne(overviewQuery, updateQuery);
							break;
						}
						
						for (Document document : folders) {
							allFoldersList.add(document);
						}
						
						skip++;

					} // while loop ends
					
				} // device list loop ends
			
			} else {
				System.out.println(
						"mongoIP or port cannot be empty in config file...Please configure and run again :)");
				// The catch below prints and rethrows this exception, so a bad config ends the
				// process with an error.
				throw new ArrayIndexOutOfBoundsException();
			}

		} catch (Exception e) {
			System.out.println("Exception..." + e.getMessage());
			throw e;
		}

	}

	
	/**
	 * Groups the images by devicePath and then by fileName, and keeps from each group the one with
	 * the latest lastServerModifiedTime, so three versions of /a/x.txt yield one entry. Groups are
	 * never empty, so findFirst always has a value; a null devicePath, fileName or modified time
	 * makes the grouping or the sort throw. The result follows the maps' iteration order, not the
	 * input order.
	 */
	private static List<BackUpImage> getFilteredBackupImageList(List<BackUpImage> backUpImages){
		
		System.out.println("Inside grouping backup images");
		 List<BackUpImage> filteredBackUpImages= new ArrayList<BackUpImage>();
		Map<String,Map<String,List<BackUpImage>>> map=backUpImages.stream()
																											.collect(Collectors.groupingBy(BackUpImage::getDevicePath,
																											Collectors.groupingBy(BackUpImage::getFileName)));
		// keep only the most recently modified version of each file
		for(Map.Entry<String,Map<String,List<BackUpImage>>> entry :map.entrySet()){
			entry.getValue().entrySet().stream().forEach(fileEntry->{
				filteredBackUpImages.add(fileEntry.getValue().stream().sorted(Comparator.comparing(BackUpImage::getLastServerModifiedTime).reversed()).findFirst().get());
				});	
		}

		return filteredBackUpImages;
	}

}
