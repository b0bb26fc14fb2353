/*
 * Push service whose work arrives through enqueueWork and onHandleWork. onCreate registers its
 * receivers, then builds a ChannelManager, a PushAlarmManager, a PushMessageDispatcher for
 * incoming push data and a MessageSendHandler for outgoing messages. Each intent becomes a
 * Command: codes 608 and 613 are wrapped as messages for the send handler, and any other code goes
 * to the channel. Packets given to handlePushPacket are parsed, checked against the dispatcher's
 * duplicate ids and queued for dispatch. stopSelfDelayed marks the service as stopping, and
 * onDestroy sends command 501 to the channel, stops both message threads and clears the enabled
 * flags.
 */
package com.sina.push.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

import com.sina.push.channel.ChannelManager;
import com.sina.push.gdid.NetworkType;
import com.sina.push.message.BusinessMessage;
import com.sina.push.message.UploadMessage;
import com.sina.push.model.Command;
import com.sina.push.model.WesyncData;
import com.sina.push.packetprocess.PacketProcessor;
import com.sina.push.packetprocess.ShowDialogBroadcastReceiver;
import com.sina.push.parser.PacketParser;
import com.sina.push.receiver.LangChangeReceiver;
import com.sina.push.receiver.NewServiceAdaptReceiver;
import com.sina.push.response.ConfigResponse;
import com.sina.push.response.PushAckResponse;
import com.sina.push.response.PushDataPacket;
import com.sina.push.service.message.BusinessServiceMessage;
import com.sina.push.service.message.PushDataServiceMessage;
import com.sina.push.service.message.ServiceMessage;
import com.sina.push.service.message.UploadServiceMessage;
import com.sina.push.utils.ConnectionReporter;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushStatsReport;
import com.sina.push.utils.PushUtil;

import java.util.Random;
import java.util.UUID;

public class SinaPushNewService extends JobIntentServiceWitFix {

    private Context context;

    /**
     * 包名等配置从SharePreference或者Context中得到
     */
    private PreferenceUtil preferenceUtil = null;

    private PushMessageDispatcher messageDispatcher = null;

    private MessageSendHandler dispatcher = null;

    /* 主通道获得 */
    private ChannelManager channel = null;

    private PacketProcessor packetProcessor;

    PushAlarmManager alarmManager;

    private ConnectionReporter configManager;

    /**
     * Set by stopSelfDelayed and read by PushMessageDispatcher, which then drops incoming
     * messages; nothing in this class sets it back to false.
     */
    private boolean stopping = false;

    /**
     * Created with the looper of the thread that constructs the service, so the delayed shutdown
     * task is posted to that thread.
     */
    private Handler handler = new Handler();

    private BroadcastReceiver langChangeReceiver;
    private BroadcastReceiver showDialogReceiver;
    private BroadcastReceiver adapterReceiver;

