/*
 * Wraps every subclass layout in a RelativeLayout with a top connection status bar and a centred
 * spinner, and drives both from the shared ConnectionState while the activity is resumed. During
 * the same resumed window, the activity's Messenger is registered with LcMsgManager and
 * RmMsgManager, so their Messages reach onMessageReceived through the handler and may show a hint
 * toast. A local broadcast receiver is live from onCreate to onDestroy; it finishes the activity
 * on logout and toasts connection hints while the activity is started. Subclasses must call
 * setContentView for the bar and spinner to exist; until then their updates are skipped by null
 * checks.
 */
package cc.ralnero.smarthome;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.ralnero.smarthome.communication.ConnectionState;
import cc.ralnero.smarthome.protocol.withserver.LoginInfo;
import cc.ralnero.smarthome.service.LcMsgManager;
import cc.ralnero.smarthome.service.RmMsgManager;
import cc.ralnero.smarthome.tool.Constants;
import cc.ralnero.smarthome.tool.IntentHelper;
import cc.ralnero.smarthome.tool.ToastHelper;

import java.util.Observable;
import java.util.Observer;

abstract class BaseActivity extends ActionBarActivity {
    private NetworkStateObserver networkStateObserver;

    private NetworkStatusBar networkStatusBar;

    /**
     * Set to true in onStart and false in onStop, so connection hints are toasted only while the
     * activity is visible.
     */
    private boolean isForeground = false;

    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver broadcastReceiver;
    private IntentFilter intentFilter;

    /**
     * Both are built in onCreate; the messenger wraps this handler and is handed to the two
     * message managers in onResume.
     */
    protected Handler handler;
    protected Messenger messenger;

    /**
     * Called for every broadcast that matches getIntentFilter, before the base handling, so a
     * subclass still sees a logout broadcast just before the activity finishes.
     */
    protected void onBroadcastReceived(Context context, Intent intent) {
        //Sub-classes will implement this.
    }

    /**
     * Invoked directly from the ConnectionState observer each time a connected state arrives, so
     * it runs on whichever thread notifies the observers, not necessarily the UI thread.
     */
    protected void onMsgServiceReady() {
        //Sub-classes will implement this.
    }


    private class ConnectionStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The subclass hook runs first for every matched action, including ones the base class
            // ignores.
            onBroadcastReceived(context, intent);

