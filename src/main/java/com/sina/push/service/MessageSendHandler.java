/*
 * Queues outgoing service messages and hands each to the channel manager as a Command with channel
 * code 0 and a command code picked from the message type. insertMessage queues a message and, if
 * the running flag is clear, first calls start, which spawns a MessageSendRunnable thread that
 * calls handleSendMessages in a loop. Each pass of handleSendMessages sends command 611 to the
 * channel and takes from the queue only when the command's param then reads "1"; otherwise it
 * waits and counts. The queue, the volatile running flag and the looper are shared between callers
 * and that thread, and stop tears them down.
 */
package com.sina.push.service;

import android.os.Looper;

import com.sina.push.channel.ChannelManager;
import com.sina.push.gdid.NetworkType;
import com.sina.push.message.BusinessMessage;
import com.sina.push.message.ClickFeedBackMessage;
import com.sina.push.message.DeleteFeedBackMessage;
import com.sina.push.message.HeartBeatMessage;
import com.sina.push.message.ReverseHeartBeatMessage;
import com.sina.push.message.SmartHeartBeatMessage;
import com.sina.push.message.UploadMessage;
import com.sina.push.model.Command;
import com.sina.push.service.message.BusinessServiceMessage;
import com.sina.push.service.message.ClickFeedBackServiceMessage;
import com.sina.push.service.message.DeleteFeedBackServiceMessage;
import com.sina.push.service.message.HeartBeatServiceMessage;
import com.sina.push.service.message.ReverseHeartBeatServiceMessage;
import com.sina.push.service.message.ServiceMessage;
import com.sina.push.service.message.SmartHeartBeatServiceMessage;
import com.sina.push.service.message.UploadServiceMessage;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushStatsReport;

import java.util.concurrent.LinkedBlockingQueue;

public class MessageSendHandler {

	/**
	 * Unbounded FIFO shared between threads calling insertMessage and the dispatch thread; take()
	 * blocks that thread until a message arrives.
	 */
	private LinkedBlockingQueue<ServiceMessage> messageQueue = new LinkedBlockingQueue<ServiceMessage>();
	/**
	 * Only one of pushService and newPushService is set, by whichever constructor ran; the
	 * shutdown check in handleSendMessages tries pushService first and otherwise uses
	 * newPushService.
	 */
	private SinaPushService pushService = null;
	private SinaPushNewService newPushService = null;
	// 是否是工作状态
	volatile boolean running = false;

	/**
	 * Replaced on every start call; stop interrupts whichever thread was started last and expects
	 * start to have run at least once.
	 */
	private Thread dispatchThread = null;
	/**
	 * Counts not-ready passes in handleSendMessages; it is not reset when the channel becomes
	 * ready, only when it passes 10 and stop is called.
	 */
	private int queryCount = 0;
	Looper looper = null;
	private ChannelManager channel;
	private PreferenceUtil preferenceUtil;
	private PushStatsReport pushLog;

	/**
	 * A null message is dropped; otherwise the dispatch thread is started if the flag is clear and
	 * the message is queued for it.
	 */
	public void insertMessage(ServiceMessage serviceMessage) {
		LogUtil.debug("--MessageSendHandler->insertMessage---");
		if (messageQueue == null || serviceMessage == null)
			return;
		if (!isRunning()) {
			start();
		}
		messageQueue.add(serviceMessage);
	}

	public MessageSendHandler(SinaPushNewService service) {
		newPushService = service;
		channel = newPushService.getChannel();
		preferenceUtil = PreferenceUtil.getInstance(service);
		pushLog = preferenceUtil.getMPSLog();
	}

	public MessageSendHandler(SinaPushService service) {
		pushService = service;
		channel = pushService.getChannel();
		preferenceUtil = PreferenceUtil.getInstance(service);
		pushLog = preferenceUtil.getMPSLog();

	}

