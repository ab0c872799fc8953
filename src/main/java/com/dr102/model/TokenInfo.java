package com.dr102.model;

import java.io.Serializable;

/**
 * Token of a case: its date, token number and the running token.
 */
public class TokenInfo implements Serializable {

    private String date = "";
    /**
     * getToken and getTokenNumber both return this field. The detail screen's token line reads it.
     */
    private String token = "";
    /**
     * Two setters write this field, and the last call wins.
     */
    private String runningToken = "";

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Same value as getToken().
     */
    public String getTokenNumber() {
        return token;
    }

    public String getRunningToken() {
        return runningToken;
    }

    public void setRunningToken(String runningToken) {
        this.runningToken = runningToken;
    }

    /**
     * Same value as setRunningToken().
     */
    public void setTokenRunning(String runningToken) {
        this.runningToken = runningToken;
    }
}
