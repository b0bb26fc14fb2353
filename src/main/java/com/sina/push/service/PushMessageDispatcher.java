/*
 * Takes ServiceMessages that the owning push service enqueues and passes each one either to the
 * SDK's PacketProcessor or, as a broadcast, to the host app. A thread named Dispatch-message
 * blocks on the queue while running is true, and the owning service's isStopping flag makes it
 * discard messages. The same object keeps cachedPushIds, a list of recent push ids that
 * handlePushPacket checks to drop repeated pushes. The list is reloaded from the pushdata table at
 * construction and written back there by shutdown.
 */
package com.sina.push.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;

import com.sina.push.executor.TaskExecutor;
import com.sina.push.datacenter.DataBaseHelper;
import com.sina.push.packetprocess.PacketProcessor;
import com.sina.push.response.PushDataPacket;
import com.sina.push.service.message.PushDataServiceMessage;
import com.sina.push.service.message.ServiceMessage;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 从消息队列接收数据处理
 * 
 */
public class PushMessageDispatcher {

	/**
	 * 底层框架传递过来的消息队列
	 */
	private LinkedBlockingQueue<ServiceMessage> messageQueue= new LinkedBlockingQueue<ServiceMessage>();

	private SinaPushService sinaPushService = null;

	private SinaPushNewService newService = null;

	private Context context;

	/**
	 * This is package-private so that PushListLoader can read and clear the pushdata table through
	 * it.
	 */
	DataBaseHelper dbHelper;

	private PreferenceUtil preferenceUtil;

	private PacketProcessor packetProcessor;

	/**
	 * Volatile because startDispatching and shutdown write it on service threads while
	 * dispatchLoop reads it on the dispatch thread.
	 */
	volatile boolean    running	= false;
	
	private Thread dispatchThread = null;

	List<String> cachedPushIds = new ArrayList<String>();

	public PushMessageDispatcher(SinaPushNewService service){
		newService = service;
		context = newService.getApplicationContext();
		dbHelper = new DataBaseHelper(service);
		preferenceUtil = PreferenceUtil.getInstance(context);
		packetProcessor = newService.getPacketProcessor();
		loadCachedPushes();
		LogUtil.debug("Cached Push list.size="+cachedPushIds.size());
	}

	public PushMessageDispatcher(SinaPushService service) {
		sinaPushService = service;
		context = sinaPushService.getApplicationContext();
		dbHelper  = new DataBaseHelper(service);
		preferenceUtil = PreferenceUtil.getInstance(sinaPushService);
		packetProcessor = sinaPushService.getPacketProcessor();

		loadCachedPushes();

		LogUtil.debug("Cached Push list.size="+cachedPushIds.size());
	}

	private void loadCachedPushes(){
		TaskExecutor.getInstance().execute(new PushListLoader(this));
	}

	public void startDispatching(){
		running = true;
		dispatchThread = new Thread(new MessageReceiverLoop(this));
		dispatchThread.setName("Dispatch-message");
		dispatchThread.start();
	}

	Looper looper = null;

	/**
	 * Clearing running ends the loop at its next check, and interrupting the thread makes a
	 * blocked take() throw, so dispatchLoop returns. After that, every cached id is saved as a
	 * pushdata row for the next PushListLoader to restore.
	 */
	public void shutdown() {
		running = false;
		if(looper != null)
			looper.quit();
		dispatchThread.interrupt();
		for(int i=0; i < cachedPushIds.size(); i++) {
			ContentValues cv = new ContentValues();
			cv.put("msgid", cachedPushIds.get(i));
			dbHelper.getWritableDatabase().insert("pushdata", null, cv);
		}
	}

	boolean isRunning(){
		return running;
	}

