/*
 * Sends a password recovery request for an email address. recover checks the address and starts
 * RecoverPasswordTask. The task calls AccountMananger.recoverPassword in the background and shows
 * the text for the returned code as a toast.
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
import cc.ralnero.smarthome.task.AsyncTaskResult;
import cc.ralnero.smarthome.tool.ToastHelper;
import cc.ralnero.smarthome.tool.UserInputChecker;

import java.io.IOException;

public class PasswordRecoveryPage extends BaseActivity
{

	private EditText emailInput;
	private Button confirmBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setActionBarTitle();
		setContentView(R.layout.password_recovery_page);
		initViews();
	}

	private void setActionBarTitle()
	{
		getSupportActionBar().setTitle("找回密码");
	}

	private void recover()
	{
		// Unlike the other account pages, the address is not trimmed before it is checked.
		String email = emailInput.getText().toString();
		if (UserInputChecker.isValidEmail(this, email))
			new RecoverPasswordTask(PasswordRecoveryPage.this).execute(email);
	}

	void initViews()
	{
		emailInput = (EditText) findViewById(R.id.emailInput);
		confirmBtn = (Button) findViewById(R.id.confirm);
		confirmBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				recover();
			}
		});
		emailInput.setImeOptions(EditorInfo.IME_ACTION_SEND);
		// Any editor action on the email field, not only send, clicks confirm.
		emailInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event)
			{
				confirmBtn.performClick();
				return true;
			}
		});
	}

	@Override
	protected boolean isNetworkStatusBarNeeded()
	{
		return false;
	}

	private class RecoverPasswordTask extends
			AsyncTask<String, Void, AsyncTaskResult>
	{

		private final Context context;

		public RecoverPasswordTask(Context context)
		{
			this.context = context;
		}

		@Override
		protected AsyncTaskResult doInBackground(String... email)
		{
			// A server error code still gives code 0 with its detail text. Code -1 comes only from
			// missing input or an IOException.
			AsyncTaskResult ret = null;
			if (email == null || email.length == 0)
				ret = new AsyncTaskResult(-1, "参数错误");
			else
			{
				try
				{
					String emailAddress = email[0];
					int errcode = AccountMananger.recoverPassword(emailAddress);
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
			// The detail is prefixed with the action's title and shown as a toast.
			String res = "找回密码" + result.detail;
			ToastHelper.show(context, res);
		}

	}

}
