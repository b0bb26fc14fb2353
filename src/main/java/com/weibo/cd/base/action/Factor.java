package com.weibo.cd.base.action;

/**
 * A precondition of an action; it is queued only if it is not already valid when added.
 */
public interface Factor {

    /**
     * This factor is satisfied or not.
     *
     * @return if the action factor has been satisfied. If yes,
     * will proceed the next factor. Otherwise, will stalled on this step.
     */
    boolean isValid();

    /**
     * Do all things corresponding to this factor.
     * When satisfied the factor,
     * try {@link FactorCallback#onSuccess()} for proceeding the chain.
     *
     * @param callback for proceeding the chain.
     */
    void doAction(FactorCallback callback);
}
