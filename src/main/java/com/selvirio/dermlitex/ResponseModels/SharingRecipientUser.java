/*
 * A user listed in a sharing reply (FetchSharingResponseModel.users): id, username, email, names,
 * gender and birth date. Each has a getter and a setter that store values unchecked.
 */
package com.selvirio.dermlitex.ResponseModels;

public class SharingRecipientUser {

    /**
     * user_id is the only non-String field, and it reads 0 when never set.
     */
    int user_id;
    String username;
    String email;
    /**
     * The names are separate Strings with setters, so a caller can replace them after the object
     * is filled.
     */
    String first_name;
    String last_name;
    String gender;
    String date_of_birth;

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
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

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getDate_of_birth() {
        return date_of_birth;
    }

    public void setDate_of_birth(String date_of_birth) {
        this.date_of_birth = date_of_birth;
    }
}
