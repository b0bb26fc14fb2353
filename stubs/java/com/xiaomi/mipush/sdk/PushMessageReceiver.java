package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the Xiaomi push SDK's receiver (not served). The SDK's push service sends the app
 * a broadcast for each event; the receiver hands it to the overridable callbacks: a message
 * (pass-through, arrived as a notification, or a clicked notification), the register result, or
 * another command's result. Here nothing sends those broadcasts but a test.
 */
public abstract class PushMessageReceiver extends BroadcastReceiver {

    public static final String MESSAGE_TYPE = "message_type";
    public static final int MESSAGE_TYPE_MESSAGE = 1;
    public static final int MESSAGE_TYPE_REG_RESULT = 2;
    public static final int MESSAGE_TYPE_CMD_RESULT = 3;
    public static final String KEY_MESSAGE = "key_message";
    public static final String KEY_COMMAND = "key_command";

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (intent.getIntExtra(MESSAGE_TYPE, 0)) {
            case MESSAGE_TYPE_MESSAGE: {
                MiPushMessage message = (MiPushMessage) intent.getSerializableExtra(KEY_MESSAGE);
                if (message.getPassThrough() == 1) {
                    onReceivePassThroughMessage(context, message);
                } else if (message.isArrivedMessage()) {
                    onNotificationMessageArrived(context, message);
                } else if (message.isNotified()) {
                    onNotificationMessageClicked(context, message);
                }
                break;
            }
            case MESSAGE_TYPE_REG_RESULT:
                onReceiveRegisterResult(context, (MiPushCommandMessage) intent.getSerializableExtra(KEY_COMMAND));
                break;
            case MESSAGE_TYPE_CMD_RESULT:
                onCommandResult(context, (MiPushCommandMessage) intent.getSerializableExtra(KEY_COMMAND));
                break;
            default:
                break;
        }
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }
}
