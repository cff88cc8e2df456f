/*
 * Robolectric tests of the account pages: the personal page while logged out, a full cycle of
 * register, log out, log in and account cancel, and the login form's own controls. The helpers
 * open activities through controllers that tearDown destroys, tap views and idle the main looper
 * so that posted work runs, and read which activity a tap started. The cycle test keeps the
 * personal page open while other screens change the login state and checks that the page follows.
 */
package com.sytatec.videocompress.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sytatec.videocompress.R;
import com.xinqidian.adcommon.ui.activity.FeedBackActivity;
import com.xinqidian.adcommon.util.RomUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Every activity a test opens is kept here so that tearDown destroys all of them, including a
     * screen opened twice.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @After
    public void tearDown() {
        for (ActivityController<?> c : controllers) c.destroy();
    }

    private <T extends Activity> T open(Class<T> type) {
        ActivityController<T> c = Robolectric.buildActivity(type).setup();
        controllers.add(c);
        return c.get();
    }

    /**
     * Returns the class name of the activity the tap started, or null if none was started; idling
     * first lets starts posted by the click reach the queue.
     */
    private static String click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(a).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The register and login screens share these field ids; the password is fixed and only the
     * phone varies.
     */
    private static void submit(Activity a, String phone) {
        ((EditText) a.findViewById(R.id.login_phone)).setText(phone);
        ((EditText) a.findViewById(R.id.login_password)).setText("pw1234");
        a.findViewById(R.id.login_tv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps the row, then the positive button of the newest dialog, which must be a support
     * AlertDialog, and idles so the confirmed action completes.
     */
    private static void confirm(Activity a, int row) {
        a.findViewById(row).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void myPageLoggedOutRows() {
        MyActivity my = open(MyActivity.class);
        assertEquals("点击登录/注册", text(my, R.id.name));
        // The logged-out page shows the login prompt and a free count of 3 and hides the log-out
        // and account-cancel rows.
        assertEquals("3次", text(my, R.id.free_count));
        assertEquals(View.GONE, my.findViewById(R.id.log_out).getVisibility());
        assertEquals(View.GONE, my.findViewById(R.id.zhuxiao).getVisibility());
        assertEquals(Login1Activity.class.getName(), click(my, R.id.login));
        assertEquals(FeedBackActivity.class.getName(), click(my, R.id.opinion));
        assertEquals(AboutusActivity.class.getName(), click(my, R.id.aboutus));
        assertEquals(VipActivity1.class.getName(), click(my, R.id.open_vip));

        // The first tap is recorded as a market intent because activity checks are off.
        // checkActivities(true) then makes a start that nothing can resolve fail, and the page
        // reports that with a toast.
        my.findViewById(R.id.like).performClick();
        Intent market = shadowOf(my).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.sytatec.videocompress", market.getDataString());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        my.findViewById(R.id.like).performClick();
        assertEquals("未安装应用市场", ShadowToast.getTextOfLatestToast());

        my.findViewById(R.id.service).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void registerLogOutLogInCancelAccount() {
        MyActivity my = open(MyActivity.class);
        // Both pages stay created together, so the personal page has to pick up the login made on
        // the register page.
        RegisterActivity reg = open(RegisterActivity.class);
        assertEquals(Login1Activity.class.getName(), click(reg, R.id.to_login));
        reg = open(RegisterActivity.class);
        // An empty phone is refused with a toast. A filled one registers, logs in and finishes the
        // register screen.
        submit(reg, "");
        assertEquals("请输入账号", ShadowToast.getTextOfLatestToast());
        submit(reg, "13800000001");
        assertTrue(RomUtils.isLogin());
        assertTrue(reg.isFinishing());
        assertEquals("13800000001", text(my, R.id.name));
        assertEquals(View.VISIBLE, my.findViewById(R.id.log_out).getVisibility());
        assertEquals(View.VISIBLE, my.findViewById(R.id.zhuxiao).getVisibility());

        // Logging out keeps the account, which is why the same number can log in again below.
        confirm(my, R.id.log_out);
        assertEquals("点击登录/注册", text(my, R.id.name));
        assertEquals(View.GONE, my.findViewById(R.id.log_out).getVisibility());
        assertFalse(RomUtils.isLogin());

        Login1Activity login = open(Login1Activity.class);
        submit(login, "");
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        submit(login, "13800000001");
        assertTrue(login.isFinishing());
        assertEquals("13800000001", text(my, R.id.name));

        // Cancelling the account removes it: afterwards the same number is refused as
        // unregistered, the login screen stays open and the user stays logged out.
        confirm(my, R.id.zhuxiao);
        assertEquals("注销成功", ShadowToast.getTextOfLatestToast());
        assertEquals("点击登录/注册", text(my, R.id.name));
        assertEquals(View.GONE, my.findViewById(R.id.zhuxiao).getVisibility());
        login = open(Login1Activity.class);
        submit(login, "13800000001");
        assertEquals("用户未注册，请先注册", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertFalse(RomUtils.isLogin());
    }

    @Test
    public void loginScreenControls() {
        Login1Activity login = open(Login1Activity.class);
        EditText password = login.findViewById(R.id.login_password);
        // Each tap on the eye icon switches the password field between hidden and shown; the field
        // starts hidden.
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        login.findViewById(R.id.password_iv).performClick();
        assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        login.findViewById(R.id.password_iv).performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);

        EditText phone = login.findViewById(R.id.login_phone);
        View button = login.findViewById(R.id.login_tv);
        // The login button's background follows the phone field, btn_bg when it has text and
        // btn_bg0 when it is empty; getCreatedFromResId gives the drawable resource the background
        // was loaded from.
        phone.setText("1");
        assertEquals(R.drawable.btn_bg, shadowOf(button.getBackground()).getCreatedFromResId());
        phone.setText("");
        assertEquals(R.drawable.btn_bg0, shadowOf(button.getBackground()).getCreatedFromResId());

        // forget_password opens a dialog; tapping its text view closes it and opens another alert
        // dialog.
        login.findViewById(R.id.forget_password).performClick();
        AlertDialog mima = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(mima.isShowing());
        mima.findViewById(R.id.text).performClick();
        assertFalse(mima.isShowing());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // With no client app installed on the test device, wx_login only shows a toast and the
        // screen stays open.
        login.findViewById(R.id.wx_login).performClick();
        assertEquals("您的设备未安装微信客户端", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
    }
}
