package com.pritetor.cteventsmanager;

/**
 * One library event. iCalStart and iCalEnd are stamps such as 20270105T183000.
 */
public class CTEvent {
    public String title;
    public String summary;
    public String date;
    public String time;
    public boolean allowsSignup;
    public String link;
    public String iCalStart;
    public String iCalEnd;
    public String location;
    public String library;
}
