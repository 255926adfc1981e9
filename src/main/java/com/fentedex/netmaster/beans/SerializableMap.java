/*
 * Wraps a String-to-Integer map so it can go where a Serializable is required; getMap returns the
 * stored reference.
 */
package com.fentedex.netmaster.beans;

import java.io.Serializable;
import java.util.Map;

public class SerializableMap implements Serializable {

    private Map<String, Integer> map;

    public SerializableMap(Map<String, Integer> map){
        this.map=map;
    }

    public Map<String,Integer> getMap() {
        return map;
    }
}
