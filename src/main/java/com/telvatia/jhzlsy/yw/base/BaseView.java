/*
 * Callbacks that a view layer exposes to its presenter for loading state, errors and
 * lifecycle-bound subscriptions.
 */
package com.telvatia.jhzlsy.yw.base;

import com.uber.autodispose.AutoDisposeConverter;

public interface BaseView  {


    void showLoading();

    void hideLoading();

    void onError(Throwable e);

    /**
     * Returns an AutoDispose converter tied to the implementer's lifecycle.
     */
    public  <T> AutoDisposeConverter<T> bindAutoDispose();
    
}
