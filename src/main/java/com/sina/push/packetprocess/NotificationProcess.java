/*
 * Turns a push packet into a system notification. prepare must run first: it derives the title,
 * content, icon ids, tap intent and action code, and for action "6" checks that the image loads.
 * execute then builds the notification with NotificationCompat below API 26, where sound,
 * vibration and lights are set directly. From API 26 on it uses Notification.Builder, where sound
 * and vibration come from the channel. It adds a rounded large icon and tap and delete intents,
 * then posts under a freshly generated id.
 */
package com.sina.push.packetprocess;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.sina.push.response.MPS;
import com.sina.push.response.PushDataPacket;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.NotificationChannelHelper;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushUtil;

public class NotificationProcess extends PacketProcess {

	private Intent intent;

	private int iconId = 0;

	private int smallIconId = 0;

	private int largeIconId = 0;

	private String title;

	private String content;

	private String funName;

	private NotificationManager notificationManager;

	private static PreferenceUtil preferences;

	/**
	 * Static and overwritten by every constructor, so all instances share the most recently
	 * supplied context and preferences.
	 */
	private static Context notificationContext;

	private static String tag = "com.sina.push.packetprocess.q";

	public NotificationProcess(Context context, PushDataPacket packet) {
		super(context, packet);

		notificationContext = context;

		preferences = PreferenceUtil.getInstance(notificationContext);


		notificationManager = NotificationChannelHelper.getInstance(notificationContext).getNotificationManager();

	}

	@Override
	public void prepare() {

		MPS mps = packet.getMPS();
		int type = mps.getType();
		// Only the first title argument is used, e.g. ["News", "x"] gives "News"; an empty list
		// makes String.format throw.
		title = String.format("%1$s", mps.getTitleArgs().toArray());
		// Type 0 shows the raw data field as text; any other type shows the description.
		if (type == 0) {
			content = mps.getData();
		} else {
			content = mps.getDesc();
		}
		String iconName = mps.getIcon();
		if (!(TextUtils.isEmpty(iconName))) {
			// The extension is stripped, so "logo.png" resolves as the drawable "logo".
			if (iconName.contains(".")) {
				iconName = iconName.substring(0, iconName.indexOf("."));
			}
			iconId = notificationContext.getResources().getIdentifier(notificationContext.getPackageName() + ":drawable/" + iconName,
					null, null);
		}
		// Fallback order is the named icon, then widgets_image_default, then the application icon;
		// execute skips posting only if all three are 0.
		if (iconId == 0) {
			iconId = notificationContext.getResources()
					.getIdentifier(notificationContext.getPackageName() + ":drawable/widgets_image_default", null, null);
			if (iconId == 0) {
				iconId = notificationContext.getApplicationInfo().icon;
			}

		}

		if (this.smallIconId == 0) {
			this.smallIconId = notificationContext.getResources()
					.getIdentifier(notificationContext.getPackageName() + ":drawable/queue_icon_weibo", null, null);
		}

		if (this.largeIconId == 0) {
			this.largeIconId = notificationContext.getResources()
					.getIdentifier(notificationContext.getPackageName() + ":drawable/widgets_image_default", null, null);
		}

		intent = createIntent(packet);
		if ((packet.getACTS() != null) && (packet.getACTS().size() > 0)) {
			funName = packet.getACTS().get(0).getFunName();
		}
		// Action "6" is routed through a broadcast whose action carries the app id, with the whole
		// packet attached for the receiver.
		if ("6".equals(funName)) {
			intent.setAction("com.sina.showdialog.action."
					+ PreferenceUtil.getInstance(notificationContext).getAppid());
			intent.putExtra("key.packet", packet);

			String imageUrl = mps.getData();
			LogUtil.verbose("NotificationProcess mImageUrl" + imageUrl);

			Bitmap bitmap = PushUtil.loadIcon(imageUrl);
			// Fetched only to check that the URL works; the bitmap is discarded and a failure is
			// signalled to the caller by throwing.
			if (bitmap == null) {
				throw new IllegalArgumentException("load bitmap fail");
			}
		}

	}

