/*
 * Holds one lost-device record as plain fields and passes it between Android components as a
 * Parcelable. The Parcel constructor and writeToParcel must read and write the same fields in the
 * same order: five strings, latitude, longitude, then utcTime. utcTime goes last even though it is
 * declared before the coordinates. The no-argument constructor and clear set the same defaults,
 * empty strings and 0.0, so a cleared object matches a new one.
 */
package com.dalnero.cube.database;

import android.os.Parcel;
import android.os.Parcelable;

public class LostRecordData implements Parcelable {
	private String devAddress;
	private String name;
	private String lostAddress;
	private String subAdminArea;
	private String lostTime;
	private String utcTime;
	/**
	 * Boxed Double, so the full constructor or a setter can leave it null; writeToParcel unboxes
	 * it and would then throw NullPointerException.
	 */
	private Double latitude;
	private Double longitude;

	/**
	 * Lets the platform rebuild objects and arrays from a Parcel by handing the work to the Parcel
	 * constructor.
	 */
	public static final Creator CREATOR = new Creator() {
		@Override
		public LostRecordData createFromParcel(final Parcel in) {
			return new LostRecordData(in);
		}

		@Override
		public LostRecordData[] newArray(final int size) {
			return new LostRecordData[size];
		}
	};

	public LostRecordData() {
		devAddress = "";
		name = "";
		lostAddress = "";
		subAdminArea = "";
		lostTime = "";
		latitude = longitude = 0.0;
		utcTime = "";
	}

	public LostRecordData(Parcel p) {
		this.devAddress = p.readString();
		this.name = p.readString();
		this.lostAddress = p.readString();
		this.subAdminArea = p.readString();
		this.lostTime = p.readString();
		this.latitude = p.readDouble();
		this.longitude = p.readDouble();
		this.utcTime = p.readString();
	}

	/**
	 * utcTime comes last here, after the coordinates, not in field declaration order.
	 */
	public LostRecordData(String devAddress, String name,
						  String lostAddress, String subAdminArea,
						  String lostTime, Double latitude, Double longitude, String utcTime) {
		this.devAddress = devAddress;
		this.name = name;
		this.lostAddress = lostAddress;
		this.subAdminArea = subAdminArea;
		this.lostTime = lostTime;
		this.latitude = latitude;
		this.longitude = longitude;
		this.utcTime = utcTime;
	}

	public String getDevAddress() {
		return devAddress;
	}

	public void setDevAddress(String devAddress) {
		this.devAddress = devAddress;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLostAddress() {
		return lostAddress;
	}

	public void setLostAddress(String lostAddress) {
		this.lostAddress = lostAddress;
	}

	public String getSubAdminArea() {
		return subAdminArea;
	}

	public void setSubAdminArea(String subAdminArea) {
		this.subAdminArea = subAdminArea;
	}

	public String getLostTime() {
		return lostTime;
	}

	public void setLostTime(String lostTime) {
		this.lostTime = lostTime;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public String getUtcTime() {
		return utcTime;
	}

	public void setUtcTime(String utcTime) {
		this.utcTime = utcTime;
	}

	public void clear() {
		this.devAddress = "";
		this.lostAddress = "";
		this.name = "";
		this.lostTime = "";
		this.latitude = this.longitude = 0.0;
		this.subAdminArea = "";
		this.utcTime = "";
	}
	@Override
	public int describeContents() {
		// Zero declares that the parcel carries no file descriptors.
		return 0;
	}
	@Override
	public String toString() {
		return "LostRecordData{" +
				"devAddress='" + devAddress + '\'' +
				", name='" + name + '\'' +
				", lostAddress='" + lostAddress + '\'' +
				", subAdminArea='" + subAdminArea + '\'' +
				", lostTime='" + lostTime + '\'' +
				", latitude=" + latitude +
				", longitude=" + longitude +
				", utcTime='" + utcTime + '\'' +
				'}';
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(this.devAddress);
		dest.writeString(this.name);
		dest.writeString(this.lostAddress);
		dest.writeString(this.subAdminArea);
		dest.writeString(this.lostTime);
		dest.writeDouble(this.latitude);
		dest.writeDouble(this.longitude);
		dest.writeString(this.utcTime);
	}
}
