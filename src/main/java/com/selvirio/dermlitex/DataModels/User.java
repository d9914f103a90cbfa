/*
 * Holds one user record as plain mutable fields, each read and overwritten by its own accessor
 * pair with no checks or transformation. Times and the user id are int, while names, email,
 * gender, date of birth, image URL, username and password are Strings that read as null until set.
 */
package com.selvirio.dermlitex.DataModels;

public class User {

    int created_time_user;
    /**
     * Kept as a String, so this class does not parse or check its format.
     */
    String date_of_birth_user;
    String email;
    String first_name_user;
    String gender_user;
    /**
     * Stored as given; this class does not check that it is a well-formed URL.
     */
    String image_url_user;
    String last_name_user;
    String password_user;
    int updated_time_user;
    /**
     * The class does not override equals or hashCode, so two User objects with the same id are not
     * equal, and a HashSet or HashMap keyed on them treats them as distinct entries.
     */
    int user_id_user;
    String username_user;

    public int getCreated_time_user() {
        return created_time_user;
    }

    public void setCreated_time_user(int created_time_user) {
        this.created_time_user = created_time_user;
    }

    public String getDate_of_birth_user() {
        return date_of_birth_user;
    }

    public void setDate_of_birth_user(String date_of_birth_user) {
        this.date_of_birth_user = date_of_birth_user;
    }

    public String getFirst_name_user() {
        return first_name_user;
    }

    public void setFirst_name_user(String first_name_user) {
        this.first_name_user = first_name_user;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getGender_user() {
        return gender_user;
    }

    public void setGender_user(String gender_user) {
        this.gender_user = gender_user;
    }

    public String getImage_url_user() {
        return image_url_user;
    }

    public void setImage_url_user(String image_url_user) {
        this.image_url_user = image_url_user;
    }

    public String getLast_name_user() {
        return last_name_user;
    }

    public void setLast_name_user(String last_name_user) {
        this.last_name_user = last_name_user;
    }

    public String getPassword_user() {
        return password_user;
    }

    public void setPassword_user(String password_user) {
        this.password_user = password_user;
    }

    public int getUpdated_time_user() {
        return updated_time_user;
    }

    public void setUpdated_time_user(int updated_time_user) {
        this.updated_time_user = updated_time_user;
    }

    public int getUser_id_user() {
        return user_id_user;
    }

    public void setUser_id_user(int user_id_user) {
        this.user_id_user = user_id_user;
    }

    public String getUsername_user() {
        return username_user;
    }

    public void setUsername_user(String username_user) {
        this.username_user = username_user;
    }
}
