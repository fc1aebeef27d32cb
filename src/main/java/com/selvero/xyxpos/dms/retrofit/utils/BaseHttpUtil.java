package com.selvero.xyxpos.dms.retrofit.utils;

import io.reactivex.ObservableTransformer;
import io.reactivex.schedulers.Schedulers;

public class BaseHttpUtil {

    /**
     * Requests are made on the io scheduler (deferred bodies included). Each caller picks the
     * thread it observes on.
     */
    public static <T> ObservableTransformer<T, T> setThread() {
        return upstream -> upstream.subscribeOn(Schedulers.io());
    }
}
