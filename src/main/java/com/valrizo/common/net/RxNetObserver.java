package com.valrizo.common.net;

import android.os.Looper;

import androidx.lifecycle.MutableLiveData;

import com.valrizo.common.bean.HttpResult;
import com.valrizo.common.bean.Result;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Turns one envelope into exactly one Result in {@link #get()}: Success(data) for code 200, Failure(code, msg)
 * otherwise, Error when no envelope came. Once disposed, RxJava hands on nothing more.
 * Java, so that get() returns a platform type callers may take as Result of a nullable type.
 */
public class RxNetObserver<T> implements Observer<HttpResult<T>> {
    static final int SUCCESS = 200;
    static final String FAILED = "请求失败";

    private final MutableLiveData<Result<T>> liveData = new MutableLiveData<>();
    private Disposable disposable;

    public Disposable getDisposable() {
        return disposable;
    }

    public MutableLiveData<Result<T>> get() {
        return liveData;
    }

    @Override
    public void onSubscribe(Disposable d) {
        disposable = d;
    }

    @Override
    public void onNext(HttpResult<T> httpResult) {
        if (httpResult.getCode() == SUCCESS) {
            post(new Result.Success<>(httpResult.getData()));
        } else {
            String msg = httpResult.getMsg();
            post(new Result.Failure(httpResult.getCode(), msg != null ? msg : FAILED));
        }
    }

    @Override
    public void onError(Throwable e) {
        post(new Result.Error(e));
    }

    @Override
    public void onComplete() {
    }

    private void post(Result<T> result) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            liveData.setValue(result);
        } else {
            liveData.postValue(result);
        }
    }
}
