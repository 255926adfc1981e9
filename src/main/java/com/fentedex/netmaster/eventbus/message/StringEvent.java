package com.fentedex.netmaster.eventbus.message;

/**
 * Holds one string as given; null is stored unchanged.
 */
public class StringEvent {
    public String value;

    public StringEvent(String value){
        this.value=value;
    }
}
