/*
 * Drives the account pages (registration, password recovery, password change and the
 * registration-info editor) through Robolectric and checks both what the pages show and what the
 * account server then holds in TestHost.accounts. Each test reaches its page the way a user would,
 * by clicking from LoginPage or SystemPage, and then builds the started activity from the intent
 * that click produced. Server-bound actions finish on another thread, so results are awaited
 * through toasts or dialogs instead of being asserted right after the click. Checks the page makes
 * before contacting the server show their toast at once, so those are asserted without waiting.
 */
package cc.ralnero.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.AccountWebServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Before
	public void setUp() throws Exception {
		// Every test is bracketed by TestHost.start and TestHost.stop, and the tests expect the
		// seeded user TestHost.USER with TestHost.PASSWORD and TestHost.EMAIL to be present at
		// start.
		TestHost.start();
	}

	@After
	public void tearDown() throws Exception {
		TestHost.stop();
	}

	private static void fill(android.app.Activity page, int id, String text) {
		((EditText) page.findViewById(id)).setText(text);
	}

	private static String text(android.app.Activity page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	/** Clicks the button and waits for the toast the page's task shows. */
	private static void clickAndAwaitToast(android.app.Activity page, int button, final String toast) throws Exception {
		// The toast is reset first so that an earlier toast with the same text cannot satisfy the
		// wait; for example, two clicks in a row on the recovery page expect different texts.
		ShadowToast.reset();
		page.findViewById(button).performClick();
		// The click only starts the page's task, so the toast appears later and the condition is
		// polled rather than asserted once.
		TestHost.await(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static RegisterPage registerPage(String name, String password, String repeated, String email) throws Exception {
		LoginPage login = TestHost.open(LoginPage.class);
		login.findViewById(R.id.register).performClick();
		// The login page's register button starts RegisterPage, and the intent it started is used
		// to open that page.
		RegisterPage page = TestHost.open(RegisterPage.class, LoginTest.awaitStarted(RegisterPage.class));
		fill(page, R.id.userNameInput, name);
		fill(page, R.id.passwordInput, password);
		fill(page, R.id.passwordConfirmedInput, repeated);
		// Gateway id, phone and address are fixed; only the name, both passwords and the email
		// vary between tests.
		fill(page, R.id.gatewayIdInput, "FF010D0B00000015");
		fill(page, R.id.phoneNumberInput, "13800000001");
		fill(page, R.id.addressInput, "1 Main Road");
		fill(page, R.id.emailInput, email);
		return page;
	}

	@Test
	public void registerCreatesTheAccountAndShowsTheSuccessDialog() throws Exception {
		RegisterPage page = registerPage("newcomer", "pass_1", "pass_1", "new@example.com");
		// An address containing an ampersand and commas must reach the server unchanged, as the
		// assertion on account.address checks further down.
		fill(page, R.id.addressInput, "Flat 2 & 3, 1 Main Road");
		((CheckBox) page.findViewById(R.id.agreement)).setChecked(true);
		page.findViewById(R.id.register).performClick();
		// The success dialog is shown only after the server answers, so the test waits for any
		// dialog to exist before reading its message.
		TestHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("注册成功"));
		AccountWebServer.Account account = TestHost.accounts.get("newcomer");
		assertEquals("pass_1", account.password);
		assertEquals("13800000001", account.phoneNumber);
		assertEquals("new@example.com", account.email);
		assertEquals("Flat 2 & 3, 1 Main Road", account.address);
		// The stored gateway id differs from the typed text in its last two characters, so this
		// pins the conversion RegisterPage applies before sending.
		assertEquals("FF010D0B0000000F", account.gatewayId);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the positive button's handler run, which is what finishes
		// the page.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(page.isFinishing());
	}

	@Test
	public void registerRefusesUntickedAgreementBadConfirmationAndATakenName() throws Exception {
		// The taken name and the unequal passwords are set up together so that the refusals can be
		// peeled off one at a time: the agreement first, then the mismatch, then the
		// confirmation's format, and only then the server's name check.
		RegisterPage page = registerPage(TestHost.USER, "pass_1", "pass_2", "other@example.com");
		CheckBox agreement = (CheckBox) page.findViewById(R.id.agreement);
		page.findViewById(R.id.register).performClick();
		// No wait is needed here because the agreement check shows its toast synchronously, before
		// anything is sent.
		assertEquals("抱歉，未同意网络协议和隐私条款，不能继续注册", ShadowToast.getTextOfLatestToast());
		agreement.setChecked(true);
		page.findViewById(R.id.register).performClick();
		assertEquals("两次密码输入不一致", ShadowToast.getTextOfLatestToast());
		// the confirmed password is checked for its own format
		fill(page, R.id.passwordConfirmedInput, "pass 1!");
		page.findViewById(R.id.register).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("密码格式不正确"));
		fill(page, R.id.passwordConfirmedInput, "pass_1");
		// Only with every local check passed does the request reach the server, so this toast is
		// awaited.
		clickAndAwaitToast(page, R.id.register, "注册失败，用户名已存在");
		// A refused registration must leave the existing account's password as it was, with no
		// success dialog and the page still open.
		assertEquals(TestHost.PASSWORD, TestHost.accounts.get(TestHost.USER).password);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(page.isFinishing());
	}

	@Test
	public void agreementLinkOpensTheAgreementPage() throws Exception {
		// Empty fields are enough here, because only the agreement link is exercised and nothing
		// is submitted.
		RegisterPage page = registerPage("", "", "", "");
		CheckBox agreement = (CheckBox) page.findViewById(R.id.agreement);
		// The checkbox label must carry exactly one ClickableSpan, and clicking it directly stands
		// in for tapping the linked words.
		ClickableSpan[] links = ((Spanned) agreement.getText()).getSpans(0, agreement.getText().length(), ClickableSpan.class);
		assertEquals(1, links.length);
		links[0].onClick(agreement);
		AgreementPage agreementPage = TestHost.open(AgreementPage.class, LoginTest.awaitStarted(AgreementPage.class));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.user_agreement),
				text(agreementPage, R.id.agreementText));
	}

	@Test
	public void recoverPasswordKnowsTheRegisteredEmailOnly() throws Exception {
		LoginPage login = TestHost.open(LoginPage.class);
		login.findViewById(R.id.recover).performClick();
		PasswordRecoveryPage page = TestHost.open(PasswordRecoveryPage.class, LoginTest.awaitStarted(PasswordRecoveryPage.class));
		fill(page, R.id.emailInput, TestHost.EMAIL);
		clickAndAwaitToast(page, R.id.confirm, "找回密码成功");
		fill(page, R.id.emailInput, "nobody@example.com");
		clickAndAwaitToast(page, R.id.confirm, "找回密码失败，用户名不存在");
	}

	@Test
	public void changedPasswordWorksForRemoteLogin() throws Exception {
		SystemPage system = TestHost.open(SystemPage.class);
		((GridView) system.findViewById(R.id.settingGrid)).performItemClick(null, 2, 2);
		PasswordModificationPage page = TestHost.open(PasswordModificationPage.class,
				LoginTest.awaitStarted(PasswordModificationPage.class));
		fill(page, R.id.userNameInput, TestHost.USER);
		fill(page, R.id.oldPasswordInput, "wrong999");
		fill(page, R.id.newPasswordInput, "fresh_42");
		fill(page, R.id.repeatedNewPasswordInput, "fresh_42");
		// A wrong old password is refused by the server, and the following valid attempt proves
		// the refusal changed nothing.
		clickAndAwaitToast(page, R.id.confirm, "修改密码失败，旧密码不正确");
		fill(page, R.id.oldPasswordInput, TestHost.PASSWORD);
		clickAndAwaitToast(page, R.id.confirm, "修改密码成功");

		// Logging in over the remote tab with the new password and reaching HomePage shows that
		// the change reached the account the remote server checks.
		LoginTest.loginPage(TestHost.USER, "fresh_42").findViewById(R.id.tab_remote).performClick();
		LoginTest.awaitStarted(HomePage.class);
		assertEquals(TestHost.USER, TestHost.remoteServer.getLastUser());
	}

	/** SystemPage's registration item: fills the identity dialog and confirms it. */
	private static void verifyIdentity(SystemPage system, String password) {
		((GridView) system.findViewById(R.id.settingGrid)).performItemClick(null, 3, 3);
		// Idling the main looper lets the dialog actually show before its fields are looked up.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.username)).setText(TestHost.USER);
		((EditText) dialog.findViewById(R.id.password)).setText(password);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static RegisterModPage openRegistrationInfo(SystemPage system) throws Exception {
		verifyIdentity(system, TestHost.PASSWORD);
		return TestHost.open(RegisterModPage.class, LoginTest.awaitStarted(RegisterModPage.class));
	}

	@Test
	public void registrationInfoIsFetchedEditedAndFetchedAgain() throws Exception {
		SystemPage system = TestHost.open(SystemPage.class);
		// A wrong password must produce the failure toast and start no page, which nextStarted
		// returning null confirms.
		verifyIdentity(system, "wrong999");
		TestHost.await(() -> "获取用户信息失败，密码不正确".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(LoginTest.nextStarted());

		RegisterModPage page = openRegistrationInfo(system);
		assertEquals(TestHost.USER, text(page, R.id.userNameInput));
		assertEquals(TestHost.EMAIL, text(page, R.id.emailInput));
		fill(page, R.id.phoneNumberInput, "13900000002");
		fill(page, R.id.extraPhoneNumber2Input, "13900000003");
		fill(page, R.id.addressInput, "Flat 5 & 6, 2 Side Street");
		clickAndAwaitToast(page, R.id.confirm, "修改用户信息成功");

		// A fresh SystemPage and a second identity check make RegisterModPage fetch the info
		// again, so the assertions read what the server stored rather than what the first page
		// kept.
		RegisterModPage again = openRegistrationInfo(TestHost.open(SystemPage.class));
		assertEquals("13900000002", text(again, R.id.phoneNumberInput));
		assertEquals("13900000003", text(again, R.id.extraPhoneNumber2Input));
		assertEquals("Flat 5 & 6, 2 Side Street", text(again, R.id.addressInput));
		// Editing the registration info must not change the stored password.
		assertEquals(TestHost.PASSWORD, TestHost.accounts.get(TestHost.USER).password);
	}
}
