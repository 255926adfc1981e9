package com.fentedex.netmaster.beans;

/**
 * Key/value pair with a selection flag, all public and mutable.
 */
public class NameStateBean {
    public String key;
    public String value;
    public boolean selected;
}
