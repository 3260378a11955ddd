package com.eldevex.jdsdk.utils;

import android.app.Activity;
import android.os.CountDownTimer;
import android.widget.Button;

/**
 * Counts an SMS code button down: disabled, showing the seconds left, then back as it was.
 */
public class CodeCountDownTimer extends CountDownTimer {

    private final Button button;
    private final CharSequence text;

    public CodeCountDownTimer(Activity activity, Button button, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.button = button;
        this.text = button.getText();
    }

    @Override
    public void onTick(long millisUntilFinished) {
        button.setEnabled(false);
        button.setText(millisUntilFinished / 1000 + "s");
    }

    @Override
    public void onFinish() {
        button.setEnabled(true);
        button.setText(text);
    }
}
