/*
 * Serializable record of one IT suggestion entry: its title, apply and accept times, status,
 * result, plan, handling person and suggestion text, all held as strings. The constructor sets
 * every field at once, and each field has a plain getter and setter. ITlistAdapter reads every
 * field except the suggestion to fill a row, and compares the status to choose how that row looks.
 */
package org.sytavik.wbpalmstar.engine.IT.model;

import java.io.Serializable;

/**
 * Implementing Serializable lets whole instances go through Java serialization, for example as
 * Intent extras; every field is a String, which is serializable too.
 */
public class ITidea implements Serializable {

    private String title;
    private String applytime;
    /**
     * Compared by exact string equality in ITlistAdapter, so its spelling and spacing decide which
     * row style is used.
     */
    private String status;
    private String accepttime;
    private String itresult;
    private String plan;
    private String person;
    private String suggestion;

    public ITidea(String title, String applytime, String status, String accepttime, String itresult, String plan, String person, String suggestion) {
        this.title = title;
        this.applytime = applytime;
        this.status = status;
        this.accepttime = accepttime;
        this.itresult = itresult;
        this.plan = plan;
        this.person = person;
        this.suggestion = suggestion;
    }

    public String getAccepttime() {
        return accepttime;
    }

    public String getApplytime() {
        return applytime;
    }

    public String getItResult() {
        return itresult;
    }

    public String getPerson() {
        return person;
    }

    public String getPlan() {
        return plan;
    }

    public String getStatus() {
        return status;
    }

    public String getSuggestion() {
        return suggestion;
    }

    public String getTitle() {
        return title;
    }

    public void setAccepttime(String accepttime) {
        this.accepttime = accepttime;
    }

    public void setApplytime(String applytime) {
        this.applytime = applytime;
    }

    public void setItResult(String itresult) {
        this.itresult = itresult;
    }

    public void setPerson(String person) {
        this.person = person;
    }

    public void setPlan(String plan) {
        this.plan = plan;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setSuggestion(String suggestion) {
        this.suggestion = suggestion;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
