// Stand-in for SenseTime's STMobile SDK (not served): one detected face, the members the face code reads.
package com.sensetime.stmobile.model;

public class STMobileFaceInfo {
    public STMobile106 face106;
    public long faceAction;

    public STMobile106 getFace106() {
        return face106;
    }

    public long getFaceAction() {
        return faceAction;
    }
}
