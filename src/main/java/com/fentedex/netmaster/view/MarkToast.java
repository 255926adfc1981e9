/*
 * A ToastBase variant that shows the give_mark layout at the bottom of the screen, with a close
 * icon that hides it early, and gives its window the lock_dialog_style enter and exit animations.
 */
package com.fentedex.netmaster.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.aza2.netmaster.R;

public class MarkToast extends ToastBase{
    public MarkToast(Context context) {
        super(context);
    }

    public static ToastBase makeText(final Context context, CharSequence text, int duration){
        // The click listener captures this same toast reference, so tapping the delete image posts
        // its hide.
        final ToastBase toast = new MarkToast(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.give_mark_layout, null);
        ImageView imageView = (ImageView) v.findViewById(R.id.img_delete);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    if(toast != null)
                        toast.hide();
                }catch (Exception ignored){

                }
            }
        });
        toast.view = v;
        toast.duration = duration;
        toast.gravity = Gravity.BOTTOM;
        return toast;
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        params.windowAnimations = R.style.lock_dialog_style;
    }
}
