/*
 * Wraps a single DeletedItems value with get and set access.
 */
package com.selvirio.dermlitex.RequestModels.RequestModelHelpers;

public class DataDelete
{
	/**
	 * The field starts with a fresh DeletedItems, so the getter returns non-null unless the setter
	 * was given null.
	 */
	DeletedItems deleted_items = new DeletedItems();
	
	public DeletedItems getDeleted_items()
	{
		return deleted_items;
	}

	public void setDeleted_items(DeletedItems deleted_items)
	{
		this.deleted_items = deleted_items;
	}
	
}
