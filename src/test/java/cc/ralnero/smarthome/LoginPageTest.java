/*
 * Checks, without starting TestHost, that the application singleton is Robolectric's application
 * object and that LoginPage, taken through create, start and resume by setup, shows its input
 * fields and both login tabs.
 */
package cc.ralnero.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LoginPageTest {

	/** [Build]: the application starts and the launcher opens LoginPage with its fields. */
	@Test
	public void applicationStartsAndLoginPageOpens() {
		// assertSame compares identity, so AppContext.getInstace must return the very object
		// Robolectric created.
		assertSame(RuntimeEnvironment.getApplication(), AppContext.getInstace());
		ActivityController<LoginPage> controller = Robolectric.buildActivity(LoginPage.class).setup();
		LoginPage page = controller.get();
		assertNotNull(page.getSupportActionBar());
		EditText username = (EditText) page.findViewById(R.id.usernameInput);
		assertEquals(View.VISIBLE, username.getVisibility());
		// getCompoundDrawables returns left, top, right, bottom, so index 2 is the drawable at the
		// field's right end.
		assertNotNull(username.getCompoundDrawables()[2]);
		// isShown also needs every ancestor visible and the view attached to a window, which is
		// stricter than the visibility check above.
		assertTrue(page.findViewById(R.id.passwordInput).isShown());
		assertTrue(page.findViewById(R.id.tab_remote).isShown());
		assertTrue(page.findViewById(R.id.tab_local).isShown());
		// close takes the activity on through pause, stop and destroy.
		controller.close();
	}
}
