/*
 * Draws one antialiased ring outline, 2 dp thick with a 19-dp radius, centred at (20 dp, 20 dp),
 * in the vpn_protect_bg colour. Its position and size do not depend on the view's own size.
 */
package com.fentedex.netmaster.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.manager.DisplayUtils;

public class VpnProtectView extends View {
    public VpnProtectView(final Context context) {
        super(context);
    }

    public VpnProtectView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public VpnProtectView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dp2Px(2));
        paint.setColor(getResources().getColor(R.color.vpn_protect_bg));

        // A centre at 20 plus a radius of 19 plus half the 2-dp stroke puts the outer edge at
        // exactly 0 and 40 dp, so a 40-dp square view shows the whole ring.
        canvas.drawCircle(DisplayUtils.dp2Px(20), DisplayUtils.dp2Px(20), DisplayUtils.dp2Px(19), paint);
    }
}
