/*
 * Common base class for activities. onCreate inflates the layout from getLayoutId, binds the
 * annotated views, and then calls initView, so subclasses can use their bound fields inside
 * initView. It also reports resume and pause to MobclickAgent and unbinds the views on destroy. It
 * offers a lazily created progress dialog and a helper for styling the status bar.
 */
package com.telvatia.jhzlsy.yw.base;

import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.telvatia.jhzlsy.yw.util.CutoutViewUtil;
import com.telvatia.jhzlsy.yw.widget.AppProgress;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseActivity extends AppCompatActivity {
    private AppProgress appProgress;
    private Unbinder unbinder;

    public abstract void initView();

    public abstract int getLayoutId();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The content view must be set before binding, because ButterKnife looks up views in the
        // inflated layout.
        setContentView(getLayoutId());
        unbinder = ButterKnife.bind(this);
        Log.e("test","unbinder -------  " + unbinder +  "     ");
        // Runs last, after every annotated field has been filled.
        initView();
    }


    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }


    @Override
    protected void onDestroy() {
        // Clears the bound view fields before the platform teardown in super.onDestroy.
        unbinder.unbind();
        super.onDestroy();
    }

    public void showAppProgress() {
        // The dialog is created on first use by the overridable newAppProgress factory and then
        // reused. The isShowing check stops a dialog that is already visible from being shown
        // again.
        if (appProgress == null) {
            appProgress = newAppProgress();
        }
        if (appProgress != null && !appProgress.isShowing()) {
            appProgress.show();
        }
    }

    public void hideAppProgress() {
        if (appProgress != null) {
            appProgress.dismiss();
        }
    }

    protected AppProgress newAppProgress() {
        return AppProgress.getAppProgress(this, true, null);
    }




    /**
     * res is a color resource id that is resolved through ContextCompat. Any exception from the
     * status-bar helpers is printed and swallowed, so a styling failure never stops the screen
     * from opening.
     */
    public void statusBarUtilsBase(int res) {
        try {
            CutoutViewUtil.transparentStatusBar(this, ContextCompat.getColor(this, res), 0);
            CutoutViewUtil.setStatusBarBlackText(this);//设置状态栏字体为黑色
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