	/**
	 * running is set before the thread starts because MessageSendRunnable leaves its loop at once
	 * if it sees the flag clear.
	 */
	public void start() {
		running = true;
		pushLog.setHandlerStop(false);
		dispatchThread = new Thread(new MessageSendRunnable(this));
		dispatchThread.setName("Dispatch-message");
		dispatchThread.start();
	}

	/**
	 * Clearing running ends both loops at their next check, clearing the queue drops pending
	 * messages, quitting the looper lets the thread leave Looper.loop(), and the interrupt wakes
	 * it from take() or a sleep.
	 */
	public void stop() {
		pushLog.setHandlerStop(true);
		pushLog.markLastScreenOff();
		running = false;
		messageQueue.clear();
		if (looper != null) {
			looper.quit();
		}
		dispatchThread.interrupt();
	}

	public void clearQueue() {
		messageQueue.clear();
	}

	boolean isRunning() {
		return running;
	}

	/**
	 * Runs on the dispatch thread until running is cleared or take() is interrupted; each pass
	 * either takes and sends one message or waits 3 seconds because the channel is not ready.
	 */
	final void handleSendMessages() {
		LogUtil.debug("MessageSendHandler handleSendMessages...");
		if (messageQueue == null) {
			// 消息队列没有装配
			return;
		}
		do {
			if (!running)
				return;
			LogUtil.debug((new StringBuilder())
					.append("--MessageSendHandler(")
					.append(messageQueue.size())
					.append(")--->handleMessages---waiting").toString());

			ServiceMessage serviceMessage = null;
			Command command = new Command();

			// 内部通道检查
			if (preferenceUtil.getNetStatus() != NetworkType.NetworkStatus.UNKNOW) {
				command.setChannelCode(0);
				command.setCmdCode(611);
				if (channel != null) {
					channel.handleCommand(command);
				}
			}

			try {
				LogUtil.info((new StringBuilder()).append(
						"mMsgQueue mService channel state:").append(
						command.getParam()).toString());
				if ("1".equals(command.getParam())) {
					LogUtil.info((new StringBuilder()).append(
							"able to acquire upload message").toString());
					// Blocks with no timeout; the interrupt from stop surfaces as
					// InterruptedException and ends the method through the break below.
					serviceMessage = messageQueue.take();
				} else {
					try {
						// 首次查询
						if (queryCount == 0) {
							// Runs only when queryCount is 0, that is on the first not-ready pass
							// and the first one after each reset below.
							pushLog.updateConnectFlags();
						}
						// An interrupt during this sleep is swallowed by the inner catch, so the
						// method keeps looping until it sees running cleared.
						Thread.sleep(3000L);
						LogUtil.info((new StringBuilder())
								.append("\u5185\u90e8\u901a\u9053\u67e5\u8be2\u6b21\u6570mCount=").append(queryCount)
								.toString());
						// The old value is compared before the increment, so counts 0 to 10 pass
						// and the 12th not-ready pass since the last reset, with old value 11,
						// stops the handler; the cleared running flag then ends the method at its
						// next check.
						if (queryCount++ > 10) {
							LogUtil.debug((new StringBuilder())
									.append("\u5185\u90e8\u901a\u9053\u67e5\u8be2\u6b21\u6570mCount:")
									.append(queryCount).append("\u5927\u4e8e10:\u505c\u6b62\u6d88\u606f\u5904\u7406")
									.toString());
							queryCount = 0;
							stop();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (preferenceUtil.getNetStatus() != NetworkType.NetworkStatus.UNKNOW) {
						LogUtil.info((new StringBuilder())
								.append("unable to acquire upload message, because connection is not ready!")
								.toString());
					}

				}
			} catch (InterruptedException ie) {
				LogUtil.debug((new StringBuilder())
						.append("mMsgQueue take interrupt : ")
						.append(ie.getMessage()).toString());
				break;
			}

			// A message already taken while the owning service is stopping is discarded, not
			// requeued; not-ready passes also reach here with a null message and loop again.
			if (pushService != null) {
				if (pushService.isStopping()) {
					LogUtil.warning("ignore message when ShutDown");
					continue;
				}
			} else if (newPushService.isStopping()) {
				LogUtil.warning("ignore message when ShutDown");
				continue;
			}

			if (serviceMessage == null)
				continue;

			LogUtil.info((new StringBuilder()).append(
					"MessageSendHandler dispatch messages! Msg type = ")
					.append(serviceMessage.getType()).toString());

			// Each type code has its own wrapper class to cast to; a message of any other type is
			// taken and dropped without sending.
			if (serviceMessage.getType() == 1003) {
				BusinessMessage message = ((BusinessServiceMessage) serviceMessage)
						.getMessage();
				sendBusinessMessage(message);
			} else if (serviceMessage.getType() == 1006) {
				UploadMessage message = ((UploadServiceMessage) serviceMessage)
						.getMessage();
				sendUploadMessage(message);
			} else if (serviceMessage.getType() == 1007) {
				HeartBeatMessage message = ((HeartBeatServiceMessage) serviceMessage)
						.getMessage();
				sendHeartBeatMessage(message);
			} else if (serviceMessage.getType() == 1008) {
				ClickFeedBackMessage message = ((ClickFeedBackServiceMessage) serviceMessage)
						.getMessage();
				sendClickFeedBackMessage(message);
			} else if (serviceMessage.getType() == 1009) {
				DeleteFeedBackMessage message = ((DeleteFeedBackServiceMessage) serviceMessage)
						.getMessage();
				sendDeleteFeedBackMessage(message);
			} else if (serviceMessage.getType() == 1010) {
				ReverseHeartBeatMessage message = ((ReverseHeartBeatServiceMessage) serviceMessage)
						.getMessage();
				sendReverseHeartBeatMessage(message);
			} else if (serviceMessage.getType() == 1011) {
				SmartHeartBeatMessage message = ((SmartHeartBeatServiceMessage) serviceMessage)
						.getMessage();
				sendSmartHeartBeatMessage(message);
			}
		} while (true);
	}

	/**
	 * Each send method below builds a fresh Command with channel code 0, the message as extra and
	 * one fixed code: 613 business, 608 upload, 615 heartbeat, 616 click feedback, 617 delete
	 * feedback, 622 reverse heartbeat, 623 smart heartbeat.
	 */
	private void sendBusinessMessage(BusinessMessage message) {
		LogUtil.debug("\u53d1\u9001\u4e0a\u4f20\u4e1a\u52a1\u6d88\u606f" + message.toString());
		Command command = new Command();
		command.setChannelCode(0);
		command.setCmdCode(613);
		command.setExtra(message);
		channel.handleCommand(command);

	}

	private void sendUploadMessage(UploadMessage message) {
		Command command = new Command();
		command.setChannelCode(0);
		command.setCmdCode(608);
		command.setExtra(message);
		channel.handleCommand(command);
	}

	private void sendHeartBeatMessage(HeartBeatMessage message) {
		Command command = new Command();
		command.setChannelCode(0);
		command.setCmdCode(615);
		command.setExtra(message);
		channel.handleCommand(command);
	}

	private void sendClickFeedBackMessage(ClickFeedBackMessage message) {
		Command command = new Command();
		command.setChannelCode(0);
		command.setCmdCode(616);
		command.setExtra(message);
		channel.handleCommand(command);
	}

	private void sendDeleteFeedBackMessage(DeleteFeedBackMessage message) {
		Command command = new Command();
		command.setChannelCode(0);
		command.setCmdCode(617);
		command.setExtra(message);
		channel.handleCommand(command);
	}
	
	private void sendReverseHeartBeatMessage( ReverseHeartBeatMessage message ) {
		Command command = new Command();
		command.setChannelCode(0);
		command.setCmdCode(622);
		command.setExtra(message);
		channel.handleCommand(command);
	}
	
	private void sendSmartHeartBeatMessage(SmartHeartBeatMessage message) {
		Command command = new Command();
		command.setChannelCode(0);
		command.setCmdCode(623);
		command.setExtra(message);
		channel.handleCommand(command);
	}
}
