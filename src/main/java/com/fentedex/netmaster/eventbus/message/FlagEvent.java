/*
 * Carries one public boolean flag, set by its only constructor.
 */
package com.fentedex.netmaster.eventbus.message;

public class FlagEvent {
    public boolean flag=false;
    public FlagEvent(boolean flag){
        this.flag=flag;
    }
}
