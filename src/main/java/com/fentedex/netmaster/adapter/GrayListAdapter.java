/*
 * Binds a list of AppCleanBean entries to rows that show an app's icon, name, block count, top
 * download speed and mobile data use, plus an eye icon that toggles whether the app is stopped.
 * getView recycles rows through a GrayViewHolder kept as the view's tag. It installs the click
 * listener again on every bind, so a recycled row always acts on its current bean. A tap flips the
 * bean's toStop flag between 0 and 1 in place, so the caller's list sees the change. It then
 * writes the new state to the operator gray list, the operation log and the CleanGrayAppInfo table
 * before showing a toast.
 */
package com.fentedex.netmaster.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.beans.AppCleanBean;
import com.fentedex.netmaster.dao.CleanGrayAppInfoDao;
import com.fentedex.netmaster.dao.DaoSessionFactory;
import com.fentedex.netmaster.dao.NetMasterDaoSession;
import com.fentedex.netmaster.database.AppLockDao;
import com.fentedex.netmaster.database.OperationLog;
import com.fentedex.netmaster.database.OperatorDbHelper;
import com.fentedex.netmaster.database.PackageInfo2;
import com.fentedex.netmaster.domain.CleanGrayAppInfo;
import com.fentedex.netmaster.utils.AppIconLoader;
import com.fentedex.netmaster.utils.FileSizeUtils;
import com.fentedex.netmaster.view.RedTipFontIconView;

import java.util.List;

public class GrayListAdapter extends BaseAdapter {
	Context context;
	List<AppCleanBean> grayApps;
	/**
	 * Fetched once in the constructor and reused for every row's icon lookup.
	 */
	PackageManager pm;

	public GrayListAdapter(Context context, List<AppCleanBean> grayApps) {
		super();
		this.context = context;
		this.grayApps = grayApps;
		pm = context.getPackageManager();
	}

