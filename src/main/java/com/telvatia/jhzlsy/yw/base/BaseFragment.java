/*
 * Base class for fragments. onCreateView inflates getLayoutId without attaching it to the
 * container, binds views to it, and calls initView. A lazy-load hook, onLazyLoad, fires once per
 * fragment instance, when the view is ready and the fragment is visible to the user. It also holds
 * a lazily created progress dialog and a status-bar helper that targets the host activity.
 */
package com.telvatia.jhzlsy.yw.base;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.telvatia.jhzlsy.yw.util.CutoutViewUtil;
import com.telvatia.jhzlsy.yw.widget.AppProgress;

public abstract class BaseFragment extends Fragment {
    private Unbinder unBinder;
    /**
     * isPrepared becomes true in onActivityCreated. isLazyLoaded is never reset, so onLazyLoad
     * does not run again when the view is recreated.
     */
    private boolean isPrepared, isLazyLoaded;
    private String TAG = getClass().getSimpleName();
    private AppProgress appProgress;

    protected abstract void initView(View rootView);

    protected abstract int getLayoutId();

    public void onLazyLoad() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        unBinder = ButterKnife.bind(this, view);
        initView(view);
        return view;
    }

    public void showAppProgress() {
        if (appProgress == null) {
            appProgress = newAppProgress();
        }
        // Unlike BaseActivity, this does not check isShowing before calling show.
        appProgress.show();
    }

    protected AppProgress newAppProgress() {
        return AppProgress.getAppProgress(getContext(), true, null);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        isPrepared = true;
        // One of the two triggers for lazyLoad. Whichever of this call and
        // setUserVisibleHint(true) comes second actually fires onLazyLoad. For example, if the
        // hint becomes true before the view exists, that call is a no-op because isPrepared is
        // false, and this call then runs the load.
        lazyLoad();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void hideAppProgress() {
        if (appProgress != null) {
            appProgress.dismiss();
        }
    }

    /**
     * 页面可见且视图已准备好时，只加载一次
     */
    private void lazyLoad() {
        // All three conditions must hold. isLazyLoaded is set before onLazyLoad is called, so a
        // re-entrant call from onLazyLoad cannot fire the hook twice.
        if (getUserVisibleHint() && isPrepared && !isLazyLoaded) {
            isLazyLoaded = true;
            onLazyLoad();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            lazyLoad();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // unbind throws IllegalStateException when the bindings were already cleared. Here that
        // exception is logged under the class's simple name instead of crashing.
        try {
            unBinder.unbind();
        } catch (IllegalStateException ise) {
            Log.e(TAG,ise.getMessage());
        }
    }

    public void statusBarUtilsBase(int res) {
        try {
            // Uses the host activity, so this helper needs the fragment to be attached. Any
            // failure is printed and swallowed.
            CutoutViewUtil.transparentStatusBar(getActivity(), ContextCompat.getColor(getActivity(), res), 0);
            CutoutViewUtil.setStatusBarBlackText(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
