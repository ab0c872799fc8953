/*
 * Holds a doctor's details as a serializable value, so a doctor travels inside a serialized case
 * record. Every text field starts empty and both flags start false. The id, type and degree each
 * have a second getter and setter over the same field, and the mobile has a second getter, so a
 * value set under one name is read under the other.
 */
package com.dr102.model;

import java.io.Serializable;

/**
 * A doctor: id, contact, type, degree, clinic, fees, timing and flags.
 */
public class Doctor implements Serializable {

    /**
     * Backs getId(), getUserId() and both setters, so either name changes the same id.
     */
    private String id = "";
    /**
     * Read by both getMobile() and getPhone(); anotherNumber is a separate field and is not
     * changed by either.
     */
    private String mobile = "";
    private String anotherNumber = "";
    /**
     * Shared by the type and doctor-type accessors.
     */
    private String type = "";
    /**
     * Shared by the degree and doctor-degree accessors; the x-ray detail screen shows it after the
     * name through the doctordegree string.
     */
    private String degree = "";
    private String address = "";
    private String city = "";
    private String clinicName = "";
    /**
     * Readable only through getStatus(), which returns the count as text exactly as it was set.
     */
    private String totalTokenCount = "";
    private String name = "";
    private boolean favorite;
    /**
     * Fees and timing are kept as the text they were set with, not parsed into numbers or times.
     */
    private String doctorFees = "";
    private String doctorTiming = "";
    /**
     * Separate from CaseRecord's own freeVisit flag; setting one does not change the other.
     */
    private boolean freeVisit;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Same value as getId().
     */
    public String getUserId() {
        return id;
    }

    /**
     * Same value as setId().
     */
    public void setUserId(String id) {
        this.id = id;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    /**
     * Same value as getMobile().
     */
    public String getPhone() {
        return mobile;
    }

    public String getAnotherNumber() {
        return anotherNumber;
    }

    public void setAnotherNumber(String anotherNumber) {
        this.anotherNumber = anotherNumber;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Same value as getType().
     */
    public String getDoctorType() {
        return type;
    }

    /**
     * Same value as setType().
     */
    public void setDoctorType(String type) {
        this.type = type;
    }

    public String getDegree() {
        return degree;
    }

    public void setDegree(String degree) {
        this.degree = degree;
    }

    /**
     * Same value as getDegree().
     */
    public String getDoctorDegree() {
        return degree;
    }

    /**
     * Same value as setDegree().
     */
    public void setDoctorDegree(String degree) {
        this.degree = degree;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getClinicName() {
        return clinicName;
    }

    public void setClinicName(String clinicName) {
        this.clinicName = clinicName;
    }

    public void setTotalTokenCount(String totalTokenCount) {
        this.totalTokenCount = totalTokenCount;
    }

    /**
     * The total token count.
     */
    public String getStatus() {
        return totalTokenCount;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public String getDoctorFees() {
        return doctorFees;
    }

    public void setDoctorFees(String doctorFees) {
        this.doctorFees = doctorFees;
    }

    public String getDoctorTiming() {
        return doctorTiming;
    }

    public void setDoctorTiming(String doctorTiming) {
        this.doctorTiming = doctorTiming;
    }

    public boolean isFreeVisit() {
        return freeVisit;
    }

    public void setFreeVisit(boolean freeVisit) {
        this.freeVisit = freeVisit;
    }
}
