package com.parablu.pcbd.domain;

import java.util.Date;

/**
 * One entry of a device's backup collection, a file or a folder.
 */
public class BackUpImage {

	/**
	 * Folder that holds this entry; a root folder has an empty devicePath.
	 */
	private String devicePath;

	private String fileName;

	private Date lastServerModifiedTime;

	public String getDevicePath() {
		return devicePath;
	}

	public String getFileName() {
		return fileName;
	}

	public Date getLastServerModifiedTime() {
		return lastServerModifiedTime;
	}

}
