/*
 * Robolectric tests that walk the two VIP screens through plan choice, the sign-in redirect,
 * registration and payment. Each test opens screens through open(), which records their
 * controllers so tearDown can destroy them. register() must run between the two subscribe clicks:
 * the first click, signed out, has to start Login1Activity, and the second, signed in, has to
 * reach payment. Sign-in state lives in RomUtils preferences, which every screen reads. The
 * payment result arrives only through the "alipaySuccess" bus key, which paySuccess sets.
 */
package com.sytatec.videocompress.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.sytatec.videocompress.R;
import com.xinqidian.adcommon.bus.LiveDataBus;
import com.xinqidian.adcommon.util.RomUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VipTest {
    /**
     * Holds every controller opened in a test, including the RegisterActivity that register()
     * opens, so tearDown destroys them all.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        // Screens are destroyed before the key is dropped, so LiveData detaches their observers on
        // DESTROYED before the entry goes away.
        for (ActivityController<?> c : controllers) c.destroy();
        // the bus keeps its last value for later screens: drop the key
        Field bus = LiveDataBus.class.getDeclaredField("bus");
        bus.setAccessible(true);
        ((Map<?, ?>) bus.get(LiveDataBus.getInstance())).remove("alipaySuccess");
    }

    private <T extends Activity> T open(Class<T> type) {
        // setup() runs create, start, resume and visible, so views exist and are laid out before
        // any click.
        ActivityController<T> c = Robolectric.buildActivity(type).setup();
        controllers.add(c);
        return c.get();
    }

    private static void idle() {
        // Drains work queued on the main looper, so results a click or bus update posted are in
        // place before asserting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String next(Activity a) {
        // Robolectric pops the intent here, so each call sees only starts since the last call;
        // null means nothing was started.
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    /**
     * Fills and submits the register form; the assert confirms the stored phone now makes RomUtils
     * report a signed-in user to the VIP screen opened earlier.
     */
    private void register() {
        RegisterActivity reg = open(RegisterActivity.class);
        ((EditText) reg.findViewById(R.id.login_phone)).setText("13900000002");
        ((EditText) reg.findViewById(R.id.login_password)).setText("pw");
        reg.findViewById(R.id.login_tv).performClick();
        idle();
        assertTrue(RomUtils.isLogin());
    }

    private static void paySuccess() {
        // The test thread is Robolectric's main thread, so setValue is allowed here.
        LiveDataBus.getInstance().with("alipaySuccess", Boolean.class).setValue(true);
        idle();
    }

    @Test
    public void vip1PlansSubscribeAndPay() {
        VipActivity1 vip = open(VipActivity1.class);
        assertEquals("56", text(vip, R.id.price1));
        assertEquals("22", text(vip, R.id.price2));
        assertEquals("6", text(vip, R.id.price3));
        // Tapping the middle plan moves the selected background to ll2, restores ll1's plain one
        // and copies 22 into the total.
        vip.findViewById(R.id.ll2).performClick();
        assertEquals("22", text(vip, R.id.xuanzhong_tv));
        assertEquals(R.drawable.vip_xuanzhong_bg, shadowOf(vip.findViewById(R.id.ll2).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.vip_bg_bg3, shadowOf(vip.findViewById(R.id.ll1).getBackground()).getCreatedFromResId());
        vip.findViewById(R.id.ll3).performClick();
        assertEquals("6", text(vip, R.id.xuanzhong_tv));

        // Signed out, subscribing only starts the login screen.
        vip.findViewById(R.id.subscribe).performClick();
        assertEquals(Login1Activity.class.getName(), next(vip));

        register();
        vip.findViewById(R.id.subscribe).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        // The sheet shows the last tapped plan: ll3, so 6.
        assertEquals("支付金额：￥6", ((TextView) sheet.findViewById(R.id.pay_tv)).getText().toString());
        sheet.findViewById(R.id.ali_pay).performClick();
        // Billing always fails here: the sheet closes, a toast appears, and the screen neither
        // finishes nor starts anything.
        sheet.findViewById(R.id.to_pay).performClick();
        idle();
        assertFalse(sheet.isShowing());
        assertEquals("支付暂不可用", ShadowToast.getTextOfLatestToast());
        assertFalse(RomUtils.isVip());
        assertFalse(vip.isFinishing());
        assertNull(next(vip));

        // Only a true value on the bus makes the screen toast success and finish.
        paySuccess();
        assertEquals("支付成功,欢迎尊贵的会员", ShadowToast.getTextOfLatestToast());
        assertTrue(vip.isFinishing());
    }

    // Fails now: the highlighted 永久 row shows 56, the total shows 40.99 until a row is tapped.
    @Test
    public void vip1OpeningTotalMatchesHighlightedPlan() {
        VipActivity1 vip = open(VipActivity1.class);
        assertEquals(text(vip, R.id.price1), text(vip, R.id.xuanzhong_tv));
    }

    @Test
    public void vipDataBindingScreen() {
        // VipActivity has no pay sheet: pay_button orders directly, so the toast follows the click
        // with no extra step.
        VipActivity vip = open(VipActivity.class);
        vip.findViewById(R.id.year_layout).performClick();
        assertEquals(R.drawable.xuanzhong_bg1, shadowOf(vip.findViewById(R.id.year_layout).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.black_bg1, shadowOf(vip.findViewById(R.id.forever_layout).getBackground()).getCreatedFromResId());

        vip.findViewById(R.id.pay_button).performClick();
        assertEquals(Login1Activity.class.getName(), next(vip));
        register();
        vip.findViewById(R.id.pay_button).performClick();
        assertEquals("支付暂不可用", ShadowToast.getTextOfLatestToast());
        assertFalse(RomUtils.isVip());
        assertNull(next(vip));
        assertFalse(vip.isFinishing());

        paySuccess();
        assertEquals("支付成功,欢迎尊贵的会员", ShadowToast.getTextOfLatestToast());
        assertTrue(vip.isFinishing());
    }
}
