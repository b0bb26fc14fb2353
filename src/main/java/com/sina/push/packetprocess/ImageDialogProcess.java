/*
 * Shows a pushed message as an alert dialog carrying an image fetched from the packet's data URL,
 * and runs the packet's first action when the user confirms. Building the dialog loads and scales
 * the image, and returns null on any failure. The action either starts the intent built by
 * PacketProcess or, for function "6", queues a DownloadTask. That download is shown through the
 * notification built by showDownloadNotification, which DownloadTaskListener later edits and
 * reposts using the shared notification fields.
 */
package com.sina.push.packetprocess;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.sina.push.executor.TaskExecutor;
import com.sina.push.response.ACTS;
import com.sina.push.response.PushDataPacket;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PushUtil;

public class ImageDialogProcess extends ProcessBase {
    private ImageView imageView;

    private String imageUrl;

    private Bitmap image;

    Context context;

    Notification notification;

    /**
     * A resource constant used only as the notification id, so every repost during a download
     * replaces the same entry.
     */
    int notificationId = android.R.drawable.ic_menu_camera;

    NotificationManager notificationManager;

    protected AlertDialog.Builder dialogBuilder;

    public ImageDialogProcess(Context context, PushDataPacket packet) {
        super(context, packet);

        this.context = context;
        this.dialogBuilder = new AlertDialog.Builder(this.context);

        // For this handler the MPS data field holds the image URL, not message text.
        imageUrl = packet.getMPS().getData();

        LogUtil.verbose("ImageDialogBuilder mImageUrl" + imageUrl);

        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public AlertDialog createDialog() {
        try {
            // The image is fetched before any dialog is built; a null result means no dialog at
            // all.
            image = PushUtil.loadIcon(imageUrl);
            if (image == null)
                return null;
            // Type 2 gives a non-cancelable dialog with a confirm button and a fixed close button;
            // any other type gets a single button wired to RetryClickListener.
            if (2 == type) {
                this.dialogBuilder
                        .setTitle(title)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(buttonText,
                                new ConfirmClickListener(this))
                        .setNegativeButton("关闭", new CancelClickListener(this));
            } else {
                this.dialogBuilder.setTitle(title).setMessage(message)
                        .setNegativeButton(buttonText, new RetryClickListener(this));
            }

            if (icon != 0) {
                this.dialogBuilder.setIcon(icon);
            }

            this.imageView = new ImageView(context);
            this.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            Bitmap bitmap = scaleBitmap(image);
            if (bitmap == null)
                return null;
            this.imageView.setImageBitmap(bitmap);
            this.dialogBuilder.setView(imageView);
            return this.dialogBuilder.create();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    final void launchAction() {

        try {
            // Only the first action is used; an empty list throws and is swallowed by the generic
            // catch, so nothing happens.
            ACTS acts = packet.getACTS().get(0);

            if ("6".equals(acts.getFunName())) {
                TaskExecutor.getInstance().execute(new DownloadTask(this,acts));
            } else {
                Intent intent = PacketProcess.createIntent(packet);
                // Needed because context need not be an Activity, and starting an activity from a
                // non-Activity context requires a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.context.startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fits the image into a 350×350 box defined for a 480×800 screen and scaled to the real
     * screen, shrinking but never enlarging. Example on a 480×800 screen with a 700×200 bitmap:
     * heightScale = 350/200 = 1.75 and widthScale = 350/700 = 0.5, so scale is 0.5 and the result
     * is 350×100.
     */
    private Bitmap scaleBitmap(Bitmap source) {
        int bmWidth = source.getWidth();
        int bmHeight = source.getHeight();

        double height = 350.0;
        double width = 350.0;

        double heightScale = context.getResources().getDisplayMetrics().heightPixels
                / 800.0 * height / bmHeight;
        double widthScale = context.getResources().getDisplayMetrics().widthPixels
                / 480.0 * width / bmWidth;
        double minScale = 0.0;
        float scale = 0.0F;
        // An axis that already fits imposes no limit; when both overflow, the smaller factor wins
        // so both sides fit.
        if (heightScale >= 1.0 && widthScale >= 1.0)
            scale = 1.0F;
        else if (heightScale >= 1.0 && widthScale < 1.0)
            scale = (float) widthScale;
        else if (heightScale < 1.0 && widthScale >= 1.0)
            scale = (float) heightScale;
        else if ((heightScale < 1.0) && (widthScale < 1.0)) {
            minScale = heightScale > widthScale ? widthScale : heightScale;
            scale = (float) minScale;
        }

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);

        Bitmap bitmap = Bitmap.createBitmap(image, 0, 0, bmWidth,
                bmHeight, matrix, true);

        LogUtil.verbose("bmWidth bmHeight f1 d3 d6 :" + bmWidth + " " + bmHeight
                + " " + scale + " " + heightScale + " " + widthScale + "   " + bitmap);
        return bitmap;
    }

    final void showDownloadNotification() {
        int resId = getResourceId(
                "app_download_notification", "layout");
        // Without the app's custom layout the notification cannot be built, so this throws instead
        // of posting an empty one.
        if (resId == 0)
            throw new IllegalArgumentException(
                    "no res id");

        notification = new Notification();
        notification.icon = android.R.drawable.stat_sys_download;

        Intent downloadingIntent = new Intent();
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                downloadingIntent, 0);
        notification.contentIntent = contentIntent;

        notification.tickerText = "正在下载";
        // Ongoing and no-clear keep the progress entry in place until DownloadTaskListener
        // replaces it on completion.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.flags |= Notification.FLAG_NO_CLEAR;

        RemoteViews contentview = new RemoteViews(context.getPackageName(),
                resId);
        contentview.setImageViewResource(
                getResourceId("download_icon",
                        "id"), android.R.drawable.stat_sys_download);

        contentview.setProgressBar(getResourceId(
                "update_notification_progressbar", "id"), 100, 0, false);
        contentview.setTextViewText(getResourceId(
                "update_notification_progresstext", "id"), "0%");

        // DownloadTaskListener edits this same RemoteViews object and re-notifies, so this method
        // must run before its callbacks fire.
        notification.contentView = contentview;

        notificationManager.notify(notificationId, notification);
    }

    final int getResourceId(String name, String type) {
        // Resolves a resource by name in the app's own package; the result is 0 when no such
        // resource exists.
        return context.getResources().getIdentifier(name, type,
                context.getPackageName());
    }

    /**
     * Implemented by DownloadTaskListener: onFileName and onProgress update the ongoing
     * notification, and onDownloaded swaps in the finished one.
     */
    public interface DownloadListener {

        void onProgress(int progress);

        void onDownloaded(Uri uri);

        void onFileName(String fileName);
    }

}
