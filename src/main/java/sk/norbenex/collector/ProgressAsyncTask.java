/*
 * Runs work() on a background thread behind a modal horizontal progress dialog that keeps the
 * screen on, then calls onSuccess or onError on the UI thread, and onFinish after either. From
 * work(), setPhases splits 0–100 into equal phases, nextPhase starts each phase, and positions add
 * the share within the current phase: 4 phases, phase 1, position 50 of 200 gives 25 + 6 = 31
 * percent. Only a changed percentage is published.
 */
package sk.norbenex.collector;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.WindowManager;

abstract public class ProgressAsyncTask extends AsyncTask<Void, Integer, Void>
{
	private Activity activity;
	private ProgressDialog progress;
	private String title;
	private Throwable workError;

	// progress
	private int phase;
	private float factor;
	private float maxPosition;
	private float lastPosition;
	private int lastPercent;

	public ProgressAsyncTask(Activity activity, String title)
	{
		this.activity = activity;
		this.title = title;
	}

	protected abstract void work() throws Exception;

	protected abstract void onSuccess() throws Exception;

	protected void onError(Throwable e)
	{
		Utils.showAsyncException(activity, e);
	}

	protected void onFinish()
	{
	}

	public Activity getActivity()
	{
		return activity;
	}

	public void setPhases(int countPhases)
	{
		// Starts at -1 so the first nextPhase call makes phase 0. Without setPhases, factor stays
		// 0 and every percentage is 0.
		phase = -1;
		factor = 100.0f / countPhases;
	}

	public void nextPhase()
	{
		phase++;
		setPosition(0);
	}

	public void setMaxPosition(float maxPosition)
	{
		this.maxPosition = maxPosition;
	}

	public void nextPosition()
	{
		setPosition(lastPosition + 1);
	}

	public void setPosition(float position)
	{
		lastPosition = position;
		int percent = (int) (phase * factor);
		if (maxPosition > 0)
		{
			// Truncated to int, so 6.25 counts as 6.
			int ext = (int) (lastPosition / maxPosition * factor);
			percent += ext;
		}
		// Skips repeated values, so a loop calling nextPosition many times publishes at most one
		// update per percent.
		if (percent != lastPercent)
		{
			lastPercent = percent;
			publishProgress(percent);
		}
	}

	@Override
	protected void onPreExecute()
	{
		workError = null;
		progress = new ProgressDialog(activity);
		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progress.setTitle(title);
		progress.setCancelable(false);
		progress.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		progress.setMax(100);
		progress.show();
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		try
		{
			work();
		}
		catch (Throwable e)
		{
			workError = e;
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... values)
	{
		progress.setProgress(values[values.length - 1]);
	}

	/**
	 * The dialog is dismissed first. A failure in onSuccess also goes to onError. If onError
	 * itself throws, onFinish still runs before the error is rethrown, so onFinish runs exactly
	 * once on every path.
	 */
	@Override
	protected void onPostExecute(Void result)
	{
		try
		{
			progress.dismiss();
			if (workError != null)
			{
				onError(workError);
			}
			else
			{
				onSuccess();
			}
		}
		catch (Throwable e)
		{
			try
			{
				workError = e;
				onError(workError);
			}
			catch (Throwable e1)
			{
				onFinish();
				throw e1;
			}
		}
		onFinish();
	}
}
