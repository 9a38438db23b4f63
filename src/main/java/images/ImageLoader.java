package images;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.zoho.livechat.android.utils.LiveChatUtil;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads remote images (card images, icons, thumbnails) into image views off the main thread,
 * keeping recent ones in memory. A view rebound to another url before its image arrives does not
 * get the old image.
 */
public class ImageLoader {
    private static final ExecutorService executor = Executors.newFixedThreadPool(2);
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    public static void load(ImageView imageView, String url) {
        load(imageView, url, 0f);
    }

    /**
     * The radius is in dp; 0 keeps square corners.
     */
    public static void load(ImageView imageView, String url, float radius) {
        imageView.setTag(url);
        if (url == null) {
            imageView.setImageDrawable(null);
            return;
        }
        Bitmap cached = cache.get(url);
        if (cached != null) {
            show(imageView, cached, radius);
            return;
        }
        imageView.setImageDrawable(null);
        executor.execute(() -> {
            try (InputStream stream = new URL(url).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(stream);
                if (bitmap == null) {
                    return;
                }
                cache.put(url, bitmap);
                mainHandler.post(() -> {
                    if (url.equals(imageView.getTag())) {
                        show(imageView, bitmap, radius);
                    }
                });
            } catch (Exception e) {
                LiveChatUtil.log(e);
            }
        });
    }

    private static void show(ImageView imageView, Bitmap bitmap, float radius) {
        if (radius > 0) {
            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(imageView.getResources(), bitmap);
            drawable.setCornerRadius(radius * imageView.getResources().getDisplayMetrics().density);
            imageView.setImageDrawable(drawable);
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }
}
