/*
 * Serializable holder for a tab's display title and an integer, exposed through plain getters and
 * setters that accept any value.
 */
package com.talbevik.bean;

import java.io.Serializable;

/**
 * TabTitle
 */
public class TabTitle implements Serializable {

    private static final long serialVersionUID = 5263593219335755994L;

    private CharSequence title;

    private int tutleNumber;

    public CharSequence getTitle() {
        return title;
    }

    public void setTitle(CharSequence title) {
        this.title = title;
    }

    public int getTutleNumber() {
        return tutleNumber;
    }

    public void setTutleNumber(int tutleNumber) {
        this.tutleNumber = tutleNumber;
    }

}
