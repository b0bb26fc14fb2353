/*
 * Stand-in for EZPermission 1.0.5's result callback (not served by any registry).
 */
package cn.ezandroid.ezpermission;

public interface PermissionCallback {

    default void onPermissionGranted(Permission permission) {
    }

    default void onPermissionDenied(Permission permission, boolean neverAskAgain) {
    }

    default void onAllPermissionsGranted() {
    }
}
