/*
 * Holds one skin type as an int id plus a title and a description String, each with a plain
 * get/set pair; unset Strings read as null and the id as 0.
 */
package com.selvirio.dermlitex.DataModels;

public class SkinType {

    String skin_description;
    int skin_type_id_skin_type;
    String title;

    public String getSkin_description() {
        return skin_description;
    }

    public void setSkin_description(String skin_description) {
        this.skin_description = skin_description;
    }

    public int getSkin_type_id_skin_type() {
        return skin_type_id_skin_type;
    }

    public void setSkin_type_id_skin_type(int skin_type_id_skin_type) {
        this.skin_type_id_skin_type = skin_type_id_skin_type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
