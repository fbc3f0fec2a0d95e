/*
 * Fetches a picture over an HTTPS POST on a background thread, decodes it and hands it to a
 * caller's NetImageCallback through a Handler bound to the thread that called loadBitmap. Decoded
 * bitmaps go into an in-memory LRU cache keyed by the string passed to loadBitmap. The cache and
 * the downloading list are shared by every thread that loadBitmap starts: the first thread for a
 * key claims it through isDownloading and fetches, and any later thread for that key waits for the
 * cache to fill. The result only ever arrives through the callback.
 */
package org.linphone;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.seltarel.cloud.AppDelegate;
import com.seltarel.cloud.CusPreference;
import com.seltarel.cloud.HttpConnect;
import com.seltarel.cloud.R;

import java.io.InputStream;
import java.util.Vector;

public class AsyncNetImageLoader {
    private static String TAG = "AsyncImageFileLoader";
    private LruCache<String, Bitmap> mMemoryCache;
    private Vector<String> downloading = new Vector<String>();
    private Context context;
    private CusPreference cp;

    public AsyncNetImageLoader(final Context context, CusPreference cp) {
        final int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        // getMemoryClass is in megabytes, so this is a quarter of the app's heap in bytes; a
        // memory class of 64 gives 1024*1024*64/4 = 16,777,216 bytes.
        final int cacheSize = 1024 * 1024 * memClass / 4;
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Bytes per row times rows gives the bitmap's size in bytes, the same unit as
                // cacheSize, so the limit counts memory rather than entries.
                return value.getRowBytes() * value.getHeight();
            }
        };

        mMemoryCache.remove(TAG);
        this.context = context;
        this.cp = cp;
    }

    /**
     * The Handler takes the Looper of the calling thread, so this must be called on a thread that
     * has one, such as the UI thread. The tag is passed back to the callback unchanged. The return
     * value is always null.
     */
    public Bitmap loadBitmap(final String imageFile, final String tag, final int show_width, final int show_height, final NetImageCallback imageCallback) {
        final Handler handler = new Handler() {
            public void handleMessage(Message message) {
                imageCallback.netImageCallback((Bitmap) message.obj, tag);
            }
        };

        new Thread() {
            @Override
            public void run() {
                try {
                    // The cache is not checked before the key is claimed, so a key that is cached
                    // but not in progress is fetched again.
                    Thread.sleep(500);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                // Only the first thread for a key downloads it. Later threads for the same key
                // poll the cache once a second until the entry appears or the download has ended;
                // an entry already evicted then reaches the callback as null.
                if (isDownloading(imageFile)) {
                    // Another thread is fetching this image; wait until it lands in the cache
                    while (mMemoryCache.get(imageFile) == null && downloading.contains(imageFile)) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    Bitmap bmp = mMemoryCache.get(imageFile);
                    Message message = handler.obtainMessage(0, bmp);
                    handler.sendMessage(message);
                    return;
                }

                Bitmap bmp;
                try {
                    bmp = loadImageFromNet(imageFile, show_width, show_height);
                    // A failed download is cached as the error drawable.
                    if (bmp == null)
                        bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.item_error);

                    // The bitmap is put in the cache before the key leaves the downloading list, so
                    // a waiter that saw the key as in progress finds the entry unless it was evicted.
                    mMemoryCache.put(imageFile, bmp);
                } finally {
                    // Even a download that dies releases the threads polling for this key.
                    downloading.remove(imageFile);
                }
                Message message = handler.obtainMessage(0, bmp);
                handler.sendMessage(message);
            }
        }.start();

        return null;
    }

    /**
     * The check and the add happen under one lock, so when several threads ask for the same key at
     * once, only one of them gets false and downloads.
     */
    private synchronized boolean isDownloading(String imageFile) {
        if (!downloading.contains(imageFile)) {
            downloading.add(imageFile);
            return false;
        } else
            return true;
    }

    /**
     * Called on the Handler's thread.
     */
    public interface NetImageCallback {
        void netImageCallback(Bitmap imageBitmap, String tag);
    }

    /**
     * Only the width reaches the server request; display_height is not used by readBitmap.
     */
    public Bitmap loadImageFromNet(String file, int display_width, int display_height) {
        return readBitmap(file, display_width, display_height);
    }

    private static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);
        int roundedSize;
        if (initialSize <= 8) {
            roundedSize = 1;
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
        } else {
            roundedSize = (initialSize + 7) / 8 * 8;
        }
        Log.d(TAG, "roundedSize = " + roundedSize);
        return roundedSize;
    }

    private static int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;
        int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
        int upperBound = (maxNumOfPixels == -1) ? 128 : (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));
        if (upperBound < lowerBound) {
            return lowerBound;
        }
        if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
            return 1;
        } else if (minSideLength == -1) {
            return lowerBound;
        } else {
            return upperBound;
        }
    }

    /**
     * Any exception while opening, decoding or closing the stream yields null, which loadBitmap
     * replaces with the error drawable.
     */
    private Bitmap readBitmap(String url, int show_width, int show_height) {
        Bitmap bitmap;
        Log.d(TAG, "readBitmap");
        try {
            InputStream is = this.getCallPicStream(url, show_width);
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
            if (bitmap != null) {
                Log.d(TAG, "decodeFile success");
            } else {
                Log.d(TAG, "bmp == null");
            }

        } catch (Exception e) {
            bitmap = null;
            e.printStackTrace();
        }
        return bitmap;
    }

    private InputStream getAlarmPicStream(String alarmId, int show_width) {
        String panels_url = context.getString(R.string.web_service_url_https) + "GetAlarmPic";
        String[] input = {panels_url,
                "lang", context.getString(R.string.web_service_lang),
                "alarmId", alarmId,
                "userId", this.cp.getId(),
                "userPwd", this.cp.getPwd(),
                "width", String.valueOf(show_width)};
        HttpConnect _conn = new HttpConnect(this.context);
        _conn.setKeyStore(R.raw.qualia, null, 8443);
        return _conn.getResponseStream(HttpConnect.Method.POST, input, 5000);
    }

    /**
     * The array holds the URL first, then name/value pairs. The mac argument is not sent: the
     * request carries the stored preference's mac, id and password, plus the display width.
     */
    private InputStream getCallPicStream(String mac, int show_width) {
        String panels_url = AppDelegate.ServerAddress + "GetCallPic";
        String[] input = {panels_url,
                "lang", context.getString(R.string.web_service_lang),
                "mac", this.cp.getMac(),
                "userId", this.cp.getId(),
                "userPwd", this.cp.getPwd(),
                "width", String.valueOf(show_width)};
        HttpConnect _conn = new HttpConnect(this.context);
        _conn.setKeyStore(R.raw.qualia, null, 8443);
        return _conn.getResponseStream(HttpConnect.Method.POST, input, 5000);
    }
}
