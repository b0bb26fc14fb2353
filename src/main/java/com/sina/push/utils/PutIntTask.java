/*
 * Runnable queued by PushPrefs.putInt; when run, it writes one int through the owner's editor and
 * commits synchronously.
 */
package com.sina.push.utils;

class PutIntTask implements Runnable {
    final PushPrefs owner;
    final String key;
    final int value;

    PutIntTask(PushPrefs owner, String key, int value) {
        this.owner = owner;
        this.key = key;
        this.value = value;
    }

    @Override
    public void run() {
        this.owner.edit().putInt(this.key, this.value).commit();
    }
}
