/*
 * Runs as an AsyncTask that turns the Wi-Fi radio on and joins the network AppContext treats as
 * the specific one, polling every 200 ms within one shared time budget. doInBackground takes that
 * budget in milliseconds and shows a progress dialog through publishProgress. It collapses the
 * internal results into three post codes. onPostExecute and onCancelled both dismiss the dialog.
 */
package cc.ralnero.smarthome.wifi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import cc.ralnero.smarthome.AppContext;

public class WifiConnector extends AsyncTask<Integer, Integer, Integer> {

    private static final int PGS_TRYING_TO_CONNECT_AP = 1;

    private static final int RESULT_TIME_OUT_ENABLE_WIFI = 1;
    private static final int RESULT_TIME_OUT_CONN_TO_WIFI = 2;
    private static final int RESULT_SUCCESS = 3;
    private static final int RESULT_CANCEL_BY_USER = 4;
    private static final int RESULT_FAILED = 5;

    private static final int POST_TIME_OUT = 0x11;
    private static final int POST_SUCCESS = 0x13;
    private static final int POST_CANCEL_BY_USER = 0x14;

    private ProgressDialog pgsDlg;

    public WifiConnector(Activity act) {
        pgsDlg = new ProgressDialog(act);
    }

    /**
     * timeCnt is not reset between the two phases, so timeout bounds their sum. With timeout 1000
     * and Wi-Fi reported on after 600 ms, joining gets 400 ms, which is two polls. Both loops
     * check isCancelled() before each sleep, and an interrupted sleep returns RESULT_FAILED.
     */
    private int doConnection(int timeout) {
        int timeCnt = 0;
        AppContext ctx = AppContext.getInstace();

        if (!ctx.isWifiEnabled()) {
            ctx.setWifiEnabled();
            while (true) {
                if(isCancelled())
                    return RESULT_CANCEL_BY_USER;
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return RESULT_FAILED;
                }
                timeCnt += 200;
                if (timeCnt >= timeout || ctx.isWifiEnabled())
                    break;
            }
            if (timeCnt >= timeout)
                return RESULT_TIME_OUT_ENABLE_WIFI;
        }

        if (!ctx.isSpecWifiConnected()) {
            ctx.connectToSpecWifi();
            while (true) {
                if(isCancelled())
                    return RESULT_CANCEL_BY_USER;
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return RESULT_FAILED;
                }
                timeCnt += 200;
                if (timeCnt >= timeout || ctx.isSpecWifiConnected())
                    break;
            }
            return (timeCnt >= timeout) ? RESULT_TIME_OUT_CONN_TO_WIFI : RESULT_SUCCESS;
        }

        return RESULT_SUCCESS;
    }

    @Override
    protected Integer doInBackground(Integer... integers) {
        // The first execute() argument is required and is the total time budget in milliseconds.
        int timeout = integers[0];
        int result = 0;
        publishProgress(PGS_TRYING_TO_CONNECT_AP);
        result = doConnection(timeout);
        // Both timeouts and RESULT_FAILED become POST_TIME_OUT. Only success and user cancel keep
        // distinct codes.
        return result == RESULT_SUCCESS ? POST_SUCCESS :
                (result == RESULT_CANCEL_BY_USER ? POST_CANCEL_BY_USER : POST_TIME_OUT);
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);

        pgsDlg.dismiss();

        switch (result) {
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // After cancel(), AsyncTask calls onCancelled instead of onPostExecute, so the dialog must
        // be dismissed here as well.
        pgsDlg.dismiss();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate();

        switch (values[0]) {
            case PGS_TRYING_TO_CONNECT_AP:
                pgsDlg.show();
                pgsDlg.setMessage("连接指定AP中，请稍后...");
                break;
            default:
                break;
        }
    }
}
