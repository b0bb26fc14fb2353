/*
 * Creates the app's notification channels once per process and hands out the NotificationManager
 * through a lazily built singleton. The first getInstance call builds the instance, whose
 * constructor fetches the manager and then calls createChannels; later calls return that same
 * object whatever context they pass. Channel creation runs only on API 26 and up, picks Chinese or
 * English channel names and a different sound depending on PushUtil.isWeiboAppId, and does nothing
 * when the news channel id already exists.
 */
package com.sina.push.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

public class NotificationChannelHelper {

    /**
     * Set once by the first getInstance call and never replaced, so the context and the channel
     * choice come from that first call.
     */
    private static NotificationChannelHelper instance;
    /**
     * Holds the application context derived from the passed context, not the passed context
     * itself.
     */
    private Context appContext;
    
    /**
     * Only createChannels assigns these, so they stay null below API 26 or when the news channel
     * already exists.
     */
    private Uri soundUri;
	private AudioAttributes audioAttributes;
	
	private NotificationManager notificationManager;
    
    /**
     * Synchronized so two concurrent first calls cannot build two instances and run channel
     * creation twice; once the instance exists the context argument is ignored.
     */
    public static synchronized NotificationChannelHelper getInstance(Context context) {
    	if (instance == null) {
    		instance = new NotificationChannelHelper(context);
    	}
    	return instance;
    }
    
    private NotificationChannelHelper(Context context) {
        appContext = context.getApplicationContext();
        // The manager is fetched on every API level, so getNotificationManager returns it even
        // where no channels are made.
        notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Runs inside the constructor, so the channels exist before getInstance returns the first
        // instance.
        createChannels(notificationManager);
    }
    
