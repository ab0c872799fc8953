/*
 * Holds the patient of a case as a serializable value with every field starting as an empty
 * string; age and mobile are kept as text, not numbers.
 */
package com.dr102.model;

import java.io.Serializable;

/**
 * The patient of a case: name, age, gender, city and mobile.
 */
public class Patient implements Serializable {

    private String caseId = "";
    private String name = "";
    private String age = "";
    private String gender = "";
    private String city = "";
    private String mobile = "";

    public void setCaseId(String caseId) {
        this.caseId = caseId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getGender() {
        return gender;
    }

    /**
     * Gender is free text; no set of allowed values is checked here.
     */
    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getMobile() {
        return mobile;
    }

    /**
     * The mobile is stored as given, with no format check.
     */
    public void setMobile(String mobile) {
        this.mobile = mobile;
    }
}
