/*
 * Holds one visit of a case: its date, complaint, diagnosis and three lists of medicines, lab
 * tests and x-ray tests. Each list starts empty and only grows, since items are added and never
 * removed here, and the getters return the live lists. The x-ray detail screen reads the x-ray
 * list of the first visit.
 */
package com.dr102.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One visit (date) of a case: complaint, diagnosis, medicines, lab tests and x-ray tests.
 */
public class Visit implements Serializable {

    private String date = "";
    private String complaint = "";
    private String diagnosis = "";
    /**
     * The lists are built when the object is created, so the add methods never meet null.
     */
    private List<Medicine> medicines = new ArrayList<>();
    private List<LabTest> labTests = new ArrayList<>();
    private List<XrayTest> xrayTests = new ArrayList<>();

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getComplaint() {
        return complaint;
    }

    public void setComplaint(String complaint) {
        this.complaint = complaint;
    }

    public String getDiagnosis() {
        return diagnosis;
    }

    public void setDiagnosis(String diagnosis) {
        this.diagnosis = diagnosis;
    }

    public List<Medicine> getMedicines() {
        return medicines;
    }

    public void addMedicine(Medicine medicine) {
        medicines.add(medicine);
    }

    public List<LabTest> getLabTests() {
        return labTests;
    }

    /**
     * addLabTest() and addLab() append to one list, so a test added through both appears twice.
     */
    public void addLabTest(LabTest labTest) {
        labTests.add(labTest);
    }

    /**
     * Same list as addLabTest().
     */
    public void addLab(LabTest labTest) {
        labTests.add(labTest);
    }

    public List<XrayTest> getXrayTests() {
        return xrayTests;
    }

    public void addXrayTest(XrayTest xrayTest) {
        xrayTests.add(xrayTest);
    }

    /**
     * Same list as addXrayTest().
     */
    public void addXray(XrayTest xrayTest) {
        xrayTests.add(xrayTest);
    }
}
