/*
 * Adds and removes a clickable float-ball view inside the activity's android.R.id.content, and
 * finds it again by its view tag rather than through a stored reference. show inflates the
 * jd_float_ball layout, and a click on it starts FloatBallActivity. hide removes the tagged view
 * when it is present.
 */
package com.eldevex.jdsdk.widget;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eldevex.jdsdk.activity.FloatBallActivity;
import com.eldevex.jdsdk.utils.ResourceUtils;

/**
 * The float ball, put in the game activity's own content view (so it needs no overlay
 * permission); a tap opens the account screen.
 */
public class FloatWindow {

    private static final String TAG = "jd_float_ball";

    public static void show(final Activity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // The tag lookup makes show idempotent: a second call while the ball is already there adds
        // nothing.
        if (content.findViewWithTag(TAG) != null) {
            return;
        }
        // Passing content as the parent with attachToRoot false gives the layout params for
        // content without attaching the view; addView below attaches it once.
        View ball = LayoutInflater.from(activity).inflate(ResourceUtils.getLayoutId(activity, "jd_float_ball"), content, false);
        ball.setTag(TAG);
        ball.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startActivity(new Intent(activity, FloatBallActivity.class));
            }
        });
        content.addView(ball);
    }

    public static void hide(Activity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        View ball = content.findViewWithTag(TAG);
        if (ball != null) {
            content.removeView(ball);
        }
    }
}
