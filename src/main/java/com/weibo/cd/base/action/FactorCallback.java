package com.weibo.cd.base.action;

/**
 * Passed to a factor so it can resume the chain once it has done its work.
 */
public interface FactorCallback {
    void onSuccess();
}
