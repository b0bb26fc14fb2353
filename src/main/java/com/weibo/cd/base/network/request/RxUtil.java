package com.weibo.cd.base.network.request;

import io.reactivex.FlowableTransformer;
import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

/**
 * Work on the io scheduler, results on the main thread, under the names its callers use.
 */
public final class RxUtil {

    private RxUtil() {
    }

    public static <T> FlowableTransformer<T, T> applySchedulers() {
        return RxSchedulers.ioToMainTransformer();
    }

    public static <T> FlowableTransformer<T, T> transformer() {
        return RxSchedulers.ioToMainTransformer();
    }

    public static <T> FlowableTransformer<T, T> schedule() {
        return RxSchedulers.ioToMainTransformer();
    }

    public static <T> FlowableTransformer<T, T> io_main() {
        return RxSchedulers.ioToMainTransformer();
    }

    public static <T> FlowableTransformer<T, T> flowableTransformer() {
        return RxSchedulers.ioToMainTransformer();
    }

    public static Scheduler ioScheduler() {
        return Schedulers.io();
    }
}
