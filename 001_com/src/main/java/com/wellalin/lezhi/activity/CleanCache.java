/*
 * Clears the file and article caches on a background thread while a caller-supplied ProgressDialog
 * is shown, then reports success or failure with a toast. onPreExecute shows the dialog,
 * doInBackground runs both cleanups, and onPostExecute or onCancelled dismisses the dialog.
 */
package com.wellalin.lezhi.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.wellalin.lezhi.cache.ArticleCache;
import com.wellalin.lezhi.utils.FileHelper;

/**
 * 清缓存线程
 */
public class CleanCache extends AsyncTask<Object, Object, Boolean>{
	private Context context;
	private ProgressDialog pd;
	
	public CleanCache(Context context, ProgressDialog pd){
		this.context = context;
		this.pd = pd;
	}

	@Override
	protected void onPreExecute() {		
		pd.show();
		Toast.makeText(context, R.string.settings_start_clear_cache, Toast.LENGTH_SHORT).show();
		
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(Object... params) {
		Boolean flag;
		// Any exception from either call yields false. If the file cleanup throws, ArticleCache is
		// skipped here but is still cleared in onPostExecute.
		try {
			FileHelper.cleanCache();
			ArticleCache.clearCache();
			flag=Boolean.TRUE;
		}catch (Exception e) {
			Log.v("Settingsflag = false;Activity", "CleanCache", e);
			flag=Boolean.FALSE;
		}
		
		return flag;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		if(!isCancelled()){
			//清缓存记录
			ArticleCache.clearCache();
			// flag is always one of the two Boolean constants, so this identity comparison matches
			// a successful run.
			if(result!=null && result==Boolean.TRUE){
				Toast.makeText(context, R.string.settings_clear_cache_success, Toast.LENGTH_SHORT).show();	
			}else{
				Toast.makeText(context, R.string.settings_clear_cache_failure, Toast.LENGTH_SHORT).show();	
			}
			if (pd.isShowing()) {
				pd.dismiss();
			}
			super.onPostExecute(result);
		}		
	}
	
	@Override
	protected void onCancelled() {
		pd.dismiss();
		super.onCancelled();
	}
}
