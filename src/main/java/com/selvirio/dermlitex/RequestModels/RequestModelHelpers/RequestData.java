/*
 * Bundles three groups of changes: deleted items, new records and updated records. Only the
 * deleted group exists by default. The other two are null until they are set.
 */
package com.selvirio.dermlitex.RequestModels.RequestModelHelpers;

public class RequestData
{
	/**
	 * Created eagerly, so callers can fill it in through the getter without setting it first.
	 */
	DeletedItems		deleted_items	= new DeletedItems();
	/**
	 * Both of these stay null until their setters run, so readers must check for null.
	 */
	NewRecords			new_records;
	UpdatedRecords	    updated_records;

	public DeletedItems getDeleted_items()
	{
		return deleted_items;
	}
	public void setDeleted_items(DeletedItems deleted_items)
	{
		this.deleted_items = deleted_items;
	}
	public NewRecords getNew_records()
	{
		return new_records;
	}
	public void setNew_records(NewRecords new_records)
	{
		this.new_records = new_records;
	}
	public UpdatedRecords getUpdated_records()
	{
		return updated_records;
	}
	public void setUpdated_records(UpdatedRecords updated_records)
	{
		this.updated_records = updated_records;
	}
}
