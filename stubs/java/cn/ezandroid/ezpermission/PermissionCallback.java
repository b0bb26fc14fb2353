package cn.ezandroid.ezpermission;

/**
 * Stand-in for EZPermission 1.0.5's callback (see EZPermission): each group is reported granted or
 * denied (noLongerAsk when the user chose not to be asked again), then onAllPermissionsGranted
 * when every group is granted.
 */
public interface PermissionCallback {
    default void onPermissionGranted(Permission permission) {
    }

    default void onPermissionDenied(Permission permission, boolean noLongerAsk) {
    }

    default void onAllPermissionsGranted() {
    }
}
