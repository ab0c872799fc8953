/*
 * Holds one prescribed medicine as a serializable value that sits in a visit's medicine list.
 * Every field is a string starting empty, so the quantity and the four dose slots are kept as
 * given text, not numbers. The quantity can also be read as getCount(), and the complaint has a
 * second getter and setter under the name complain.
 */
package com.dr102.model;

import java.io.Serializable;

/**
 * A prescribed medicine: name, quantity, dose times, note, diagnosis and complaint.
 */
public class Medicine implements Serializable {

    private String name = "";
    private String quantity = "";
    /**
     * The four dose slots, morning, afternoon, evening and night, are set and read one by one;
     * none depends on another.
     */
    private String morning = "";
    private String afternoon = "";
    private String evening = "";
    private String night = "";
    private String note = "";
    /**
     * Diagnosis and complaint are held per medicine, apart from the ones a Visit holds for itself.
     */
    private String diagnosis = "";
    private String complaint = "";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    /**
     * Same value as getQuantity().
     */
    public String getCount() {
        return quantity;
    }

    public String getMorning() {
        return morning;
    }

    public void setMorning(String morning) {
        this.morning = morning;
    }

    public String getAfternoon() {
        return afternoon;
    }

    public void setAfternoon(String afternoon) {
        this.afternoon = afternoon;
    }

    public String getEvening() {
        return evening;
    }

    public void setEvening(String evening) {
        this.evening = evening;
    }

    public String getNight() {
        return night;
    }

    public void setNight(String night) {
        this.night = night;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getDiagnosis() {
        return diagnosis;
    }

    public void setDiagnosis(String diagnosis) {
        this.diagnosis = diagnosis;
    }

    public String getComplaint() {
        return complaint;
    }

    public void setComplaint(String complaint) {
        this.complaint = complaint;
    }

    /**
     * Same value as getComplaint().
     */
    public String getComplain() {
        return complaint;
    }

    /**
     * Same value as setComplaint().
     */
    public void setComplain(String complaint) {
        this.complaint = complaint;
    }
}
