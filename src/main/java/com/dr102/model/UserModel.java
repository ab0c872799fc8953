package com.dr102.model;

import java.io.Serializable;

/**
 * The logged-in or signed-up user, filled by Gson from the "User" object.
 */
public class UserModel implements Serializable {

    /**
     * Field names match the JSON keys because Gson maps by field name, so renaming a field breaks
     * the mapping.
     */
    private String user_id = "";
    private String mobile = "";
    private String user_type = "";

    public String getUserId() {
        return user_id;
    }

    public String getMobile() {
        return mobile;
    }

    public String getUserType() {
        return user_type;
    }
}
