package com.dr102.model;

import java.io.Serializable;

/**
 * An x-ray test: x-ray name (hint_xray), note (hint_text) and date.
 */
public class XrayTest implements Serializable {

    /**
     * xrayName backs getXrayName, getHintXray and getTestName. xrayNote backs getXrayNote,
     * getHintText and getNote.
     */
    private String xrayName = "";
    /**
     * Defaults to empty. The detail screen calls length() on it, so a null note would throw there.
     */
    private String xrayNote = "";
    /**
     * date has only a setter.
     */
    private String date = "";

    public String getXrayName() {
        return xrayName;
    }

    public void setXrayName(String xrayName) {
        this.xrayName = xrayName;
    }

    /**
     * Same value as getXrayName().
     */
    public String getHintXray() {
        return xrayName;
    }

    /**
     * Same value as setXrayName().
     */
    public void setHintXray(String xrayName) {
        this.xrayName = xrayName;
    }

    /**
     * Same value as getXrayName().
     */
    public String getTestName() {
        return xrayName;
    }

    public String getXrayNote() {
        return xrayNote;
    }

    public void setXrayNote(String xrayNote) {
        this.xrayNote = xrayNote;
    }

    /**
     * Same value as getXrayNote().
     */
    public String getHintText() {
        return xrayNote;
    }

    /**
     * Same value as setXrayNote().
     */
    public void setHintText(String xrayNote) {
        this.xrayNote = xrayNote;
    }

    /**
     * Same value as getXrayNote().
     */
    public String getNote() {
        return xrayNote;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
