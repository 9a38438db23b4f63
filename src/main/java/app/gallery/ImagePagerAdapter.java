package app.gallery;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;

import com.zoho.livechat.android.modules.messages.ui.viewmodels.ImageViewerViewModel;

import java.util.List;

/**
 * The image viewer's pages: each item's image file fitted to the screen (blank while it is not
 * downloaded). A tap on a page sends the "201" local broadcast, on which the viewer shows or hides
 * its bars.
 */
public class ImagePagerAdapter extends PagerAdapter {
    private final FragmentActivity activity;
    private List<ImageViewerViewModel.Item> items;

    public ImagePagerAdapter(FragmentActivity activity, List<ImageViewerViewModel.Item> items) {
        this.activity = activity;
        this.items = items;
    }

    public void setItems(List<ImageViewerViewModel.Item> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ImageView imageView = new ImageView(activity);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ImageViewerViewModel.Item item = items.get(position);
        if (item.getFile() != null) {
            // Decoded at most about twice the screen's width, so a large photo still fits in memory
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(item.getFile().getPath(), options);
            int width = activity.getResources().getDisplayMetrics().widthPixels * 2;
            options.inSampleSize = 1;
            while (options.outWidth / (options.inSampleSize * 2) >= width) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            imageView.setImageBitmap(BitmapFactory.decodeFile(item.getFile().getPath(), options));
        }
        imageView.setOnClickListener(v -> LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("201")));
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return imageView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    // Pages are made again on each change, so an image downloaded meanwhile shows
    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }
}
