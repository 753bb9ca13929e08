/*
 * Builds a centred, lightly dimmed progress dialog whose image plays a frame animation. Callers
 * get instances only through the static factory, which applies all settings and returns the dialog
 * without showing it.
 */
package com.telvatia.jhzlsy.yw.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;

import com.telvatia.jhzlsy.yw.R;

/**
 * 进度条对话框
 */
public class AppProgress extends Dialog{
	private AppProgress(Context context, int theme) {
		super(context, theme);
	}
	public static AppProgress getAppProgress(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		AppProgress progressDialog = new AppProgress(context, R.style.Custom_Progress);
        progressDialog.setTitle("");
        progressDialog.setContentView(R.layout.progress_app);
        progressDialog.setCancelable(cancelable);
        progressDialog.setOnCancelListener(cancelListener);
        ImageView progressIv = progressDialog.findViewById(R.id.progress_app_img);

        // The cast only works if the layout's image drawable is an AnimationDrawable. The
        // animation is started here, before the dialog is shown.
        AnimationDrawable animationDrawable = (AnimationDrawable)progressIv.getDrawable();
        animationDrawable.start();
        progressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        WindowManager.LayoutParams lp = progressDialog.getWindow().getAttributes();
        // 0.2 dims the screen behind the dialog only slightly. The changed attributes must be set
        // back on the window to take effect.
        lp.dimAmount =0.2f;
        progressDialog.getWindow().setAttributes(lp);
        return progressDialog;
	}
	
	/**
	 * The empty body makes focus changes do nothing.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	}
}
