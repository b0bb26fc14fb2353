/*
 * Reflects a download in the notification owned by the task's ImageDialogProcess. The file name
 * and percentage are written into that notification's custom RemoteViews and reposted under the
 * same id. On completion the ongoing entry is replaced by one whose tap opens the downloaded
 * package for installation.
 */
package com.sina.push.packetprocess;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

class DownloadTaskListener implements ImageDialogProcess.DownloadListener {
    final DownloadTask task;

    /**
     * Starts empty, so a completion before any name arrives still gives the notification a
     * non-null title.
     */
    String fileName;

    DownloadTaskListener(DownloadTask task) {
        this.task = task;
        fileName = "";
    }

    @Override
    public void onFileName(String fileName) {
        this.fileName = fileName;
        // Only the view changes here; the new name becomes visible with the next notify call made
        // by onProgress.
        task.owner.notification.contentView.setTextViewText(task.owner.getResourceId(
                "download_name", "id"), fileName);
    }


    @Override
    public void onProgress(int progress) {
        // Progress is a percentage against a fixed maximum of 100, e.g. 42 fills the bar to 42 and
        // shows "42%".
        task.owner.notification.contentView.setProgressBar(task.owner.getResourceId(
                "update_notification_progressbar", "id"), 100, progress, false);
        task.owner.notification.contentView.setTextViewText(task.owner.getResourceId(
                "update_notification_progresstext", "id"), progress + "%");
        task.owner.notificationManager.notify(task.owner.notificationId, task.owner.notification);
    }


    @Override
    public void onDownloaded(Uri uri) {
        Intent intent = new Intent();

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // 安装应用
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");

        PendingIntent contentIntent = PendingIntent.getActivity(task.owner.context, 0,intent, 0);
        task.owner.notification.flags |= Notification.FLAG_AUTO_CANCEL;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(task.owner.context);
        task.owner.notification=builder.setSmallIcon(android.R.drawable.stat_sys_download_done).setContentIntent(contentIntent).setContentTitle(fileName).setContentText("下载成功，请点击安装！").build();
        // Reusing notificationId replaces the ongoing progress entry instead of adding a second
        // notification.
        task.owner.notificationManager.notify(task.owner.notificationId, task.owner.notification);
    }
}
