/*
 * Screen where the user enters a monthly mobile data plan: the total allowance, the amount used so
 * far and the day the plan renews, and then saves them through SettingManager. onCreate resets the
 * fields, initLanguage binds the views, loadData reads the stored byte counts and picks a GB or MB
 * unit for each, and bindListeners wires the clicks and text watchers. totalDataFlow and
 * useDataFlow hold bytes, while totalInGb and usedInGb record the unit chosen for each row. The
 * unit flags drive every conversion between typed numbers and bytes. While the used amount is only
 * an estimate, typing a total recomputes it as 80% of the total scaled by how far the month has
 * gone.
 */
package com.fentedex.netmaster.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aza2.netmaster.R;
import com.flurry.android.FlurryAgent;
import com.fentedex.netmaster.eventbus.message.EventRefreshToolbarWarningState;
import com.fentedex.netmaster.eventbus.message.StickyEventMessage;
import com.fentedex.netmaster.manager.SettingManager;
import com.fentedex.netmaster.utils.DateUtils;
import com.fentedex.netmaster.utils.FileSizeUtils;
import com.fentedex.netmaster.utils.LocaleUtils;
import com.fentedex.netmaster.utils.LogUtils;
import com.fentedex.netmaster.utils.NumberFormatUtils;
import com.fentedex.netmaster.utils.SmartLockUtils;
import com.fentedex.netmaster.utils.StatusBarUtils;
import com.fentedex.netmaster.view.ActionBar;
import com.fentedex.netmaster.view.CustomCheckBox;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class DataPlanSettingActivity extends BaseActivity implements View.OnClickListener {

	private TextView totalMbText, totalGbText, usedGbText, usedMbText;
	private Button saveButton;
	private GridView daysGrid;
	private EditText totalDataEdit, usedDataEdit;
	private TextView usedSetHintText, renewDayHintText, planValueText, planUnitText, usedSetText, planTitleText, planSetText;
	private View totalGbLayout, totalMbLayout, usedGbLayout, usedMbLayout, usedEditButton, renewEditButton;
	private ActionBar actionBar;
	private LinearLayout planSetLayout, usedSetLayout;
	private View smartlockLayout;
	private DayAdapter dayAdapter;
	private List<String> dayList;

	private View planModifyLayout;

	/**
	 * Both values are in bytes, and -1 means not stored. When the total is entered as zero, both
	 * are written back as -1, which clears the plan.
	 */
	private long totalDataFlow = -1, useDataFlow = -1;
	/**
	 * When true, estimateUsedFlow ignores the plan total and returns the stored
	 * last_total_data_flow value, and the total watcher stops re-estimating the used amount.
	 */
	private boolean useNetworkStats = false;
	/**
	 * Set only when no used value was stored. It lets the total field's watcher keep rewriting the
	 * used field.
	 */
	private boolean usedDataEstimated = false;
	/**
	 * Day of the month as a string from "1" to "31", compared by string with dayList entries in
	 * DayAdapter to circle the chosen cell. It becomes "-1" when the plan is cleared.
	 */
	private String renewDay = "1";
	/**
	 * Unit flags set by selectGbUnit and selectMbUnit. The total row uses totalInGb and the used
	 * row uses usedInGb; they choose the 1024^3 or 1024^2 multiplier.
	 */
	private boolean totalInGb = true;
	private boolean usedInGb = true;

	private SettingManager settingManager;

	private CustomCheckBox smartlockCheckBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_data_plan_setting);
		StatusBarUtils.translucentStatusBar(this);
		settingManager = SettingManager.getSettingInstance(this);
		// Defaults are reset before initLanguage because it parses renewDay. Listeners are bound
		// after loadData, so the setText calls in loadData do not fire the text watchers.
		renewDay = "1";
		totalDataFlow = -1;
		useDataFlow = -1;
		totalInGb = true;
		usedInGb = true;
		usedDataEstimated = false;
		initLanguage();

		loadData();

		bindListeners();

	}

	private void initLanguage() {
		planTitleText = (TextView) findViewById(R.id.tv_plantxt);
		planSetText = (TextView) findViewById(R.id.tv_planset);
		planSetLayout = (LinearLayout) findViewById(R.id.ll_planset);
		usedSetText = (TextView) findViewById(R.id.tv_usedset);
		usedSetLayout = (LinearLayout) findViewById(R.id.ll_usedset);
		usedSetHintText = (TextView) findViewById(R.id.tv_usedsethint);
		// Shows a zero placeholder until loadData replaces it with the stored or estimated amount.
		usedSetHintText.setText(Html.fromHtml(String.format(getString(R.string.data_plan_used_html), NumberFormatUtils.formatNumber(this, 0.0F))));
		renewDayHintText = (TextView) findViewById(R.id.tv_renewdayhint);
		// renewDay is still "1" here, so the hint starts at the first day (for example "1st")
		// until loadData reads the stored day.
		String number = getDaySuffix(Integer.parseInt(renewDay));
		renewDayHintText.setText(Html.fromHtml(String.format(getString(R.string.data_plan_renew_html), number)));
		planModifyLayout = findViewById(R.id.ll_planmodify);
		usedEditButton = findViewById(R.id.iv_usededitbt);
		renewEditButton = findViewById(R.id.iv_reneweditbt);
		totalDataEdit = (EditText) findViewById(R.id.et_total_data_plan);
		usedDataEdit = (EditText) findViewById(R.id.et_used_data);
		saveButton = (Button) findViewById(R.id.btn_dataplan_set);

		totalGbLayout = findViewById(R.id.ll_totalgb);
		totalMbLayout = findViewById(R.id.ll_totalmb);
		usedGbLayout = findViewById(R.id.ll_usedgb);
		usedMbLayout = findViewById(R.id.ll_usedmb);
		totalGbText = (TextView) findViewById(R.id.tv_totalgb);
		totalMbText = (TextView) findViewById(R.id.tv_totalmb);
		usedGbText = (TextView) findViewById(R.id.tv_usedgb);
		usedMbText = (TextView) findViewById(R.id.tv_usedmb);

		planValueText = (TextView) findViewById(R.id.tv_planvalue);
		planUnitText = (TextView) findViewById(R.id.tv_planunit);

		actionBar = (ActionBar) findViewById(R.id.actionbar);
		daysGrid = (GridView) findViewById(R.id.gv_days);
		// A transparent selector leaves the circle drawn by DayAdapter as the only highlight on a
		// tapped day.
		daysGrid.setSelector(getResources().getDrawable(android.R.color.transparent));
		smartlockLayout = findViewById(R.id.layout_smartlock);
		smartlockCheckBox = (CustomCheckBox) findViewById(R.id.smartlock_checkbox);
	}

	/**
	 * Always 31 entries, "1" to "31", whatever the month length, so grid position p maps to day p
	 * + 1.
	 */
	public List<String> getData() {
		List<String> list = new ArrayList<String>();

		for (int i = 1; i < 32; i++) {
			list.add(String.valueOf(i));
		}
		return list;
	}

	private void loadData() {
		// Read first because estimateUsedFlow below branches on it.
		useNetworkStats = SmartLockUtils.isUseNetworkStats();

		try {
			if (null != settingManager) {

				totalDataFlow = settingManager.getLong("total_data_flow", -1l);
				useDataFlow = settingManager.getLong("use_data_flow", -1l);

				// A missing total is treated as 0, so the total is never negative after this
				// point.
				if (-1 == totalDataFlow) {
					totalDataFlow = 0;
				}

				// Unit choice by size: 0 defaults to GB, anything under 1 GiB (1073741824 bytes)
				// uses MB, for example 500 MiB, and larger values use GB.
				if (0 == totalDataFlow) {
					selectGbUnit(totalGbText, totalMbText, 1);
				} else if (totalDataFlow < 1024 * 1024 * 1024) {
					selectMbUnit(totalGbText, totalMbText, 1);
				} else {
					selectGbUnit(totalGbText, totalMbText, 1);
				}

				// No stored used amount, so an estimate is filled in and flagged. Later edits to
				// the total can then re-estimate it.
				if (-1 == useDataFlow) {
					usedDataEstimated = true;
					useDataFlow = (long) estimateUsedFlow();
				}

				if (useDataFlow < 1024 * 1024 * 1024) {
					selectMbUnit(usedGbText, usedMbText, 2);
					// Only the first element of the formatted size is used, and the unit label is
					// chosen by the same 1 GiB threshold as the unit buttons.
					usedSetHintText.setText(Html.fromHtml(String.format(getString(R.string.data_plan_used_html), FileSizeUtils.formatFileSizeInteger(this,
							useDataFlow)[0]
							+ " " + getString(R.string.megabyteShort))));
				} else {
					selectGbUnit(usedGbText, usedMbText, 2);
					usedSetHintText.setText(Html.fromHtml(String.format(getString(R.string.data_plan_used_html), FileSizeUtils.formatFileSizeInteger(this,
							useDataFlow)[0]
							+ " " + getString(R.string.gigabyteShort))));
				}

				// With no plan, the summary row is hidden and the input panel is shown open.
				if (totalDataFlow == 0) {
					planModifyLayout.setVisibility(View.GONE);
					planSetLayout.setVisibility(View.VISIBLE);
				} else {
					planValueText.setText(FileSizeUtils.formatFileSizeInteger(this, totalDataFlow)[0]);

					// totalInGb was just set by the selectGbUnit or selectMbUnit call above.
					if (totalInGb) {
						planUnitText.setText(getString(R.string.gigabyteShort));
					} else {
						planUnitText.setText(getString(R.string.megabyteShort));
					}
				}
				
				totalDataEdit.setText(FileSizeUtils.formatFileSizeInteger(this, totalDataFlow)[0]);
				usedDataEdit.setText(FileSizeUtils.formatFileSizeInteger(this, useDataFlow)[0]);

				// The stored day defaults to -1, which is mapped to the first day.
				renewDay = String.valueOf(settingManager.getInt("data_plan_renews_day", -1));

				if (renewDay.equals("-1")) {
					renewDay = "1";
				}

				String number = getDaySuffix(Integer.parseInt(renewDay));
				renewDayHintText.setText(Html.fromHtml(String.format(getString(R.string.data_plan_renew_html), number)));

			}

			// The adapter reads renewDay, so it is built after renewDay is loaded to circle the
			// right cell.
			dayList = getData();
			dayAdapter = new DayAdapter(this, dayList);
			daysGrid.setAdapter(dayAdapter);
			dayAdapter.notifyDataSetChanged();

			// The plan title is lower-cased with English case rules.
			planTitleText.setText(String.valueOf(getResources().getText(R.string.data_plan_mobile_plan)).toLowerCase(Locale.ENGLISH));
		} catch (Exception e) {
			e.printStackTrace();
		}
		updateSmartlockView();
	}

	/**
	 * Korean, Turkish and Japanese get the bare number; every other language gets an English
	 * ordinal suffix.
	 */
	private String getDaySuffix(int num) {

		String suffix = "";
		String currentLanguage = LocaleUtils.getLocale(this).getLanguage();
		if ("ko".equals(currentLanguage) || "tr".equals(currentLanguage) || "ja".equals(currentLanguage)) {
			suffix = String.valueOf(num);
		} else {
			// Values whose tens digit is 1 take "th": 12 gives "12th", while 22 gives "22nd", 3
			// gives "3rd" and 31 gives "31st".
			if (num < 10 || (num % 100) / 10 != 1) {
				switch (num % 10) {
				case 1:
					suffix = String.format("%dst", num);
					break;
				case 2:
					suffix = String.format("%dnd", num);
					break;
				case 3:
					suffix = String.format("%drd", num);
					break;
				default:
					suffix = String.format("%dth", num);
					break;
				}
			} else {
				suffix = String.format("%dth", num);
			}

		}

		return suffix;
	}

	private void bindListeners() {
		usedEditButton.setOnClickListener(this);
		renewEditButton.setOnClickListener(this);
		planModifyLayout.setOnClickListener(this);
		totalGbLayout.setOnClickListener(this);
		totalMbLayout.setOnClickListener(this);

		usedGbLayout.setOnClickListener(this);
		usedMbLayout.setOnClickListener(this);

		saveButton.setOnClickListener(this);

		smartlockCheckBox.setOnClickListener(this);

		actionBar.setOnBackClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		daysGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The hint uses the number shown in the tapped cell, parsed as an integer. The
				// stored day, however, comes from dayList by position.
				String day = String.valueOf(((TextView) view.findViewById(R.id.tv_days)).getText());
				String number = getDaySuffix(Integer.parseInt(day));
				renewDayHintText.setText(Html.fromHtml(String.format(getString(R.string.data_plan_renew_html), number)));

				if (dayList == null) {
					dayList = getData();
				}

				// Refreshing the grid moves the blue circle to the new day. The day is not saved
				// until the save button is pressed.
				renewDay = dayList.get(position);
				dayAdapter.notifyDataSetChanged();

			}
		});

		totalDataEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				try {

					// Runs on every keystroke. An empty field previews as a formatted zero, and
					// the unit label follows totalInGb.
					String[] splitNumberOrString = splitValueAndUnit(arg0.toString(), totalInGb);
					planValueText.setText(splitNumberOrString[0]);
					planUnitText.setText(splitNumberOrString[1]);

					// The typed total is normalized by NumberFormatUtils before parsing.
					// applyPercentUsage then sets the used field's text, which fires the used
					// watcher below as well.
					if (usedDataEstimated && !useNetworkStats) {
						String value = splitNumberOrString[0];
						String formatValue = NumberFormatUtils.formatPoint(value);
						value = NumberFormatUtils.Arabic2IntString(formatValue);
						applyPercentUsage(Float.parseFloat(value));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		usedDataEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				try {
					String[] splitNumberOrString = splitValueAndUnit(arg0.toString(), usedInGb);
					// Only the hint is updated here. Bytes are computed from the field's text at
					// save time.
					usedSetHintText.setText(Html.fromHtml(String.format(getString(R.string.data_plan_used_html),
							splitNumberOrString[0] + " " + splitNumberOrString[1])));

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	/**
	 * Returns the text, or a formatted zero when the text is empty, paired with the unit label for
	 * the given flag.
	 */
	private String[] splitValueAndUnit(String string, boolean isInGB) {
		String unit;
		if (isInGB) {
			unit = getString(R.string.gigabyteShort);
		} else {
			unit = getString(R.string.megabyteShort);
		}
		if (TextUtils.isEmpty(string)) {
			string = NumberFormatUtils.formatNumber(this, 0.0F);
		}
		return new String[] { string, unit };
	}

	/**
	 * The value is a total in the total row's unit. Example: 10 GB on day 15 of a 30-day month
	 * gives 10 × 2^30 × 0.8 × 0.5 = 4294967296 bytes. That is at least 1 GiB, so the GB unit is
	 * selected.
	 */
	private void applyPercentUsage(float value) {

		if (totalInGb) {
			useDataFlow = (long) (value * 1024 * 1024 * 1024);
		} else {
			useDataFlow = (long) (value * 1024 * 1024);
		}

		useDataFlow = (long) (useDataFlow * 0.8 * getMonthProgress());
		// The estimate is never allowed below the stored last_total_data_flow value.
		long lastTotalDataFlow = settingManager.getLong("last_total_data_flow", 0L);

		if (useDataFlow < lastTotalDataFlow) {
			useDataFlow = lastTotalDataFlow;
		}

		String[] resultString = FileSizeUtils.formatFileSizeInteger(this, useDataFlow);
		String currentResultString = resultString[0];

		if (useDataFlow < 1024 * 1024 * 1024) {
			selectMbUnit(usedGbText, usedMbText, 2);
			usedSetHintText.setText(Html.fromHtml(String.format(getString(R.string.data_plan_used_html), currentResultString + " "
					+ getString(R.string.megabyteShort))));

		} else {
			selectGbUnit(usedGbText, usedMbText, 2);
			usedSetHintText.setText(Html.fromHtml(String.format(getString(R.string.data_plan_used_html), currentResultString + " "
					+ getString(R.string.gigabyteShort))));
		}
		// This setText fires the used watcher, which rewrites the hint using usedInGb as just set
		// above.
		usedDataEdit.setText(currentResultString);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void toggleLayout(final View view) {
		try {
			// A view that is GONE expands, and any other view collapses. Exceptions are logged,
			// not thrown.
			if (view.getVisibility() == View.GONE) {
				expandView(view);
			} else {
				collapseView(view);
			}
		} catch (Exception e) {
			LogUtils.e("nmlogs", "addAction exception: " + e.getMessage());
		}
	}

	private void collapseView(final View view) {

		// Animates from the current height to 0 over 400 ms. The view is set to GONE only when the
		// animation ends, so it stays laid out while it shrinks.
		ValueAnimator a = createHeightAnimator(view.getHeight(), 0, view);
		a.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				view.setVisibility(View.GONE);

			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}
		});
		a.setDuration(400);
		a.setInterpolator(new DecelerateInterpolator());
		a.start();
	}

	private void expandView(View view) {
		// The view must be VISIBLE before measuring. An UNSPECIFIED measure gives its natural
		// height.
		view.setVisibility(View.VISIBLE);
		view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int fullSize = view.getMeasuredHeight();
		int height = fullSize;
		// The days grid always opens to 200 dp instead of its measured height.
		if (view.getId() == R.id.gv_days) {
			height = NumberFormatUtils.dpToPx(this, 200);
		}
		LogUtils.d("nmlogs", "expand summary height222: " + view.getHeight() + ", measure: " + view.getMeasuredHeight());
		ValueAnimator a = createHeightAnimator(0, height, view);
		a.setDuration(400);
		a.setInterpolator(new DecelerateInterpolator());
		a.start();
	}

	/**
	 * Each animation frame writes the value into the view's layout height and reassigns the params
	 * so the new height is laid out. The last frame leaves the height at the end value.
	 */
	private ValueAnimator createHeightAnimator(int start, int end, final View layout) {

		ValueAnimator heightAnimator = ValueAnimator.ofInt(start, end);
		heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				Integer value = (Integer) valueAnimator.getAnimatedValue();
				ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
				layoutParams.height = value.intValue();
				layout.setLayoutParams(layoutParams);
			}
		});

		return heightAnimator;
	}

	@Override
	public void onBackPressed() {
		// When the screen was entered from the toolbar, the main screen is launched with argument
		// 3 before this one finishes.
		if (isEnterToolsbar()) {
			ActivityLauncher.toMain(this, 3);
		}
		super.onBackPressed();
		finish();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ll_planmodify:
			LogUtils.d("nmlogs", "ll_planmodify onclick;");
			toggleLayout(planSetLayout);
			break;
		case R.id.ll_totalgb:
			selectGbUnit(totalGbText, totalMbText, 1);
			// Switching units only relabels the preview. The number is kept and reinterpreted in
			// the new unit at save time.
			planValueText.setText(getInputNumber(totalDataEdit));
			planUnitText.setText(getString(R.string.gigabyteShort));
			break;
		case R.id.ll_totalmb:
			selectMbUnit(totalGbText, totalMbText, 1);
			planValueText.setText(getInputNumber(totalDataEdit));
			planUnitText.setText(getString(R.string.megabyteShort));
			break;
		case R.id.iv_usededitbt:
			toggleLayout(usedSetLayout);
			break;
		case R.id.ll_usedgb:
			selectGbUnit(usedGbText, usedMbText, 2);
			usedSetHintText.setText(Html.fromHtml(String.format(getString(R.string.data_plan_used_html),
					getInputNumber(usedDataEdit) + " " + getString(R.string.gigabyteShort))));
			break;
		case R.id.ll_usedmb:
			selectMbUnit(usedGbText, usedMbText, 2);
			usedSetHintText.setText(Html.fromHtml(String.format(getString(R.string.data_plan_used_html),
					getInputNumber(usedDataEdit) + " " + getString(R.string.megabyteShort))));
			break;

		case R.id.iv_reneweditbt:
			toggleLayout(daysGrid);
			break;
		case R.id.smartlock_checkbox:
			if (smartlockCheckBox.isChecked()) {
				smartlockCheckBox.setChecked(true);
			} else {
				smartlockCheckBox.setChecked(false);
			}

			break;
		case R.id.btn_dataplan_set:
			// Smart lock is only ever switched on here. An unchecked box leaves the stored setting
			// unchanged.
			boolean isSmartlockOpen = smartlockCheckBox.isChecked();
			if (isSmartlockOpen) {
				SmartLockUtils.setSmartlockOpen(this, isSmartlockOpen);
			}
			validateAndSave();

			// The event is posted after validateAndSave returns, including when it showed a toast
			// and saved nothing.
			EventRefreshToolbarWarningState event = new EventRefreshToolbarWarningState();
			event.hasBatteryWarning = true;
			StickyEventMessage.postRemoteAndLoal(event, false);
			break;
		default:
			break;
		}
	}

	/**
	 * A null or empty field yields a formatted zero.
	 */
	private String getInputNumber(EditText editText) {
		if (editText != null) {
			String string = editText.getText().toString();
			if (!TextUtils.isEmpty(string)) {
				return NumberFormatUtils.Arabic2IntString(string);
			}
		}

		return NumberFormatUtils.formatNumber(this, 0.0F);
	}

	private void selectGbUnit(TextView gbTextview, TextView mbTextView, int viewType) {
		// viewType 1 means the total row, and any other value means the used row. The colours swap
		// so the chosen unit is drawn in blue.
		if (viewType == 1) {
			totalInGb = true;
		} else {
			usedInGb = true;
		}
		gbTextview.setBackgroundResource(R.color.data_plan_set_gb_blue);
		gbTextview.setTextColor(getResources().getColor(R.color.white));
		mbTextView.setBackgroundResource(R.color.white);
		mbTextView.setTextColor(getResources().getColor(R.color.font_data_plan_title));
	}

	private void selectMbUnit(TextView gbTextview, TextView mbTextView, int viewType) {
		if (viewType == 1) {
			totalInGb = false;
		} else {
			usedInGb = false;
		}
		mbTextView.setBackgroundResource(R.color.data_plan_set_gb_blue);
		mbTextView.setTextColor(getResources().getColor(R.color.white));
		gbTextview.setBackgroundResource(R.color.white);
		gbTextview.setTextColor(getResources().getColor(R.color.font_data_plan_title));
	}

	private float getMonthProgress() {
		Calendar date = Calendar.getInstance();
		int currentDay = date.get(Calendar.DAY_OF_MONTH);
		int currentMonthDay = date.getActualMaximum(Calendar.DAY_OF_MONTH); // 当月的日期最大值

		// Example: day 15 of a 30-day month gives 0.5, and the last day of the month gives 1.0.
		return (float) currentDay / (float) currentMonthDay;
	}

	private long estimateUsedFlow() {
		long lastFlow = settingManager.getLong("last_total_data_flow", 0L);
		if (!useNetworkStats) {
			// Estimates 80% of the plan scaled by month progress, and keeps the stored last value
			// when that is larger. With network stats, the stored value is returned directly.
			long currentEstimated = (long) (totalDataFlow * 0.8 * getMonthProgress());

			if (currentEstimated >= lastFlow) {
				return currentEstimated;
			}
		}
		return lastFlow;
	}

	private void validateAndSave() {

		try {
			String totalString = NumberFormatUtils.Arabic2IntString(String.valueOf(totalDataEdit.getText()));

			float totalFloat = 0;
			if (!TextUtils.isEmpty(totalString)) {
				totalString = NumberFormatUtils.formatPoint(totalString);
				totalFloat = Float.parseFloat(totalString);
			}

			String usedString = NumberFormatUtils.Arabic2IntString(String.valueOf(usedDataEdit.getText()));
			float usedFloat = 0;
			if (!TextUtils.isEmpty(usedString)) {
				usedString = NumberFormatUtils.formatPoint(usedString);
				usedFloat = Float.parseFloat(usedString);
			}

			// Happens only when loadData found no settingManager and left the total at -1. The
			// user gets the input-check toast and nothing is saved.
			if (totalDataFlow < 0) {
				Toast.makeText(this, getResources().getText(R.string.data_plan_input_check), Toast.LENGTH_SHORT).show();
			} else {

				// A zero total clears the plan: the total, used amount and renewal day are all
				// saved as -1.
				if (totalFloat == 0) {
					totalDataFlow = -1;
					useDataFlow = -1;
					renewDay = "-1";
				} else {

					if (totalFloat > 0) {
						// Totals of 10000 GB or more are rejected. There is no upper limit in MB.
						if (totalInGb && totalFloat >= 10000) {
							Toast.makeText(this, getResources().getText(R.string.data_plan_input_check), Toast.LENGTH_SHORT).show();
							return;
						}

						if (totalInGb) {
							// Example: 2.5 GB becomes 2.5 × 1073741824 = 2684354560 bytes.
							totalDataFlow = (long) (totalFloat * 1024 * 1024 * 1024);
						} else {
							totalDataFlow = (long) (totalFloat * 1024 * 1024);
						}
					}

					if (usedFloat >= 0) {
						if (usedInGb && usedFloat >= 10000) {
							Toast.makeText(this, getResources().getText(R.string.data_plan_input_check), Toast.LENGTH_SHORT).show();
							return;
						}

						if (usedInGb) {
							useDataFlow = (long) (usedFloat * 1024 * 1024 * 1024);
						} else {
							useDataFlow = (long) (usedFloat * 1024 * 1024);
						}
						// A used amount larger than the total is rejected with its own toast, and
						// nothing is saved.
						if (useDataFlow > totalDataFlow) {
							Toast.makeText(this, getResources().getText(R.string.data_plan_consumed_check), Toast.LENGTH_SHORT).show();
							return;
						}
					}

				}

				saveAndFinish();
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.d("TAG_DATAPLAN", e.getMessage());
		}

	}

	private void saveAndFinish() {
		settingManager.setLong("total_data_flow", totalDataFlow);
		settingManager.setLong("use_data_flow", useDataFlow);
		// renewDay must be numeric here: "1" to "31", or "-1" after clearing.
		settingManager.setInt("data_plan_renews_day", Integer.parseInt(renewDay));

		int currentMonth = DateUtils.getCurrentMonth();
		settingManager.setInt("data_mobile_set_month", currentMonth);

		Intent intent;

		// The result screen receives the toolbar flag and the saved total in bytes. This activity
		// then finishes.
		intent = new Intent(this, SaveResultActivity.class);
		intent.putExtra("start_from", 6);
		intent.putExtra("enter_tools_bar", isEnterToolsbar());
		intent.putExtra("data_plan_total_value", totalDataFlow);

		startActivity(intent);
		finish();
	}

	private class DayAdapter extends BaseAdapter {
		private Context context;
		private List<String> days;

		public DayAdapter(Context context, List<String> list) {
			this.context = context;
			this.days = list;
		}

		@Override
		public int getCount() {
			// The click handler reads days from dayList directly, so getItem and getItemId are not
			// used for selection.
			return days == null ? 0 : days.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			ViewHolder viewHolder = null;
			// Recycled cells reuse the ViewHolder stored in the view's tag, which avoids repeated
			// findViewById calls.
			if (arg1 == null) {
				arg1 = LayoutInflater.from(context).inflate(R.layout.item_grid_dataplan_set, null);
				viewHolder = new ViewHolder();
				viewHolder.dayText = (TextView) arg1.findViewById(R.id.tv_days);
				arg1.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) arg1.getTag();
			}

			viewHolder.dayText.setText(NumberFormatUtils.formatNumber(DataPlanSettingActivity.this, Float.parseFloat(days.get(arg0))));
			
			// The cell is circled when its day string equals renewDay, so "-1" circles no cell.
			if (days.get(arg0).equals(renewDay)) {
				viewHolder.dayText.setBackgroundResource(R.drawable.shape_circle_dataplan_blue);
				viewHolder.dayText.setTextColor(getResources().getColor(R.color.white));
			} else {
				viewHolder.dayText.setBackgroundResource(R.color.white);
				viewHolder.dayText.setTextColor(getResources().getColor(R.color.black));
			}

			return arg1;
		}

	}

	private class ViewHolder {
		TextView dayText;
	}

	private void updateSmartlockView() {
		// When smart lock is already on, the offer is hidden. Otherwise an analytics event is
		// logged and the box starts unchecked.
		if (SmartLockUtils.isSmartlockOpen(this)) {
			smartlockLayout.setVisibility(View.GONE);
		} else {
			FlurryAgent.logEvent("SmartLock-套餐设置-展示");
			smartlockCheckBox.setChecked(false);
		}
	}
}
