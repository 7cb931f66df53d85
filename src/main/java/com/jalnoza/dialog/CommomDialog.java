/*
 * Holds the dialog text until onCreate inflates the layout and fills it in, then passes each
 * button press to the OnCloseListener.
 */
package com.jalnoza.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalnoza.YFCater.R;

/**
 * 带标题、内容、确定和取消按钮的通用对话框
 */
public class CommomDialog extends Dialog implements View.OnClickListener {

    private String content;
    private String title;
    private OnCloseListener listener;

    /**
     * themeResId picks the dialog theme; with cancelable false, Back and taps outside the dialog
     * do not close it.
     */
    public CommomDialog(Context context, int themeResId, String content, OnCloseListener listener, boolean cancelable) {
        super(context, themeResId);
        this.content = content;
        this.listener = listener;
        setCancelable(cancelable);
    }

    /**
     * Overloads Dialog.setTitle for String arguments and returns this for chaining; call it before
     * show, since only onCreate copies title into the view.
     */
    public CommomDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_commom);
        ((TextView) findViewById(R.id.title)).setText(title);
        ((TextView) findViewById(R.id.content)).setText(content);
        findViewById(R.id.submit).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Confirm leaves the dialog open for the listener to dismiss; any other click, such as the
        // cancel button, reports false and dismisses here.
        if (v.getId() == R.id.submit) {
            listener.onClick(this, true);
        } else {
            listener.onClick(this, false);
            dismiss();
        }
    }

    public interface OnCloseListener {
        void onClick(Dialog dialog, boolean confirm);
    }
}