	@Override
	public int getCount() {
		return grayApps.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, not the AppCleanBean.
		return position;
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they do not stay stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final AppCleanBean grayApp=grayApps.get(position);
		GrayViewHolder holder;
		// A new row inflates the layout and caches each child lookup in a holder stored as the
		// tag. A recycled row reads that holder back instead of searching again.
		if (convertView == null) {

			convertView = LayoutInflater.from(context).inflate(R.layout.item_gray_list, null);
			holder = new GrayViewHolder();
			holder.icon=(ImageView)convertView.findViewById(R.id.iv_icon);
			holder.name=(TextView)convertView.findViewById(R.id.tv_name);
			holder.blockTimes=(TextView)convertView.findViewById(R.id.block_times);
			holder.maxSpeed=(TextView)convertView.findViewById(R.id.max_download_speed);
			holder.dataUsage=(TextView)convertView.findViewById(R.id.use_mobile_data);
			holder.ignoreText=(TextView)convertView.findViewById(R.id.ignore_text);
			holder.choiceSpinner=(RedTipFontIconView)convertView.findViewById(R.id.choice_spinner);
			convertView.setTag(holder);
		}else{
			holder=(GrayViewHolder)convertView.getTag();
		}
		
		// toStop 0 shows the eye glyph with one color, and any other value shows eye_off with the
		// other. The click handler below uses the same pairs.
		if(grayApp.getToStop()==0){
			holder.choiceSpinner.setTextColor(0xFF80BD1E);
			holder.choiceSpinner.setText(R.string.eye);
			
		}else{
			holder.choiceSpinner.setTextColor(0xFFBCBCBC);
			holder.choiceSpinner.setText(R.string.eye_off);
		}
		
		// The red tip stays until the bean is marked read. This adapter clears it only on the
		// view, so rebinding an unread bean shows it again.
		if(grayApp.isAlredyRead()){
			holder.choiceSpinner.setShowRedTip(false);
		}else{
			holder.choiceSpinner.setShowRedTip(true,10,4);
		}
		
		// Final copy so the anonymous listener can reach this row's views.
		final GrayViewHolder boundHolder=holder;
		

		holder.choiceSpinner.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A session is opened on each tap. When it is null the tap changes nothing, not
				// even the red tip.
				NetMasterDaoSession daoSession = DaoSessionFactory.createDaoSession(context, true);
				if(daoSession!=null){
					CleanGrayAppInfoDao cleanGrayAppInfoDao=daoSession.getCleanGrayAppInfoDao();
					
					OperatorDbHelper operatorDbHelper=OperatorDbHelper.getInstance(context);
					AppLockDao appLockDao= new AppLockDao();
					
					boundHolder.choiceSpinner.setShowRedTip(false);
					
					if(grayApp.getToStop()==0){
						grayApp.setToStop(1);
						boundHolder.choiceSpinner.setTextColor(0xFFBCBCBC);
						boundHolder.choiceSpinner.setText(R.string.eye_off);
						// The gray list entry is deleted for the package in both branches; only
						// the log and the stored toStop value differ.
						operatorDbHelper.deleteGrayListItem(grayApp.getpName());
						
						// Records the stop as an operation log entry of type 204, with an empty
						// description, the current time and the package name.
						OperationLog operationLog=new OperationLog();
						operationLog.setDescription("");
						operationLog.setTimestamp(System.currentTimeMillis());
						operationLog.setType(204);
						PackageInfo2 packageInfo2=new PackageInfo2();
						packageInfo2.setPackagsname(grayApp.getpName());
						operationLog.setPackageinfo(packageInfo2);
						appLockDao.saveItem(operationLog);
						
						// The stored row is rebuilt from the bean with 0L as its fourth value and
						// toStop 1, then written with update.
						CleanGrayAppInfo info=new CleanGrayAppInfo(grayApp.getpName(), grayApp.getCleanTimes(), grayApp.getMaxDownloadSpeed(), 0L, 1, grayApp.isAlredyRead());
						cleanGrayAppInfoDao.update(info);
						
						Toast.makeText(context, String.format("" + context.getResources().getString(R.string.not_stop), grayApp.getName()), Toast.LENGTH_LONG).show();
					}else{
						grayApp.setToStop(0);
						boundHolder.choiceSpinner.setTextColor(0xFF80BD1E);
						boundHolder.choiceSpinner.setText(R.string.eye);
						operatorDbHelper.deleteGrayListItem(grayApp.getpName());
						

						PackageInfo2 packageInfo2=new PackageInfo2();
						packageInfo2.setPackagsname(grayApp.getpName());
						// Going back to 0 removes the log entry for this package instead of adding
						// one.
						appLockDao.deleteItem(packageInfo2);
						
						CleanGrayAppInfo info=new CleanGrayAppInfo(grayApp.getpName(), grayApp.getCleanTimes(), grayApp.getMaxDownloadSpeed(), 0L, 0, grayApp.isAlredyRead());
						cleanGrayAppInfoDao.update(info);
						
						Toast.makeText(context, String.format("" + context.getResources().getString(R.string.stop), grayApp.getName()), Toast.LENGTH_LONG).show();
					}
				}
				
			}
		});
		
		// These fields are bound again on every call, so a recycled row never keeps the previous
		// app's values.
		AppIconLoader.setImage(grayApp.getpName(), pm, holder.icon);
		holder.dataUsage.setText(FileSizeUtils.formatFileSize(context, grayApp.getUseData()));
		holder.maxSpeed.setText(FileSizeUtils.formatFileSize(context, grayApp.getMaxDownloadSpeed())+"/s");
		holder.blockTimes.setText(context.getResources().getString(R.string.blocked)+" " + grayApp.getCleanTimes());
		holder.name.setText(grayApp.getName());
		
		return convertView;
	}



	private class GrayViewHolder {
		ImageView icon;
		TextView name, blockTimes, maxSpeed, dataUsage, ignoreText;
		RedTipFontIconView choiceSpinner;
	}

}
