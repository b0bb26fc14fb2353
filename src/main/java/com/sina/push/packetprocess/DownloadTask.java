/*
 * Downloads the file described by an ACTS for an ImageDialogProcess on a thread of its own. It
 * checks for an SD card, shows the owner's download notification and hands the ACTS to
 * HttpRequester.download with a DownloadTaskListener wrapping this task. A missing card or a
 * failure is reported with a long toast.
 */
package com.sina.push.packetprocess;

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
            // Looper.prepare lets this thread show toasts, and Looper.loop at the end keeps it
            // processing messages; prepare throws if the thread already has a looper, so run needs
            // a fresh thread.
            Looper.prepare();
            if (!PushUtil.isSdCardExist()) {
                LogUtil.verbose("isSDCardExist false");
                Toast.makeText(owner.context,"SD卡不存在，无法下载",
                        Toast.LENGTH_LONG).show();
                return;
            }

            owner.showDownloadNotification();
            HttpRequester.download(this.acts, new DownloadTaskListener(this));
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.verbose("download apk  fail");
            Toast.makeText(owner.context,"下载失败",
                    Toast.LENGTH_LONG).show();
            // Takes down the notification shown by showDownloadNotification, using the owner's
            // notification id.
            owner.notificationManager.cancel(owner.notificationId);
        }
        Looper.loop();
    }
}
