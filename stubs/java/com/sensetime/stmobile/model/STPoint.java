// Stand-in for SenseTime's STMobile SDK (not served): a landmark point.
package com.sensetime.stmobile.model;

public class STPoint {
    public float x;
    public float y;

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
