/*
 * Groups the updated records of one change set: lists of cases, images and patients, plus one
 * settings object. Each starts as null until its setter is called.
 */
package com.selvirio.dermlitex.RequestModels.RequestModelHelpers;

import com.selvirio.dermlitex.ResponseModels.Image;
import com.selvirio.dermlitex.ResponseModels.UpdatedPatient;

import java.util.List;

public class UpdatedRecords
{
	/**
	 * The name is fully qualified because this package has its own Case class. This list holds the
	 * ResponseModels version.
	 */
	List<com.selvirio.dermlitex.ResponseModels.Case>		  cases;
	List<Image>		  images;
	List<UpdatedPatient> patients;
	/**
	 * The field is named setting, while its accessors are getSettings and setSettings. Code that
	 * reads field names directly sees setting.
	 */
	Settings setting;
	
	public Settings getSettings()
	{
		return setting;
	}
	public void setSettings(Settings settings)
	{
		this.setting = settings;
	}
	public List<Image> getImages()
	{
		return images;
	}
	public void setImages(List<Image> images)
	{
		this.images = images;
	}
	public List<UpdatedPatient> getPatients()
	{
		return patients;
	}
	public void setPatients(List<UpdatedPatient> patients)
	{
		this.patients = patients;
	}
	
	public List<com.selvirio.dermlitex.ResponseModels.Case> getCases()
	{
		return cases;
	}
	public void setCases(List<com.selvirio.dermlitex.ResponseModels.Case> cases)
	{
		this.cases = cases;
	}
}