    /**
     * Used only as a Runnable: onHandleWork calls run() directly, so the sleep blocks the thread
     * that is handling the work.
     */
    private LockThread lockThread;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        preferenceUtil = PreferenceUtil.getInstance(context);
        configManager = ConnectionReporter.getInstance(context);
        lockThread = new LockThread(context);
        LogUtil.initTag("1004");
        LogUtil.info("SinaPushNewService.onCreate: [push="+preferenceUtil.isPushServiceEnabled()
                +",gdid="+preferenceUtil.getGdid()
                +",appid="+preferenceUtil.getAppid()
                +",aid="+preferenceUtil.getAid()
                +",uid="+preferenceUtil.getUid()+"]");
        initialize();
    }

    private void initialize() {
        LogUtil.info("初始化SinaPushNewService....");

        configManager.flushLogs();
        preferenceUtil.getMPSLog().markServiceStart();

        /** 标记服务已经先启动*/
        preferenceUtil.setPushServiceEnabled(true);
        preferenceUtil.setCanPushFlag(1);
        /** 每次启动后都产生新的UUID  */
        preferenceUtil.setUUID(UUID.randomUUID().toString());
        // This must exist before PushMessageDispatcher is built below, because the dispatcher's
        // constructor copies getPacketProcessor(); if it were built later, the dispatcher would
        // hold null.
        packetProcessor = new PacketProcessor(this);

        langChangeReceiver = new LangChangeReceiver();
        registerReceiver(langChangeReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));

        showDialogReceiver = new ShowDialogBroadcastReceiver();
        // The action carries the appid, so each app on the device receives only its own dialog
        // broadcasts.
        // the manifest's appid: the one command 500 stores comes after onCreate
        registerReceiver(showDialogReceiver, new IntentFilter("com.sina.showdialog.action." + PushUtil.MetaDataReader.getMetaInt(this, "sinapush_appid")));

        adapterReceiver = new NewServiceAdaptReceiver(this);
        IntentFilter adapterFilter = new IntentFilter("com.sina.new.pushservice.adapter.action." + preferenceUtil.getAppid());
        // From Android 13 on, the receiver is registered as not exported, so broadcasts from other
        // apps do not reach it; older versions take no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(adapterReceiver, adapterFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(adapterReceiver, adapterFilter);
        }
        LogUtil.info("register ServiceAction Receiver, action = com.sina.new.pushservice.adapter.action." + preferenceUtil.getAppid());

        NetworkType.initGdid(getApplicationContext());

        /** 准备发送／接受消息的两条线程 */
        channel = new ChannelManager(this);
        alarmManager = new PushAlarmManager(this);

        // Incoming side: the dispatcher restores its duplicate ids and starts its Dispatch-message
        // thread. Outgoing side: MessageSendHandler receives the 608 and 613 messages built in
        // onHandleWork and doChannelOperation.
        messageDispatcher = new PushMessageDispatcher(this);
        messageDispatcher.startDispatching();
        dispatcher = new MessageSendHandler(this);
        dispatcher.start();

        /** 上报startService的时间 */
        if(preferenceUtil.getPushLastActiveTime() - preferenceUtil.getPushStartAnchor() > 3000){
            configManager.recordPushDurationLog(context, preferenceUtil.getOrgType(),
                    preferenceUtil.getPushStartAnchor(),
                    preferenceUtil.getPushLastActiveTime() - preferenceUtil.getPushStartAnchor());
        }

        // Both times restart at now. handlePushPacket, broadcastWesyncPacket and onDestroy move
        // the last-active time forward for the next start to measure.
        preferenceUtil.setPushStartAnchor(System.currentTimeMillis());
        preferenceUtil.setPushLastActiveTime(System.currentTimeMillis());
        preferenceUtil.setOrgType(0);
    }

    @Override
    public void onDestroy() {
        // Logs a LEVEL_6 "Service onDestroy" stats entry and saves the last-active time, then
        // tears down what initialize built.
        LogUtil.info("onDestroy! appid="+preferenceUtil.getAppid());
        preferenceUtil.getMPSLog().markLastConnect();
        preferenceUtil.getMPSLog().setErrType(PushStatsReport.LEVEL_6);
        preferenceUtil.getMPSLog().setErrorMsg("Service onDestroy");
        configManager.recordLog(preferenceUtil.getMPSLog());
        preferenceUtil.setPushLastActiveTime(System.currentTimeMillis());

        if(langChangeReceiver != null){
            unregisterReceiver(langChangeReceiver);
        }

        if(showDialogReceiver != null){
            unregisterReceiver(showDialogReceiver);
        }
        if(adapterReceiver != null){
            unregisterReceiver(adapterReceiver);
        }

        // Command 501 goes to the channel before the field is cleared. With channel null, later
        // commands from onHandleWork or doChannelOperation are skipped.
        if (channel != null) {
            Command command = new Command();
            command.setCmdCode(501);
            channel.handleCommand(command);
            channel = null;
        }
        // Alarm failures are caught so that the message threads below are still shut down.
        try {
            if (alarmManager != null) {
                alarmManager.cancel();
                alarmManager.release();
            }
        }catch (Exception e){
            LogUtil.error("SinaPushService PushAlarmManager error",e);
            e.printStackTrace();
        }

        // Besides stopping the thread, shutdown writes the cached push ids to the database for the
        // next start.
        if (messageDispatcher != null) {
            messageDispatcher.shutdown();
        }

        if (dispatcher != null) {
            dispatcher.stop();
        }
        // Clears the enabled flag and the can-push flag that initialize set to true and 1.
        preferenceUtil.setPushServiceEnabled(false);
        preferenceUtil.setCanPushFlag(0);
        super.onDestroy();
    }

    public ChannelManager getChannel() {
        return channel;
    }

    public PacketProcessor getPacketProcessor() {
        return packetProcessor;
    }

    public PushAlarmManager getAlarmManager() {
        return alarmManager;
    }

    public PreferenceUtil getPreferenceUtil() {
        return preferenceUtil;
    }

    public ConnectionReporter getConfigManager() {
        return configManager;
    }

    public MessageSendHandler getDispatcher() {
        return dispatcher;
    }

    public boolean isStopping() {
        return stopping;
    }

    public static void enqueueIntent(Context context, Intent intent) {
        // Every intent for this service is queued under the fixed job id 10001.
        enqueueWork(context, SinaPushNewService.class, 10001, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Command command = new Command(intent);
        LogUtil.info("SinaPushService onStart: "+command.toString()+",time:"+System.currentTimeMillis());
        if (command == null)
            return;
        // Command 624 holds this work thread for lockTime before routing continues. Since 624 is
        // neither 608 nor 613, it then goes to the channel like any other code.
        if(command.getCmdCode() == 624){
            LogUtil.info("start to lock Service to keep alive");
            lockThread.run();
        }
        LogUtil.info("SinaPushService onStart after keep alive: "+command.toString()+",time:"+System.currentTimeMillis());

        if (command.getCmdCode() == 608
                || command.getCmdCode() == 613) {

            // Only appid "1004" turns 608 into an UploadMessage with a generated id. 613, and 608
            // under any other appid, become a BusinessMessage. If the send handler is null, the
            // message is dropped.
            if("1004".equals(preferenceUtil.getAppid())
                    && command.getCmdCode() == 608){

                byte[] businessMsg = command.getData();
                UploadMessage msg = new UploadMessage(businessMsg, generateMessageId());

                UploadServiceMessage serviceMessage = new UploadServiceMessage();
                serviceMessage.setAppId(preferenceUtil.getAppid());
                serviceMessage.setUploadMessage(msg);
                if (dispatcher != null) {
                    dispatcher.insertMessage(serviceMessage);
                }
            }else {
                byte[] businessMsg = command.getData();
                BusinessMessage msg = new BusinessMessage(businessMsg);
                BusinessServiceMessage serviceMessage = new BusinessServiceMessage();
                serviceMessage.setAppId(preferenceUtil.getAppid());
                serviceMessage.setBusinessMessage(msg);
                if (dispatcher != null) {
                    dispatcher.insertMessage(serviceMessage);
                }
            }

        } else {
            // Every other code goes to the channel; once onDestroy has cleared channel, these
            // commands are ignored.
            if (command != null && channel != null) {
                channel.handleCommand(command);
            }
        }
    }

    /**
     * Routes a command exactly as onHandleWork does but without the 624 keep-alive sleep, and it
     * runs on the caller's thread.
     */
    public void doChannelOperation(Intent intent){
        Command command = new Command(intent);
        if(command == null)
            return;
        LogUtil.info("SinaPushNewService, doChannelOperation, cmdCode = " + command.getCmdCode());
        if (command.getCmdCode() == 608
                || command.getCmdCode() == 613) {

            if("1004".equals(preferenceUtil.getAppid())
                    && command.getCmdCode() == 608){

                byte[] businessMsg = command.getData();
                UploadMessage msg = new UploadMessage(businessMsg, generateMessageId());

                UploadServiceMessage serviceMessage = new UploadServiceMessage();
                serviceMessage.setAppId(preferenceUtil.getAppid());
                serviceMessage.setUploadMessage(msg);
                if (dispatcher != null) {
                    dispatcher.insertMessage(serviceMessage);
                }
            }else {
                byte[] businessMsg = command.getData();
                BusinessMessage msg = new BusinessMessage(businessMsg);

                BusinessServiceMessage serviceMessage = new BusinessServiceMessage();
                serviceMessage.setAppId(preferenceUtil.getAppid());
                serviceMessage.setBusinessMessage(msg);
                if (dispatcher != null) {
                    dispatcher.insertMessage(serviceMessage);
                }
            }

        } else {
            if (command != null && channel != null) {
                channel.handleCommand(command);
            }
        }
    }

    public void handlePushPacket(ConfigResponse pack) {
        LogUtil.info("---RECV A　PUSH　MSG---");
        try {
            // Parse errors and any other failure below are caught and printed, and the last-active
            // time is still updated after them.
            PushDataPacket packet= PacketParser.parse(pack.getData(), pack.getKey());
            LogUtil.verbose(packet.getSrcJson() + "===" + packet.toString());

            String uniqID = packet.getMPS().getUniqID();
            // A duplicate returns from here and so skips the last-active update at the end.
            if(messageDispatcher.isDuplicate(uniqID)){
                LogUtil.info("Message [id=" + uniqID + "] exists, No need to insert!");
                return ;
            }

            PushDataServiceMessage serviceMessage = new PushDataServiceMessage();
            // The app id for the dispatched message comes from the packet itself, not from the
            // preferences.
            serviceMessage.setAppId(String.valueOf(packet.getAppID()));
            serviceMessage.setPacket(packet);
            insertMessage(serviceMessage);
        }catch (Exception e){
            e.printStackTrace();
        }
        preferenceUtil.setPushLastActiveTime(System.currentTimeMillis());
    }

    /**
     * Enqueuing also restarts the dispatch thread if shutdown had stopped it.
     */
    private void insertMessage(ServiceMessage serviceMessage) {
        LogUtil.verbose("--SinaPushService-insertMessage---");
        try {
            if (messageDispatcher != null && serviceMessage != null) {
                messageDispatcher.enqueueMessage(serviceMessage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String generateMessageId() {
        // nextInt(8999999) + 1000000 yields 1000000 to 9999998, always seven digits, and these are
        // appended to the epoch seconds; seconds 12345 and random 1234567 give "mpc123451234567".
        int random = new Random().nextInt(8999999) + 1000000;
        return "mpc" + (int) (System.currentTimeMillis() / 1000) + random;
    }

    /**
     * Forwards a wesync packet to the host app on the same action as push data broadcasts, told
     * apart by the action extra 10005 instead of 10001.
     */
    public void broadcastWesyncPacket(PushAckResponse pack) {
        LogUtil.debug("PUSH SERVICE---RECV A WESYNC PACKET---");
        WesyncData wesyncData = new WesyncData();
        wesyncData.setPacket(pack.getPacket());

        Intent intent = new Intent();
        intent.setPackage(getPackageName());
        intent.putExtra("action", 10005);
        intent.putExtra("KEY_MSG_WESYNC_DATA", wesyncData);
        intent.setAction("com.sina.push.msg.broadcast." + preferenceUtil.getAppid());
        sendBroadcast(intent);
        LogUtil.debug("Wesync packet: data=" + wesyncData.getPacket() + ", logid=" + pack.getLogId());
        preferenceUtil.setPushLastActiveTime(System.currentTimeMillis());
    }

    public void stopSelfDelayed(){
        // stopping is set first, so the dispatcher drops messages during the one-second wait
        // before NewServiceShutdownTask runs.
        stopping = true;
        LogUtil.info("SinaPushService::delay 1S,  stopSelf()");
        handler.postDelayed(new NewServiceShutdownTask(this), 1000);
    }


    private class LockThread extends Thread {
        private long lockTime = -1;

        public LockThread(Context context) {
            // The wait length is read once, when onCreate builds this object, so a later
            // preference change takes effect only when the service is next created.
            this.lockTime = PreferenceUtil.getInstance(context.getApplicationContext()).getBackgroundInActiveTimout();
            // A stored value of -1 is replaced by 10 * 60 * 1000 = 600,000 ms, that is, ten
            // minutes.
            if (lockTime == -1) {
                lockTime = 10 * 60 * 1000;
            }
            LogUtil.info("LockThread, lockTime = " + lockTime);
        }

        @Override
        public void run() {
            try {
                // An interrupt ends the wait early, and the caller continues in either case.
                sleep(lockTime);
            } catch (InterruptedException e) {
                LogUtil.info("SinaPushNewService LockThread interrupt success");
                e.printStackTrace();
            }
            LogUtil.info("SinaPushNewService LockThread finish run");
        }
    }
}
