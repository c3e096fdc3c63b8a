package cc.ralnero.smarthome;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cc.ralnero.smarthome.account.AccountMananger;
import cc.ralnero.smarthome.account.RegInfo;
import cc.ralnero.smarthome.task.AsyncTaskResult;
import cc.ralnero.smarthome.tool.IntentHelper;
import cc.ralnero.smarthome.tool.ToastHelper;
import cc.ralnero.smarthome.tool.UserInputChecker;

import java.io.IOException;

public class RegisterPage extends BaseActivity {

	private static final String TAG = RegisterPage.class.getSimpleName();

	private static final String ASTERISK = "*";
	/**
	 * The colour of the asterisk prefixed to the titles of required items.
	 */
	private static final int ASTERISK_COLOR = Color.RED;

	/**
	 * Names for register table items, fixed information.
	 */
	private static final String USERNAME_TITLE = "用户名:";
	private static final String PASSWORD_TITLE = "密码:";
	private static final String PASSWORD_CONFIRMED_TITLE = "确认密码:";
	private static final String GATEWAY_ID_TITLE = "网关设备ID:";
	private static final String PHONE_NUMBER_TITLE = "手机号码:";
	private static final String EXTRA_PHONE_NUMBER_1_TITLE = "备用手机号码1:";
	private static final String EXTRA_PHONE_NUMBER_2_TITLE = "备用手机号码2:";
	private static final String EXTRA_PHONE_NUMBER_3_TITLE = "备用手机号码3:";
	private static final String EXTRA_PHONE_NUMBER_4_TITLE = "备用手机号码4:";
	private static final String ADDRESS_TITLE = "住址:";
	private static final String EMAIL_TITLE = "电子邮箱:";

	/**
	 * Hints for register table items.
	 */
	private static final String USERNAME_INPUT_HINT = "由数字，英文字母及下划线组成";
	private static final String PASSWORD_INPUT_HINT = "由数字，英文字母及下划线组成";
	private static final String PASSWORD_CONFIRMED_INPUT_HINT = "";
	private static final String GATEWAY_ID_INPUT_HINT = "请参照网关设备机身处标签填写";
	private static final String PHONE_NUMBER_INPUT_HINT = "";
	private static final String EXTRA_PHONE_NUMBER_1_INPUT_HINT = "";
	private static final String EXTRA_PHONE_NUMBER_2_INPUT_HINT = "";
	private static final String EXTRA_PHONE_NUMBER_3_INPUT_HINT = "";
	private static final String EXTRA_PHONE_NUMBER_4_INPUT_HINT = "";
	private static final String ADDRESS_INPUT_HINT = "";
	private static final String EMAIL_INPUT_HINT = "";

	private CheckBox agreement;
	private EditText userNameInput;
	private EditText passwordInput;
	private EditText passwordConfirmedInput;
	private EditText gatewayIdInput;
	private EditText phoneNumberInput;
	private EditText extraPhoneNumber1Input;
	private EditText extraPhoneNumber2Input;
	private EditText extraPhoneNumber3Input;
	private EditText extraPhoneNumber4Input;
	private EditText addressInput;
	private EditText emailInput;
	private Button registerBtn;

