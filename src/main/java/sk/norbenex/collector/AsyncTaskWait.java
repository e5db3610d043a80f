/*
 * Runs the subclass's work() on a background thread while a modal, indeterminate progress dialog
 * keeps the user waiting and the screen on. When the work ends, onPostExecute on the UI thread
 * closes the dialog, then calls onError with any Throwable from work() or else onSuccess, and
 * calls onFinish in every case.
 */
package sk.norbenex.collector;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.WindowManager;

public abstract class AsyncTaskWait  extends AsyncTask<Void,Integer,Void>  {

private Activity activity;
private String title;
private Throwable workError;
    
private ProgressDialog progress;
    
protected abstract void work () throws Exception;


    protected void onError (Throwable err){
        Utils.showAsyncException(activity, err);
    }//onError
    
protected void onSuccess () throws Exception {}
    
protected void onFinish () {}
    
//------------------------------------------------------------------------------
public AsyncTaskWait (Activity activity,String title) {
    this.activity=activity;
    this.title=title;
}//AsyncTaskWait

public Activity getActivity(){
    return activity;
}//getActivity

@Override
protected void onPreExecute() {
    workError=null;
    progress=new ProgressDialog(activity);
    progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    progress.setMessage(title);
    progress.setCancelable(false);
    progress.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // No percentage is tracked here, so the bar is indeterminate and no progress is ever
    // published.
    progress.setIndeterminate(true);
    progress.show();
}//onPreExecute

@Override
protected Void doInBackground(Void... args) {
    try {
        work(); 
    } catch (Throwable e) {
        workError=e;
    } 
    return null;
}//doInBackground


@Override
protected void onPostExecute(Void result) {
    // An exception from dismiss or onSuccess also reaches onError, and onFinish runs in the
    // finally block.
    try {
        progress.dismiss(); 
        if (workError!=null)
            onError (workError);
        else onSuccess(); 
    } catch (Throwable e) {
        workError=e;
        onError(e);
    } finally {
        onFinish();
    }//try
}//onPostExecute

}//AsyncTaskWait
