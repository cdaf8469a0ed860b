/*
 * Asks the user once to accept usage terms and remembers acceptance by creating a marker file in
 * private app storage. checkAgreed tests for that file. openAgreedDialog either reports prior
 * consent straight away or shows the dialog and keeps the callback for the button and key
 * handlers. Confirm creates the file and reports true. Cancel or Back reports false, or closes the
 * app when no callback is set.
 */
package com.ixratix.dstorm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;

import java.io.File;
import java.io.FileOutputStream;

public class AgreedUseInfo {
	private static final String AGREED_FILE = "agreed_use.dat";
	private Activity mAct = null;

	public interface AgreedCallback {
		public void callbackAgreed(boolean agree);
	}
	/**
	 * Replaced by each openAgreedDialog call that shows the dialog, or by setAgreedCallback; null
	 * makes refusal exit the app.
	 */
	private AgreedCallback mAgreedCallback = null;
	/**
	 * Held so the Back handler can dismiss the dialog that owns it.
	 */
	private AlertDialog mDlgAgree = null;


    public AgreedUseInfo(Activity act) {
    	mAct = act;
    }

    /**
     * A false result means no dialog appeared and ac already received true; true means the answer
     * arrives later through the callback.
     */
    public boolean openAgreedDialog(AgreedCallback ac) {
    	if (AgreedUseInfo.checkAgreed(mAct)) {
    		if (ac != null)
    			ac.callbackAgreed(true);
    		return false;
    	}
    	else {
    		mAgreedCallback = ac;
    		
    		AlertDialog.Builder dlgBld = new AlertDialog.Builder(mAct);
    		dlgBld.setIcon(android.R.drawable.ic_dialog_alert);
    		dlgBld.setTitle(R.string.agree_title);
    		LayoutInflater layinfAgree = LayoutInflater.from(mAct);
    		dlgBld.setView(layinfAgree.inflate(R.layout.agreed_use, null));
    		dlgBld.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
    			@Override
				public void onClick(DialogInterface dialog, int which) {
					setAgreed();
				}
    		});
    		dlgBld.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					setNotAgreed();
				}
    		});
    		// Back acts like cancel; Search and Menu are consumed so they have no effect while the
    		// dialog is open.
    		dlgBld.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dlg, int keyCode, KeyEvent event) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_SEARCH:
					case KeyEvent.KEYCODE_MENU:
						return true;
					case KeyEvent.KEYCODE_BACK:
						if (mDlgAgree != null)
							mDlgAgree.dismiss();
						setNotAgreed();
						return true;
					}
					return false;
				}
    			
    		});
    		
    	    mDlgAgree = dlgBld.create();
    	    mDlgAgree.show();
    		return true;
    	}
    }

    public static boolean openAgreedDialog(Activity act, AgreedCallback ac) {
    	AgreedUseInfo agree = new AgreedUseInfo(act);
    	return agree.openAgreedDialog(ac);
    }
    
    public void setAgreedCallback(AgreedCallback ac) {
    	mAgreedCallback = ac;
    }
    
	private void setAgreed() {
		File file = mAct.getFileStreamPath(AGREED_FILE);
		// Writing and the true callback happen only if the marker is absent; if it already exists,
		// nothing is reported.
		if (file == null || file.isFile() == false) {
			FileOutputStream fos = null;
			try {
				fos = mAct.openFileOutput(AGREED_FILE, Context.MODE_PRIVATE);
				// Contents are irrelevant; only the file's existence marks consent.
				fos.write(1);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			finally {
				if (fos != null) {
					try {
						fos.close();
					}
					catch(Exception e) {
					}
				}
			}
			if (mAgreedCallback != null)
				mAgreedCallback.callbackAgreed(true);
		}
	}
	
	private void setNotAgreed() {
		if (mAgreedCallback != null)
			mAgreedCallback.callbackAgreed(false);
		else {
			// No listener means refusal cannot be reported, so the activity and the process are
			// ended.
			mAct.finish();
			System.exit(0);
		}
	}

	public static boolean checkAgreed(Activity act) {
		// Looks in the app's private files directory, where openFileOutput created the marker.
		File file = act.getFileStreamPath(AGREED_FILE);
		if (file != null && file.isFile() == true)
			return true;
		else
			return false;
	}
}
