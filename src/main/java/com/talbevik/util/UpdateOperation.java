/*
 * Checks for a newer app version and drives the update flow. Both entry points start an
 * UpdateVersionAsyncTask with the installed version code and this class's handler. The handler
 * dismisses the progress dialog, rejects replies that are not JSON, and for code 64 reads
 * Data.status from the reply. Status 0 reports that the app is current, but only on a manual
 * check. Status 2 shows an update dialog whose cancel button exits the process, and any other
 * nonzero status shows an optional dialog, throttled to once per day. Accepting either installs a
 * package that was already downloaded or queues a download through DownloadExcutor, with a
 * DownloadNotifier registered for the package URL.
 */
package com.talbevik.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.talbevik.R;
import com.talbevik.download.DownloadController;
import com.talbevik.download.DownloadExcutor;
import com.talbevik.download.DownloadNotifier;
import com.talbevik.download.DownloadSharedPreferences;
import com.talbevik.task.UpdateVersionAsyncTask;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateOperation {

	private Context mContext = null;
	/**
	 * Set from the update reply before the update dialog is built; the dialog's positive button
	 * and goUpdate read it later, at click time.
	 */
	private Apk apk = null;
	/**
	 * True only after checkUpdateNow runs with the usercheck preference set, and it decides
	 * whether the up-to-date dialog appears; checkUpdateNow never clears it, so an earlier value
	 * carries over when the preference is off.
	 */
	private boolean isManualUpdate = false;
	/**
	 * Set from the reply status before the dialog is shown (true only for status 2); when true,
	 * the dialog's cancel button shuts down downloads and kills the process.
	 */
	private boolean isUpdateNow = false;
	/**
	 * Most recently started check, kept so stopTask can cancel it.
	 */
	private UpdateVersionAsyncTask task = null;
	public UpdateOperation(Context ctx)
	{
		mContext = ctx;
	}

	public void checkUpdateOnceADay()
	{
		isManualUpdate = false;
		// Automatic path: no progress dialog, and isManualUpdate is cleared so an up-to-date reply
		// shows nothing.
		task = new UpdateVersionAsyncTask(mContext, handler, GSApplication.getInstance().getVersionCode(mContext));
		task.execute();
	}
	
	public void stopTask()
	{
		if(task != null)
		{
			// cancel(true) may interrupt the running background work; clearing the field turns a
			// second stopTask call into a no-op.
			task.cancel(true);
			task = null;
		}
	}
	
	public void checkUpdateNow()
	{
		if(DownloadSharedPreferences.getInstance(mContext).getBooleanValue("usercheck"))
		{
			isManualUpdate = true;
		}
		
		// The handler dismisses this dialog first, whatever code the task reports.
		ProgressDialogOperate.showProgressDialog(mContext);
		task = new UpdateVersionAsyncTask(mContext, handler, GSApplication.getInstance().getVersionCode(mContext));
		task.execute();
	}
	
	/**
	 * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
	 * constructs UpdateOperation; that thread must have a Looper, and replies are handled there.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			ProgressDialogOperate.dismissProgressDialog();
			try
			{
				// A null obj skips the JSON check and goes straight to the switch; a non-null obj
				// that is not valid JSON throws, and the catch below skips the switch entirely.
				if(msg.obj!=null)
				{
					System.out.println("update return content ="+msg.obj.toString());
					// parsed only to reject a response that is not JSON
					new JSONObject(msg.obj.toString());
				}
				switch (msg.what) {
				// Code 64 evaluates the reply, 155 only cancels the task, and any other code is
				// handled as "no update", which may show the up-to-date dialog.
				case 64:
					
					onVersionUpdateSuccess(msg);
					break;
				case 155:
					stopTask();
					break;
				default:
					showLatesversion();
					break;
				}
			}
			catch(JSONException e)
			{
				e.printStackTrace();	
			}
			
		}

	};
	
	private void onVersionUpdateSuccess(Message msg)
	{
		SharedPreferencesHelper sharedPreferencesHelper = SharedPreferencesHelper.getInstance(mContext);
		int result = 0;
		
		try
		{
			// Example: {"Data":{"status":2}} gives 2; a missing Data or status throws, result
			// stays 0, and the case is handled like "already latest".
			result = new JSONObject(msg.obj.toString()).getJSONObject("Data").getInt("status");
		} catch (JSONException e)
		{
			
			e.printStackTrace();
		}
		
		if(result== 0) 
		{
			showLatesversion();
		}
		
		if(result !=0 ) 
		{
			// Status 2 shows the dialog on every check; other nonzero statuses go through the
			// daily throttle below.
			isUpdateNow = (result == 2);
			if (!isUpdateNow){
				long time = sharedPreferencesHelper.getLongValue("versiontime");
        		// 86400000 ms is 24 hours: the optional dialog appears only if the stored time is
        		// 1 or more than a day has passed since it was stored. Example: stored at T and
        		// checked again at T+3600000 (one hour later), nothing is shown.
        		if (time == 1 || System.currentTimeMillis() - time  > 86400000){
        			showUpdateDiaolg(msg.obj.toString());
        		}
			}else{
				showUpdateDiaolg(msg.obj.toString());
			}
			
    		// Stored for every nonzero status, including when the dialog was skipped, so a check
    		// inside the window also restarts it.
    		sharedPreferencesHelper.putLongValue("versiontime", System.currentTimeMillis());
			
		}
		
	}
	
	private void showLatesversion()
	{
		// Automatic checks return here without any UI.
		if(isManualUpdate)
        {
			final CommonTipDialog mDialog = new CommonTipDialog(mContext);
			mDialog.setContainHeadVisi(View.GONE);
			mDialog.setOneContentViewVisi(View.VISIBLE);	
			// The text is the localized prefix followed by the installed version name.
			mDialog.setOneContentViewText(mContext.getString(R.string.Set_exit_latestversion)+GSApplication.getInstance().getVersionName(mContext));
			mDialog.setButtonNum(1);
			mDialog.setPositiveBtnListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mDialog.dismiss();										
				}
			});
			mDialog.show();
        }
	}
	
	private void startBackgroundDownload(String v)
	{
		apk = new Apk(v);
		String vcode = DownloadSharedPreferences.getInstance(mContext).getStringValue("downloadedversion");
		String downSize = DownloadSharedPreferences.getInstance(mContext).getStringValue("downloadedsize");
		if(vcode == null || downSize == null  || !vcode.equals(apk.vcode) || !downSize.equals(String.valueOf(apk.size)))
		{
			try
			{
				DownloadController.getController().registController(new DownloadNotifier(apk, mContext), apk.url);
				DownloadExcutor.getInstance().execute(apk, mContext);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

	}
	
	private void showUpdateDiaolg(final String des)
	{
		try
		{
			// Any exception while building the dialog, including one from Apk's constructor, is
			// caught and only logged, so no dialog appears.
			apk = new Apk(des);

			final CommonTipDialog mUpdateDialog = new CommonTipDialog(mContext);
			mUpdateDialog.setContainHeadVisi(View.GONE);
			mUpdateDialog.setOneContentViewVisi(View.VISIBLE);	
			mUpdateDialog.setOneContentViewText(mContext.getString(R.string.Set_exit_newversion)+"\n"+apk.des);
			mUpdateDialog.setNegativeBtnListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mUpdateDialog.dismiss();	
					// Declining a status-2 update ends the app: running downloads are shut down
					// first, then the current process is killed.
					if(isUpdateNow)
					{
						if(DownloadExcutor.getInstance().hasThread())
						{
							DownloadExcutor.getInstance().shutdown();
						}
						android.os.Process.killProcess(android.os.Process.myPid());
					}
								
				}
			});
			
			mUpdateDialog.setPositiveBtnListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v) {
					// If background downloading is on and the executor already holds this package,
					// only the shownotify flag is set; otherwise goUpdate installs or downloads.
					if(DownloadSharedPreferences.getInstance(mContext).getBooleanValue("backgrouddown")&&DownloadExcutor.getInstance().hasTask(apk))
					{
						DownloadSharedPreferences.getInstance(mContext).putBooleanValue("shownotify", true);
					}
					else
					{
						goUpdate();
					}
					mUpdateDialog.dismiss();
				}
			});
			
			mUpdateDialog.show();		
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	
	}
	
	private void goUpdate()
	{
		String vcode = DownloadSharedPreferences.getInstance(mContext).getStringValue("downloadedversion");
		String downSize = DownloadSharedPreferences.getInstance(mContext).getStringValue("downloadedsize");
		// The checks short-circuit left to right, so installAPK runs only when the stored version
		// and size both match. Example: stored "57" and "1048576", with apk.vcode "57" and
		// apk.size 1048576, tries an install; a download is queued only if that launch fails.
		if(vcode == null || downSize == null|| !vcode.equals(apk.vcode) || !downSize.equals(String.valueOf(apk.size)) || !installAPK(DownloadSharedPreferences.getInstance(mContext).getStringValue("installurl")))
		{
			try
			{
				DownloadNotifier notifier = new DownloadNotifier(apk, mContext);
				DownloadController.getController().registController(notifier, apk.url);		
				// A false return shows the "download task exists" message instead of setting
				// shownotify.
				if(DownloadExcutor.getInstance().execute(apk, mContext))
				{
					DownloadSharedPreferences.getInstance(mContext).putBooleanValue("shownotify", true);
					Toast.makeText(mContext, mContext.getString(R.string.Set_exit_adddownloadtask), Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(mContext, mContext.getString(R.string.Set_exit_downloadtaskexist), Toast.LENGTH_SHORT).show();
					
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

	}
	
	private boolean installAPK(String installUrl)
	{
		File file = new File(installUrl);
		// A missing file returns false without launching anything, which sends goUpdate into the
		// download branch.
		if(!file.exists())
		{
			return false;
		}
		boolean flag = true;
		try {
			Uri uri = Uri.parse(("file://" + installUrl));
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, "application/vnd.android.package-archive");	
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		} catch (Exception e) {
			// A launch failure also returns false, so the caller falls back to downloading.
			flag =  false;
			Log.i("sam", "exception="+e.getMessage());
		}
			
		return flag;
	}
}
