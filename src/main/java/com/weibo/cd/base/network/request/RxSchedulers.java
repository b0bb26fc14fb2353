/*
 * Supplies a Flowable transformer, applied with compose, that subscribes upstream work on the IO
 * scheduler and delivers its results on the Android main thread.
 */
package com.weibo.cd.base.network.request;

import io.reactivex.Flowable;
import io.reactivex.FlowableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import org.reactivestreams.Publisher;

public class RxSchedulers {

    public static <T> FlowableTransformer<T, T> ioToMainTransformer() {
        return flowable -> applySchedulers(flowable);
    }

    private static Publisher applySchedulers(Flowable flowable) {
        return flowable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

}
