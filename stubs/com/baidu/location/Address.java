// Stand-in for the Baidu location SDK (not served): the address of a fix (a country, c province, d city).
package com.baidu.location;

public class Address {
    public final String a;
    public final String c;
    public final String d;

    public Address(String country, String province, String city) {
        a = country;
        c = province;
        d = city;
    }
}
