/*
 * Loads the profile list in a background progress task through DataRest, then resolves a choice:
 * no profiles shows a message, one is chosen automatically, several open a picker dialog. The
 * chosen profile reaches the caller through SelectListener.
 */
package sk.norbenex.collector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.List;

import sk.norbenex.collector.data.DataSettings;

public class ProfileSelector {

	private Activity activity;
	private DataSettings dataSettings;
	private SelectListener listener;
	
	public interface SelectListener {
		void onSelected(String profile);
	}
	
	
	/**
	 * Stores the arguments in fields first, because the background task and the dialog click
	 * handler read them later.
	 */
	public void selectAsync(Activity a, DataSettings initParams, SelectListener l) {
		activity = a;
		dataSettings = initParams;
		listener = l;
		
		selectProfile();
	}
	
	private void selectProfile() {

		new ProgressAsyncTask(activity, "Načítanie profilov") {

			List<String> profiles;
			
			@Override
			protected void work() throws Exception {
		    	DataRest dr = new DataRest();
		    	profiles = dr.readProfiles(dataSettings, this);
			}

			@Override
			protected void onSuccess() {
				selectProfile(profiles);
			}
			
		}.execute();
	}
		
	private void selectProfile(final List<String> profiles) {
		// With an empty list, only a message is shown and the listener is never called.
		if (profiles.isEmpty()) {
    		Utils.showAsyncMsg(activity, "Neexistuje žiaden profil"); 
		} else if (profiles.size() == 1) {
    		Utils.showAsyncMsg(activity, "Existuje len profil " + profiles.get(0)); 
			listener.onSelected(profiles.get(0));
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle("Výber profilu");
			// Rows are in list order, so which, the clicked row index, picks the matching profile.
			builder.setItems(profiles.toArray(new CharSequence[ profiles.size() ]), new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			    	dialog.dismiss();
			    	listener.onSelected(profiles.get(which));
			    }
			});
			builder.create().show();		
	    }
	}
}
