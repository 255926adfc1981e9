/*
 * A plain holder with public fields and no constructor, so every field starts at 0, false or null
 * until the code that builds the card sets it.
 */
package com.fentedex.netmaster.beans;

import android.graphics.drawable.Drawable;

import com.fentedex.ad.cache.AdItem;

/**
 * One card of the result pages. type says which feature the card offers; priority orders the
 * cards. iconSize is in dp, 0 keeps the layout's size. lionAd is set on cards that show a
 * cross-promotion ad.
 */
public class ResultCard {
    public int type;
    public int priority;
    public int extra;
    public boolean highlighted;
    public String title;
    public String description;
    public String actionText;
    public String icon;
    public int iconSize;
    public int color;
    public Drawable backgroundDrawable;
    public Drawable permissionDrawable;
    public AdItem lionAd;
}
