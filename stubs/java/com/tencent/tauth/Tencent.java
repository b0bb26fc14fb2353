package com.tencent.tauth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the QQ open SDK, which no registry serves. Like the SDK, a share opens QQ's share
 * screen for a result (request code 10103 for QQ, 10104 for QZone) with the share's fields; the
 * host Activity hands the result to onActivityResultData(), which reports it to the listener: a
 * cancel, an error ("key_error_code" other than 0, "key_error_msg", "key_error_detail") or the
 * completed share (the result extras). Without QQ installed the share fails at once.
 */
public class Tencent {
    public static final int REQUEST_QQ_SHARE = 10103;
    public static final int REQUEST_QZONE_SHARE = 10104;
    private static final String QQ_PACKAGE = "com.tencent.mobileqq";

    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, android.content.Context context) {
        return new Tencent(appId);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share(activity, params, listener, "mqqapi://share/to_fri", REQUEST_QQ_SHARE);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share(activity, params, listener, "mqqapi://share/to_qzone", REQUEST_QZONE_SHARE);
    }

    private void share(Activity activity, Bundle params, IUiListener listener, String uri, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(uri)).setPackage(QQ_PACKAGE);
        if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
            listener.onError(new UiError(-6, "QQ is not installed", null));
            return;
        }
        intent.putExtras(params);
        intent.putExtra("app_id", appId);
        activity.startActivityForResult(intent, requestCode);
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_QQ_SHARE && requestCode != REQUEST_QZONE_SHARE || listener == null) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onCancel();
        } else if (data.getIntExtra("key_error_code", 0) != 0) {
            listener.onError(new UiError(data.getIntExtra("key_error_code", 0),
                    data.getStringExtra("key_error_msg"), data.getStringExtra("key_error_detail")));
        } else {
            listener.onComplete(data.getExtras());
        }
        return true;
    }
}
