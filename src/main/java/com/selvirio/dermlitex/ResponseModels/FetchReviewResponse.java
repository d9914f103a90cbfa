/*
 * One review entry: user id, case ids, name, birth date, case count and created time, plus a
 * selection flag. The name and birth-date fields have setters, so they can be replaced after the
 * object is read.
 */
package com.selvirio.dermlitex.ResponseModels;

public class FetchReviewResponse {

    int user_id;
    /**
     * case_ids is one String, not a list, and this class does not split it.
     */
    String case_ids;
    String first_name;
    String last_name;
    String date_of_birth;
    int number_of_cases;
    long created_time;
    /**
     * isSelected has a setter named setIsSelected and defaults to false.
     */
    boolean isSelected;

    public int getUser_id() {
        return user_id;
    }

    public String getCase_ids() {
        return case_ids;
    }

    public String getFirst_name() {
        return first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public String getDate_of_birth() {
        return date_of_birth;
    }

    public void setDate_of_birth(String date_of_birth) {
        this.date_of_birth = date_of_birth;
    }

    public int getNumber_of_cases() {
        return number_of_cases;
    }

    public long getCreated_time() {
        return created_time;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }
}