            String action = intent.getAction();
            if ("cc.ralnero.smarthome.action.ACTION_LOGOUT".equals(action)) {
                BaseActivity.this.finish();
            } else if ("cc.ralnero.smarthome.action.ACTION_CONNECTION_STATE_HINT".equals(action)) {
                String hint = intent.getStringExtra("cc.ralnero.smarthome.EXTRA_CONNECTION_STATE_HINT");

                // A hint is toasted only when the extra is present and the activity is between
                // onStart and onStop.
                if (hint != null && isForeground) {
                    ToastHelper.show(BaseActivity.this, hint);
                }
            }
        }
    }

    /**
     * Wraps the inflated status bar view; setContentView creates it only when
     * isNetworkStatusBarNeeded returns true.
     */
    private class NetworkStatusBar {
        private View networkStatusBar;
        private TextView hintTextView;
        private Button retryBtn;

        NetworkStatusBar(View networkStatusBar) {
            this.networkStatusBar = networkStatusBar;
            hintTextView = (TextView) networkStatusBar.findViewById(R.id.ntHint);
            retryBtn = (Button) networkStatusBar.findViewById(R.id.ntRetry);

            init();
        }

        private void init() {
            // The constructor leaves the bar visible; setContentView hides it straight after, and
            // it reappears only on an error state.
            networkStatusBar.setVisibility(View.VISIBLE);

            retryBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retry restarts whichever service matches the login mode. In local mode it
                    // needs WiFi, and in remote mode it needs to be online. Without those it shows
                    // a toast. A null login info in remote mode, or any other mode, makes the
                    // click do nothing.
                    if (AppContext.getInstace().getLoginMode() == AppContext.LoginMode.LOCAL) {
                        if (AppContext.getInstace().isWifiConnected()) {
                            IntentHelper.startLocalService();
                        } else {
                            ToastHelper.show(BaseActivity.this, "请检查WiFi是否已正确连接");
                        }
                    } else if (AppContext.getInstace().getLoginMode() == AppContext.LoginMode.REMOTE) {
                        LoginInfo loginInfo = AppContext.getInstace().getCurrentLoginInfo();
                        if (loginInfo != null) {
                            if (AppContext.getInstace().isOnline()) {
                                IntentHelper.startRemoteService(loginInfo);
                            } else {
                                ToastHelper.show(BaseActivity.this, "请检查2G/3G/4G/WiFi是否已正确连接");
                            }
                        }
                    }
                }
            });
        }

        void hide() {
            // Posted through runOnUiThread because these calls can come from the ConnectionState
            // observer on a non-UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    networkStatusBar.setVisibility(View.GONE);
                }
            });
        }

        void show(final String hint) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hintTextView.setText(hint);
                    networkStatusBar.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // Builds a full-screen root holding the subclass layout, the optional status bar and the
        // spinner, then hands that root to the real setContentView.
        RelativeLayout screenRootView = new RelativeLayout(this);
        screenRootView.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View networkStatusBarView = inflater.inflate(R.layout.network_statusbar, null);

        // The screen view is added first, so the status bar and spinner added later are drawn on
        // top of it.
        View screenView = inflater.inflate(layoutResID, null);
        screenRootView.addView(screenView,
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        );

        if (isNetworkStatusBarNeeded()) {
            networkStatusBar = new NetworkStatusBar(networkStatusBarView);
            networkStatusBar.hide();

            RelativeLayout.LayoutParams networkStatusBarViewParmas
                    = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The bar overlays the top edge of the screen view rather than pushing it down.
            networkStatusBarViewParmas.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            screenRootView.addView(networkStatusBarView, networkStatusBarViewParmas);
        }

        RelativeLayout.LayoutParams progressBarParmas
                = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressBarParmas.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The spinner exists only after this call, so earlier visibility changes fall through the
        // null check in setProgressBarVisibility.
        progressBar = new ProgressBar(this);
        progressBar.setVisibility(View.GONE);

        screenRootView.addView(progressBar, progressBarParmas);

        super.setContentView(screenRootView);
    }

    /**
     * The null check covers subclasses that turn the bar off and state changes that arrive before
     * setContentView.
     */
    private void showNetworkStatusBar(final String hint) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (networkStatusBar != null) {
                    networkStatusBar.show(hint);
                }
            }
        });
    }

    private void hideNetworkStatusBar() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (networkStatusBar != null) {
                    networkStatusBar.hide();
                }
            }
        });
    }
    private ProgressBar progressBar;
    private void setProgressBarVisibility(final int visibility) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressBar != null) {
                    progressBar.setVisibility(visibility);
                }
            }
        });
    }

    /**
     * Maps each ConnectionState change to the status bar, the spinner and the onMsgServiceReady
     * hook.
     */
    private class NetworkStateObserver implements Observer {
        @Override
        public void update(Observable observable, Object data) {
            if (observable instanceof ConnectionState) {
                ConnectionState.State state = (ConnectionState.State) data;

                // LOCAL_CONNECTED and REMOTE_CONNECTED hide the bar and fire onMsgServiceReady.
                // UNKNOWN, STARTING and END_BY_USER leave the bar as it is. Every other state
                // shows the bar with its error code.
                if (state != ConnectionState.State.LOCAL_CONNECTED
                        && state != ConnectionState.State.REMOTE_CONNECTED) {
                    if (state != ConnectionState.State.UNKNOWN
                            && state != ConnectionState.State.STARTING
                            && state != ConnectionState.State.END_BY_USER) {
                        // The code is printed in lower-case hex; for example, 26 becomes "1a" and
                        // the hint ends in "(0x1a)".
                        String errCode = Integer.toHexString(state.getErrorCodeInHex());
                        showNetworkStatusBar("网络连接异常(0x" + errCode + ")");
                    }
                } else {
                    hideNetworkStatusBar();
                    onMsgServiceReady();
                }

                // The spinner shows only while the state is STARTING, and every other state hides
                // it.
                if (state == ConnectionState.State.STARTING) {
                    setProgressBarVisibility(View.VISIBLE);
                } else {
                    setProgressBarVisibility(View.GONE);
                }
            }
        }
    }

    private void initNetworkStateObserver() {
        networkStateObserver = new NetworkStateObserver();
    }

    /**
     * Subclasses may override this to receive more actions in onBroadcastReceived. If an override
     * leaves out the logout and hint actions, the base finish and toast behaviour stops.
     */
    protected IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter("cc.ralnero.smarthome.action.ACTION_LOGOUT");
        intentFilter.addAction("cc.ralnero.smarthome.action.ACTION_MSG_SERVICE_READY");
        intentFilter.addAction("cc.ralnero.smarthome.action.ACTION_LOGOUT");
        intentFilter.addAction("cc.ralnero.smarthome.action.ACTION_CONNECTION_STATE_HINT");

        return intentFilter;
    }

    private void initReceiver() {
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastReceiver = new ConnectionStateReceiver();
        intentFilter = getIntentFilter();
    }

    /**
     * The messenger is created here, before onResume registers it. The receiver is registered here
     * and removed in onDestroy, so a stopped activity still finishes on logout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initActionBar();
        initMessenger();
        initNetworkStateObserver();
        initReceiver();
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    protected void initActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
    }

    /**
     * The observer and messenger are attached only while resumed, so a paused activity gets no
     * state changes or manager messages; onPause undoes each registration.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ConnectionState.getInstance().addObserver(networkStateObserver);

        LcMsgManager.getInstance().registListener(messenger);
        RmMsgManager.getInstance().registListener(messenger);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ConnectionState.getInstance().deleteObserver(networkStateObserver);

        LcMsgManager.getInstance().unregistListener(messenger);
        RmMsgManager.getInstance().unregistListener(messenger);
    }

    @Override
    protected void onStart() {
        super.onStart();
        isForeground = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isForeground = false;
    }

    protected void onMessageReceived(Message msg) {
    }

    /**
     * The handler is built in onCreate with no explicit Looper, so this runs on the main thread.
     * Returning true means the Handler's own handleMessage is never called.
     */
    private class ResultCallback implements Handler.Callback {
        public boolean handleMessage(Message msg) {
            onMessageReceived(msg);

            // message carrying a hint to show as a toast
            if (msg.what == Constants.MSG_WHAT_PROTOCOL_MESSAGE_RESULT) {
                Bundle bundle = msg.getData();
                if (bundle != null) {
                    String hint = bundle.getString("cc.ralnero.smarthome.EXTRA_HINT");
                    if (hint != null) {
                        ToastHelper.show(BaseActivity.this, hint);
                    }
                }
            }
            return true;
        }
    }

    private void initMessenger() {
        handler = new Handler(new ResultCallback());
        messenger = new Messenger(handler);
    }

    /**
     * Subclasses return false to omit the bar. networkStatusBar then stays null, and show or hide
     * requests do nothing.
     */
    protected boolean isNetworkStatusBarNeeded() {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow, enabled in initActionBar, simply closes this activity.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        } else {
            return false;
        }
    }

    protected void setActionBarTitile() {

    }

}
