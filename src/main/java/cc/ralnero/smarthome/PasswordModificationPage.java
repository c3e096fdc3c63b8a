/*
 * Lets a user change the account password. The confirm button runs checkUserInputs, which stores
 * the checked values in fields. It then starts ChangePasswordTask with those values. The task
 * calls AccountMananger.changePassword off the UI thread, turns the returned code into text, and
 * shows it as a toast. In remote login mode the username is filled from the current login and
 * locked.
 */
package cc.ralnero.smarthome;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cc.ralnero.smarthome.account.AccountMananger;
import cc.ralnero.smarthome.account.ChangePasswordInfo;
import cc.ralnero.smarthome.protocol.withserver.LoginInfo;
import cc.ralnero.smarthome.task.AsyncTaskResult;
import cc.ralnero.smarthome.tool.ToastHelper;
import cc.ralnero.smarthome.tool.UserInputChecker;

import java.io.IOException;

public class PasswordModificationPage extends BaseActivity
{

	private EditText userNameInput;
	private EditText oldPasswordInput;
	private EditText newPasswordInput;
	private EditText repeatedNewPasswordInput;
	private Button confirmBtn;
	/**
	 * Set only by checkUserInputs as each check passes; the click handler reads these three fields
	 * only after it returns true.
	 */
	private String userName;
	private String oldPassword;
	private String newPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setActionBarTitle();
		setContentView(R.layout.password_modification_page);
		initViews();
	}

	private void debug()
	{
		userNameInput.setText("admin16");
		oldPasswordInput.setText("admin16");
		newPasswordInput.setText("admin16");
		repeatedNewPasswordInput.setText("admin16");
	}

	private void setActionBarTitle()
	{
		getSupportActionBar().setTitle("修改密码");
	}

	void initViews()
	{
		confirmBtn = (Button) findViewById(R.id.confirm);
		confirmBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The check must run first, because it fills the fields used to build the request.
				if (checkUserInputs())
				{
					ChangePasswordInfo info = new ChangePasswordInfo(userName,
							oldPassword, newPassword);
					new ChangePasswordTask(PasswordModificationPage.this)
							.execute(info);
				}
			}
		});
		userNameInput = ((EditText) findViewById(R.id.userNameInput));
		// In remote mode the username is locked to the logged-in account. In local mode, or with
		// no current login, it stays editable.
		if (AppContext.getInstace().getLoginMode() == AppContext.LoginMode.REMOTE)
		{
			LoginInfo currentLoginInfo = AppContext.getInstace()
					.getCurrentLoginInfo();
			if (currentLoginInfo != null)
			{
				String username = currentLoginInfo.getUsername();
				userNameInput.setText(username);
				userNameInput.setEnabled(false);
			}
		}
		oldPasswordInput = (EditText) findViewById(R.id.oldPasswordInput);
		newPasswordInput = (EditText) findViewById(R.id.newPasswordInput);
		repeatedNewPasswordInput = (EditText) findViewById(R.id.repeatedNewPasswordInput);
		repeatedNewPasswordInput.setImeOptions(EditorInfo.IME_ACTION_SEND);
		repeatedNewPasswordInput
				.setOnEditorActionListener(new TextView.OnEditorActionListener()
				{
					// Any editor action, not only send, clicks confirm; returning true consumes
					// it.
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event)
					{
						confirmBtn.performClick();
						return true;
					}
				});
	}

	/**
	 * @return true if passed check, false otherwise.
	 */
	private boolean checkUserInputs()
	{
		// Checks run in order: username, old password, then the new password and its repeat. The
		// first failure stops the rest, and fields for later steps keep any earlier values. The
		// method returns true only when all checks pass.
		boolean ret = false;
		String userName = userNameInput.getText().toString().trim();
		if (UserInputChecker.isValidUsername(this, userName))
		{
			this.userName = userName;
			String oldPassword = oldPasswordInput.getText().toString().trim();
			if (UserInputChecker.isValidPassword(this, oldPassword))
			{
				this.oldPassword = oldPassword;
				String newPassword = newPasswordInput.getText().toString()
						.trim();
				String repeatedNewPassword = repeatedNewPasswordInput.getText()
						.toString().trim();
				if (UserInputChecker.isValidPassword(this, newPassword)
						&& UserInputChecker.isIdenticalPasswords(this,
								newPassword, repeatedNewPassword))
				{
					this.newPassword = newPassword;
					ret = true;
				}
			}
		}
		return ret;
	}

	@Override
	protected boolean isNetworkStatusBarNeeded()
	{
		return false;
	}

	private class ChangePasswordTask extends
			AsyncTask<ChangePasswordInfo, Void, AsyncTaskResult>
	{

		private final Context context;

		public ChangePasswordTask(Context context)
		{
			this.context = context;
		}

		@Override
		protected AsyncTaskResult doInBackground(ChangePasswordInfo... params)
		{
			// Code 0 is returned whenever the server answered, even with an error code, because
			// the code only becomes detail text. Code -1 is returned only for missing parameters
			// or an IOException. onPostExecute shows only the detail.
			AsyncTaskResult ret = null;
			if (params == null || params.length == 0)
				ret = new AsyncTaskResult(-1, "参数错误");
			else
			{
				try
				{
					int errcode = AccountMananger.changePassword(params[0]);
					String res = AccountMananger.Result.errcodeDetail(errcode);
					ret = new AsyncTaskResult(0, res);
				}
				catch (IOException e)
				{
					ret = new AsyncTaskResult(-1, "失败，网络超时");
				}
			}
			return ret;
		}

		@Override
		protected void onPostExecute(AsyncTaskResult result)
		{
			// Every path in doInBackground assigns a result, so result is never null here. The
			// detail is prefixed with the action's title.
			String res = "修改密码" + result.detail;
			ToastHelper.show(context, res);
		}

	}

}
