/*
 * Loads app icons into ImageViews asynchronously, with an in-memory bitmap cache keyed by package
 * name. setImage records which package each view last asked for, serves cache hits at once, and
 * otherwise queues a load on one background thread. The background thread scales bitmap icons to
 * 40dp and caches them, then posts the result back through the handler. Each posted result is
 * applied only if the view still wants that package, so recycled views don't show stale icons.
 */
package com.fentedex.netmaster.utils;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import com.fentedex.netmaster.manager.DisplayUtils;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppIconLoader {
    /**
     * Bounded at one sixteenth of the maximum heap in bytes, since sizeOf counts each bitmap's
     * byte size; least recently used icons are evicted first.
     */
    private static LruCache<String, Bitmap> memoryCache;
    private static Handler mainHandler;
    private static ExecutorService executor;
    // Latest package requested for each view; only touched on the main thread.
    private static final Map<ImageView, String> requests = new WeakHashMap<>();
    static{
        memoryCache=new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory()/16)){
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
        // The no-argument Handler binds to the looper of whichever thread first initializes this
        // class, so the class must first be touched on the main thread for posted updates to reach
        // the UI.
        mainHandler =new Handler();
        // A single worker runs icon loads one at a time, in the order setImage queued them.
        executor= Executors.newSingleThreadExecutor();
    }

    public static void setImage(final String packageName, final PackageManager packageManager, final ImageView imageView) {
        if (imageView==null){
            return;
        }
        // Recorded before any early return, so even a default-icon or cache-hit request supersedes
        // a load still pending for this view.
        requests.put(imageView, packageName);
        if (TextUtils.isEmpty(packageName)||packageManager==null){
            imageView.setImageResource(android.R.drawable.sym_def_app_icon);
            return;
        }
        Bitmap cache=memoryCache.get(packageName);
        if (cache!=null){
            imageView.setImageBitmap(cache);
            return;
        }
        // Clears the previous icon so a recycled view shows nothing while its new icon loads.
        imageView.setImageDrawable(null);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Drawable drawable = packageManager.getApplicationInfo(packageName, PackageManager.GET_ACTIVITIES).loadIcon(packageManager);
                    if (drawable instanceof BitmapDrawable){
                        Bitmap bitmap=((BitmapDrawable) drawable).getBitmap();
                        // Every cached bitmap is 40dp square regardless of the source size; the
                        // original bitmap is not cached.
                        bitmap=Bitmap.createScaledBitmap(bitmap,DisplayUtils.dp2Px(40),DisplayUtils.dp2Px(40),false);
                        LogUtils.js(packageName+bitmap+"     1");
                        memoryCache.put(packageName,bitmap);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!isCurrent(imageView, packageName)) return;
                                imageView.setImageBitmap(memoryCache.get(packageName));
                                LogUtils.js(packageName);
                            }
                        });
                    }else{
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!isCurrent(imageView, packageName)) return;
                                imageView.setImageDrawable(drawable);
                            }
                        });
                    }
                } catch (Exception e){
                    // Any failure, such as an uninstalled package, falls back to the system
                    // default icon, but only if the view still wants this package.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isCurrent(imageView, packageName)) return;
                            imageView.setImageResource(android.R.drawable.sym_def_app_icon);
                        }
                    });
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Must run on the main thread, where the requests map is read and written.
     */
    private static boolean isCurrent(ImageView imageView, String packageName) {
        return packageName.equals(requests.get(imageView));
    }
}
