/*
 * Shows a star-rating dialog that moves through stages. First the user picks stars; a five-star
 * rating then leads to the Play Store, and any lower rating leads to a written comment. The OK
 * button drives each stage in onClick, and animateRatingOut sets the next stage when its shrink
 * animation ends. setOkButtonEnabled gates the button on a chosen star or non-empty comment text.
 * Comments are posted from a background thread with a signed JSON body, followed by a timed
 * spinner, tick and shrink before dismissal. Cancelling resets counters kept in RatePreferences,
 * and each onCreate adds one to the stored show count.
 */
package com.fentedex.netmaster.rating;

import android.animation.Animator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import de.greenrobot.event.EventBus;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.aza2.netmaster.R;
import com.fentedex.netmaster.dialog.BaseDialog;
import com.fentedex.netmaster.eventbus.message.RatingFinishedEvent;
import com.fentedex.netmaster.utils.NetworkUtils;
import com.fentedex.netmaster.utils.NumberFormatUtils;
import com.fentedex.netmaster.utils.ParamUtils;
import com.fentedex.netmaster.utils.LocaleUtils;
import com.fentedex.netmaster.utils.RatePreferences;
import com.fentedex.netmaster.view.CustomTextView;
import com.fentedex.netmaster.view.RatingBar;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RatingDialog extends BaseDialog implements DialogInterface.OnCancelListener, View.OnClickListener {
    private Button okButton;
    private CustomTextView contentText;
    private RatingBar ratingBar;
    // 0: choosing stars, 1: go to the store, 2: write a comment
    private int stage = 0;
    private View ratingLayout;
    private EditText commentEdit;
    /**
     * Kept from the constructor and used for resources, preferences and system services, including
     * inside the feedback thread.
     */
    private Context context;
    /**
     * Last positive star value. Stage 1 is chosen only when it is exactly 5.0, and feedback sends
     * it as contact text, for example Rating_3.0 for three stars.
     */
    private float rating;

    public RatingDialog(Context context)
    {
        super(context);
        // Clears the window background so only the inflated layout is drawn.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        this.context =context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_new_rating);
        findViewById(R.id.cancel_button).setOnClickListener(this);
        setOnCancelListener(this);
        okButton = (Button) findViewById(R.id.ok_button);
        contentText = (CustomTextView) findViewById(R.id.content_text);
        ratingLayout=findViewById(R.id.ratting_layout);
        okButton.setOnClickListener(this);
        // OK starts unclickable and gray until a star is picked.
        setOkButtonEnabled(false);

        commentEdit=(EditText) findViewById(R.id.ed_enter_comment);
        commentEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Enables OK only while the comment has at least one character; deleting all the
                // text disables it again.
                if(s.length() > 0)
                    setOkButtonEnabled(true);
                else
                    setOkButtonEnabled(false);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        ratingBar = (RatingBar) findViewById(R.id.ratingBar_view);
        ratingBar.setClickable(true);
        // Starts at zero stars so the listener below decides when OK becomes usable.
        ratingBar.setStar(0.0f);
        ratingBar.setStepSize(RatingBar.StepSize.Full);
        ratingBar.setOnRatingChangeListener(new RatingBar.OnRatingChangeListener() {
            @Override
            public void onRatingChange(float ratingCount) {
                // Only positive values enable OK and are stored. A change back to 0 leaves the
                // earlier rating and the enabled button as they were.
                if(ratingCount>0.0f) {
                    setOkButtonEnabled(true);
                   rating=ratingCount;
                }
            }
        });
        // Adds one to the stored show count each time onCreate runs.
        RatePreferences.setTotalRateShowTimes(context,RatePreferences.getTotalRateShowTimes(context)+1);
    }

    /**
     * Left empty without calling super, so the back key neither cancels nor dismisses the dialog.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_button:
                // In stage 2 the comment field may hold the keyboard, so it is hidden before
                // dismissing.
                if (stage==2)closeInput();
                // Calling dismiss does not fire onCancel, so the same four RatePreferences resets
                // are repeated here.
                RatePreferences.setInstallDate(context);
                RatePreferences.setCleanTimes(context, 0);
                RatePreferences.setTodayBoostTimes(context, 0);
                RatePreferences.setLastBoostTime(context, 0L);
                dismiss();
                break;
            case R.id.ok_button:
                if (stage == 0) {
                    // The stage stays 0 during the 400 ms shrink. animateRatingOut makes OK
                    // unclickable at its start and sets stage 1 or 2 at its end, so a second tap
                    // cannot restart it.
                    animateRatingOut();
                    try {
                        // A failure to store this value is only printed and does not stop the
                        // animation already started.
                        RatePreferences.setAgreeShowDialog(getContext(), false);
                    }catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                } else if (stage == 1) {
                    try {
                        // First targets the Play Store app's component explicitly. If that start
                        // throws, the catch sends the same URI with no component so any app
                        // handling the https address can open it.
                        final String appPackageName = getContext().getPackageName();
                        Intent intent=new Intent(Intent.ACTION_VIEW, PlayStoreLinks.buildStoreUri(appPackageName));
                        intent.setClassName("com.android.vending", "com.android.vending.AssetBrowserActivity");
                        getContext().startActivity(intent);
                    }catch(Exception e)
                    {
                        final String appPackageName = getContext().getPackageName();
                        Intent intent=new Intent(Intent.ACTION_VIEW, PlayStoreLinks.buildStoreUri(appPackageName));
                        getContext().startActivity(intent);
                    }
                    // Posts RatingFinishedEvent about 2.5 s later from this plain background
                    // thread, so subscribers using EventBus's default thread mode receive it on
                    // that thread. An interrupt skips the post.
                    new Thread(){

                        @Override
                        public void run() {
                            try {
                                Thread.sleep(2500L);
                                 EventBus.getDefault().post(new RatingFinishedEvent());
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        }

                }.start();

                    RatePreferences.setAgreeShowDialog(getContext(), false);
                    // Dismisses at once, while the delayed event thread keeps running.
                    dismiss();
                } else if (stage == 2) {
                    String string = commentEdit.getText().toString();
                    // An empty comment is ignored here; the text watcher normally leaves OK
                    // unclickable in that case.
                    if (!string.equals("")) {
                        submitFeedback(string);
                        closeInput();
                        showSubmittedAndDismiss();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds and sends the comment on a new thread, and the dialog goes on to its submitted
     * animation without waiting for any reply.
     */
    private void submitFeedback(final String string) {
        new Thread(){
            @Override
            public void run() {
                Map<String, Object> params = new HashMap<String, Object>();
                JSONObject data = new JSONObject();
                AQuery requester = new AQuery(context);
                try {
                    // Fields are added and sent only when makeBasicParamJson returns true.
                    // Otherwise nothing is sent and no error is shown.
                    if (ParamUtils.makeBasicParamJson(context,"feedback", data)) {
                        data.put("category", "Feedback");
                        data.put("content", string);
                        data.put("lang", LocaleUtils.getLanguageName(context));
                        // Sends the star value as text, for example Rating_4.0.
                        data.put("contact", "Rating_"+rating);
                        params.put("data", data.toString());
                        // The signature is MD5Encode over the exact data string followed by a
                        // fixed suffix. Both toString calls serialize the same unchanged object,
                        // so data and sig match.
                        params.put("sig", NumberFormatUtils.MD5Encode(data.toString() + "YOUR_SIGNATURE_SALT"));
                        // Without a network the feedback is dropped. The callback only calls
                        // super, so the reply is not used.
                        if (NetworkUtils.isNetworkAvailable(context))
                            requester.ajax("http://parameter.app.example/api.php", params, JSONObject.class, new AjaxCallback<JSONObject>() {
                                @Override
                                public void callback(String url, JSONObject json, AjaxStatus status) {
                                    super.callback(url, json, status);
                                }
                            });
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }.start();

    }

    /**
     * Shrinks the rating area over 400 ms, then switches the content at the end: stage 1 for
     * exactly 5.0 stars, stage 2 for anything lower. It then grows the area back over 400 ms after
     * a 400 ms delay.
     */
    private void animateRatingOut() {

        ratingLayout.animate().scaleX(0.0f).scaleY(0.0f).setDuration(400).setInterpolator(new AccelerateInterpolator()).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Blocks further taps while the shrink runs; the new stage then either re-enables
                // OK or keeps it disabled.
                okButton.setClickable(false);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                ratingBar.setVisibility(View.GONE);
                // A rating of 4.0 goes to stage 2, so only a full 5.0 reaches the store.
                if(rating==5.0f) {
                    stage = 1;
                    setOkButtonEnabled(true);
                    contentText.setText(context.getResources().getString(R.string.thanks_rating)+"\n"+context.getResources().getString(R.string.ratting_go_gp));
                    okButton.setText(context.getResources().getString(R.string.ok_string));
                }
                else {
                    stage = 2;
                    // Stays disabled until the text watcher sees a character in the comment.
                    setOkButtonEnabled(false);
                    findViewById(R.id.edit_layout).setVisibility(View.VISIBLE);
                    contentText.setText(context.getResources().getString(R.string.thanks_rating)+"\n"+context.getResources().getString(R.string.edit_comment_title));
                    commentEdit.requestFocus();
                    okButton.setText(context.getResources().getString(R.string.btn_submit));
                }
                ratingLayout.animate().scaleX(1.0f).scaleY(1.0f).setDuration(400).setStartDelay(400).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Opens the keyboard only after the regrow finishes, when the comment
                        // field is visible and focused.
                        if(stage==2)NumberFormatUtils.openKeyBoard(context);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).start();


    }

    /**
     * Hides OK so the comment cannot be sent twice. It shows a spinner for 2000 ms, a tick for 800
     * ms, then a 400 ms shrink and dismiss, about 3.2 s in all. Each step checks isShowing, so a
     * dialog closed meanwhile stops the chain.
     */
    private void showSubmittedAndDismiss() {
        okButton.setVisibility(View.GONE);
        findViewById(R.id.pb_layout).setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(isShowing()) {
                    findViewById(R.id.pb_view).setVisibility(View.GONE);
                    findViewById(R.id.gou_view).setVisibility(View.VISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(isShowing()) {
                                ratingLayout.animate().scaleX(0.0f).scaleY(0.0f).setDuration(400).setInterpolator(new AccelerateInterpolator()).setListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        if(isShowing())
                                        dismiss();
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {

                                    }
                                }).start();
                            }
                        }
                    },800);
                }
            }
        }, 2000);
    }
    /**
     * Hides the keyboard through the comment field's window token. Before onCreate, commentEdit is
     * null and nothing happens.
     */
    public void closeInput() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if(commentEdit!=null)
            imm.hideSoftInputFromWindow(commentEdit.getWindowToken(), 0);
    }
    /**
     * Hides the keyboard when a listener is registered, not when the dialog later closes.
     * peekDecorView returns null before the window's views exist, and any exception is swallowed
     * after super has already stored the listener.
     */
    @Override
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {

        super.setOnDismissListener(listener);
        try {
            View v = getWindow().peekDecorView();
            if (v != null) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }catch(Exception e)
        {

        }
    }


    /**
     * Changes only clickability and the background drawable. setEnabled is not called, so the
     * button's enabled state is untouched.
     */
    private void setOkButtonEnabled(boolean enabled) {
        if(enabled) {
            okButton.setClickable(true);
            okButton.setBackgroundResource(R.drawable.selector_btn_green);
        }
        else {
            okButton.setClickable(false);
            okButton.setBackgroundResource(R.drawable.shape_dark_gray_bg);
        }
    }

	/**
	 * Runs when the dialog is cancelled rather than dismissed, and applies the same four resets as
	 * the cancel button.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {

		RatePreferences.setInstallDate(context);
		RatePreferences.setCleanTimes(context, 0);
		RatePreferences.setTodayBoostTimes(context, 0);
		RatePreferences.setLastBoostTime(context, 0L);
	}

    @Override
    public void dismiss(){
        super.dismiss();
        // Clears the stars so a dialog shown again starts empty; ratingBar is null if onCreate
        // never ran. The rating field itself keeps its value.
        if(ratingBar != null){
            ratingBar.setStar(0.0f);
        }
    }
}
