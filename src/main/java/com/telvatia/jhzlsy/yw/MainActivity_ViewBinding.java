/*
 * Binds MainActivity's button field to its view under Butter Knife's Unbinder contract, and unbind
 * clears the field again.
 */
package com.telvatia.jhzlsy.yw;

import android.view.View;
import android.widget.Button;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    // Looks views up in the activity window's whole decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    // Throws if the view with id forum_context is missing or not a Button; the string names the
    // field in that error.
    target.mBtnOpenGame = Utils.findRequiredViewAsType(source, R.id.forum_context, "field 'mBtnOpenGame'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MainActivity target = this.target;
    // A second unbind throws instead of passing quietly. target is cleared so the binding no
    // longer holds the activity.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mBtnOpenGame = null;
  }
}
