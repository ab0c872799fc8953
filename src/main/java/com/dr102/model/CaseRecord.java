/*
 * Holds one case as a serializable value, so a whole case with its token, patient, doctor and
 * visits can be passed between screens as an intent extra, as the x-ray detail screen reads it.
 * String fields start empty rather than null, while the token, patient and doctor stay null until
 * set. Several getters and setters are second names over a single field, so a value set through
 * one name is read through the other.
 */
package com.dr102.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One case (booking): its id, flags, old-case link, note, token, patient, doctor and visits.
 */
public class CaseRecord implements Serializable {

    /**
     * Read by both getId() and getCaseId(); an empty string means no id has been set yet.
     */
    private String id = "";
    private boolean emergency;
    private boolean canBookOldCase;
    private boolean freeVisit;
    private String oldCaseId = "";
    /**
     * Readable only through getOldCaseDetail(), which returns it unchanged.
     */
    private String oldToken = "";
    private String receptionistNote = "";
    private String date = "";
    /**
     * Shared by getTokenInfo(), getToken() and both setters; it is null until set, so callers that
     * chain into it need a token set first.
     */
    private TokenInfo tokenInfo;
    private Patient patient;
    private Doctor doctor;
    /**
     * Starts empty and grows only through addVisit(); getVisits() returns this same list, so
     * changes made through the returned list show in the case.
     */
    private ArrayList<Visit> visits = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Same value as getId().
     */
    public String getCaseId() {
        return id;
    }

    public boolean isEmergency() {
        return emergency;
    }

    public void setEmergency(boolean emergency) {
        this.emergency = emergency;
    }

    public boolean canBookOldCase() {
        return canBookOldCase;
    }

    public void setCanBookOldCase(boolean canBookOldCase) {
        this.canBookOldCase = canBookOldCase;
    }

    public boolean isFreeVisit() {
        return freeVisit;
    }

    public void setFreeVisit(boolean freeVisit) {
        this.freeVisit = freeVisit;
    }

    public String getOldCaseId() {
        return oldCaseId;
    }

    public void setOldCaseId(String oldCaseId) {
        this.oldCaseId = oldCaseId;
    }

    public void setOldToken(String oldToken) {
        this.oldToken = oldToken;
    }

    /**
     * Display text for the old-case line: the old token.
     */
    public String getOldCaseDetail() {
        return oldToken;
    }

    public void setReceptionistNote(String receptionistNote) {
        this.receptionistNote = receptionistNote;
    }

    /**
     * The receptionist note.
     */
    public String getRecommendationNote() {
        return receptionistNote;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public TokenInfo getTokenInfo() {
        return tokenInfo;
    }

    public void setTokenInfo(TokenInfo tokenInfo) {
        this.tokenInfo = tokenInfo;
    }

    /**
     * Same value as getTokenInfo().
     */
    public TokenInfo getToken() {
        return tokenInfo;
    }

    /**
     * Same value as setTokenInfo().
     */
    public void setToken(TokenInfo tokenInfo) {
        this.tokenInfo = tokenInfo;
    }

    public Patient getPatient() {
        return patient;
    }

    public void setPatient(Patient patient) {
        this.patient = patient;
    }

    public Doctor getDoctor() {
        return doctor;
    }

    public void setDoctor(Doctor doctor) {
        this.doctor = doctor;
    }

    public ArrayList<Visit> getVisits() {
        return visits;
    }

    public void addVisit(Visit visit) {
        visits.add(visit);
    }
}
