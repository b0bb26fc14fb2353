package com.weibo.cd.base.action;

/**
 * Passed to a factor so it can resume the chain once it has done its work.
 */
public interface FactorCallback {
    void onSuccess();

    /**
     * The factor is met: the chain goes on.
     */
    default void onContinue() {
        onSuccess();
    }

    /**
     * The factor can't be met: the chain stops and its action does not run.
     */
    void onInterrupt();
}
