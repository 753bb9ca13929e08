/*
 * Fills GameWebX5's four annotated view fields by id and clears them again on unbind.
 * ButterKnife.bind locates this class by its name when BaseActivity binds the activity.
 */
package com.telvatia.jhzlsy.yw.webview;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telvatia.jhzlsy.yw.R;
import com.tencent.smtt.sdk.WebView;

public class GameWebX5_ViewBinding implements Unbinder {
  private GameWebX5 target;

  @UiThread
  public GameWebX5_ViewBinding(GameWebX5 target) {
    // With only the activity given, the window's decor view is used as the root for the lookups.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public GameWebX5_ViewBinding(GameWebX5 target, View source) {
    this.target = target;

    // findRequiredViewAsType throws when an id is missing from the layout or has the wrong view
    // type.
    target.mWebView = Utils.findRequiredViewAsType(source, R.id.wvGame, "field 'mWebView'", WebView.class);
    target.titleBarBackImv = Utils.findRequiredViewAsType(source, R.id.title_bar_back_imv, "field 'titleBarBackImv'", ImageView.class);
    target.mIvReload = Utils.findRequiredViewAsType(source, R.id.iv_reload, "field 'mIvReload'", ImageView.class);
    target.mRlBanner = Utils.findRequiredViewAsType(source, R.id.banner, "field 'mRlBanner'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    GameWebX5 target = this.target;
    // A second unbind throws. The target is cleared before its fields are nulled.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mWebView = null;
    target.titleBarBackImv = null;
    target.mIvReload = null;
    target.mRlBanner = null;
  }
}
