/*
 * request() files each callback and its groups in the static REQUESTS map under a fresh id, which
 * the intent carries. onCreate uses that id as the request code. onRequestPermissionsResult takes
 * the entry out, finishes, and reports each group by checking its permissions again rather than
 * reading grantResults.
 */
package cn.ezandroid.ezpermission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.SparseArray;

import java.util.List;

/**
 * Stand-in for EZPermission 1.0.5's invisible request screen (see EZPermission): it asks for the
 * permissions of one apply() through the platform dialog, reports the answer and finishes.
 */
public class PermissionActivity extends Activity {
    private static final String EXTRA_ID = "ezpermission_id";
    private static final SparseArray<Request> REQUESTS = new SparseArray<>();
    private static int nextId;

    private static final class Request {
        final List<Permission> permissions;
        final PermissionCallback callback;

        Request(List<Permission> permissions, PermissionCallback callback) {
            this.permissions = permissions;
            this.callback = callback;
        }
    }

    static synchronized void request(Context context, List<Permission> permissions, PermissionCallback callback) {
        int id = ++nextId;
        REQUESTS.put(id, new Request(permissions, callback));
        Intent intent = new Intent(context, PermissionActivity.class).putExtra(EXTRA_ID, id);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private int id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        id = getIntent().getIntExtra(EXTRA_ID, 0);
        Request request = REQUESTS.get(id);
        if (request == null) {
            finish();
            return;
        }
        ActivityCompat.requestPermissions(this, EZPermission.names(request.permissions).toArray(new String[0]), id);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Request request;
        synchronized (PermissionActivity.class) {
            request = REQUESTS.get(requestCode);
            REQUESTS.remove(requestCode);
        }
        finish();
        if (request == null) {
            return;
        }
        boolean all = true;
        for (Permission p : request.permissions) {
            if (p.available(this)) {
                request.callback.onPermissionGranted(p);
            } else {
                all = false;
                boolean noLongerAsk = true;
                for (String name : p.permissions) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, name)) {
                        noLongerAsk = false;
                    }
                }
                request.callback.onPermissionDenied(p, noLongerAsk);
            }
        }
        if (all) {
            request.callback.onAllPermissionsGranted();
        }
    }
}
