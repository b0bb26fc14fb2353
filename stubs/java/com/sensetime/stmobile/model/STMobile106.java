// Stand-in for SenseTime's STMobile SDK (not served): the 106-landmark face, the members the face code reads.
package com.sensetime.stmobile.model;

public class STMobile106 {
    public STRect rect;
    public float score;
    public STPoint[] points_array;
    public float yaw;
    public float pitch;
    public float roll;
    public float eye_dist;
    public int ID;

    public STRect getRect() {
        return rect;
    }

    public float getScore() {
        return score;
    }

    public STPoint[] getPointsArray() {
        return points_array;
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public float getRoll() {
        return roll;
    }

    public float getEyeDist() {
        return eye_dist;
    }

    public int getId() {
        return ID;
    }
}
