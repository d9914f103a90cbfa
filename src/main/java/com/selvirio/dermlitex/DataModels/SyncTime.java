/*
 * Holds two int sync times for one user id, each with a plain get/set pair and no checks. Both
 * times read 0 until set, and updating one leaves the other unchanged.
 */
package com.selvirio.dermlitex.DataModels;

public class SyncTime {


    int sync_time;
    int sync_time_of_sharing_items;
    int user_id_sync_time;

    public int getSync_time() {
        return sync_time;
    }

    public void setSync_time(int sync_time) {
        this.sync_time = sync_time;
    }

    public int getSync_time_of_sharing_items() {
        return sync_time_of_sharing_items;
    }

    public void setSync_time_of_sharing_items(int sync_time_of_sharing_items) {
        this.sync_time_of_sharing_items = sync_time_of_sharing_items;
    }

    public int getUser_id_sync_time() {
        return user_id_sync_time;
    }

    public void setUser_id_sync_time(int user_id_sync_time) {
        this.user_id_sync_time = user_id_sync_time;
    }
}
