/*
 * Shows a Celsius/Fahrenheit choice and reports it to a listener when the user confirms. The radio
 * group's change callback keeps isCelsius in step with the checked button, and setData preselects
 * a button. The confirm click passes the current flag to the listener before dismissing; cancel
 * only dismisses.
 */
package com.fentedex.netmaster.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.aza2.netmaster.R;

public class TemperatureDialog extends BaseDialog implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    RadioButton rbtnTempC;
    RadioButton rbtnTempF;
    /**
     * Starts false and changes only in onCheckedChanged, so confirming without setData and without
     * touching the group reports Fahrenheit.
     */
    boolean isCelsius = false;

    Context context;
    private TempConfirmListener listener;

    public TemperatureDialog(Context context, TempConfirmListener listener) {
        super(context, R.style.CustomProgressDialog);
        Resources res = context.getResources();
        // The content width is the dp339 dimension, capped at the screen width minus the dp16
        // dimension. For example, with a 600 px screen, dp16 at 32 px and dp339 at 678 px, the
        // content gets 568 px.
        int maxWidth = res.getDisplayMetrics().widthPixels
                - res.getDimensionPixelOffset(R.dimen.dp16);
        int dialogWidth = res.getDimensionPixelOffset(R.dimen.dp339);
        int width = dialogWidth > maxWidth ? maxWidth : dialogWidth;
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);

        setContentView(LayoutInflater.from(context).inflate(R.layout.dailog_weather_temperature, null), params);

        this.context = context;
        this.listener = listener;
        // Runs after setContentView, since findViewById searches the content that was just set.
        bindViews();

    }

    private void bindViews() {
        rbtnTempC = (RadioButton) findViewById(R.id.rbtn_temp_c);
        rbtnTempF = (RadioButton) findViewById(R.id.rbtn_temp_f);
        ((RadioGroup) findViewById(R.id.rgroup_temp)).setOnCheckedChangeListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_confirm).setOnClickListener(this);
    }

    /**
     * Because the group listener is bound in the constructor, checking a button here also fires
     * onCheckedChanged and updates isCelsius.
     */
    public void setData(boolean isCelius) {
        if (isCelius) {
            rbtnTempC.setChecked(true);
        } else {
            rbtnTempF.setChecked(true);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.rbtn_temp_c:
                isCelsius = true;
                break;

            case R.id.rbtn_temp_f:
                isCelsius = false;
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                dismiss();
                break;

            case R.id.btn_confirm:
                if(listener!=null){
                    listener.onTempConfirm(isCelsius);
                }
                dismiss();
                break;
        }
    }

    public interface TempConfirmListener {
        public void onTempConfirm(boolean isCelsius);
    }
}
