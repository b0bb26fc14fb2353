package cn.ezandroid.ezpermission;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for EZPermission 1.0.5 (cn.ezandroid:EZPermission, not served), with the calls the app
 * makes: {@code permissions(groups...)} then {@code available(ctx)} or {@code apply(ctx, callback)}.
 * Permissions already granted are reported at once; the others are asked for through the
 * platform's request dialog from {@link PermissionActivity}, which reports the answer.
 */
public final class EZPermission {
    private EZPermission() {
    }

    public static Builder permissions(String[]... groups) {
        List<Permission> list = new ArrayList<>();
        for (String[] group : groups) {
            list.add(new Permission(group));
        }
        return new Builder(list);
    }

    public static final class Builder {
        private final List<Permission> permissions;

        Builder(List<Permission> permissions) {
            this.permissions = permissions;
        }

        /** True when every permission of every group is granted. */
        public boolean available(Context context) {
            for (Permission p : permissions) {
                if (!p.available(context)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Reports each group to the callback, and onAllPermissionsGranted when all are granted;
         * groups not yet granted are requested first.
         */
        public void apply(Context context, PermissionCallback callback) {
            if (available(context)) {
                for (Permission p : permissions) {
                    callback.onPermissionGranted(p);
                }
                callback.onAllPermissionsGranted();
            } else {
                PermissionActivity.request(context, new ArrayList<>(permissions), callback);
            }
        }
    }

    static List<String> names(List<Permission> permissions) {
        List<String> names = new ArrayList<>();
        for (Permission p : permissions) {
            names.addAll(Arrays.asList(p.permissions));
        }
        return names;
    }
}
