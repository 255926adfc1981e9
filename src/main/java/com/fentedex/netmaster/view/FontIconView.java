/*
 * Sets an icon font on a TextView and renders single glyphs to bitmaps. Both the view constructors
 * and toBitmap go through loadTypeface. It fills a static name-to-Typeface map under a lock, so
 * each font asset is read once per process and then reused by every view and bitmap.
 */
package com.fentedex.netmaster.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.fentedex.netmaster.ResourceIds;

import java.util.HashMap;
import java.util.Map;

/**
 * TextView whose text is a glyph of an icon font. The font is the asset "name.ttf", where name
 * comes from the font attribute and defaults to "icomoon".
 */
public class FontIconView extends TextView {
    private static final String DEFAULT_FONT = "icomoon";

    /**
     * Typefaces are created once per font name and shared by every icon.
     */
    private static final Map<String, Typeface> typefaces = new HashMap<String, Typeface>();

    public FontIconView(Context context) {
        super(context);
        initFont(context, null);
    }

    public FontIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFont(context, attrs);
    }

    public FontIconView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFont(context, attrs);
    }

    private void initFont(Context context, AttributeSet attrs) {
        // Stays null when attrs is null or the attribute is unset, and DEFAULT_FONT is then used.
        String fontName = null;
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.FontIconView, 0, 0);
            try {
                fontName = typedArray.getString(ResourceIds.Styleable.FontIconView_font);
            } finally {
                typedArray.recycle();
            }
        }
        setTypeface(loadTypeface(context, fontName == null ? DEFAULT_FONT : fontName));
    }

    private static Typeface loadTypeface(Context context, String fontName) {
        // The lock makes the check and the insert atomic, so concurrent first uses do not each
        // create the typeface.
        synchronized (typefaces) {
            Typeface typeface = typefaces.get(fontName);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), fontName + ".ttf");
                typefaces.put(fontName, typeface);
            }
            return typeface;
        }
    }

    /**
     * Draws one glyph of the font into a size x size bitmap, centred, for places that take an image
     * such as RemoteViews and ImageViews. size is in pixels and is also the text size.
     */
    public static Bitmap toBitmap(Context context, String fontName, String text, int size, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // fontName is used as given, with no fallback to DEFAULT_FONT.
        paint.setTypeface(loadTypeface(context, fontName));
        paint.setTextSize(size);
        paint.setColor(color);
        // Centre alignment makes x = size / 2 the horizontal middle of the glyph.
        paint.setTextAlign(Paint.Align.CENTER);

        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The baseline that puts the middle of the glyph's ascent and descent at the bitmap centre.
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // ascent is negative, so with size 48, ascent -40 and descent 10 the baseline is 39 and
        // the glyph spans -1 to 49, centred on 24.
        float baseline = (size - metrics.ascent - metrics.descent) / 2f;
        canvas.drawText(text, size / 2f, baseline, paint);
        return bitmap;
    }
}
