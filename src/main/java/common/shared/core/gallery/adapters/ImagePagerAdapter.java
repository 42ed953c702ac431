/*
 * Builds one ViewPager page per picture by inflating the full-screen item layout and passing its
 * image view, the display width in pixels and the layout to the callback, which loads either the
 * content URI or the path. The page count comes from the path list, so a URI list, when given,
 * must be at least as long. Returning POSITION_NONE for every object makes notifyDataSetChanged
 * destroy and re-instantiate all pages.
 */
package common.shared.core.gallery.adapters;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.welbetia.ar.testing.R;

import java.util.List;

/**
 * One full-screen page per picture; the callback loads each picture at the screen's width. Every
 * change of the lists rebuilds the pages.
 */
public class ImagePagerAdapter extends PagerAdapter {

  /**
   * Must be set before the pager builds its first page, since instantiateItem calls it with no
   * null check.
   */
  public ImageLoadCallback callback;

  private final List<String> imagePaths;
  private final List<Uri> imageUris;

  public ImagePagerAdapter(List<String> imagePaths) {
    this(imagePaths, null);
  }

  /** From Android Q on the pictures load from the content URIs, parallel to the paths. */
  public ImagePagerAdapter(List<String> imagePaths, List<Uri> imageUris) {
    this.imagePaths = imagePaths;
    this.imageUris = imageUris;
  }

  public interface ImageLoadCallback {
    void loadImage(ImageView view, String path, int widthPixels, LinearLayout layout);

    void loadImage(ImageView view, Uri uri, int widthPixels, LinearLayout layout);
  }

  @NonNull
  @Override
  public Object instantiateItem(@NonNull ViewGroup container, int position) {
    LinearLayout layout = (LinearLayout) LayoutInflater.from(container.getContext())
        .inflate(R.layout.item_full_screen_image, container, false);
    ImageView imageView = layout.findViewById(R.id.touchImageView);
    int width = container.getResources().getDisplayMetrics().widthPixels;
    // A non-null URI list wins over the paths for every page, not per item.
    if (imageUris != null) {
      callback.loadImage(imageView, imageUris.get(position), width, layout);
    } else {
      callback.loadImage(imageView, imagePaths.get(position), width, layout);
    }
    // The same layout is both added and returned as the page key, which isViewFromObject then
    // matches by identity.
    container.addView(layout);
    return layout;
  }

  @Override
  public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
    container.removeView((View) object);
  }

  @Override
  public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
    return view == object;
  }

  @Override
  public int getCount() {
    return imagePaths.size();
  }

  @Override
  public int getItemPosition(@NonNull Object object) {
    return POSITION_NONE;
  }
}