	private void applyCompatDefaults(NotificationCompat.Builder builder) {
		if (preferences.isSoundAvailable()) {

			if (PushUtil.isWeiboAppId(notificationContext)) {
				PushUtil.suspendSound(notificationContext);
	    	}

			applySound(builder);
		}

		builder.setAutoCancel(true);
		builder.setLights(Color.GREEN, 2000, 3000);

		// Runs after execute's setTicker(content), so the ticker finally shown is "title content".
		String tickerText = title + " " + content;
		builder.setTicker(tickerText);
	}

	private void applyDefaults(Notification.Builder builder) {
		if (preferences.isSoundAvailable()) {
			if (PushUtil.isWeiboAppId(notificationContext)) {
				PushUtil.suspendSound(notificationContext);
			}
			applyChannel(builder);
		} else {
			// With sound disabled in preferences the silent channel is used; otherwise
			// applyChannel picks a channel by the vibrate flag.
			builder.setChannelId("weibo_push_channel_silent");
		}
		builder.setAutoCancel(true);
		builder.setLights(Color.GREEN, 2000, 3000);

		String tickerText = title + " " + content;
		builder.setTicker(tickerText);
	}

	private void applySound(NotificationCompat.Builder builder) {

		// These are Notification default flags: 5 is sound plus lights. A resolved custom sound
		// drops it to 4 (lights only), because setSound supplies the sound, and vibrate adds 2.
		// For example, a found custom sound with vibrate 1 gives 4 | 2 = 6.
		int defaults = 5;

		if (!(TextUtils.isEmpty(packet.getMPS().getSound()))) {
			String mNotifySoundName = packet.getMPS().getSound();
			LogUtil.info("the packet has a sound, the name is " + mNotifySoundName);
			if (mNotifySoundName.contains("."))
				mNotifySoundName = mNotifySoundName.substring(0, mNotifySoundName.indexOf("."));
			int soundId = notificationContext.getResources()
					.getIdentifier(notificationContext.getPackageName() + ":raw/" + mNotifySoundName, null, null);
			if (soundId != 0) {
				defaults = 4;
				// Resource URIs address a raw file by its numeric id within the app's package.
				builder.setSound(
						Uri.parse("android.resource://" + notificationContext.getPackageName() + "/" + soundId));
			}
		} else {
			LogUtil.warning("the packet has not a sound,set a default sound");
		}

		if (packet.getMPS().getVibrate() == 1) {
			builder.setDefaults(defaults | 2);
		} else {
			builder.setDefaults(defaults);
		}
	}

	private void applyChannel(Notification.Builder builder) {
		if (packet.getMPS().getVibrate() == 1) {
			builder.setChannelId("weibo_news_push_channel");
		} else {
			builder.setChannelId("weibo_push_channel_sound");
		}
	}

	private Bitmap createLargeIcon() {
		Bitmap largeIcon = null;

		try {
			largeIcon = BitmapFactory.decodeResource(notificationContext.getResources(), iconId);
	        // The icon is a 44 dp square with an 8 dp corner radius, converted to pixels for the
	        // current density.
	        int maxSize = dpToPx(notificationContext, 44);
			largeIcon = roundBitmap(largeIcon, maxSize, maxSize, dpToPx(notificationContext,8));
		} catch (Exception e) {}

		// Null when decoding or rounding failed; setLargeIcon then omits the large icon.
		return largeIcon;
	}

    /**
     * Draws an anti-aliased rounded rectangle of size w×h, then draws the source stretched into
     * the same rectangle with SRC_IN, so only pixels inside the rounded shape survive.
     */
    public static Bitmap roundBitmap(Bitmap bitmap, int w, int h, int radius) {

        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();

        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        if(w == -1)w = bitmap.getWidth();
        if(h == -1)h = bitmap.getHeight();
        Rect rect1 = new Rect(0, 0, w, h);
        RectF rectF = new RectF(rect1);

        paint.setAntiAlias(true);
        canvas.drawRoundRect(rectF, radius, radius, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect1, paint);

        return output;
    }

