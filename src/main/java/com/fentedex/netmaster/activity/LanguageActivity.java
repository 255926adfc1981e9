/*
 * Lets the user pick the app's display language from a fixed list and applies the choice. onCreate
 * works in three steps: it finds the views, then initializes LocaleUtils and fills languages
 * before handing them to LanguageAdapter with the currently saved language, then wires the click
 * listeners. Tapping a different language saves it through the language manager and
 * SettingManager, updates the list's highlight, broadcasts the change on EventBus, reloads ad
 * data, and closes the screen with RESULT_OK. Tapping the current language does nothing.
 */
package com.fentedex.netmaster.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.aza2.netmaster.R;
import com.fentedex.ad.cache.AdManager;
import com.fentedex.netmaster.ApplicationEx;
import com.fentedex.netmaster.adapter.LanguageAdapter;
import com.fentedex.netmaster.domain.LanguageInfo;
import com.fentedex.netmaster.eventbus.message.EventRefreshToolsBar;
import com.fentedex.netmaster.eventbus.message.LanguageChangedEvent;
import com.fentedex.netmaster.eventbus.message.StickyEventMessage;
import com.fentedex.netmaster.manager.SettingManager;
import com.fentedex.netmaster.utils.LocaleUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LanguageActivity extends BaseActivity {
	private ListView languageList;
	/**
	 * Display order of the list; a row's position in the ListView equals its index here, so the
	 * click listener can index this list directly.
	 */
	private List<LanguageInfo> languages = new ArrayList();
	private LanguageAdapter adapter;
	private Locale locale;
	private View actionBarView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_language);
		initLanguage();
        initData();
        initListeners();
	}

	private void initLanguage() {
		actionBarView = (View) findViewById(R.id.actionbar);
		languageList = (ListView) findViewById(R.id.listview_language);
	}

	private void initData() {
		// LocaleUtils.init has to run before LocaleUtils.get so that languageManager is set before
		// the adapter below reads it.
		LocaleUtils.init(this);
		languageManager = LocaleUtils.get();
		loadLanguages();
		locale = LanguageActivity.this.getResources().getConfiguration().locale;
		// The adapter receives the saved language code so it can mark the current entry.
		adapter = new LanguageAdapter(this, languages, languageManager.getLanguage());

		languageList.setAdapter(adapter);
	}

	private void initListeners() {
		actionBarView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		languageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Skips all work when the saved language, lowercased, already ends with the tapped
				// code; for example, with "en" saved, tapping the "en" row does nothing and the
				// screen stays open.
				if (!languageManager.getLanguage().toLowerCase().endsWith(languages.get(position).getShortName())) {
					languageManager.saveLanguage(languages.get(position).getShortName());
					languageManager.refreshLanguage();
					// The code is also stored under the "language" key in SettingManager, beside
					// the language manager's own save.
					SettingManager.getSettingInstance(LanguageActivity.this).setString("language", languages.get(position).getShortName());
					adapter.setCurLocale(languages.get(position).getShortName());
					adapter.notifyDataSetChanged();
					// The tool bar refresh carries the new code inside a StickyEventMessage, and a
					// separate LanguageChangedEvent is posted right after it.
					EventBus.getDefault().post(new StickyEventMessage(new EventRefreshToolsBar(languages.get(position).getShortName())));
                    EventBus.getDefault().post(new LanguageChangedEvent());
                    AdManager.getInstance(ApplicationEx.getInstance().getApplicationContext()).initAdData(true);
                    // Closing comes last, so every save and broadcast above has already run when
                    // the caller receives RESULT_OK.
                    finishWithResult();
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	/**
	 * Row 0 is the automatic option with code "auto". Rows 1 to 16 pair element i-1 of
	 * language_style_summaries with a fixed code, so that array must list its labels in exactly
	 * this order and hold at least 16 entries. Otherwise a label lands on the wrong code, or the
	 * indexing throws ArrayIndexOutOfBoundsException.
	 */
	private void loadLanguages() {
		languages.add(new LanguageInfo(getResources().getString(R.string.lanuage_item_auto), "auto"));
		languages.add(new LanguageInfo(getResources().getStringArray(R.array.language_style_summaries)[0], "de"));
		languages.add(new LanguageInfo(getResources().getStringArray(R.array.language_style_summaries)[1], "en"));
		languages.add(new LanguageInfo(getResources().getStringArray(R.array.language_style_summaries)[2], "es"));
		languages.add(new LanguageInfo(getResources().getStringArray(R.array.language_style_summaries)[3], "fr"));
		languages.add(new LanguageInfo(getResources().getStringArray(R.array.language_style_summaries)[4], "in"));
		languages.add(new LanguageInfo(getResources().getStringArray(R.array.language_style_summaries)[5], "it"));
		languages.add(new LanguageInfo(getResources().getStringArray(R.array.language_style_summaries)[6], "pt"));
		languages.add(new LanguageInfo(getResources().getStringArray(R.array.language_style_summaries)[7], "ru"));
		languages.add(new LanguageInfo(getResources().getStringArray(R.array.language_style_summaries)[8], "tr"));
		languages.add(new LanguageInfo(getResources().getStringArray(R.array.language_style_summaries)[9], "vi"));
		languages.add(new LanguageInfo(getResources().getStringArray(R.array.language_style_summaries)[10], "th"));
		languages.add(new LanguageInfo(getResources().getStringArray(R.array.language_style_summaries)[11], "hi"));
		languages.add(new LanguageInfo(getResources().getStringArray(R.array.language_style_summaries)[12], "ar"));
		languages.add(new LanguageInfo(getResources().getStringArray(R.array.language_style_summaries)[13], "ja"));
		languages.add(new LanguageInfo(getResources().getStringArray(R.array.language_style_summaries)[14], "ko"));
		languages.add(new LanguageInfo(getResources().getStringArray(R.array.language_style_summaries)[15], "zh"));
	}

    /**
     * Sets RESULT_OK with an empty Intent so the launching screen learns that a language was
     * chosen. It then leaves through onBackPressed, which also calls finish.
     */
    private void finishWithResult() {
        Intent it = new Intent();
        setResult(RESULT_OK, it);
        onBackPressed();
    }
}
