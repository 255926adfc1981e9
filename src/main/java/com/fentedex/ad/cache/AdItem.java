/*
 * Plain data holder with public mutable fields and no behavior. Every field starts at its Java
 * default (0, false or null) until the loading code assigns it.
 */
package com.fentedex.ad.cache;

/**
 * One cross-promotion ad as AdManager stores it in its preferences (one JSON object per ad, keys
 * named like the fields). lastShownTime is kept in memory only.
 */
public class AdItem {
	public int id;
	public String packageName;
	public String title;
	public String description;
	public String url;
	public String logo;
	public String banner;
	public int showingCount;
	public boolean isLionProduct;
	public String rating;
	public int reviewCount;
	public String download;
	public String category;
	public String buttonText;
	public boolean isTop;
	public String feature;
	public long lastShownTime;
}
