package com.weibo.cd.base.segment;

/**
 * What IData registers for change notification.
 */
public interface IDataChangedListener {
}
