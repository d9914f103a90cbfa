/*
 * Bundles a NewRecords and a DeletedItems holder, both built empty on construction, so getters on
 * a new instance return objects rather than null; the setters swap in the caller's objects as
 * given.
 */
package com.selvirio.dermlitex.ResponseModels;

public class RequestRecords {


    NewRecords new_records = new NewRecords();
    DeletedItems deleted_items = new DeletedItems();

    public NewRecords getNew_records() {
        return new_records;
    }

    public void setNew_records(NewRecords new_records) {
        this.new_records = new_records;
    }

    public DeletedItems getDeleted_items() {
        return deleted_items;
    }

    public void setDeleted_items(DeletedItems deleted_items) {
        this.deleted_items = deleted_items;
    }
}
