/*
 * Runs the subclass's work() on a background thread behind a modal horizontal ProgressDialog that
 * shows 0–100 percent. work() reports progress through setPhases, nextPhase, setMaxPosition and
 * setPosition or nextPosition, and these turn phase plus position into one percentage. Back on the
 * UI thread, onPostExecute closes the dialog, then calls onError with whatever work() threw or
 * else onSuccess, and calls onFinish in every case.
 */
package sk.norbenex.collector;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.WindowManager;

public abstract class AsyncTaskProgress  extends AsyncTask<Void,Integer,Void>  {

private Activity activity;
private String title;
private Throwable workError;
    
private ProgressDialog progress;
    
private int phase,lastPercent;
private float factor,lastPosition,maxPosition;
    
protected abstract void work () throws Exception;


    protected void onError (Throwable err){
        Utils.showAsyncException(activity, err);
    }//onError
    
protected void onSuccess () throws Exception {}
    
protected void onFinish () {}
    
//------------------------------------------------------------------------------
public AsyncTaskProgress (Activity activity,String title) {
    this.activity=activity;
    this.title=title;
}//AsyncTaskProgress

public Activity getActivity(){
    return activity;
}//getActivity

//------------------------------------------------------------------------------
public void setPhases (int numPhases){
    phase=-1;
    // Each phase takes an equal share of 100; for example, 4 phases give a factor of 25.
    factor=100f / numPhases;
}//setPhases

public void nextPhase (){
    phase++;
    setPosition(0);
}//nextPhase

public void setMaxPosition (float val){
    maxPosition=val;
}//setMaxPosition

public void nextPosition (){
    setPosition(lastPosition+1);
}//nextPosition

public void setPosition (float val){
    lastPosition=val;
    // Completed phases give the base and the position adds a fraction of one phase's share; with
    // factor 25, phase 1, maxPosition 200 and val 50 the result is 25 + (int)(0.25*25) = 25 + 6 =
    // 31.
    int percent=(int)(phase*factor);
    if (maxPosition>0)
        percent+=(int)(val/maxPosition*factor);
    // Only a changed whole percent is published, which keeps the number of UI updates small.
    if (percent!=lastPercent) {
       lastPercent=percent;
       publishProgress(percent);
    }//if
}//setPosition



@Override
protected void onPreExecute() {
    workError=null;
    progress=new ProgressDialog(activity);
    progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    progress.setMessage(title);
    progress.setCancelable(false);
    progress.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    progress.setMax(100);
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
protected void onProgressUpdate (Integer... progs) {
    // Several published values may arrive together, and only the newest matters.
    int v=progs[progs.length-1];
    progress.setProgress(v);
}//onProgressUpdate

@Override
protected void onPostExecute(Void result) {
    // An exception from dismiss or onSuccess is also routed to onError, and onFinish still runs.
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

}//AsyncTaskProgress
