/*
 * Runs one download for an image dialog's action. If external storage is missing, it shows a long
 * toast and stops. Otherwise it shows the owner's download notification and hands the action to
 * HttpRequester.download, with a listener that holds this task.
 */
package com.sina.push.packetprocess;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.sina.push.gdid.HttpRequester;
import com.sina.push.response.ACTS;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PushUtil;

class DownloadTask implements Runnable {

    final ImageDialogProcess owner;

    final ACTS acts;
    DownloadTask(ImageDialogProcess owner, ACTS acts) {
        this.owner = owner;
        this.acts = acts;
    }


    @Override
    public void run() {
        try {
            if (!PushUtil.isSdCardExist()) {
                LogUtil.verbose("isSDCardExist false");
                toast("SD卡不存在，无法下载");
                return;
            }

            owner.showDownloadNotification();
            HttpRequester.download(this.acts, new DownloadTaskListener(this));
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.verbose("download apk  fail");
            toast("下载失败");
            // The exception can come after showDownloadNotification has run, so the notification
            // is removed through the owner's manager, using the same id.
            owner.notificationManager.cancel(owner.notificationId);
        }
    }

    /**
     * Shown from the main thread: a looper of this pool thread would keep it busy for good.
     */
    private void toast(final String text) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(owner.context, text, Toast.LENGTH_LONG).show());
    }
}
