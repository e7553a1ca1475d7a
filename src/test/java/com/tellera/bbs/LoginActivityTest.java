/*
 * Drives the login and registration screens through Robolectric. Each step fills the email and
 * password fields, clicks a button and waits for a new toast. The test then checks the toast text,
 * the account kept by DataSingleton and whether the screen is finishing. The type helper serves
 * both screens because it finds the fields by the same ids on any TelleraBBSActivity.
 */
package com.tellera.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.android.common.DataSingleton;
import com.selvador.interfaces.LoginUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends BbsTestCase {

	/**
	 * Read afresh on every call rather than cached, so a null right after a rejected password
	 * shows that nothing was stored.
	 */
	private LoginUser account() throws Exception {
		return DataSingleton.getInstance(RuntimeEnvironment.getApplication()).getAccount(RuntimeEnvironment.getApplication());
	}

	private void type(final TelleraBBSActivity activity, String name, String password, int button) throws Exception {
		// Keeps the toast text from before the click, or an empty string when no toast has been
		// shown, so the wait ends only on a different message; two steps that give the same toast
		// in a row would not be told apart.
		final String before = ShadowToast.getTextOfLatestToast() == null ? "" : ShadowToast.getTextOfLatestToast().toString();
		((EditText) activity.findViewById(R.id.emailText)).setText(name);
		((EditText) activity.findViewById(R.id.passwordText)).setText(password);
		((Button) activity.findViewById(button)).performClick();
		waitFor(new Condition() {
			public boolean done() {
				return ShadowToast.shownToastCount() > 0 && !before.equals(ShadowToast.getTextOfLatestToast().toString());
			}
		});
	}

	@Test
	public void logsInOnlyWithTheRightPassword() throws Exception {
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		type(activity, "xiaoming", "", R.id.login_button);
		assertEquals(activity.getString(R.string.error_login_empty), ShadowToast.getTextOfLatestToast());
		type(activity, "xiaoming", "wrong", R.id.login_button);
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertNull(account());
		// Cleared first, so the later check proves that a successful login is what sets
		// MainActivity's reload flag.
		MainActivity.setReloadLeftInf(false);
		type(activity, "xiaoming", "123456", R.id.login_button);
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertEquals("小明", account().nickname);
		LoginUser user = account();
		user.city = "海淀";
		DataSingleton.getInstance().setAccount(activity, user);
		// Destruct runs between saving and reading, so the read goes through a fresh getInstance
		// call and shows the edited city was kept.
		DataSingleton.getInstance().Destruct();
		assertEquals("海淀", account().city);
		assertTrue(MainActivity.getIsReloadLeftInf());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void registersANewAccountButNotATakenName() throws Exception {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		((Button) login.findViewById(R.id.rigister_button)).performClick();
		// The register button on the login screen only starts RegisterActivity; that intent is
		// then used to build the register screen the way the system would.
		Intent it = shadowOf(login).getNextStartedActivity();
		assertEquals(RegisterActivity.class.getName(), it.getComponent().getClassName());
		RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class, it).setup().get();
		// xiaoming already exists on the test server, since the first test logs in as that user,
		// so registration is refused.
		type(activity, "xiaoming", "secret", R.id.rigister_button);
		assertEquals("用户名已被注册", ShadowToast.getTextOfLatestToast());
		type(activity, "xiaogang", "secret", R.id.rigister_button);
		assertEquals("xiaogang", account().username);
		assertTrue(activity.isFinishing());
		// Logging in on the server with the new name and password shows the account was created
		// there, not only stored on the device.
		assertTrue(post(server.address() + "/mobile/login/t/android/", "username=xiaogang&password=secret").contains("\"success\":\"1\""));
	}
}
