/*
 * Wraps one int count, which is private and set only at construction.
 */
package com.fentedex.netmaster.eventbus.message;

public class CountEvent {
    private int count;

    public CountEvent(int count){
        this.count=count;
    }
}
