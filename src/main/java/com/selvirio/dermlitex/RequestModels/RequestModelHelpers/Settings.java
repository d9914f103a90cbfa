/*
 * Holds one settings record: app version, default reminder duration, several int switches for
 * sharing, reminders and locking, a settings id and an update time. There is no constructor, so
 * each numeric field starts at 0 until it is set. UpdatedRecords holds one instance of this type.
 */
package com.selvirio.dermlitex.RequestModels.RequestModelHelpers;

public class Settings
{
	/**
	 * The app version is a double, so a version is held as one floating-point number rather than
	 * as separate parts.
	 */
	double app_version;
	/**
	 * The reminder duration is stored as a bare int with no unit in the code. Nothing here
	 * enforces a range.
	 */
	int default_reminder_duration;
	/**
	 * Like the other is_ fields, this switch is an int that accepts any value and defaults to 0.
	 */
	int is_sharing_with_you_allowed;
	int is_accept_share_requests_automatically;
	int is_automatic_reminder;
	int is_lock_on_exit;
	int settings_id;
	/**
	 * The update time is a long, matching the long time fields of the request-helper Case.
	 */
	long updated_time;

	public int getDefault_reminder_duration()
	{
		return default_reminder_duration;
	}
	public void setDefault_reminder_duration(int default_reminder_duration)
	{
		this.default_reminder_duration = default_reminder_duration;
	}

	public int getIs_sharing_with_you_allowed()
	{
		return is_sharing_with_you_allowed;
	}
	public void setIs_sharing_with_you_allowed(int is_sharing_with_you_allowed)
	{
		this.is_sharing_with_you_allowed = is_sharing_with_you_allowed;
	}

	public double getApp_version()
	{
		return app_version;
	}
	public void setApp_version(double app_version)
	{
		this.app_version = app_version;
	}
	public long getUpdated_time()
	{
		return updated_time;
	}
	public void setUpdated_time(long updated_time)
	{
		this.updated_time = updated_time;
	}
	public int getIs_accept_share_requests_automatically()
	{
		return is_accept_share_requests_automatically;
	}
	public void setIs_accept_share_requests_automatically(int is_accept_share_requests_automatically)
	{
		this.is_accept_share_requests_automatically = is_accept_share_requests_automatically;
	}
	public int getIs_automatic_reminder()
	{
		return is_automatic_reminder;
	}
	public void setIs_automatic_reminder(int is_automatic_reminder)
	{
		this.is_automatic_reminder = is_automatic_reminder;
	}
	public int getIs_lock_on_exit()
	{
		return is_lock_on_exit;
	}
	public void setIs_lock_on_exit(int is_lock_on_exit)
	{
		this.is_lock_on_exit = is_lock_on_exit;
	}
	public int getSettings_id()
	{
		return settings_id;
	}
	public void setSettings_id(int settings_id)
	{
		this.settings_id = settings_id;
	}
}
