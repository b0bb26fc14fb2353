package com.sina.push;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import com.sina.push.datacenter.PushConfig;
import com.sina.push.response.PushDataPacket;
import com.sina.push.service.SinaPushService;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushUtil;
import com.sina.push.utils.ServerConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import com.weibo.xvideo.base.XbaseTestKit;

import stubs.gateway.Gateway;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The push service as the app starts it (PushManager.initPushChannel with the manifest's appid),
 * against the gateway stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

    private Application app;
    private Gateway gateway;
    private ServiceController<SinaPushService> service;
    private String appid;
    /**
     * The receiver appends while broadcast() iterates, and a copy-on-write list lets both happen
     * without a ConcurrentModificationException.
     */
    private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // This runs before the Application is fetched, so no singleton built in an earlier test
        // still holds the previous Application or its preferences.
        resetSingletons();
        app = RuntimeEnvironment.getApplication();
        // The third argument matches the 60 s heartbeat interval that the heartbeat test expects
        // back as 60_000 ms on the alarm.
        gateway = new Gateway(0, 0, 60);
        // These are static fields, so every test sets them again to its own gateway's port and
        // register URL.
        ServerConfig.serverHost = "127.0.0.1";
        ServerConfig.serverPort = gateway.getPort();
        ServerConfig.registerUrl = gateway.registerUrl();
        PushConfig.connected = true;
        // The appid is a number in the manifest's metadata. As a String, it appears in the
        // gateway's login events and in the broadcast action this test listens for.
        appid = String.valueOf(PushUtil.MetaDataReader.getMetaInt(app, "sinapush_appid"));
        // the app's push glue registers the gdid it gets with the app's API: the API stand-in
        XbaseTestKit.INSTANCE.pointAtApi();
        // Every intent with this action is kept, and broadcast(int) later picks one by its
        // "action" extra.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("com.sina.push.msg.broadcast." + appid));
    }

    @After
    public void tearDown() {
        // The service is null when a test failed before startPush.
        if (service != null) {
            service.destroy();
        }
        gateway.close();
    }

    @Test
    public void serviceRegistersGdidConnectsAndLogsIn() {
        startPush();
        // in the foreground: a notification id of 0 would leave it in the background
        assertTrue(shadowOf(service.get()).getLastForegroundNotificationId() != 0);
        // The foreground notification's channel must exist in the NotificationManager.
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel(shadowOf(service.get()).getLastForegroundNotification().getChannelId()));
        // Exactly one login: a count of 2 would mean the service connected twice.
        waitFor("login", () -> gateway.count("login appid=" + appid) == 1);
        // Action 10003 is the broadcast whose bundle carries the gdid.
        waitFor("gdid broadcast", () -> broadcast(10003) != null);

        String gdid = broadcast(10003).getBundleExtra("KEY_MSG_GDID").getString("gdid");
        PreferenceUtil prefs = PreferenceUtil.getInstance(app);
        assertEquals(prefs.getGdid(), gdid);
        // The gateway must have seen a register event with this appid, the stored aid as
        // device_key and the broadcast gdid; the whole event list is the failure message.
        assertTrue(gateway.events().toString(), gateway.events().contains(
                "register app_id=" + appid + " device_key=" + prefs.getAid() + " gdid=" + gdid));
        assertTrue(gateway.events().toString(), gateway.count("login appid=" + appid + " aid=" + prefs.getAid()) == 1);
    }

    @Test
    public void heartbeatsFollowTheGatewaysIntervalAndTheAlarm() {
        startPush();
        waitFor("first heartbeat", () -> gateway.count("heartbeat") == 1);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager shadowAlarms = shadowOf(alarms);
        // the gateway asked for 60 s; the heartbeat alarm is set anew with it
        waitFor("alarm at the gateway's interval", () -> shadowAlarms.getScheduledAlarms().stream()
                .anyMatch(a -> a.getIntervalMs() == 60_000L));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowAlarms.getScheduledAlarms().stream()
                .filter(a -> a.getIntervalMs() == 60_000L).findFirst().get();

        // the alarm fires: the service gets its command and sends the next heartbeat
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        // Start id 2 follows the 1 that startPush used.
        service.withIntent(fired).startCommand(0, 2);
        waitFor("second heartbeat", () -> gateway.count("heartbeat") == 2);
    }

    @Test
    public void reconnectsAfterTheGatewayDropsTheConnection() {
        startPush();
        waitFor("login", () -> gateway.count("login") == 1);
        // All connections are closed from the gateway's side; the service has to log in again by
        // itself, bringing the count from 1 to 2.
        gateway.dropAll();
        waitFor("login again", () -> gateway.count("login") == 2);
    }

    @Test
    public void textPushBecomesOneNotificationAndIsConfirmed() {
        // a push without an action opens the app's launcher; the app has none yet, so one is named here
        ComponentName launcher = new ComponentName(app, "com.weibo.ido.MainActivity");
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        // With a MAIN/LAUNCHER filter on this component, the package manager can resolve the
        // package's launch intent.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
        startPush();
        waitFor("login", () -> gateway.count("login") == 1);
        // A type 0 payload with no actions and handle_by_app 0 should become a plain notification.
        String json = payload("u1", 0, "Hello", "It works", "[]", 0, "{}");
        gateway.push(json, true);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("notification", () -> shown(nm).size() == 1);
        Notification n = shown(nm).get(0);
        assertEquals("Hello", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("It works", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The trailing space keeps "msgId=1 " from also matching a line such as "msgId=10 ".
        waitFor("feedback", () -> gateway.count("feedback msgId=1 ") == 1);

        // the same message again is confirmed but not shown twice
        gateway.push(json, true);
        // The gateway's second push is expected to be confirmed as msgId=2.
        waitFor("second feedback", () -> gateway.count("feedback msgId=2 ") == 1);
        // waitFor cannot wait for something to stay absent, so the service gets half a second to
        // post a second notification before the count is checked.
        settle();
        assertEquals(1, shown(nm).size());
        assertEquals(launcher, shadowOf(shown(nm).get(0).contentIntent).getSavedIntent().getComponent());
    }

    @Test
    public void notificationClickOpensTheAppsActivity() throws Exception {
        startPush();
        waitFor("login", () -> gateway.count("login") == 1);
        // The action names this package and the activity class, so the click should start exactly
        // that activity.
        gateway.push(payload("u2", 0, "Open", "me", "[{\"fun\":\"2\",\"args\":[\"" + app.getPackageName()
                + "\",\"com.weibo.ido.MainActivity\"]}]", 0, "{}"), false);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("notification", () -> shown(nm).size() == 1);

        // Sending the content intent lets the shadow Application record the activity start that
        // follows.
        shown(nm).get(0).contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals("com.weibo.ido.MainActivity", opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("key.notification.from.sina.mps." + appid, false));
        // The data extra carries the msgid that payload built as "m-" plus the uniq value.
        assertEquals("m-u2", opened.getStringExtra("key.notification.data.from.sina.mps." + appid));
    }

    @Test
    public void pushWithAnUnknownActionOpensTheLauncher() {
        startPush();
        waitFor("login", () -> gateway.count("login") == 1);
        // Action "9" is one the SDK is expected not to handle, so the notification falls back to
        // the launcher.
        gateway.push(payload("u6", 0, "Hi", "there", "[{\"fun\":\"9\",\"args\":[]}]", 0, "{}"), false);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("notification", () -> shown(nm).size() == 1);
        assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(),
                shadowOf(shown(nm).get(0).contentIntent).getSavedIntent().getComponent());
    }

    @Test
    public void pushForTheAppIsBroadcastToIt() {
        startPush();
        waitFor("login", () -> gateway.count("login") == 1);
        // handle_by_app 1 sends the message to the app as a broadcast with action 10001 instead of
        // a notification.
        gateway.push(payload("u3", 0, "t", "d", "[]", 1, "{\"title\":\"T\",\"content\":\"C\"}"), false);
        waitFor("push broadcast", () -> broadcast(10001) != null);
        PushDataPacket packet = broadcast(10001).getParcelableExtra("KEY_MSG_MPS_PUSH_DATA");
        assertEquals("m-u3", packet.getMsgID());
        // The packet keeps the message's source JSON, including the extra object.
        assertTrue(packet.getSrcJson().contains("\"content\":\"C\""));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shown(nm).size());
    }

    @Test
    public void lockScreenPushIsStoredForTheLockScreen() {
        startPush();
        waitFor("login", () -> gateway.count("login") == 1);
        gateway.push(payload("u4", 0, "t", "d", "[]", 0,
                "{\"data\":\"{\\\"type\\\":\\\"lockscheme\\\",\\\"lockscheme_data\\\":\\\"xvideo://home\\\"}\"}"), true);
        waitFor("lock scheme stored", () -> "xvideo://home".equals(app.getSharedPreferences("sina_push_pref",
                Context.MODE_PRIVATE).getString("lockSchemeData", null)));
    }

    @Test
    public void imageDialogDownloadsTheApkWithProgress() throws Exception {
        // DownloadTask.run checks external storage first, so the shadow reports it as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        byte[] apk = new byte[50_000];
        // Byte i is i modulo 256 (byte 256 is 0 again), so a truncated, padded or reordered file
        // fails assertArrayEquals.
        for (int i = 0; i < apk.length; i++) {
            apk[i] = (byte) i;
        }
        // The dialog's image is a real PNG from the app's resources.
        gateway.serveFile("icon.png", Files.readAllBytes(new File("src/main/res/drawable/widgets_image_default.png").toPath()));
        gateway.serveFile("app.apk", apk);
        startPush();
        waitFor("login", () -> gateway.count("login") == 1);
        // Type 2 puts the icon URL in data and the text in desc. The action carries the file's URL
        // and the name it is saved under.
        gateway.push(payload("u5", 2, "New version", "Get it now", "[{\"fun\":\"6\",\"args\":[\""
                + gateway.fileUrl("app.apk") + "\",\"app.apk\"]}]", 0, "{}", gateway.fileUrl("icon.png")), true);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("notification", () -> shown(nm).size() == 1);

        // a click on the notification shows the image dialog; confirming downloads the file
        shown(nm).get(0).contentIntent.send();
        // The dialog only appears once the main looper has run the work the click posted.
        waitFor("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Get it now", shadowOf(dialog).getMessage().toString());
        // Confirming the dialog starts DownloadTask.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The test expects the download's notification to be posted under this id.
        int downloadId = android.R.drawable.ic_menu_camera;
        // Posting alone is not enough: the test waits for the notification to carry text, which it
        // expects only once the download has finished.
        waitFor("install notification", () -> {
            Notification n = shadowOf(nm).getNotification(downloadId);
            return n != null && n.extras.getCharSequence(Notification.EXTRA_TEXT) != null;
        });
        // The file lands under the external Download directory, with the name given in the
        // action's args.
        File file = new File(Environment.getExternalStorageDirectory(), "Download/app.apk");
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        assertTrue(gateway.events().contains("file app.apk"));
        // and the download gives its pool thread back
        waitFor("download task ended", () -> Thread.getAllStackTraces().values().stream().noneMatch(trace ->
                java.util.Arrays.stream(trace).anyMatch(f -> f.getClassName().equals("com.sina.push.packetprocess.DownloadTask"))));
    }

    // ---- helpers ----

    /** Starts push the way the app does and runs the service it asked for. */
    private void startPush() {
        // The test reads the service intent that PushManager started and runs that same intent,
        // instead of building one itself.
        PushManager.getInstance(app).initPushChannel(appid, appid, "100", "100");
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("no service started", started);
        assertEquals(SinaPushService.class.getName(), started.getComponent().getClassName());
        // The service is created and gets its first command with flags 0 and start id 1.
        service = Robolectric.buildService(SinaPushService.class, started).create().startCommand(0, 1);
    }

    /** The notifications posted with a title (not the service's foreground one). */
    private static List<Notification> shown(NotificationManager nm) {
        List<Notification> list = new java.util.ArrayList<>();
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // Only notifications with a title count. The service's foreground notification has
            // none, so it is left out.
            if (n.extras.getCharSequence(Notification.EXTRA_TITLE) != null) {
                list.add(n);
            }
        }
        return list;
    }

    private Intent broadcast(int action) {
        for (Intent i : broadcasts) {
            // -1 is the default, so an intent without an "action" extra never matches an action
            // code.
            if (i.getIntExtra("action", -1) == action) {
                return i;
            }
        }
        return null;
    }

    private static String payload(String uniq, int type, String title, String text, String acts, int byApp,
            String extra) {
        // With no image, a type 0 payload puts the text in data.
        return payload(uniq, type, title, text, acts, byApp, extra, null);
    }

    /** Type 0 carries the text in data; other types carry the image URL in data and the text in desc. */
    private static String payload(String uniq, int type, String title, String text, String acts, int byApp,
            String extra, String image) {
        String data = type == 0 ? text : image;
        // Values are joined without escaping, so a title or text with a quote or backslash would
        // break the JSON. The acts and extra arguments must already be JSON.
        return "{\"appid\":1001,\"msgid\":\"m-" + uniq + "\",\"handle_by_app\":" + byApp
                + ",\"mps\":{\"uniqid\":\"" + uniq + "\",\"type\":" + type + ",\"title\":[\"" + title
                + "\"],\"data\":\"" + data + "\",\"desc\":\"" + text + "\"},\"acts\":" + acts
                + ",\"extra\":" + extra + "}";
    }

    private static void waitFor(String what, BooleanSupplier condition) {
        // A 15 s deadline with a poll every 20 ms allows about 750 passes.
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            // Each pass first runs everything queued on the main looper, because the condition
            // often depends on posted work.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the service's threads finish what they are doing. */
    private static void settle() {
        // Idling every 20 ms for 500 ms gives the main looper about 25 chances to run what the
        // service's threads posted.
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Each test has a new Application, as a new process would: the SDK's process-wide singletons
     * start empty too.
     */
    public static void resetSingletons() throws Exception {
        for (String name : new String[] {"com.sina.push.utils.PreferenceUtil", "com.sina.push.PushManager",
                "com.sina.push.utils.ConnectionReporter", "com.sina.push.utils.NotificationChannelHelper",
                "com.sina.push.packetprocess.NotifyIdGenerator"}) {
            // Each listed class keeps a static "instance"; setting it to null makes the next
            // getInstance build a new one for this test's Application.
            Field f = Class.forName(name).getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // PushPrefs keeps a static map named "instances" rather than one instance, so it is
        // cleared instead of nulled.
        Field prefs = Class.forName("com.sina.push.utils.PushPrefs").getDeclaredField("instances");
        prefs.setAccessible(true);
        ((Map<?, ?>) prefs.get(null)).clear();
    }
}
