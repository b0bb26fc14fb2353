/*
 * Stand-in for EZPermission 1.0.5 (cn.ezandroid:EZPermission, not served by any registry): asks
 * for permission groups and reports each group granted or denied. Groups not yet granted are
 * requested from the user through a headless fragment of the (support) Activity.
 */
package cn.ezandroid.ezpermission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

public class EZPermission {

    public static Builder permissions(String[]... groups) {
        List<Permission> list = new ArrayList<>();
        for (String[] group : groups) list.add(new Permission(group));
        return new Builder(list);
    }

    public static class Builder {
        private final List<Permission> permissions;

        Builder(List<Permission> permissions) {
            this.permissions = permissions;
        }

        public boolean available(Context context) {
            for (Permission p : permissions) if (!p.available(context)) return false;
            return true;
        }

        public void apply(Context context, PermissionCallback callback) {
            List<Permission> missing = new ArrayList<>();
            for (Permission p : permissions) {
                if (p.available(context)) callback.onPermissionGranted(p);
                else missing.add(p);
            }
            if (missing.isEmpty()) {
                callback.onAllPermissionsGranted();
            } else if (context instanceof FragmentActivity) {
                RequestFragment fragment = new RequestFragment();
                fragment.permissions = missing;
                fragment.callback = callback;
                ((FragmentActivity) context).getSupportFragmentManager().beginTransaction()
                        .add(fragment, "ezpermission").commitAllowingStateLoss();
            } else {
                for (Permission p : missing) callback.onPermissionDenied(p, false);
            }
        }
    }

    public static class RequestFragment extends Fragment {
        List<Permission> permissions;
        PermissionCallback callback;

        @Override
        public void onStart() {
            super.onStart();
            if (permissions == null) return;
            List<String> all = new ArrayList<>();
            for (Permission p : permissions) for (String s : p.permissions) all.add(s);
            requestPermissions(all.toArray(new String[0]), 1);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] names, @NonNull int[] results) {
            boolean all = true;
            for (Permission p : permissions) {
                boolean granted = true;
                for (String s : p.permissions) {
                    for (int i = 0; i < names.length; i++) {
                        if (names[i].equals(s) && results[i] != PackageManager.PERMISSION_GRANTED) granted = false;
                    }
                }
                if (granted) {
                    callback.onPermissionGranted(p);
                } else {
                    all = false;
                    callback.onPermissionDenied(p, false);
                }
            }
            if (all) callback.onAllPermissionsGranted();
            permissions = null;
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
