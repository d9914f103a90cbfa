/*
 * Holds the ten values of a signup request, each with a plain getter and setter. These store and
 * return values unchanged, with no format or presence check.
 */
package com.selvirio.dermlitex.RequestModels;

public class SignupRequestModel {

    /**
     * All ten fields are Strings, so an unset one is null rather than an empty string, and nothing
     * here rejects either.
     */
    String email;
    String username;
    String password;
    String first_name;
    String last_name;
    String device_type;
    /**
     * date_of_birth and gender are free Strings here; this class applies no format rule to them.
     */
    String date_of_birth;
    String gender;
    /**
     * device_udid and api_key are set like the rest; LoginRequestModel carries the same two names.
     */
    String device_udid;
    String api_key;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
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

    public String getDevice_type() {
        return device_type;
    }

    public void setDevice_type(String device_type) {
        this.device_type = device_type;
    }

    public String getDate_of_birth() {
        return date_of_birth;
    }

    public void setDate_of_birth(String date_of_birth) {
        this.date_of_birth = date_of_birth;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getDevice_udid() {
        return device_udid;
    }

    public void setDevice_udid(String device_udid) {
        this.device_udid = device_udid;
    }

    public String getApi_key() {
        return api_key;
    }

    public void setApi_key(String api_key) {
        this.api_key = api_key;
    }
}
