/*
 * One skin type from a reply: title, description and skin_type_id, read through getters only.
 */
package com.selvirio.dermlitex.ResponseModels;

public class DataSkinType {

    String title;
    String description;
    int skin_type_id;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getSkin_type_id() {
        return skin_type_id;
    }
}
