/*
 * Holds the state of one factor run: a first-in first-out queue of factors still to check, the
 * factor being worked on, and the action to run once the queue is empty. reset drops all three
 * together.
 */
package com.weibo.cd.base.action;

import java.util.ArrayDeque;
import java.util.Queue;

public class FactorChain {

    private Queue<Factor> factorQueue = new ArrayDeque<>();
    private Factor currentFactor;
    private Action action;

    public void addFactor(Factor factor) {
        factorQueue.add(factor);
    }

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    public Factor getCurrentFactor() {
        return currentFactor;
    }

    public void setCurrentFactor(Factor factor) {
        this.currentFactor = factor;
    }

    public boolean hasFactors(){
        return !factorQueue.isEmpty();
    }

    /**
     * Returns null on an empty queue instead of throwing.
     */
    public Factor pollFactor(){
        if (hasFactors()){
            return factorQueue.poll();
        }else {
            return null;
        }
    }

    public void reset() {
        factorQueue.clear();
        currentFactor = null;
        action = null;
    }
}