	private void setLargeIcon(NotificationCompat.Builder builder) {
		Bitmap largeIcon = createLargeIcon();
		if (largeIcon != null)
			builder.setLargeIcon(largeIcon);
	}

	private void setLargeIcon(Notification.Builder builder) {
		Bitmap largeIcon = createLargeIcon();
		if (largeIcon != null)
			builder.setLargeIcon(largeIcon);
	}

	private int setContentIntent(NotificationCompat.Builder builder) {
		PendingIntent pendingIntent = null;
		// The generated id is both the PendingIntent request code and the notification id, so each
		// notification gets its own slot and its own activity PendingIntent.
		int requestCode = NotifyIdGenerator.getInstance(notificationContext).generateNotifyId();

		try {
			if ("6".equals(funName)) {
				// Broadcast actions always use request code 0 and are one-shot, so the
				// PendingIntent can fire only once.
				pendingIntent = PendingIntent.getBroadcast(notificationContext, 0, intent, PendingIntent.FLAG_ONE_SHOT);
			} else {
				pendingIntent = PendingIntent.getActivity(notificationContext, requestCode, intent, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		builder.setContentIntent(pendingIntent);

		// Dismissing sends a broadcast carrying the message id (see createDeleteIntent).
		builder.setDeleteIntent(createDeleteIntent(packet.getMsgID()));
		return requestCode;
	}

	private int setContentIntent(Notification.Builder builder) {
		PendingIntent pendingIntent = null;
		int requestCode = NotifyIdGenerator.getInstance(notificationContext).generateNotifyId();

		try {
			if ("6".equals(funName)) {
				pendingIntent = PendingIntent.getBroadcast(notificationContext, 0, intent, PendingIntent.FLAG_ONE_SHOT);
			} else {
				pendingIntent = PendingIntent.getActivity(notificationContext, requestCode, intent, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		builder.setContentIntent(pendingIntent);
		builder.setDeleteIntent(createDeleteIntent(packet.getMsgID()));
		return requestCode;
	}

	@Override
	public void execute() {

		// Stays 0 if prepare has not run or no fallback icon exists.
		if (iconId == 0)
			return;

		// Everything, including Errors, is caught below, so a posting failure is only logged.
		try {
			Notification notification;
			int requestCode;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				// Priority 1 is PRIORITY_HIGH. This path serves versions before Android O, which
				// have no channels.
				NotificationCompat.Builder notificationBuidler = new NotificationCompat.Builder(notificationContext)
						.setWhen(System.currentTimeMillis()).setPriority(1).setSmallIcon(smallIconId)
						.setContentTitle(title).setContentText(content).setTicker(content);
				applyCompatDefaults(notificationBuidler);
				setLargeIcon(notificationBuidler);
				try {
					// BigTextStyle lets long content expand; a failure here only loses the
					// expanded view.
					NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
					bigTextStyle.bigText(content);
					notificationBuidler.setStyle(bigTextStyle);
				} catch (Exception e) {
					e.printStackTrace();
				}

				requestCode = setContentIntent(notificationBuidler);
				notification = notificationBuidler.build();
			} else {
				// From Android O, sound and vibration are properties of the channel chosen in
				// applyDefaults, not of the notification.
				Notification.Builder notificationBuidler = new Notification.Builder(notificationContext);
				notificationBuidler.setWhen(System.currentTimeMillis());

				notificationBuidler.setSmallIcon(smallIconId);
				notificationBuidler.setContentTitle(title).setContentText(content);

				notificationBuidler.setTicker(content);
				applyDefaults(notificationBuidler);
				setLargeIcon(notificationBuidler);

				requestCode = setContentIntent(notificationBuidler);
				notification = notificationBuidler.build();
			}

			notificationManager.notify(requestCode, notification);
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}
	}

	@Override
	public void finish() {

	}

	public static int dpToPx(Context context, int dp) {
		float density = context.getResources().getDisplayMetrics().density;
		// Rounds to the nearest pixel, e.g. 44 dp at density 1.5 gives 66.5 → 66, and at 2.0 gives
		// 88.5 → 88.
		return (int) ((dp * density) + 0.5F);
	}
}