    private void createChannels(NotificationManager notificationManager) {
        // NotificationChannel and the manager's channel methods exist only from API 26, so older
        // devices create nothing here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        	// sys notification channel id
        	String channelIdNews = "weibo_news_push_channel";
        	String channelIdMsg = "weibo_msg_push_channel";
        	String channelIdVibrate = "weibo_push_channel_vibrate";
        	String channelIdSound = "weibo_push_channel_sound";
        	String channelIdSlient = "weibo_push_channel_silent";
        	String channelIdDnd = "weibo_push_channel_dnd";
        	
        	// Both branches register the same five channel ids, so only the names and the sound
        	// differ between the two app-id cases.
        	if (PushUtil.isWeiboAppId(appContext)) {
        		// Only the news channel is probed: if it exists, all five are left as they are,
        		// even if one of the others is missing.
        		if (null == notificationManager.getNotificationChannel(channelIdNews)) {
        			// sys notification channel name
        			String channelNameNews = "微博热点";
        			String channelNameMsg = "消息推送";
        			String channelNameVibrate = "振动提醒";
        			String channelNameSound = "声音提醒";
        			String channelNameSilent = "静音提醒";
        			String channelNameDnd = "其他";
        			
        			// A raw sound resource addressed by package name; the news and sound channels
        			// both use it.
        			soundUri = Uri.parse("android.resource://com.sina.weibo/raw/notificationsound");
        			// One attributes object is shared by both channels that carry a sound.
        			audioAttributes = new AudioAttributes.Builder().setUsage(10).build();

        			NotificationChannel channelNews = new NotificationChannel(channelIdNews, channelNameNews, NotificationManager.IMPORTANCE_HIGH);
        			channelNews.setShowBadge(true);
        			channelNews.enableVibration(true);
        			channelNews.enableLights(true);
        			// The pattern alternates off and on times in milliseconds, starting with a
        			// delay: wait 80 ms, then vibrate for 80 ms.
        			channelNews.setVibrationPattern(new long[]{80, 80}); // 设置震动周期
        			channelNews.setSound(soundUri, audioAttributes);
        			
        			NotificationChannel channelMsg = new NotificationChannel(channelIdMsg, channelNameMsg, NotificationManager.IMPORTANCE_HIGH);
        			channelMsg.setShowBadge(true);
        			channelMsg.enableVibration(true);
        			channelMsg.enableLights(true);
        			channelMsg.setVibrationPattern(new long[]{80, 80}); // 设置震动周期
        			channelMsg.setSound(soundUri, audioAttributes);
        			
        			// Vibrates and lights but has its sound cleared below, so it alerts without a
        			// tone.
        			NotificationChannel channelVibrate = new NotificationChannel(channelIdVibrate, channelNameVibrate, NotificationManager.IMPORTANCE_HIGH);
            		channelVibrate.setShowBadge(true);
            		channelVibrate.enableVibration(true);
            		channelVibrate.enableLights(true);
            		channelVibrate.setVibrationPattern(new long[]{80, 80}); // 设置震动周期
            		channelVibrate.setSound(null, null); // 设置为null即可
            		
            		NotificationChannel channelSound = new NotificationChannel(channelIdSound, channelNameSound, NotificationManager.IMPORTANCE_HIGH);
            		channelSound.setShowBadge(true);
            		channelSound.enableLights(true);
            		channelSound.enableVibration(false);
            		channelSound.setSound(soundUri, audioAttributes); // 使用特殊声音提醒推送
            		
            		// High importance, yet with no sound, no vibration and no badge; lights are
            		// left at the channel default.
            		NotificationChannel channelSilent = new NotificationChannel(channelIdSlient, channelNameSilent, NotificationManager.IMPORTANCE_HIGH);
            		channelSilent.setShowBadge(false);
            		channelSilent.enableVibration(false);
            		channelSilent.setSound(null, null); // 设置为null即可
            		
            		// Low importance, with sound and vibration left at the channel defaults and
            		// the badge turned off.
            		NotificationChannel channelDnd = new NotificationChannel(channelIdDnd, channelNameDnd, NotificationManager.IMPORTANCE_LOW);
            		channelDnd.setShowBadge(false);
            		
            		// All five channels go to the manager in a single call.
            		List<NotificationChannel> channelList = new ArrayList<>();
            		channelList.add(channelNews);
            		channelList.add(channelVibrate);
            		channelList.add(channelDnd);
            		channelList.add(channelSound);
            		channelList.add(channelSilent);
            		notificationManager.createNotificationChannels(channelList);
        		}
        	}
        	else {
        		// In this branch soundUri and audioAttributes are set to the system default
        		// notification sound, which the news and sound channels use.
        		if (null == notificationManager.getNotificationChannel(channelIdNews)) {
        			// English names are used when PushUtil.isWeiboAppId is false; the channel ids
        			// are the same as in the other branch.
        			String channelNameNews = "sina_push_notify";
        			String channelNameVibrate = "vibrate_notify";
        			String channelNameSound = "sound_notify";
        			String channelNameSilent = "silent_notify";
        			String channelNameDnd = "other"; // push disturb

        			soundUri = Settings.System.DEFAULT_NOTIFICATION_URI;
        			audioAttributes = Notification.AUDIO_ATTRIBUTES_DEFAULT;

        			NotificationChannel channelNews = new NotificationChannel(channelIdNews, channelNameNews, NotificationManager.IMPORTANCE_HIGH);
        			channelNews.setShowBadge(true);
        			channelNews.enableVibration(true);
        			channelNews.enableLights(true);
        			channelNews.setVibrationPattern(new long[]{80, 80}); // 设置震动周期
        			channelNews.setSound(soundUri, audioAttributes);

        			NotificationChannel channelVibrate = new NotificationChannel(channelIdVibrate, channelNameVibrate, NotificationManager.IMPORTANCE_HIGH);
        			channelVibrate.setShowBadge(true);
        			channelVibrate.enableVibration(true);
        			channelVibrate.enableLights(true);
        			channelVibrate.setVibrationPattern(new long[]{80, 80}); // 设置震动周期
        			channelVibrate.setSound(null, null); // 设置为null即可

        			NotificationChannel channelSound = new NotificationChannel(channelIdSound, channelNameSound, NotificationManager.IMPORTANCE_HIGH);
        			channelSound.setShowBadge(true);
        			channelSound.enableLights(true);
        			channelSound.enableVibration(false);
        			channelSound.setSound(soundUri, audioAttributes); // 使用特殊声音提醒推送

        			NotificationChannel channelSilent = new NotificationChannel(channelIdSlient, channelNameSilent, NotificationManager.IMPORTANCE_HIGH);
        			channelSilent.setShowBadge(false);
        			channelSilent.enableVibration(false);
        			channelSilent.setSound(null, null); // 设置为null即可

        			NotificationChannel channelDnd = new NotificationChannel(channelIdDnd, channelNameDnd, NotificationManager.IMPORTANCE_LOW);
        			channelDnd.setShowBadge(false);

        			List<NotificationChannel> channelList = new ArrayList<>();
        			channelList.add(channelNews);
        			channelList.add(channelVibrate);
        			channelList.add(channelDnd);
        			channelList.add(channelSound);
        			channelList.add(channelSilent);
        			notificationManager.createNotificationChannels(channelList);
        		}
        	}
        }
    }
    
    /**
     * Returns the manager fetched in the constructor; it is never reassigned.
     */
    public NotificationManager getNotificationManager() {
    	return notificationManager;
    }
}
