/*
 * Shows a list of TestItem checks, each row a name plus either a status icon or a progress bar
 * chosen from the item's state. The screen size is read once in the constructor and reused
 * whenever a row view is first inflated, to place the name column. The longest item name is
 * measured, and the row's info layout gets a left margin that puts a column of that width around
 * the middle of the screen. Recycled rows keep the margin they were given and only have their
 * color, text and status views updated.
 */
package com.fentedex.netmaster.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.beans.TestItem;
import com.fentedex.netmaster.manager.DisplayUtils;
import com.fentedex.netmaster.utils.LogUtils;

import java.util.List;

public class SecurityCheckAdapter extends BaseAdapter {
  private float maxNameWidth;
  private int screenWidth;
  private int screenHeight;
  private Context context;
  private List<TestItem> items;

  public SecurityCheckAdapter(Context context, List<TestItem> items) {
    this.context = context;
    this.items = items;
    getScreenSie(context);
  }

  @Override
  public int getCount() {
    // Not null-checked, so the list passed to the constructor must not be null.
    return items.size();
  }

  @Override
  public TestItem getItem(int i) {
    return items.get(i);
  }

  @Override
  public long getItemId(int i) {
    return i;
  }

  @Override
  public View getView(int i, View v, ViewGroup parent) {
    // A new holder is allocated on every call but is replaced by the cached one when v is
    // recycled.
    ItemHolder itemHolder = new ItemHolder();
    if (v == null) {
      v = LayoutInflater.from(context).inflate(R.layout.item_security_check, null);
      itemHolder.statusView = (TextView) v.findViewById(R.id.isFinish);
      itemHolder.nameView = (TextView) v.findViewById(R.id.name);
      itemHolder.progressBar = (ProgressBar) v.findViewById(R.id.pb);
      v.setTag(itemHolder);

      // Recomputed from the whole list each time a new row is inflated, not when a row is reused.
      maxNameWidth = measureMaxTextWidth(items);
      float space = DisplayUtils.dp2Px(24);
      final RelativeLayout mlistLayout = (RelativeLayout) v.findViewById(R.id.rl_check_list_info);
      RelativeLayout.LayoutParams para = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      // 计算容纳最长文本的宽度
      float x = screenWidth / 2 - space - DisplayUtils.dp2Px((int) maxNameWidth) / 2;

      // 限制左边距离
      if (x < space) {
        x = space;
      }
      // Example: with screenWidth 1080, space 72, and the measured width converting to 300, x =
      // 540 - 72 - 150 = 318. A result under 72 is raised to 72, so the column never starts closer
      // to the left edge than space.
      para.leftMargin = (int) x;
      para.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      mlistLayout.setLayoutParams(para);

    } else {
      itemHolder = (ItemHolder) v.getTag();
    }
    // Items under test get white names; all others get graywhite.
    if (!items.get(i).isTesting()) {
      itemHolder.nameView.setTextColor(context.getResources().getColor(R.color.graywhite));
    } else {
      itemHolder.nameView.setTextColor(context.getResources().getColor(R.color.white));
    }
    itemHolder.nameView.setText(items.get(i).getName());

    // Code 1 shows the wifi_gou background and code 0 shows wifi_cha, each with the progress bar
    // hidden. Code 9 shows only the progress bar. Any other code hides both, except that row 0
    // still shows its progress bar.
    switch (items.get(i).isFinish()) {
      case 1:
        itemHolder.progressBar.setVisibility(View.GONE);
        itemHolder.statusView.setVisibility(View.VISIBLE);
        itemHolder.statusView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.wifi_gou));
        break;

      case 0:
        itemHolder.progressBar.setVisibility(View.GONE);
        itemHolder.statusView.setVisibility(View.VISIBLE);
        itemHolder.statusView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.wifi_cha));
        break;

      case 9:
        itemHolder.statusView.setVisibility(View.GONE);
        itemHolder.progressBar.setVisibility(View.VISIBLE);
        break;

      default:
        itemHolder.progressBar.setVisibility(View.GONE);
        itemHolder.statusView.setVisibility(View.GONE);
        if (i == 0) {
          itemHolder.progressBar.setVisibility(View.VISIBLE);
        }
        break;
    }
    return v;
  }

  private float measureMaxTextWidth(List<TestItem> items) {
    float maxWidth = 0;
    Paint paint = new Paint();
    // Starts from the first item, so an empty list throws here. Widths come from a new Paint with
    // default settings, not from the row's TextView.
    maxWidth = paint.measureText(items.get(0).getName());
    for (int i = 1; i < items.size(); i++) {
      float width = paint.measureText(items.get(i).getName());
      LogUtils.e("TAG", width + "");
      if (maxWidth < width) {
        maxWidth = width;
      }
    }
    LogUtils.e("TAG", "最长的：" + maxWidth);
    return maxWidth;
  }

  public void getScreenSie(Context paramContext) {
    WindowManager mWm = (WindowManager) paramContext.getSystemService(Context.WINDOW_SERVICE);
    // Reads the default display's width and height in pixels once; later layout uses the stored
    // values even if the display changes.
    screenWidth = mWm.getDefaultDisplay().getWidth();
    screenHeight = mWm.getDefaultDisplay().getHeight();
  }

  static class ItemHolder {
    private TextView statusView;
    private TextView nameView;
    private ProgressBar progressBar;
  }

}
