/*
 * Serializable holder for a located position with its country, province and city names; getLog
 * joins the three names into one line of text for logging.
 */
package com.fentedex.netmaster.weather;

import java.io.Serializable;

public class Address implements Serializable {
    public double latitude;
    public double longitude;
    public String country;
    public String province;
    public String city;

    public String getLog() {
        StringBuilder sb = new StringBuilder();
        sb.append("country:").append(this.country);
        sb.append(", province:").append(this.province);
        sb.append(", city:").append(this.city);
        return sb.toString();
    }
}
