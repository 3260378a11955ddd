/*
 * Enables a button only while every watched EditText has text. Each watch call attaches one
 * TextWatcher that checks all of its fields on any change. The static stateListener, when set,
 * gets that result instead of the button. Every builder shares this listener, so setting it
 * redirects all watchers.
 */
package com.eldevex.jdsdk.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

import com.eldevex.jdsdk.listener.ButtonStateListener;

/**
 * Tells the state listener, at each change, whether all watched fields are filled; without a
 * listener the builder's button is enabled or disabled directly.
 */
public class InputWatcher {

    private static ButtonStateListener stateListener;

    public static void setStateListener(ButtonStateListener listener) {
        stateListener = listener;
    }

    public static class InputWatcherBuilder {

        private final Button button;

        public InputWatcherBuilder(Button button) {
            this.button = button;
        }

        public InputWatcherBuilder watch(final EditText... editTexts) {
            TextWatcher watcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    boolean filled = true;
                    for (EditText editText : editTexts) {
                        // Only length counts, so a single space makes a field filled; with no
                        // fields passed, filled stays true.
                        filled &= editText.getText().length() > 0;
                    }
                    if (stateListener != null) {
                        // Watchers react only to changes, so the button state is not set until a
                        // field is first edited.
                        stateListener.onStateChanged(filled);
                    } else {
                        button.setEnabled(filled);
                    }
                }
            };
            for (EditText editText : editTexts) {
                editText.addTextChangedListener(watcher);
            }
            return this;
        }
    }
}
