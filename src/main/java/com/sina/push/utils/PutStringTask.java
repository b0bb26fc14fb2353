/*
 * Runnable queued by PushPrefs.putString; when run, it writes one string through the owner's
 * editor and commits synchronously.
 */
package com.sina.push.utils;

class PutStringTask implements Runnable {
    final PushPrefs owner;
    final String key;
    final String value;

    PutStringTask(PushPrefs owner, String key, String value) {
        this.owner = owner;
        this.key = key;
        this.value = value;
    }

    @Override
    public void run() {
        this.owner.edit().putString(this.key, this.value).commit();
    }
}
