/*
 * Base for MVP screens; bindAutoDispose gives Rx streams a converter that disposes them at the
 * lifecycle event matching the one they subscribed in, such as onDestroy after onCreate.
 */
package com.telvatia.jhzlsy.yw.base;

import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.AutoDisposeConverter;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;

public abstract class BaseMvpActivity extends BaseActivity implements BaseView {

    @Override
    public <T> AutoDisposeConverter<T> bindAutoDispose() {
        return AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this));
    }
}
