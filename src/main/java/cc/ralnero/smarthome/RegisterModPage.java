/*
 * Shows a form for editing an existing account's registration details, prefilled from a UserInfo
 * and an AccountInfo passed as intent extras, and submits the edited values in the background.
 * onCreate binds each labelled input through initRegItems and then fills the inputs. The confirm
 * button, or any editor action on the email field, runs checkUserInfo, which checks the trimmed
 * inputs against the RegisterTableItem rules and builds a UserInfo, or returns null at the first
 * failed check. A non-null result goes to ChangeUserInfoTask, which calls AccountMananger off the
 * main thread and shows the outcome as a toast.
 */
package cc.ralnero.smarthome;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cc.ralnero.smarthome.account.AccountInfo;
import cc.ralnero.smarthome.account.AccountMananger;
import cc.ralnero.smarthome.account.UserInfo;
import cc.ralnero.smarthome.task.AsyncTaskResult;
import cc.ralnero.smarthome.tool.ToastHelper;
import cc.ralnero.smarthome.tool.UserInputChecker;

import java.io.IOException;

public class RegisterModPage extends BaseActivity {

    private static final String TAG = RegisterModPage.class.getSimpleName();

    private static final String ASTERISK = "*";

    private static final String USERNAME_INPUT_HINT = "";
    private static final String USERNAME_TITLE = "用户名:";

    private static final String PASSWORD_INPUT_HINT = "";
    private static final String PASSWORD_TITLE = "密码:";

    private static final String PASSWORD_CONFIRMED_INPUT_HINT = "";
    private static final String PASSWORD_CONFIRMED_TITLE = "确认密码:";

    private static final String GATEWAY_ID_INPUT_HINT = "";
    private static final String GATEWAY_ID_TITLE = "网关设备ID:";

    private static final String PHONE_NUMBER_INPUT_HINT = "";
    private static final String PHONE_NUMBER_TITLE = "手机号码:";

    private static final String EXTRA_PHONE_NUMBER_1_INPUT_HINT = "";
    private static final String EXTRA_PHONE_NUMBER_1_TITLE = "备用手机号码1:";

    private static final String EXTRA_PHONE_NUMBER_2_INPUT_HINT = "";
    private static final String EXTRA_PHONE_NUMBER_2_TITLE = "备用手机号码2:";

    private static final String EXTRA_PHONE_NUMBER_3_INPUT_HINT = "";
    private static final String EXTRA_PHONE_NUMBER_3_TITLE = "备用手机号码3:";

    private static final String EXTRA_PHONE_NUMBER_4_INPUT_HINT = "";
    private static final String EXTRA_PHONE_NUMBER_4_TITLE = "备用手机号码4:";

    private static final String ADDRESS_INPUT_HINT = "";
    private static final String ADDRESS_TITLE = "住址:";

    private static final String EMAIL_INPUT_HINT = "";
    private static final String EMAIL_TITLE = "电子邮箱:";

    private static final int ASTERISK_COLOR = Color.RED;

    /**
     * Describes each form row by its label text, its input hint and whether it must be filled.
     * Required rows get a red asterisk from setItemTitle and are always checked in checkUserInfo;
     * optional rows are checked only when non-empty.
     */
    private enum RegisterTableItem {
        USERNAME(USERNAME_TITLE, USERNAME_INPUT_HINT, true),
        PASSWORD(PASSWORD_TITLE, PASSWORD_INPUT_HINT, true),
        PASSWORD_CONFIRMED(PASSWORD_CONFIRMED_TITLE, PASSWORD_CONFIRMED_INPUT_HINT, true),
        GATEWAY_ID(GATEWAY_ID_TITLE, GATEWAY_ID_INPUT_HINT, true),
        PHONE_NUMBER(PHONE_NUMBER_TITLE, PHONE_NUMBER_INPUT_HINT, true),
        EXTRA_PHONE_NUMBER_1(EXTRA_PHONE_NUMBER_1_TITLE, EXTRA_PHONE_NUMBER_1_INPUT_HINT),
        EXTRA_PHONE_NUMBER_2(EXTRA_PHONE_NUMBER_2_TITLE, EXTRA_PHONE_NUMBER_2_INPUT_HINT),
        EXTRA_PHONE_NUMBER_3(EXTRA_PHONE_NUMBER_3_TITLE, EXTRA_PHONE_NUMBER_3_INPUT_HINT),
        EXTRA_PHONE_NUMBER_4(EXTRA_PHONE_NUMBER_4_TITLE, EXTRA_PHONE_NUMBER_4_INPUT_HINT),
        ADDRESS(ADDRESS_TITLE, ADDRESS_INPUT_HINT),
        EMAIL(EMAIL_TITLE, EMAIL_INPUT_HINT, true);

