/*
 * Mutable pair of a user id and a device UDID string, set and read through plain accessors with no
 * checks.
 */
package com.selvirio.dermlitex.HelperDataModels.ChatHelperModels;

public class ChatUserInfo {
	String device_udid;
	int user_id;

	public String getDevice_udid() {
		return device_udid;
	}

	public void setDevice_udid(String device_udid) {
		this.device_udid = device_udid;
	}

	public int getUser_id() {
		return user_id;
	}

	public void setUser_id(int user_id) {
		this.user_id = user_id;
	}
}