	void enqueueMessage(ServiceMessage serviceMessage) {
		if (messageQueue == null || serviceMessage == null)
			return;
		LogUtil.debug("MessageReceiveHandler->insertMessage:[type=" + serviceMessage.getType() + "]");
		messageQueue.add(serviceMessage);
		// Dispatching restarts on demand: once shutdown has cleared running, the next enqueued
		// message starts a new dispatch thread.
		if(!isRunning()){
			startDispatching();
		}
	}

	/**
	 * A null or empty id is never a duplicate and is not remembered. A new id is recorded, so a
	 * second push with the same id returns true.
	 */
	public boolean isDuplicate(String uniqID) {
		if(!TextUtils.isEmpty(uniqID)) {
			if (cachedPushIds.contains(uniqID)) {
				return true;
			} else {
				addCachedId(uniqID);
			}
		}
		return false;
	}

	private synchronized void addCachedId(String uniqID){
		if(TextUtils.isEmpty(uniqID))
			return ;
		try {
			// Trims from the front before adding. With 100 ids held the bound is 100 - 100 + 1 =
			// 1, so the oldest id is removed and the add brings the list back to 100. With 99 or
			// fewer ids nothing is removed.
			for (int i = 0; i < cachedPushIds.size() - 100 + 1; i++)
				cachedPushIds.remove(0);

			cachedPushIds.add(uniqID);
		}catch (Exception e){
		}
	}

	final void dispatchLoop() {
		LogUtil.debug("MessageReceiverHandler handleMessages...");
		ServiceMessage serviceMsg;
		while (running) {
			if (messageQueue == null) {
				return;
			}
			LogUtil.debug("--MessageReceiveHandler("+messageQueue.size()+")->handleMessages---waiting");
			try {
				serviceMsg = messageQueue.take();
			} catch (InterruptedException e) {
				LogUtil.debug("mMsgQueue take interrupt : " + e.getMessage());
				return ;
			}
			LogUtil.debug("Handler dispatch ServiceMsg:[type=" + serviceMsg.getType() + "]");
			// A message taken while its owning service is stopping is discarded, not put back on
			// the queue.
			if (sinaPushService != null) {
				if (sinaPushService.isStopping()) {
					LogUtil.warning("ignore messages when ShutDown");
					continue;
				}
			}else if (newService != null) {
				if (newService.isStopping()) {
					LogUtil.warning("ignore messages when ShutDown");
					continue;
				}
			}

			// Messages the SDK handles are not broadcast. A push data message the SDK declines
			// goes out in the broadcast below, and any other declined type is dropped.
			if(handleSdkMessage(serviceMsg)){
				LogUtil.info("SDK处理 一条下行消息完毕");
				continue;
			}

			if(serviceMsg instanceof  PushDataServiceMessage) {
				Intent i = new Intent();
				i.setPackage(context.getPackageName());
				i.putExtra("action", 10001);
				i.putExtra("KEY_MSG_MPS_PUSH_DATA", ((PushDataServiceMessage) serviceMsg).getPacket());
				i.setAction("com.sina.push.msg.broadcast." + preferenceUtil.getAppid());

				LogUtil.info("MessageReceiveHandler, 发送透传广播");
				context.sendBroadcast(i);
			}

		}
	}

	/**
	 * Only type 1002 is claimed, and it is cast to PushDataServiceMessage, so a message reporting
	 * that type must be one. Packets flagged isHandleByApp are left for the app broadcast.
	 */
	private boolean handleSdkMessage(ServiceMessage serviceMsg) {
		int msgType = serviceMsg.getType();
		LogUtil.info("onHandle type=" + msgType);
		if (msgType == 1002) {
			PushDataServiceMessage pushMessage = (PushDataServiceMessage) serviceMsg;
			if(pushMessage.getPacket().isHandleByApp()){
				return false;
			}
			PushDataPacket packet = pushMessage.getPacket();
			packetProcessor.process(packet);
			LogUtil.debug("SDK onHandle...serviceMsg [type=" + msgType + "]");
			return  true;
		}
		return false;
	}
}
