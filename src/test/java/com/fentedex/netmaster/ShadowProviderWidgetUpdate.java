/*
 * Extends Robolectric's widget shadow with a provider-wide update and a partial update that
 * changes the views a widget already shows.
 */
package com.fentedex.netmaster;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Robolectric's AppWidgetManager shadow updates widgets by id only; the system also takes the
 * provider's name and updates each of its widgets, and merges a partial update into the views
 * that a widget shows.
 */
@Implements(AppWidgetManager.class)
public class ShadowProviderWidgetUpdate extends ShadowAppWidgetManager {
    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        // Looks up every widget id bound to the provider and passes them to the id-based update; a
        // provider with no widgets gives an empty array, so nothing changes.
        updateAppWidget(getAppWidgetIds(provider), views);
    }

    @Implementation
    protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
        for (int id : appWidgetIds) {
            // reapply runs the update's actions on the view already shown, so fields the partial
            // update leaves alone keep their values.
            views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
        }
    }
}
