package com.priralin.dailyconfesson.model;

/**
 * The signed-up user of this device, as stored by DatabaseHelper.
 */
public class CurrentUser {

    /**
     * Set only by the constructor, with no setters, so a changed user means a new instance.
     */
    private int mId;
    private String mUsername;
    private String mEmail;

    public CurrentUser(int id, String username, String email) {
        mId = id;
        mUsername = username;
        mEmail = email;
    }

    public int getId() {
        return mId;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getEmail() {
        return mEmail;
    }
}
