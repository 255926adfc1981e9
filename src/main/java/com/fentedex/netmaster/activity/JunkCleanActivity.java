/*
 * Measures how much space the Android/data directories on each usable storage volume take and
 * shows it as an animated megabyte count, with a button that launches a separate package or opens
 * its store listing. onCreate starts a thread that calls initLanguage, which sums getPathSize over
 * the roots from getSearchPathList. The thread sends the megabyte count to updateHandler on the
 * main thread, which swaps the info view for the result view and animates the number. onStop calls
 * WifiNative's mkillme.
 */
package com.fentedex.netmaster.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.aza2.netmaster.R;
import com.flurry.android.FlurryAgent;
import com.fentedex.netmaster.powerApp.RiseNumberTextView;
import com.fentedex.netmaster.powerApp.StorageVolumes;
import com.fentedex.netmaster.powerApp.StoragePathHelper;
import com.fentedex.netmaster.utils.StatusBarUtils;
import com.fentedex.netmaster.view.ActionBar;
import com.netdiscovery.powerwifi.utils.WifiNative;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class JunkCleanActivity extends BaseActivity implements View.OnClickListener {
	private RiseNumberTextView junkSizeText;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_junksclean);
		StatusBarUtils.translucentStatusBar(this);

		ActionBar actionbar = (ActionBar) findViewById(R.id.actionbar);
		actionbar.setOnBackClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityLauncher.toMain(JunkCleanActivity.this, -1);
				JunkCleanActivity.this.finish();

			}
		});

		
		findViewById(R.id.bt_Clean_Up_Now).setOnClickListener(this);

		Thread update_progress = new Thread(){

			@Override
			public void run() {
				long temptotal = initLanguage() ;
				// Divides by 1000 twice, so units are decimal megabytes: 2,500,000,000 bytes
				// become 2500. The result is then cast to int.
				int _MB = (int)(temptotal/1000/1000);
				Message msg = updateHandler.obtainMessage();
				 msg.obj = _MB;
				 // updateHandler is created as a field initializer on the main thread, so the view
				 // changes in handleMessage happen there.
				 updateHandler.sendMessage(msg);
			}

			
		};
		update_progress.start();
	}

	@Override
	protected void onResume() {
		super.onResume();

		FlurryAgent.logEvent("PC导量页面");
		if (isEnterToolsbar()) {
			FlurryAgent.logEvent("PC导量页面--工具栏");
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		WifiNative.GetInstance().mkillme();
	}

	@Override
	public void onBackPressed() {
		// Returns to the main screen first when the page was opened from the toolbar.
		if (isEnterToolsbar()) {
			ActivityLauncher.toMain(this, 0);
		}
		this.finish();
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_Clean_Up_Now:
				// If the package is installed, its launch intent starts it. Otherwise a market URI
				// is tried, then the web store page on ActivityNotFoundException. A failure of the
				// web page is ignored.
				if (isAppInstalled(this, "com.fentedex.powerclean")) {
					startActivity(getPackageManager()
							.getLaunchIntentForPackage("com.fentedex.powerclean"));
				} else {
					try {
						Uri uri = Uri.parse("market://details?id=com.fentedex.powerclean&referrer=channel%3Dnetwork_master%26sub_ch%3Djuck_clean");
						startActivity(new Intent(Intent.ACTION_VIEW, uri));
					} catch(ActivityNotFoundException e) {
						try {
							Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.fentedex.powerclean&referrer=channel%3Dnetwork_master%26sub_ch%3Djuck_clean");
							startActivity(new Intent(Intent.ACTION_VIEW, uri));
						} catch (Exception e1){
							
						}
					}
				}
			break;
		default:
			break;
		}
	}

	private boolean isAppInstalled(Context context, String packagename) {
		PackageInfo packageInfo;
		try {
			// getPackageInfo throws NameNotFoundException for a package that is not installed,
			// which leaves packageInfo null and yields false.
			packageInfo = context.getPackageManager().getPackageInfo(
					packagename, 0);
		} catch (PackageManager.NameNotFoundException e) {
			packageInfo = null;
			e.printStackTrace();
		}
		if (packageInfo == null) {
			return false;
		} else {
			return true;
		}
	}
	Handler updateHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				
				findViewById(R.id.junkclean_info).setVisibility(View.GONE);
				findViewById(R.id.junclean_result).setVisibility(View.VISIBLE);
				// Values under 100 are raised by 100 after taking the absolute value, so 37 shows
				// as 137 and 0 as 100; the shown count is never below 100.
				int progress = Math.abs((Integer) (msg.obj));
				if (progress < 100) {
					progress = progress + 100;
				}
				junkSizeText = (RiseNumberTextView) findViewById(R.id.junks_MB);
				junkSizeText.withNumber(progress);
				// The number rises to its target over 5000 ms.
				junkSizeText.setDuration(5000);
				junkSizeText.start();
				junkSizeText.setOnEnd(new RiseNumberTextView.OnEndListener() {
					@Override
					public void onEndFinish() {

					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
    /**
     * Appends Android/data to each search root and adds the size of each that exists; with no
     * roots the total is 0.
     */
    private long initLanguage() {
		long total = 0;
		List<String> pathList = getSearchPathList();
		for (String path : pathList) {
			path = path + File.separator + "Android/data";
			File file = new File(path);

			if (file != null && file.exists()) {
				long size = getPathSize(file);
				total += size;
			}
		}
		return total;
	}
	/**
	 * On API levels above 10, volumes come from StorageVolumes. System paths and roots whose
	 * listing is null or empty are skipped, and on API 19 and up only roots passing
	 * CheckStorageaccess are kept. Older levels use primary external storage if it is mounted and
	 * non-empty. Exceptions and out-of-memory errors are logged, keeping whatever was collected.
	 */
	public List<String> getSearchPathList() {
		List<String> list = new ArrayList<String>();
		
		try {
			if (Build.VERSION.SDK_INT > 10) {
				StorageVolumes storageVolumes;
				storageVolumes = new StorageVolumes(this);
				Object[] volumes = storageVolumes.getVolumeList();
				for (Object obj : volumes) {
					String path = StoragePathHelper.getStorageVolumePath(obj);
					if (path.equals("/data") || path.equals("/system")	|| path.equals("/dev") 
							|| path.equals("/cache") || path.equals("/sys")) 
						continue;
					File file = new File(path);
					if (file.listFiles() == null || file.listFiles().length <= 0) 
						continue;
					
					if (Build.VERSION.SDK_INT >= 19) {
						if (CheckStorageaccess(path)) {
							list.add(path);
						}
					} else {
						list.add(path);
					}
				}
			} else {
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					File externalFile = Environment.getExternalStorageDirectory();

					if (externalFile.listFiles() != null
							&& externalFile.listFiles().length > 0) {
						list.add(externalFile.getPath());
					}
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		} catch (OutOfMemoryError e2) {
			e2.printStackTrace();
		}
		
		try {
			// If no root was collected, the primary external directory is tried as a fallback,
			// provided it lists at least one entry.
			if (list.size() == 0) {
				File externalFile = Environment.getExternalStorageDirectory();

				if (externalFile.listFiles() != null
						&& externalFile.listFiles().length > 0) {
					list.add(externalFile.getPath());
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		} catch (OutOfMemoryError e2) {
			e2.printStackTrace();
		}
		return list;
	}
	/**
	 * Probes write access by creating a marker file in the root if absent and deleting it; returns
	 * true unless an exception is thrown.
	 */
	public boolean CheckStorageaccess(String path){
		try {
			File root = new File(path);
			File checkfile = new File(root, "liont.txt");
			if(!checkfile.exists()){
				checkfile.createNewFile();
			}
			checkfile.delete();
			return true;
		} catch (Exception e) {
			return false;
		}
		
		
	}
		/**
		 * Returns 0 for null and the length for a plain file; a directory's total comes from
		 * WifiNative's mgetpathsize.
		 */
		private long getPathSize(File file){
		long total = 0;
		if (file == null) {
			return total;
		}
		if (file.isFile()) {
			total += file.length();
			return total;
		}
		
		total = WifiNative.GetInstance().mgetpathsize(file.getPath());
		return total;
	}
}
