/*
 * Model contract whose change-listener methods default to no-ops, so models without change
 * notification need no code.
 */
package com.weibo.cd.base.segment;

public interface IData {

    default void registerDataChangedListener(IDataChangedListener listener) {
    }

    default void unregisterDataChangedListener(IDataChangedListener listener) {
    }

    default void notifyDataChanged() {
    }

}