        private final String title;
        private final String inputHint;
        private final boolean isRequired;


        /**
         * The two-argument form marks the row optional.
         */
        RegisterTableItem(String title, String inputHint) {
            this.inputHint = inputHint;
            this.title = title;
            this.isRequired = false;
        }

        /**
         * The third argument sets isRequired; only the three-argument form can make a row
         * required.
         */
        RegisterTableItem(String title, String inputHint, boolean isHasToBeFilled) {
            this.title = title;
            this.inputHint = inputHint;
            this.isRequired = isHasToBeFilled;
        }

        public String getTitle() {
            return title;
        }

        public String getInputHint() {
            return inputHint;
        }

        public boolean isRequired() {
            return isRequired;
        }

    }

    /**
     * Bound by the init*Item methods, so these stay null until initRegItems runs; showUserInfo,
     * showAccountInfo and checkUserInfo all depend on that having happened first.
     */
    private EditText userNameInput;
    private EditText phoneNumberInput;
    private EditText extraPhoneNumber1Input;
    private EditText extraPhoneNumber2Input;
    private EditText extraPhoneNumber3Input;
    private EditText extraPhoneNumber4Input;
    private EditText addressInput;
    private EditText emailInput;

    private Button confirmBtn;

    /**
     * Taken from an intent extra in onCreate; it supplies the username shown and the password
     * sent, since the page has no password input of its own.
     */
    private AccountInfo accountInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before any findViewById call, or the lookups find no views.
        setContentView(R.layout.register_mod_page);

        initActionbar();

        // Runs before the extras are read so the inputs exist when showUserInfo and
        // showAccountInfo fill them.
        initRegItems();

        confirmBtn = (Button) findViewById(R.id.confirm);

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null result means a check failed, and nothing is sent.
                UserInfo userInfo = checkUserInfo();

