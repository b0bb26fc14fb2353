package com.weibo.cd.base.action;

/**
 * A definite action has a non empty rational
 * by satisfying all the factors.
 */
public interface Action {
    /**
     * Runs once, only after every queued factor reports valid; the runner then clears its chain.
     */
    void execute();
}