	/**
	 * Builds the register form: the action bar, the register button, each titled input, and
	 * finally the agreement checkbox.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.register_page);

		initActionbar();
		initButton();
		initRegItems();

		agreement = (CheckBox) findViewById(R.id.agreement);
		// The box always starts unticked, so the user must tick it explicitly on every visit.
		agreement.setChecked(false);
		// A CheckBox is a TextView, so the declaration text and its link become the checkbox
		// label.
		setDeclarationText(agreement);
	}

	private void debug() {
		userNameInput.setText("demo");
		passwordInput.setText("demo");
		passwordConfirmedInput.setText("demo");
		phoneNumberInput.setText("12345678901");
		gatewayIdInput.setText("FF010D0B0000000F");

		emailInput.setText("demo@mail.example");
	}

	/**
	 * Initialize the button for handling users when "register" button is clicked and the check is
	 * passed.
	 */
	private void initButton() {
		registerBtn = (Button) findViewById(R.id.register);
		// Set listener to register button
		registerBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RegInfo info = checkRegister();
				if (info != null) {
					// A new task is created for each click because an AsyncTask instance can only
					// be executed once.
					new RegisterationTask(RegisterPage.this).execute(info);
				}
			}
		});
	}

	/**
	 * Check the information when users click the confirm button
	 * 
	 * @return If everything is OK, return the register information. Else, return null.
	 */
	private RegInfo checkRegister() {
		// The agreement is checked first, so no field is validated, and no validator message
		// appears, until the box is ticked.
		return checkAgreement(agreement) ? checkRegisterInfo() : null;
	}

	/**
	 * Check each input text of every sign up item in the sign up panel. Optional items left empty
	 * are not validated.
	 * 
	 * @return The register information if all the checks pass, or null if not.
	 */
	private RegInfo checkRegisterInfo() {
		RegInfo info = null;

		String userName = userNameInput.getText().toString().trim();
		// Each field follows one rule: validate it if it is required or if the user typed
		// something. An empty optional field is skipped entirely. The first failing field returns
		// null at once, so later fields are not checked on that click.
		if ((RegisterTableItem.USERNAME.isRequired() || userName.length() != 0)
				&& !UserInputChecker.isValidUsername(this, userName)) {
			return info;
		}

		String password = passwordInput.getText().toString().trim();
		if ((RegisterTableItem.PASSWORD.isRequired() || password.length() != 0)
				&& !UserInputChecker.isValidPassword(this, password)) {
			return info;
		}

		// This value is trimmed the same way as the password, so surrounding spaces in either
		// field do not cause a mismatch. The confirmed password is validated on its own first.
		String repeatPassword = passwordConfirmedInput.getText().toString().trim();
		if ((RegisterTableItem.PASSWORD_CONFIRMED.isRequired() || repeatPassword.length() != 0)
				&& !UserInputChecker.isValidPassword(this, repeatPassword)) {
			return info;
		}
		// The two passwords are compared only while both items are marked required. Making either
		// one optional silently drops the match check.
		if (RegisterTableItem.PASSWORD.isRequired() && RegisterTableItem.PASSWORD_CONFIRMED.isRequired()
				&& !UserInputChecker.isIdenticalPasswords(this, password, repeatPassword)) {
			return info;
		}

		String gatewayId = gatewayIdInput.getText().toString().trim();
		if ((RegisterTableItem.GATEWAY_ID.isRequired() || gatewayId.length() != 0)
				&& !UserInputChecker.isValidGatewayId(this, gatewayId)) {
			return info;
		}

		String phoneNumber = phoneNumberInput.getText().toString().trim();
		if ((RegisterTableItem.PHONE_NUMBER.isRequired() || phoneNumber.length() != 0)
				&& !UserInputChecker.isValidPhoneNumber(this, phoneNumber)) {
			return info;
		}

		String extraPhoneNumber1 = extraPhoneNumber1Input.getText().toString().trim();
		if ((RegisterTableItem.EXTRA_PHONE_NUMBER_1.isRequired() || extraPhoneNumber1.length() != 0)
				&& !UserInputChecker.isValidPhoneNumber(this, extraPhoneNumber1)) {
			return info;
		}

		String extraPhoneNumber2 = extraPhoneNumber2Input.getText().toString().trim();
		if ((RegisterTableItem.EXTRA_PHONE_NUMBER_2.isRequired() || extraPhoneNumber2.length() != 0)
				&& !UserInputChecker.isValidPhoneNumber(this, extraPhoneNumber2)) {
			return info;
		}

		String extraPhoneNumber3 = extraPhoneNumber3Input.getText().toString().trim();
		if ((RegisterTableItem.EXTRA_PHONE_NUMBER_3.isRequired() || extraPhoneNumber3.length() != 0)
				&& !UserInputChecker.isValidPhoneNumber(this, extraPhoneNumber3)) {
			return info;
		}

		String extraPhoneNumber4 = extraPhoneNumber4Input.getText().toString().trim();
		if ((RegisterTableItem.EXTRA_PHONE_NUMBER_4.isRequired() || extraPhoneNumber4.length() != 0)
				&& !UserInputChecker.isValidPhoneNumber(this, extraPhoneNumber4)) {
			return info;
		}

		String address = addressInput.getText().toString().trim();
		if ((RegisterTableItem.ADDRESS.isRequired() || address.length() != 0)
				&& !UserInputChecker.isValidAddress(this, address)) {
			return info;
		}

		String email = emailInput.getText().toString().trim();
		if ((RegisterTableItem.EMAIL.isRequired() || email.length() != 0)
				&& !UserInputChecker.isValidEmail(this, email)) {
			return info;
		}

		// The constructor takes the fields that are required here. The optional extras are passed
		// as they are, which may be empty strings when left blank.
		RegInfo.Builder builder = new RegInfo.Builder(userName, password, gatewayId, phoneNumber, email);
		builder.extraPhoneNumber1(extraPhoneNumber1);
		builder.extraPhoneNumber2(extraPhoneNumber2);
		builder.extraPhoneNumber3(extraPhoneNumber3);
		builder.extraPhoneNumber4(extraPhoneNumber4);
		builder.address(address);

		info = builder.build();

		return info;
	}

	/**
	 * Check whether users have read the network declaration.
	 * 
	 * @param agreement
	 *            The checkbox to provide the check information.
	 * @return If users have read the declaration, return true. Else, return false.
	 */
	private boolean checkAgreement(CheckBox agreement) {
		boolean res = true;

		if (!agreement.isChecked()) {
			ToastHelper.show(this, "抱歉，未同意网络协议和隐私条款，不能继续注册");
			res = false;
		}

		return res;
	}

	/**
	 * Initialize the action bar.
	 */
	private void initActionbar() {
		getSupportActionBar().setTitle("注册");
	}

	/**
	 * Set the text of the agreement display text view.
	 * 
	 * @param view
	 *            The text view to show the agreement.
	 */
	private void setDeclarationText(TextView view) {
		final int LINK_COLOR = getResources().getColor(R.color.light_blue);

		String content = "已阅读并同意网络使用协议和隐私条款";
		final SpannableStringBuilder spanTxt = new SpannableStringBuilder(content);

		// The span indexes must match the literal in content. The prefix is 6 characters and the
		// link part is 11, so the span covers [6, 17), the whole tail of the 17-character text.
		// Editing either string without editing content will move or break the link.
		int s1 = "已阅读并同意".length();
		int e1 = s1 + "网络使用协议和隐私条款".length();
		spanTxt.setSpan(new ClickableSpan() {

			@Override
			public void onClick(View widget) {
				IntentHelper.goAgreementPage(RegisterPage.this);
			}
		}, s1, e1, 0);
		spanTxt.setSpan(new ForegroundColorSpan(LINK_COLOR), s1, e1, 0);

		// LinkMovementMethod is required for the ClickableSpan to receive taps. Without it, the
		// text shows in colour but opening the agreement page does nothing.
		view.setMovementMethod(LinkMovementMethod.getInstance());
		view.setText(spanTxt, TextView.BufferType.SPANNABLE);
	}

	@Override
	protected boolean isNetworkStatusBarNeeded() {
		return false;
	}

	/**
	 * Enumeration class whose parameters are used in register table items. Each parameter is
	 * information of each item.
	 */
	private enum RegisterTableItem {
		/**
		 * User name item.
		 */
		USERNAME(USERNAME_TITLE, USERNAME_INPUT_HINT, true),

		/**
		 * Password item.
		 */
		PASSWORD(PASSWORD_TITLE, PASSWORD_INPUT_HINT, true),

		/**
		 * Password confirmed item.
		 */
		PASSWORD_CONFIRMED(PASSWORD_CONFIRMED_TITLE, PASSWORD_CONFIRMED_INPUT_HINT, true),

		/**
		 * Gateway ID item.
		 */
		GATEWAY_ID(GATEWAY_ID_TITLE, GATEWAY_ID_INPUT_HINT, true),

		/**
		 * Phone number item.
		 */
		PHONE_NUMBER(PHONE_NUMBER_TITLE, PHONE_NUMBER_INPUT_HINT, true),

		/**
		 * Extra phone number 1 item.
		 */
		EXTRA_PHONE_NUMBER_1(EXTRA_PHONE_NUMBER_1_TITLE, EXTRA_PHONE_NUMBER_1_INPUT_HINT, false),

		/**
		 * Extra phone number 2 item.
		 */
		EXTRA_PHONE_NUMBER_2(EXTRA_PHONE_NUMBER_2_TITLE, EXTRA_PHONE_NUMBER_2_INPUT_HINT, false),

		/**
		 * Extra phone number 3 item.
		 */
		EXTRA_PHONE_NUMBER_3(EXTRA_PHONE_NUMBER_3_TITLE, EXTRA_PHONE_NUMBER_3_INPUT_HINT, false),

		/**
		 * Extra phone number 4 item.
		 */
		EXTRA_PHONE_NUMBER_4(EXTRA_PHONE_NUMBER_4_TITLE, EXTRA_PHONE_NUMBER_4_INPUT_HINT, false),

		/**
		 * Address item.
		 */
		ADDRESS(ADDRESS_TITLE, ADDRESS_INPUT_HINT, false),

		/**
		 * Email item.
		 */
		EMAIL(EMAIL_TITLE, EMAIL_INPUT_HINT, true);

		/**
		 * The hint of the item (same as the placeholder).
		 */
		private final String inputHint;

		/**
		 * The item title.
		 */
		private final String title;

		/**
		 * Whether the user has to input the information in the input of the item.
		 */
		private final boolean isRequired;

		/**
		 * Construct a register table item.
		 * 
		 * @param title
		 *            The register table item title.
		 * @param inputHint
		 *            The input hint of the input text view (not the input text).
		 * @param isHasToBeFilled
		 *            Value to mark whether users have to fill in the input.
		 */
		private RegisterTableItem(String title, String inputHint, boolean isHasToBeFilled) {
			this.title = title;
			this.inputHint = inputHint;
			this.isRequired = isHasToBeFilled;
		}

		/**
		 * Construct a register table item.
		 * 
		 * @param title
		 *            The register table item title.
		 * @param inputHint
		 *            The input hint of the input text view (not the input text).
		 */
		private RegisterTableItem(String title, String inputHint) {
			this.inputHint = inputHint;
			this.title = title;
			this.isRequired = false;
		}

		/**
		 * Get the title of a register table item.
		 * 
		 * @return title of a register table item.
		 */
		public String getTitle() {
			return title;
		}

		/**
		 * Get the input hint of a register table item.
		 * 
		 * @return The input hint of a register table item.
		 */
		public String getInputHint() {
			return inputHint;
		}

		/**
		 * Check whether a register table item's input is required.
		 * 
		 * @return The value of the field isRequired.
		 */
		public boolean isRequired() {
			// This flag drives two things: the red asterisk in setItemTitle and whether
			// checkRegisterInfo validates an empty field. Changing it affects both the display and
			// the rules.
			return isRequired;
		}
	}

	/**
	 * Binds every input field. The input fields stay null until this runs, so checkRegisterInfo
	 * must not be reached before onCreate has finished.
	 */
	private void initRegItems() {
		initUserNameItem();
		initPasswordItem();
		initPasswordConfirmedItem();
		initGatewayIdItem();
		initPhoneNumberItem();
		initExtraPhoneNumber1Item();
		initExtraPhoneNumber2Item();
		initExtraPhoneNumber3Item();
		initExtraPhoneNumber4Item();
		initAddressItem();
		initEmailItem();
	}

	private void initUserNameItem() {
		TextView t = (TextView) this.findViewById(R.id.userNameTitle);
		setItemTitle(t, RegisterTableItem.USERNAME);

		userNameInput = (EditText) this.findViewById(R.id.userNameInput);
		userNameInput.setHint(RegisterTableItem.USERNAME.getInputHint());
	}

	private void initPasswordItem() {
		TextView t = (TextView) this.findViewById(R.id.passwordTitle);
		setItemTitle(t, RegisterTableItem.PASSWORD);

		passwordInput = (EditText) this.findViewById(R.id.passwordInput);
		passwordInput.setHint(RegisterTableItem.PASSWORD.getInputHint());
	}

	private void initPasswordConfirmedItem() {
		TextView t = (TextView) this.findViewById(R.id.passwordConfirmedTitle);
		setItemTitle(t, RegisterTableItem.PASSWORD_CONFIRMED);

		passwordConfirmedInput = (EditText) this.findViewById(R.id.passwordConfirmedInput);
	}

	private void initGatewayIdItem() {
		TextView t = (TextView) this.findViewById(R.id.gatewayIdTitle);
		setItemTitle(t, RegisterTableItem.GATEWAY_ID);

		gatewayIdInput = (EditText) this.findViewById(R.id.gatewayIdInput);
		gatewayIdInput.setHint(RegisterTableItem.GATEWAY_ID.getInputHint());
	}

	private void initPhoneNumberItem() {
		TextView t = (TextView) this.findViewById(R.id.phoneNumberTitle);
		setItemTitle(t, RegisterTableItem.PHONE_NUMBER);

		phoneNumberInput = (EditText) this.findViewById(R.id.phoneNumberInput);
	}

	private void initExtraPhoneNumber1Item() {
		TextView t = (TextView) this.findViewById(R.id.extraPhoneNumber1Title);
		setItemTitle(t, RegisterTableItem.EXTRA_PHONE_NUMBER_1);

		extraPhoneNumber1Input = (EditText) this.findViewById(R.id.extraPhoneNumber1Input);
	}

	private void initExtraPhoneNumber2Item() {
		TextView t = (TextView) this.findViewById(R.id.extraPhoneNumber2Title);
		setItemTitle(t, RegisterTableItem.EXTRA_PHONE_NUMBER_2);

		extraPhoneNumber2Input = (EditText) this.findViewById(R.id.extraPhoneNumber2Input);
	}

	private void initExtraPhoneNumber3Item() {
		TextView t = (TextView) this.findViewById(R.id.extraPhoneNumber3Title);
		setItemTitle(t, RegisterTableItem.EXTRA_PHONE_NUMBER_3);

		extraPhoneNumber3Input = (EditText) this.findViewById(R.id.extraPhoneNumber3Input);
	}

	private void initExtraPhoneNumber4Item() {
		TextView t = (TextView) this.findViewById(R.id.extraPhoneNumber4Title);
		setItemTitle(t, RegisterTableItem.EXTRA_PHONE_NUMBER_4);

		extraPhoneNumber4Input = (EditText) this.findViewById(R.id.extraPhoneNumber4Input);
	}

	private void initAddressItem() {
		TextView t = (TextView) this.findViewById(R.id.addressTitle);
		setItemTitle(t, RegisterTableItem.ADDRESS);

		addressInput = (EditText) this.findViewById(R.id.addressInput);
	}

	private void initEmailItem() {
		TextView t = (TextView) this.findViewById(R.id.emailTitle);
		setItemTitle(t, RegisterTableItem.EMAIL);

		emailInput = (EditText) this.findViewById(R.id.emailInput);

		emailInput.setImeOptions(EditorInfo.IME_ACTION_SEND);
		emailInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// This returns true for every editor action, not just IME_ACTION_SEND. Enter in
				// the email field therefore always submits, exactly as if the register button were
				// pressed.
				registerBtn.performClick();
				return true;
			}
		});
	}

	/**
	 * Set the title of the first column of the sign up table.
	 * <p>
	 * If the text is a required input, there will be a red asterisk before the text.
	 * 
	 * @param view
	 *            The text view to set the required input text.
	 * @param signUpItem
	 *            The item to set its title.
	 */
	private void setItemTitle(TextView view, RegisterTableItem signUpItem) {
		SpannableStringBuilder spanTxt = new SpannableStringBuilder();
		if (signUpItem.isRequired()) {
			spanTxt.append(ASTERISK);
			// The colour span covers only [0, ASTERISK.length()), which is just the asterisk. The
			// title appended after it keeps the default colour. Optional items get no prefix at
			// all.
			spanTxt.setSpan(new ForegroundColorSpan(ASTERISK_COLOR), 0, ASTERISK.length(), 0);
		}
		spanTxt.append(signUpItem.getTitle());

		view.setMovementMethod(LinkMovementMethod.getInstance());
		view.setText(spanTxt, TextView.BufferType.SPANNABLE);
	}

	/**
	 * Sends the registration off the main thread. It reports a toast on failure, or a dialog that
	 * closes the page on success.
	 */
	private class RegisterationTask extends AsyncTask<RegInfo, Void, AsyncTaskResult> {

		private final Context context;

		/**
		 * The context is the activity itself. It is used for the toast and the dialog, so both run
		 * on the page that started the task.
		 */
		public RegisterationTask(Context context) {
			this.context = context;
		}

		@Override
		protected AsyncTaskResult doInBackground(RegInfo... info) {
			AsyncTaskResult result = null;

			// Varargs may arrive empty. In that case a local error result is returned instead of
			// indexing info[0].
			if (info != null && info.length != 0) {
				try {
					int code = AccountMananger.register(info[0]);
					String detail = AccountMananger.Result.errcodeDetail(code);
					// The first argument is 0 whenever the server answered, whatever code it
					// returned. The server's code is kept as the content so onPostExecute can
					// decide success from it.
					result = new AsyncTaskResult(0, detail, code);

				} catch (IOException e) {
					// A network failure is reported without a server code. The error detail is
					// prefixed with the word for "register" when it is shown in the toast.
					result = new AsyncTaskResult(-1, "失败，网络超时");
				}

			} else {
				result = new AsyncTaskResult(-1, "失败，参数错误");
			}

			return result;
		}

		@Override
		protected void onPostExecute(AsyncTaskResult result) {
			// Only a server code of exactly 0 counts as success. Local failures and any non-zero
			// server code fall through to the toast, and a null content is treated as failure
			// rather than dereferenced.
			if (result.content != null && result.content.equals(0)) {
				showDialog("注册成功，系统正在审核您的注册申请，审核结果将发送到您的邮箱中");
			} else {
				ToastHelper.show(context, "注册" + result.detail);
			}
		}

		private void showDialog(String message) {
			AlertDialog.Builder dlg = new AlertDialog.Builder(context);
			dlg.setTitle("注册");
			dlg.setMessage(message);

			// Every way of cancelling the dialog, including the back key, finishes the page. The
			// user never returns to a filled-in form after a successful registration.
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					/**
					 * Finish this register page.
					 */
					RegisterPage.this.finish();
				}
			});

			dlg.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int arg1) {
					// Cancelling the dialog finishes the page through the cancel listener
					dialog.cancel();
				}
			});

			dlg.show();
		}
	}
}
