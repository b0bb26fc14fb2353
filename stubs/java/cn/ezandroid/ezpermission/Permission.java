package cn.ezandroid.ezpermission;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * Stand-in for EZPermission 1.0.5's Permission (see EZPermission): a group of platform
 * permissions, and the groups the app asks for.
 */
public class Permission {
    public static final String[] CAMERA = {Manifest.permission.CAMERA};
    public static final String[] MICROPHONE = {Manifest.permission.RECORD_AUDIO};
    public static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    final String[] permissions;

    public Permission(String... permissions) {
        this.permissions = permissions;
    }

    /** True when every permission of the group is granted. */
    public boolean available(Context context) {
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
