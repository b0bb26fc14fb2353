/*
 * Runnable that PushPrefs.putBoolean hands to TaskExecutor; when run, it commits one boolean
 * synchronously and logs the key and value.
 */
package com.sina.push.utils;

class PutBooleanTask implements Runnable {
    final PushPrefs owner;
    final String key;
    final boolean value;

    PutBooleanTask(PushPrefs owner, String key, boolean value) {
        this.owner = owner;
        this.key = key;
        this.value = value;
    }

    @Override
    public void run() {
        this.owner.edit().putBoolean(this.key, this.value).commit();
        LogUtil.info("PushSharedPref PutString" + this.key + ":" + String.valueOf(this.value));

    }
}
