/*
 * Groups three nested record holders, each created empty when a Data is constructed, so a new
 * instance returns objects rather than null from its getters.
 */
package com.selvirio.dermlitex.ResponseModels;

public class Data {

    /**
     * The setters replace these references outright and accept null, after which the matching
     * getter returns null.
     */
    OtherDevicesRecords other_devices_records = new OtherDevicesRecords();
    DeletedItems other_deleted_records = new DeletedItems();
    RequestRecords request_records = new RequestRecords();

    public OtherDevicesRecords getOther_devices_records() {
        return other_devices_records;
    }

    public DeletedItems getOther_deleted_records() {
        return other_deleted_records;
    }

    public void setOther_deleted_records(DeletedItems other_deleted_records) {
        this.other_deleted_records = other_deleted_records;
    }

    public RequestRecords getRequest_records() {
        return request_records;
    }

    public void setRequest_records(RequestRecords request_records) {
        this.request_records = request_records;
    }

    public void setOther_devices_records(OtherDevicesRecords other_devices_records) {
        this.other_devices_records = other_devices_records;
    }

}
