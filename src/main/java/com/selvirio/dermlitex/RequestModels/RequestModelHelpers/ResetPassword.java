/*
 * Carries the fields of a reset password request: api key, username, app token, sync time, and
 * device id and type. It uses plain get and set access with no checks. Unlike the review and chat
 * requests, it holds no auth_token or user id, only a username.
 */
package com.selvirio.dermlitex.RequestModels.RequestModelHelpers;

public class ResetPassword {
	String api_key;
    String username;
    String app_token;
    /**
     * The sync time is a long with a default of 0. Nothing here checks its range.
     */
    long sync_time;
    String device_udid;
    String device_type;

    public String getApi_key() {
        return api_key;
    }

    public void setApi_key(String api_key) {
        this.api_key = api_key;
    }

    public String getUsername() {
        return username;
    }
	
	public void setUsername(String username)
	{
		this.username = username;
	}
	public String getApp_token()
	{
		return app_token;
	}
	public void setApp_token(String app_token)
	{
		this.app_token = app_token;
	}
	public long getSync_time()
	{
		return sync_time;
	}
	public void setSync_time(long sync_time)
	{
		this.sync_time = sync_time;
	}
	public String getDevice_udid()
	{
		return device_udid;
	}
	public void setDevice_udid(String device_udid)
	{
		this.device_udid = device_udid;
	}
	public String getDevice_type()
	{
		return device_type;
	}
	public void setDevice_type(String device_type)
	{
		this.device_type = device_type;
	}

}
