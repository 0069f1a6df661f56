// Stand-in for a Google Maps marker: it holds the object tagged to it.
package com.google.android.gms.maps.model;

public class Marker {

    private Object tag;

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }
}
