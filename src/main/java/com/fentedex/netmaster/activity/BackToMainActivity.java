/*
 * Before the normal back handling runs, this activity opens the main screen through
 * ActivityLauncher.toMain when PopupWindowSettings.isPopupwindowBack2NM allows it.
 */
package com.fentedex.netmaster.activity;

import android.os.Bundle;

import com.fentedex.netmaster.utils.PopupWindowSettings;

public class BackToMainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        if (PopupWindowSettings.isPopupwindowBack2NM(this)) {
            ActivityLauncher.toMain(this, 0);
        }

        super.onBackPressed();
    }
}
