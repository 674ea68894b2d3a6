/*
 * Wraps a full-screen, title-less Dialog that offers two import choices, a local file or WiFi
 * transfer, and reports the choice through OnOptionClickListener before closing itself. It
 * inflates R.layout.documimport using the DocumentFragment's context. Each click handler reads the
 * listener field when it fires, so the listener can be set at any point before a tap. Taps on the
 * backdrop close the dialog, while the panel around the title swallows its own taps.
 */
package com.syvotor.xdoc_phone.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.google.android.material.button.MaterialButton;
import com.syvotor.xdoc_phone.DocumentFragment;
import com.syvotor.xdoc_phone.R;

public class ImportDialog {
    private final Context mContext;
    private final Dialog mDialog;
    private final DocumentFragment mFragment;

    // 事件回调
    private OnOptionClickListener mListener;

    public interface OnOptionClickListener {
        void onLocalFileClick(); // 获取本地文件
        void onWifiTransferClick(); // WiFi 传输
    }

    // ========== 初始化 ==========
    public ImportDialog(DocumentFragment fragment) {
        // Checked before requireContext, which itself throws IllegalStateException when the
        // fragment is not attached.
        if (fragment == null) {
            throw new IllegalArgumentException("TransferFragment 不能为空！请使用 fragment.requireContext() 传递");
        }
        mFragment = fragment;
        mContext = fragment.requireContext();

        // 加载布局
        View view = LayoutInflater.from(mContext).inflate(R.layout.documimport, null);

        // 初始化 Dialog
        mDialog = new Dialog(mContext);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(view);
        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(true);

        // 全屏显示
        Window window = mDialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(params);
            // With a full-size, transparent window, the layout's root view fills the screen and
            // acts as the tap-to-close backdrop.
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }

        // 初始化控件
        initView(view);
    }

    private void initView(View view) {
        // 1. 取消按钮
        MaterialButton btnCancel = view.findViewById(R.id.btn_cancel);
        if (btnCancel != null) {
            btnCancel.setOnClickListener(v -> dismiss());
        }

        // 2. 获取本地文件按钮
        LinearLayout llLocalFile = view.findViewById(R.id.ll_local_file);
        if (llLocalFile != null) {
            llLocalFile.setOnClickListener(v -> {
                // With no listener set, the tap still closes the dialog.
                if (mListener != null) {
                    mListener.onLocalFileClick();
                }
                dismiss();
            });
        }

        // 3. WiFi 传输按钮
        LinearLayout llWifiTransfer = view.findViewById(R.id.ll_wifi_transfer);
        if (llWifiTransfer != null) {
            llWifiTransfer.setOnClickListener(v -> {
                if (mListener != null) {
                    mListener.onWifiTransferClick();
                }
                dismiss();
            });
        }

        // 4. 弹窗背景：点击取消，点击白色背景区域无反应
        view.setOnClickListener(v -> dismiss());

        // The parent of R.id.tv_title is treated as the white panel; an empty listener makes it
        // consume taps that would otherwise fall through to the root view and close the dialog.
        View whiteContainer = (View) view.findViewById(R.id.tv_title).getParent();
        if (whiteContainer != null) {
            whiteContainer.setOnClickListener(v -> {
                // 空实现，拦截点击，避免触发背景的关闭
            });
        }
    }

    // ========== 对外核心方法：显示弹窗 ==========
    public void show() {
        // Does nothing while already showing or once the fragment is detached.
        if (mDialog != null && !mDialog.isShowing() && !mFragment.isDetached()) {
            mDialog.show();
        }
    }

    // 隐藏弹窗
    public void dismiss() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }
    public void release() {
        dismiss();
        // After this, taps on the options no longer reach the caller.
        mListener = null;
    }

    // 设置点击回调
    public void setOnOptionClickListener(OnOptionClickListener listener) {
        mListener = listener;
    }
}
