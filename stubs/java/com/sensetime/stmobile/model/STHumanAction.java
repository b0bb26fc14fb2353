// Stand-in for SenseTime's STMobile SDK (not served): a detection result, the members the face code reads.
package com.sensetime.stmobile.model;

public class STHumanAction {
    public STMobileFaceInfo[] faces;

    public STMobileFaceInfo[] getFaceInfos() {
        return faces;
    }
}
