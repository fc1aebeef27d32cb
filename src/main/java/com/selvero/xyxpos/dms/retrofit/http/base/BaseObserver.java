/*
 * Turns each request Observable's result into callbacks for subclasses. onSubscribe runs the
 * onRequestStart hook. onNext and onError both call onRequestEnd first, which closes the shared
 * progress dialog. A response that CoreApiTransformer judges successful goes to onSuccess; any
 * other goes through onCodeError to onFailure. Thrown errors reach onFailure with a flag that
 * separates network faults from everything else. An exception from onSuccess is passed on to
 * onError, while exceptions from onCodeError or onFailure are caught and printed, so none reach
 * RxJava.
 */
package com.selvero.xyxpos.dms.retrofit.http.base;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.text.TextUtils;

import com.selvero.xyxpos.core.network.CoreApiTransformer;
import com.selvero.xyxpos.dms.DMSApplication;
import com.selvero.xyxpos.dms.R;
import com.selvero.xyxpos.dms.retrofit.http.bean.BaseEntity;
import com.selvero.xyxpos.dms.retrofit.throwsables.RequestFaildException;
import com.selvero.xyxpos.dms.retrofit.widget.ProgressDialog;
import com.hjq.toast.Toaster;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeoutException;

/**
 * <p>网络访问顶层分发</p>
 *
 * @param <T> 外部自己定义和检测数据结构Bean
 */
public abstract class BaseObserver<T> implements Observer<BaseEntity<T>> {
    public static final int CODE_424 = 424;
    public static final int CODE_412 = 412;
    public static final int CODE_CAN_NOT_REFUND = 556;

    private String TAG = BaseObserver.class.getSimpleName();

    /**
     * Left null by the no-argument constructor, so showProgressDialog then has no Context to use.
     */
    protected Context mContext;

    public BaseObserver() {
    }

    public BaseObserver(Context context) {
        this.mContext = context;
    }

    protected void onRequestStart() {
    }

    /**
     * 请求成功
     *
     * @param baseEntity
     * @throws Exception
     */
    protected abstract void onSuccess(BaseEntity<T> baseEntity) throws Exception;

    /**
     * 请求失败返回的错误码
     *
     * @param entity
     * @throws Exception
     */
    protected void onCodeError(BaseEntity<T> entity) throws Exception {
        // An empty or null server message falls back to the generic request-error string, so the
        // failure still carries readable text.
        String msg = TextUtils.isEmpty(entity.getMsg()) ? DMSApplication.instance.getString(R.string.app_request_error) : entity.getMsg();
        int code = entity.getCode();
        // The server code travels inside the exception, and isRequestFailure is false because the
        // request did reach the server.
        RequestFaildException throwable = new RequestFaildException(code, msg);
        onFailure(throwable, false);
    }

    /**
     * 请求网络失败原因。
     * isRequestFailure = true 为网络原因导致的请求失败，其他情况为服务器返回的错误或其他异常
     *
     * @param e
     * @throws Exception
     */
    protected void onFailure(Throwable e, boolean isRequestFailure) throws Exception {
        // By default this only shows the exception's message as a toast; subclasses override it to
        // react to codes or network failures.
        Toaster.show(e.getMessage());
    }

    protected void onRequestEnd() {
        closeProgressDialog();
    }

    @Override
    public void onSubscribe(Disposable d) {
        // Only runs the start hook; the Disposable is not kept here.
        onRequestStart();
    }

    @Override
    public void onNext(BaseEntity<T> entity) {
        // The dialog is closed before the entity is inspected, so it goes away even when a hook
        // below throws.
        onRequestEnd();
        if (entity == null) {
            // onError runs onRequestEnd again and reports this with isRequestFailure false,
            // because IllegalStateException is not one of the network types.
            onError(new IllegalStateException(DMSApplication.instance.getString(R.string.app_request_error)));
            return;
        }
        int code = entity.getCode();
        boolean ok = entity.isOk();
        // The verdict comes from the shared core rule, which is given both the numeric code and
        // the ok flag.
        boolean isSuccess = CoreApiTransformer.INSTANCE.isSuccess(code, ok);
        if (isSuccess) {
            try {
                onSuccess(entity);
            } catch (Exception e) {
                // An exception thrown by the subclass's success handling is reported like any
                // other non-network error.
                onError(e);
            }
        } else {
            try {
                onCodeError(entity);
            } catch (Exception e) {
                // Exceptions from onCodeError, including those from an overriding onFailure, are
                // only printed.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onError(Throwable e) {
        onRequestEnd();
        try {
            // Only these five types are reported as network failures. Every other Throwable gets
            // isRequestFailure = false.
            if (e instanceof ConnectException
                    || e instanceof TimeoutException
                    || e instanceof SocketTimeoutException
                    || e instanceof NetworkErrorException
                    || e instanceof UnknownHostException) {
                // 网络原因导致请求出错
                onFailure(e, true);
            } else {
                // 请求出错，其他问题
                onFailure(e, false);
            }
        } catch (Exception failure) {
            // Swallowed so that a throwing onFailure cannot propagate back into the RxJava chain.
            failure.printStackTrace();
        }

    }

    @Override
    public void onComplete() {
    }

    /**
     * 显示加载对话框
     */
    public void showProgressDialog() {
        // Reads mContext, so it needs the Context constructor; onRequestEnd closes the dialog
        // again.
        ProgressDialog.show(mContext, false, mContext.getString(R.string.wait));
    }

    public void closeProgressDialog() {
        ProgressDialog.cancle();
    }
}
