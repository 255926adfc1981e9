/*
 * Title bar that is set up entirely from XML attributes. It inflates one of two layouts, then
 * applies the title text, size and colour and the back icon's colour, size and glyph, and it shows
 * the right-to-left glyph when LocaleUtils reports a reversed layout. Only the attribute path
 * inflates views, so when attrs is null iconBack and titleView stay null and the setters below
 * have nothing to act on.
 */
package com.fentedex.netmaster.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.ResourceIds;
import com.fentedex.netmaster.utils.LocaleUtils;

public class ActionBar extends RelativeLayout {

    /**
     * Glyph shown on the back icon in reversed layouts; backIconText is used otherwise.
     */
    String backIconRtlText;
    String backIconText;
    FontIconView iconBack;
    TextView titleView;

    public ActionBar(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public ActionBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    /**
     * Reads attributes by their position in ResourceIds.Styleable.ActionBar: 0 title, 1 title
     * colour, 2 back icon colour, 3 back text, 4 RTL back text, 5 full-line flag, 6 title size, 7
     * back icon size. These indices must stay in step with that array's order.
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        int colorTitle;
        int colorBackIcon;

        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.ActionBar,
                0, 0);
            try {
                // full line layout flag
                if (typedArray.getBoolean(5, false)) {
                    // The layout has to be inflated before findViewById, because both child views
                    // come from it.
                    LayoutInflater.from(context).inflate(R.layout.layout_action_bar_full_line, this);
                } else {
                    LayoutInflater.from(context).inflate(R.layout.layout_action_bar, this);
                }

                iconBack = (FontIconView) findViewById(R.id.imgReturn);
                titleView = (TextView) findViewById(R.id.txtTitle);

                // get title text
                String title = typedArray.getString(0);

                // set title text
                titleView.setText(title);

                // get title text size
                float titleTextSize = typedArray.getDimension(6, -1.0f);

                // set title text size
                if (titleTextSize != -1.0f) {
                    // -1 marks a missing attribute, so the layout's own size is kept. getDimension
                    // already returns pixels.
                    titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
                }

                // get title text color
                colorTitle = typedArray.getColor(1,
                    getResources().getColor(R.color.whitesmoke));

                // set title text color
                titleView.setTextColor(colorTitle);

                // get back icon color
                colorBackIcon = typedArray.getColor(2,
                    getResources().getColor(R.color.whitesmoke));

                // set back icon color
                iconBack.setTextColor(colorBackIcon);

                // get back icon text
                backIconText = typedArray.getString(3);

                // get back icon size
                float backIconSize = typedArray.getDimension(7, -1.0f);

                // set back icon size
                if (backIconSize != -1.0f) {
                    // getDimension already returns pixels, so the unit is px, as for the title
                    // size above.
                    iconBack.setTextSize(TypedValue.COMPLEX_UNIT_PX, backIconSize);
                }

                // get back icon rtl text
                backIconRtlText = typedArray.getString(4);

                // Only an LTR glyph given: it is used for both directions. No LTR glyph: both
                // directions get the default arrow strings, so an RTL glyph supplied without an
                // LTR one is replaced.
                if (backIconText != null && backIconRtlText == null) {
                    backIconRtlText = backIconText;
                } else if (backIconText == null) {
                    backIconText = getResources().getString(R.string.icon_arrow);
                    backIconRtlText = getResources().getString(R.string.icon_arrow_right);
                }

                if (LocaleUtils.isLayoutReverse(context)) {
                    iconBack.setText(backIconRtlText);
                } else {
                    iconBack.setText(backIconText);
                }

            } finally {
                // Recycled in finally so the TypedArray is returned even if a lookup throws.
                typedArray.recycle();
            }
        }
    }

    /**
     * "ar" and "fa" get the right-pointing arrow, and any other value, null included, gets the
     * default arrow. This replaces any glyph set from attributes.
     */
    public void setBackImg(String lang) {
        if ("ar".equals(lang)
            || "fa".equals(lang)) {
            iconBack.setText(R.string.icon_arrow_right);
        } else {
            iconBack.setText(R.string.icon_arrow);
        }
    }

    public void setTitle(String strTitle) {
        titleView.setText(strTitle);
    }

    /**
     * intId is a string resource id.
     */
    public void setTitle(int intId) {
        titleView.setText(intId);
    }

    public void setOnBackClickListener(OnClickListener iconClickListener) {
        iconBack.setOnClickListener(iconClickListener);
    }

}
