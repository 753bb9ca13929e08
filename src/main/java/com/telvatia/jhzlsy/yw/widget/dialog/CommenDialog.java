/*
 * Shows a centred, full-width confirm dialog with a title, a message, and cancel and confirm
 * buttons, held as a platform Dialog in the inherited dialog field. The constructor builds
 * everything once through create(), which inflates the view, wires the buttons, then creates the
 * Dialog and applies initDialog's window settings before setting the content. Both buttons
 * dismiss, and only confirm then calls the registered CommenListener.
 */
package com.telvatia.jhzlsy.yw.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.telvatia.jhzlsy.yw.R;

/**
 * 通用dialog
 */
public class CommenDialog extends BaseDialog{

    private Context  mContext;
    private TextView mTvTitle;
    private TextView mTvCancel;
    private TextView mTvConfirm;
    private TextView mTvContent;

    private View dialogView;

    private String       title;
    private String       content;
    public  CommenListener confirmListener;

    public CommenDialog(Context mContext, String title, String content) {
        this.mContext = mContext;
        this.content = content;
        this.title = title;
        create();
    }
    /**
     * 初始化部分UI效果和数据
     */
    private void create() {
        // Once the Dialog exists, create() returns at once, so the view is never built twice.
        if (dialog != null)
            return;
        dialogView = LayoutInflater.from(mContext).inflate(R.layout.dialog_commen, null);

        mTvTitle = dialogView.findViewById(R.id.tvTitle);
        mTvTitle.setText(title);
        mTvContent = dialogView.findViewById(R.id.tvContent);
        mTvContent.setText(content);
        mTvCancel = dialogView.findViewById(R.id.tv_cancel);
        mTvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mTvConfirm = dialogView.findViewById(R.id.tv_confirm);
        mTvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss() runs before the listener, so confirm() is called after the close has
                // been requested.
                dismiss();
                if (confirmListener != null) {
                    confirmListener.confirm();
                }
            }
        });

        dialog = new Dialog(mContext, R.style.quick_dialog);
        // initDialog reads dialog.getWindow(), so it must run after the Dialog is constructed on
        // the line above.
        initDialog();
        dialog.setContentView(dialogView);
    }

    /**
     * 显示弹窗
     */
    @Override
    public void show() {
        // The isShowing check means a second show() call does not show the dialog again.
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * 点击button设置
     * 消息监听
     * @param listener
     */
    public void setAlertListener(CommenListener listener) {
        // A null listener is ignored, so this setter cannot clear one already set, though the
        // public field can still be assigned directly.
        if (listener != null) {
            this.confirmListener = listener;
        }
    }

    @Override
    public void initDialog() {
        Window window=dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams wl = window.getAttributes();
        // The width fills the screen and the height follows the content. The transparent
        // background set above lets the layout's own shape show.
        wl.width= ViewGroup.LayoutParams.MATCH_PARENT;
        wl.height= ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wl);
    }

    public interface CommenListener {
        void confirm();
    }
}
