/*
 * Runnable queued by PushPrefs.putLong; when run, it writes one long through the owner's editor
 * and commits synchronously.
 */
package com.sina.push.utils;

class PutLongTask implements Runnable {
    final PushPrefs owner;
    final String key;
    final long value;

    PutLongTask(PushPrefs owner, String key, long value) {
        this.owner = owner;
        this.key = key;
        this.value = value;
    }

    @Override
    public void run() {
        this.owner.edit().putLong(this.key, this.value).commit();
    }
}
