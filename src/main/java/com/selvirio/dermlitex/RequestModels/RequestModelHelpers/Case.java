/*
 * Plain data holder for one case record, with no logic of its own. Each field has a get and set
 * pair whose name repeats the snake_case field name. Nothing is checked on set, so a caller can
 * store any value, including null. This type is distinct from
 * com.selvirio.dermlitex.ResponseModels.Case, which UpdatedRecords uses instead.
 */
package com.selvirio.dermlitex.RequestModels.RequestModelHelpers;

public class Case
{
	/**
	 * The case id is a String here, while patient_id is an int and StopReviewRespondRequest
	 * carries case_id as an int. Callers must convert between these forms themselves.
	 */
	String case_id;
	/**
	 * No constructor sets the times, so any long field that is never set stays 0.
	 */
	long   created_time;

	String doctor_opinion;
	String first_noticed;
	/**
	 * These is_ fields are ints, not booleans, so any integer value is accepted. A fresh object
	 * holds 0 in each of them.
	 */
	int    is_archived;
	int    is_recently_changed;
	int    is_seen_doctor;
	String location;
	long   newest_photo_time;
	String nickname;
	long   oldest_photo_time;
	/**
	 * Unlike case_id, the patient id is numeric and defaults to 0 when unset.
	 */
	int    patient_id;
	String recent_changes_description;
	/**
	 * Only this time field is an int, while the other time fields are longs. Code that copies
	 * between them must allow for the narrower range.
	 */
	int    reminder_time;
	String symptoms;
	long   updated_time;

	public String getCase_id()
	{
		return case_id;
	}
	public void setCase_id(String case_id)
	{
		this.case_id = case_id;
	}
	public long getCreated_time()
	{
		return created_time;
	}
	public void setCreated_time(long created_time)
	{
		this.created_time = created_time;
	}
	public String getDoctor_opinion()
	{
		return doctor_opinion;
	}
	public void setDoctor_opinion(String doctor_opinion)
	{
		this.doctor_opinion = doctor_opinion;
	}
	public String getFirst_noticed()
	{
		return first_noticed;
	}
	public void setFirst_noticed(String first_noticed)
	{
		this.first_noticed = first_noticed;
	}
	public int getIs_archived()
	{
		return is_archived;
	}
	public void setIs_archived(int is_archived)
	{
		this.is_archived = is_archived;
	}
	public int getIs_recently_changed()
	{
		return is_recently_changed;
	}
	public void setIs_recently_changed(int is_recently_changed)
	{
		this.is_recently_changed = is_recently_changed;
	}
	public int getIs_seen_doctor()
	{
		return is_seen_doctor;
	}
	public void setIs_seen_doctor(int is_seen_doctor)
	{
		this.is_seen_doctor = is_seen_doctor;
	}
	public String getLocation()
	{
		return location;
	}
	public void setLocation(String location)
	{
		this.location = location;
	}
	public long getNewest_photo_time()
	{
		return newest_photo_time;
	}
	public void setNewest_photo_time(long newest_photo_time)
	{
		this.newest_photo_time = newest_photo_time;
	}
	public String getNickname()
	{
		return nickname;
	}
	public void setNickname(String nickname)
	{
		this.nickname = nickname;
	}
	public long getOldest_photo_time()
	{
		return oldest_photo_time;
	}
	public void setOldest_photo_time(long oldest_photo_time)
	{
		this.oldest_photo_time = oldest_photo_time;
	}
	public int getPatient_id()
	{
		return patient_id;
	}
	public void setPatient_id(int patient_id)
	{
		this.patient_id = patient_id;
	}
	public String getRecent_changes_description()
	{
		return recent_changes_description;
	}
	public void setRecent_changes_description(String recent_changes_description)
	{
		this.recent_changes_description = recent_changes_description;
	}
	public int getReminder_time()
	{
		return reminder_time;
	}
	public void setReminder_time(int reminder_time)
	{
		this.reminder_time = reminder_time;
	}
	public String getSymptoms()
	{
		return symptoms;
	}
	public void setSymptoms(String symptoms)
	{
		this.symptoms = symptoms;
	}
	public long getUpdated_time()
	{
		return updated_time;
	}
	public void setUpdated_time(long updated_time)
	{
		this.updated_time = updated_time;
	}
}
