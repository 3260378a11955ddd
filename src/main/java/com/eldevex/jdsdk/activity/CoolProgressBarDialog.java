/*
 * The dialog has no title and cannot be cancelled. The timer runs on the main looper for timeOut
 * milliseconds, so a caller that dismisses the dialog first suppresses the timeout.
 */
package com.eldevex.jdsdk.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.eldevex.jdsdk.utils.ResourceUtils;

/**
 * A progress dialog shown at once; if it is still showing when its time runs out, it closes and
 * tells its OnTimeOutListener.
 */
public class CoolProgressBarDialog extends Dialog {

    public interface OnTimeOutListener {
        void onTimeOut(CoolProgressBarDialog dialog);
    }

    private CoolProgressBarDialog(Context context) {
        super(context);
    }

    public static CoolProgressBarDialog createProgressDialog(Context context, long timeOut, OnTimeOutListener listener) {
        return createMsgProgressDialog(context, null, timeOut, listener);
    }

    public static CoolProgressBarDialog createMsgProgressDialog(Context context, String message, long timeOut, final OnTimeOutListener listener) {
        final CoolProgressBarDialog dialog = new CoolProgressBarDialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(ResourceUtils.getLayoutId(context, "jd_progress_dialog"));
        TextView messageView = (TextView) dialog.findViewById(ResourceUtils.getId(context, "jd_progress_message"));
        // A null message hides the text view, which is how createProgressDialog gets a dialog
        // without text.
        if (message == null) {
            messageView.setVisibility(View.GONE);
        } else {
            messageView.setText(message);
        }
        dialog.setCancelable(false);
        dialog.show();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // This check stops the listener from firing when the caller already dismissed the
                // dialog, for example because the request answered within timeOut.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                    listener.onTimeOut(dialog);
                }
            }
        }, timeOut);
        return dialog;
    }
}
