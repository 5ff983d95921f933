// Stand-in for Baidu location SDK: a fix; no geocoding service is here, so it has no address (city null).
package com.baidu.location;

public class BDLocation {

    public String getCity() {
        return null;
    }
}
