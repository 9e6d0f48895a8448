package com.parablu.pcbd.domain;

/**
 * A device as the maintenance tools read it from the DEVICE collection.
 */
public class Device {

	private String deviceUUID;

	/**
	 * Name of the collection holding this device's BackUpImage entries, such as BACKUP_1 in the
	 * tests.
	 */
	private String destCollection;

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getDestCollection() {
		return destCollection;
	}

	public void setDestCollection(String destCollection) {
		this.destCollection = destCollection;
	}

}