                if (userInfo != null) {
                    // A new task is created per click because an AsyncTask instance can execute
                    // only once.
                    new ChangeUserInfoTask(RegisterModPage.this).execute(userInfo);
                }

            }
        });

        // Either extra may be absent; each is applied only when present, leaving the matching
        // inputs as laid out.
        UserInfo userInfo = (UserInfo) getIntent().getSerializableExtra("cc.ralnero.smarthome.EXTRA_USER_INFO");
        accountInfo = (AccountInfo) getIntent().getSerializableExtra("cc.ralnero.smarthome.EXTRA_ACCOUNT_INFO");

        if (userInfo != null) {
            showUserInfo(userInfo);
        }

        if (accountInfo != null) {
            showAccountInfo(accountInfo);
        }
    }

    /**
     * Only the username is copied; a null username leaves the field untouched.
     */
    private void showAccountInfo(AccountInfo accountInfo) {
        String username = accountInfo.getUsername();

        if (username != null) {
            userNameInput.setText(username);
        }
    }

    /**
     * 检查用户输入的数据
     *
     * @return 正确时返回UserInfo对象, 错误时返回null
     */
    private UserInfo checkUserInfo() {

        boolean checkRet;
        UserInfo ret = null;

        String username = userNameInput.getText().toString().trim();

        String phoneNumber = phoneNumberInput.getText().toString().trim();
        String extraPhoneNumber1 = extraPhoneNumber1Input.getText().toString().trim();
        String extraPhoneNumber2 = extraPhoneNumber2Input.getText().toString().trim();
        String extraPhoneNumber3 = extraPhoneNumber3Input.getText().toString().trim();
        String extraPhoneNumber4 = extraPhoneNumber4Input.getText().toString().trim();
        String address = addressInput.getText().toString().trim();
        String email = emailInput.getText().toString().trim();

        // The rule is "required, or filled in". USERNAME is required, so it is checked even when
        // empty; for an optional row such as EXTRA_PHONE_NUMBER_1, an empty value gives false ||
        // false and skips the check, while any non-empty text must pass the validator.
        checkRet = RegisterTableItem.USERNAME.isRequired() || username.length() != 0;
        if (checkRet) {
            if (!UserInputChecker.isValidUsername(this, username)) {
                return null;
            }
        }

        // FIXME: accountInfo may be <code>null</code>
        String password = accountInfo.getPassword() != null ? accountInfo.getPassword() : "";

        checkRet = RegisterTableItem.PASSWORD.isRequired() || password.length() != 0;
        if (checkRet) {
            if (!UserInputChecker.isValidPassword(this, password)) {
                return null;
            }
        }

        // Checks run in form order and return null at the first failure, so later fields are not
        // checked on that attempt.
        checkRet = RegisterTableItem.PHONE_NUMBER.isRequired() || phoneNumber.length() != 0;
        if (checkRet) {
            if (!UserInputChecker.isValidPhoneNumber(this, phoneNumber)) {
                return null;
            }
        }

        // The four extra numbers are optional and use the same phone-number validator as the main
        // number once they hold any text.
        checkRet = RegisterTableItem.EXTRA_PHONE_NUMBER_1.isRequired()
                || extraPhoneNumber1.length() != 0;
        if (checkRet) {
            if (!UserInputChecker.isValidPhoneNumber(this, extraPhoneNumber1)) {
                return null;
            }
        }

        checkRet = RegisterTableItem.EXTRA_PHONE_NUMBER_2.isRequired()
                || extraPhoneNumber2.length() != 0;
        if (checkRet) {
            if (!UserInputChecker.isValidPhoneNumber(this, extraPhoneNumber2)) {
                return null;
            }
        }

        checkRet = RegisterTableItem.EXTRA_PHONE_NUMBER_3.isRequired()
                || extraPhoneNumber3.length() != 0;
        if (checkRet) {
            if (!UserInputChecker.isValidPhoneNumber(this, extraPhoneNumber3)) {
                return null;
            }
        }

        checkRet = RegisterTableItem.EXTRA_PHONE_NUMBER_4.isRequired()
                || extraPhoneNumber4.length() != 0;
        if (checkRet) {
            if (!UserInputChecker.isValidPhoneNumber(this, extraPhoneNumber4)) {
                return null;
            }
        }

        // The address is optional, so a blank address is accepted without calling isValidAddress.
        checkRet = RegisterTableItem.ADDRESS.isRequired() || address.length() != 0;
        if (checkRet) {
            if (!UserInputChecker.isValidAddress(this, address)) {
                return null;
            }
        }

        // The email is required, so an empty email always goes through isValidEmail.
        checkRet = RegisterTableItem.EMAIL.isRequired() || email.length() != 0;
        if (checkRet) {
            if (!UserInputChecker.isValidEmail(this, email)) {
                return null;
            }
        }

        // The required values go into the Builder constructor; the optional ones are set
        // afterwards even when blank, in which case they are empty strings rather than null.
        UserInfo.Builder builder = new UserInfo.Builder(username, password, phoneNumber, email);
        builder.extraPhoneNumber1(extraPhoneNumber1);
        builder.extraPhoneNumber2(extraPhoneNumber2);
        builder.extraPhoneNumber3(extraPhoneNumber3);
        builder.extraPhoneNumber4(extraPhoneNumber4);
        builder.address(address);

        // Reached only when every applicable check passed.
        ret = builder.build();

        return ret;
    }

    private void initActionbar() {
        getSupportActionBar().setTitle("修改注册信息");
    }

    private void initRegItems() {
        // Each init call binds one row's title and input independently, so their order does not
        // matter.
        initUserNameItem();

        initPhoneNumberItem();
        initExtraPhoneNumber1Item();
        initExtraPhoneNumber2Item();
        initExtraPhoneNumber3Item();
        initExtraPhoneNumber4Item();

        initAddressItem();

        initEmailItem();
    }

    private void initUserNameItem() {
        TextView userNameTitle = (TextView) findViewById(R.id.userNameTitle);
        setItemTitle(userNameTitle, RegisterTableItem.USERNAME);

        userNameInput = (EditText) findViewById(R.id.userNameInput);
        userNameInput.setHint(RegisterTableItem.USERNAME.getInputHint());
        // Disabling the input keeps the username from being edited, but checkUserInfo still reads
        // and validates its text.
        userNameInput.setEnabled(false);
    }

    private void initPhoneNumberItem() {
        TextView phoneNumberTitle = (TextView) findViewById(R.id.phoneNumberTitle);
        setItemTitle(phoneNumberTitle, RegisterTableItem.PHONE_NUMBER);

        phoneNumberInput = (EditText) findViewById(R.id.phoneNumberInput);
        // Only the username and phone inputs get a hint from the enum; the other inputs keep
        // whatever hint the layout gives them.
        phoneNumberInput.setHint(RegisterTableItem.PHONE_NUMBER.getInputHint());

    }

    private void initExtraPhoneNumber1Item() {
        TextView extraPhoneNumberTitle = (TextView) findViewById(R.id.extraPhoneNumber1Title);
        setItemTitle(extraPhoneNumberTitle, RegisterTableItem.EXTRA_PHONE_NUMBER_1);

        extraPhoneNumber1Input = (EditText) findViewById(R.id.extraPhoneNumber1Input);
    }

    private void initExtraPhoneNumber2Item() {
        TextView extraPhoneNumberTitle = (TextView) findViewById(R.id.extraPhoneNumber2Title);
        setItemTitle(extraPhoneNumberTitle, RegisterTableItem.EXTRA_PHONE_NUMBER_2);

        extraPhoneNumber2Input = (EditText) findViewById(R.id.extraPhoneNumber2Input);
    }

    private void initExtraPhoneNumber3Item() {
        TextView extraPhoneNumberTitle = (TextView) findViewById(R.id.extraPhoneNumber3Title);
        setItemTitle(extraPhoneNumberTitle, RegisterTableItem.EXTRA_PHONE_NUMBER_3);

        extraPhoneNumber3Input = (EditText) findViewById(R.id.extraPhoneNumber3Input);
    }

    private void initExtraPhoneNumber4Item() {
        TextView extraPhoneNumberTitle = (TextView) findViewById(R.id.extraPhoneNumber4Title);
        setItemTitle(extraPhoneNumberTitle, RegisterTableItem.EXTRA_PHONE_NUMBER_4);

        extraPhoneNumber4Input = (EditText) findViewById(R.id.extraPhoneNumber4Input);
    }

    private void initAddressItem() {
        TextView addressTitle = (TextView) findViewById(R.id.addressTitle);
        setItemTitle(addressTitle, RegisterTableItem.ADDRESS);

        addressInput = (EditText) findViewById(R.id.addressInput);
    }

    private void initEmailItem() {
        TextView emailTitle = (TextView) findViewById(R.id.emailTitle);
        setItemTitle(emailTitle, RegisterTableItem.EMAIL);

        emailInput = (EditText) findViewById(R.id.emailInput);

        // Sets the keyboard's action key to send, since this is the last field in the form.
        emailInput.setImeOptions(EditorInfo.IME_ACTION_SEND);
        emailInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action, whatever its actionId, runs the same path as tapping confirm;
                // returning true consumes the event.
                confirmBtn.performClick();

                return true;
            }
        });
    }

    /**
     * Builds the label text, prefixing a red asterisk for required rows. For USERNAME the text
     * becomes the asterisk followed by the title, with the color span covering index 0 up to
     * ASTERISK.length(), which is 1, so only the asterisk is red; optional rows get the plain
     * title.
     */
    private void setItemTitle(TextView tv, RegisterTableItem item) {
        SpannableStringBuilder spanTxt = new SpannableStringBuilder();

        if (item.isRequired()) {
            spanTxt.append(ASTERISK);
            // The span is set before the title is appended so its 0-to-1 range covers only the
            // asterisk.
            spanTxt.setSpan(new ForegroundColorSpan(ASTERISK_COLOR), 0, ASTERISK.length(), 0);
        }

        spanTxt.append(item.getTitle());

        tv.setMovementMethod(LinkMovementMethod.getInstance());
        // SPANNABLE keeps the color span when the text is set on the view.
        tv.setText(spanTxt, TextView.BufferType.SPANNABLE);
    }

    @Override
    protected boolean isNetworkStatusBarNeeded() {
        // Overrides the BaseActivity hook and always returns false for this page.
        return false;
    }

    /**
     * Fills the contact fields from the passed UserInfo; any null value leaves its input
     * unchanged. The username and password are not taken from here.
     */
    private void showUserInfo(UserInfo userInfo) {

        String phoneNumber = userInfo.getPhoneNumber();
        if (phoneNumber != null) {
            phoneNumberInput.setText(phoneNumber);
        }

        String extraPhoneNumber1 = userInfo.getExtraPhoneNumber1();
        if (extraPhoneNumber1 != null) {
            extraPhoneNumber1Input.setText(extraPhoneNumber1);
        }

        String extraPhoneNumber2 = userInfo.getExtraPhoneNumber2();
        if (extraPhoneNumber2 != null) {
            extraPhoneNumber2Input.setText(extraPhoneNumber2);
        }

        String extraPhoneNumber3 = userInfo.getExtraPhoneNumber3();
        if (extraPhoneNumber3 != null) {
            extraPhoneNumber3Input.setText(extraPhoneNumber3);
        }

        String extraPhoneNumber4 = userInfo.getExtraPhoneNumber4();
        if (extraPhoneNumber4 != null) {
            extraPhoneNumber4Input.setText(extraPhoneNumber4);
        }

        String address = userInfo.getAddress();
        if (address != null) {
            addressInput.setText(address);
        }

        String email = userInfo.getEmail();
        if (email != null) {
            emailInput.setText(email);
        }
    }

    /**
     * Sends the edited UserInfo on a background thread and reports the result on the UI thread.
     */
    private class ChangeUserInfoTask extends AsyncTask<UserInfo, Void, AsyncTaskResult> {
        /**
         * The activity that started the task, kept so onPostExecute can show a toast.
         */
        private final Context context;

        public ChangeUserInfoTask(Context context) {
            this.context = context;
        }

        @Override
        protected AsyncTaskResult doInBackground(UserInfo... params) {
            // Only the first parameter is used; an empty or null array yields the -1 parameter
            // result.
            if (params != null && params.length != 0) {
                try {
                    // The server's error code is turned into text by Result.errcodeDetail; the
                    // task returns code 0 whenever this call returns, and the outcome is carried
                    // in the detail text.
                    final int errcode = AccountMananger.changeUserInfo(params[0]);
                    final String detail = AccountMananger.Result.errcodeDetail(errcode);

                    return new AsyncTaskResult(0, detail);
                } catch (IOException e) {
                    // Only IOException is caught here and turned into a -1 result with a
                    // network-timeout message; any other exception is not caught by this block.
                    return new AsyncTaskResult(-1, "失败，网络超时");
                }
            }

            return new AsyncTaskResult(-1, "参数错误");
        }

        @Override
        protected void onPostExecute(AsyncTaskResult asyncTaskResult) {
            // Runs on the UI thread, so it can show the toast directly; the message is a fixed
            // prefix followed by the detail text.
            ToastHelper.show(context, "修改用户信息" + asyncTaskResult.detail);
        }
    }
}
