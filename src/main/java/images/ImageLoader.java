package images;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.zoho.livechat.android.utils.LiveChatUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads remote images (card images, icons, thumbnails) into image views off the main thread,
 * keeping recent ones in memory. A view rebound to another url before its image arrives does not
 * get the old image. Also shares and downloads the image files of the image viewer.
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

    /**
     * Offers the file to other apps (the share sheet), through the library's file provider. The
     * name (or just its extension) gives the type; the options are not used.
     */
    public static void share(Context context, String fileName, Object options, File file) {
        if (file == null) {
            return;
        }
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".livechat.files", file);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(fileName.lastIndexOf('.') + 1));
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType(mimeType != null ? mimeType : "image/*")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * Copies the file into the device's Downloads folder under fileName, replacing a file of that
     * name; the options are not used.
     */
    public static void download(Context context, Object options, String fileName, File file) {
        if (file == null) {
            return;
        }
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        folder.mkdirs();
        try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(new File(folder, fileName))) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            LiveChatUtil.log(e);
        }
    }
}
