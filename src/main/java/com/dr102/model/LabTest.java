package com.dr102.model;

import java.io.Serializable;

/**
 * A lab test: test name (hint_lab), note (hint_text) and date.
 */
public class LabTest implements Serializable {

    /**
     * testName backs getTestName, getHintLab and getName, so a change through any setter shows in
     * all three.
     */
    private String testName = "";
    private String note = "";
    /**
     * date has a setter but no getter, so it is never read through this class.
     */
    private String date = "";

    public String getTestName() {
        return testName;
    }

    public void setTestName(String testName) {
        this.testName = testName;
    }

    /**
     * Same value as getTestName().
     */
    public String getHintLab() {
        return testName;
    }

    /**
     * Same value as setTestName().
     */
    public void setHintLab(String testName) {
        this.testName = testName;
    }

    /**
     * Same value as getTestName().
     */
    public String getName() {
        return testName;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * Same value as getNote().
     */
    public String getHintText() {
        return note;
    }

    /**
     * Same value as setNote().
     */
    public void setHintText(String note) {
        this.note = note;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
