/*
 * Logs in through Game, taps the float ball the SDK added to the host activity, and checks the
 * account screen it opens. After a phone login the screen must show the phone as bound, with the
 * jd_correct icon. After a one-click registration it must show the unbound risk text with the
 * jd_risk icon. Finally, registering the logout listener must leave no ball in the host's content
 * view.
 */
package com.eldevex.jdsdk;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldevex.jdsdk.activity.FloatBallActivity;
import com.eldevex.jdsdk.utils.ResourceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.eldevex.jdsdk.Game.await;
import static com.eldevex.jdsdk.Game.opened;
import static com.eldevex.jdsdk.Game.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FloatBallTest {

    private static FloatBallActivity openAccountScreen(Game game) {
        game.activity.findViewById(android.R.id.content).findViewWithTag("jd_float_ball").performClick();
        FloatBallActivity screen = opened(FloatBallActivity.class);
        // The bind text is filled in after the screen opens, so the helper waits until it is
        // non-empty before returning.
        await(() -> ((TextView) view(screen, "jd_tv_float_bind")).length() > 0);
        return screen;
    }

    private static void assertShows(FloatBallActivity screen, String bind, String phone, String icon) {
        assertEquals(bind, ((TextView) view(screen, "jd_tv_float_bind")).getText().toString());
        assertEquals(phone, ((TextView) view(screen, "jd_tv_float_phone")).getText().toString());
        ImageView status = view(screen, "jd_img_float_bind");
        // Robolectric's drawable shadow records the resource a drawable was created from, so the
        // status icon is compared by resource id.
        assertEquals(ResourceUtils.getDrawableId(screen, icon), shadowOf(status.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theBallOpensTheAccountScreenWithThePhoneBinding() throws Exception {
        Game game = new Game();
        String phone = Game.newPhone();
        String username = game.phoneLogin(phone).getJSONObject("result").getString("username");
        FloatBallActivity screen = openAccountScreen(game);
        assertEquals(username, ((TextView) view(screen, "jd_tv_float_account")).getText().toString());
        assertShows(screen, "已绑定", phone, "jd_correct");

        // A one-click account has no phone, so the same screen must now show the unbound state.
        game.oneClick();
        assertShows(openAccountScreen(game), "绑定手机号", "未绑定手机号，有风险", "jd_risk");

        // Registering a logout listener, even with an empty callback, is expected to take the ball
        // off the host's content view.
        JDSDK.LogoutListener(r -> { });
        assertNull(game.activity.findViewById(android.R.id.content).findViewWithTag("jd_float_ball"));
    }
}
