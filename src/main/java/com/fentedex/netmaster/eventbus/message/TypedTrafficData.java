/*
 * A mutable traffic record with public fields; setType returns this so calls can be chained.
 */
package com.fentedex.netmaster.eventbus.message;

public class TypedTrafficData {

    public int type;
    public long rxBytes=0;
    public long txBytes=0;
    public int count=0;
    public int usedPercent;
    public long subplus;
    public long todayFlow;

    public TypedTrafficData setType(int type){
        this.type=type;
        return this;
    }

}
