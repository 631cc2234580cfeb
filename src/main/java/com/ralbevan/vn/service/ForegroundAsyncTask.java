/*
 * Subclasses supply runInBackground and onResult. The dialog opened in onPreExecute is closed
 * whether the run finishes or is cancelled. The failed flag, set on the worker thread, is read in
 * onPostExecute on the UI thread to decide whether onResult runs.
 */
package com.ralbevan.vn.service;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.ralbevan.vn.R;

/**
 * Runs runInBackground on a worker thread and hands its result to onResult on the UI thread,
 * optionally behind a progress dialog. When runInBackground throws, the exception is printed and
 * onResult is not called, so callers never see a null result from a failure.
 */
public abstract class ForegroundAsyncTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    private Context context;
    private boolean showProgress;
    private boolean cancelable;
    private String message;
    private ProgressDialog progressDialog;
    private boolean failed;

    public ForegroundAsyncTask(boolean showProgress, Context context) {
        // Uses the default loading text and a dialog that the user can't cancel.
        this(context, showProgress, false, null);
    }

    public ForegroundAsyncTask(Context context, boolean showProgress, boolean cancelable, String message) {
        this.context = context;
        this.showProgress = showProgress;
        this.cancelable = cancelable;
        this.message = message;
    }

    protected abstract Result runInBackground(Params... params) throws Exception;

    protected abstract void onResult(Result result);

    @Override
    protected void onPreExecute() {
        if (showProgress) {
            progressDialog = new ProgressDialog(context);
            // A null message falls back to the R.string.txt_loading text.
            progressDialog.setMessage(message != null ? message : context.getString(R.string.txt_loading));
            progressDialog.setCancelable(cancelable);
            progressDialog.show();
        }
    }

    @Override
    protected final Result doInBackground(Params... params) {
        try {
            return runInBackground(params);
        } catch (Exception e) {
            e.printStackTrace();
            failed = true;
            // null is returned only to satisfy the type; onPostExecute ignores it because failed
            // is true.
            return null;
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        dismissProgress();
        if (!failed) {
            onResult(result);
        }
    }

    @Override
    protected void onCancelled() {
        // On cancel, AsyncTask calls this instead of onPostExecute, so onResult is not called and
        // only the dialog is closed.
        dismissProgress();
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            // dismiss can throw if the dialog's window is no longer attached, so the error is
            // printed rather than ending the app.
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
