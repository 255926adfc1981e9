/*
 * App row for a network list, adding a type, data use and name to PackageInfo2; sorted by type
 * descending, then by name ascending and case-sensitive.
 */
package com.fentedex.netmaster.beans;

import com.fentedex.netmaster.database.PackageInfo2;

public class NetAppBean extends PackageInfo2 implements Comparable{
    private int type = -1;

    private long dataUse = 0;

    private String name = "";

    public void setName(String name) {
        // Null becomes empty so compareTo can call name.compareTo without a null check.
        if (name == null)
            this.name = "";
        else
            this.name = name;
    }

    public void setDataUse(long dataUse) {
        // Negative values are clamped to 0.
        if (dataUse<0)
            this.dataUse = 0;
        else
            this.dataUse = dataUse;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public int compareTo(Object another) {
        if(type>((NetAppBean)another).type){
            return -1;
        }else if(type<((NetAppBean)another).type){
            return 1;
        }else{
            return name.compareTo(((NetAppBean)another).name);
        }
    }
}
