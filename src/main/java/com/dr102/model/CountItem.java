/*
 * Holds one row of the case-count list as three strings, each starting empty; the count is kept as
 * text, so any arithmetic on it needs parsing first.
 */
package com.dr102.model;

import java.io.Serializable;

/**
 * One row of the case-count list: title (year/month/day), parent key and count.
 */
public class CountItem implements Serializable {

    private String title = "";
    private String key = "";
    private String count = "";

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }
}
