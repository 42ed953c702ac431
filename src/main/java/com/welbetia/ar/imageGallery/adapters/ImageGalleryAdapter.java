package com.welbetia.ar.imageGallery.adapters;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bignerdranch.android.multiselector.MultiSelector;
import com.bignerdranch.android.multiselector.SwappingHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Square thumbnails of the gallery's pictures. A tap opens a picture, or toggles it while selecting;
 * a long press starts the selection. The lists are the activity's own, so its removals show here.
 */
public class ImageGalleryAdapter extends RecyclerView.Adapter<ImageGalleryAdapter.ImageViewHolder> {

  public ImageActionListener imageActionListener;
  public ThumbnailLoader thumbnailLoader;

  private final ArrayList<String> images;
  private final List<Uri> imageUris;
  private final MultiSelector multiSelector;

  public ImageGalleryAdapter(ArrayList<String> images, MultiSelector multiSelector) {
    this(images, null, multiSelector);
  }

  /** From Android Q on the thumbnails load from the content URIs, parallel to the paths. */
  public ImageGalleryAdapter(ArrayList<String> images, List<Uri> imageUris, MultiSelector multiSelector) {
    this.images = images;
    this.imageUris = imageUris;
    this.multiSelector = multiSelector;
  }

  public interface ImageActionListener {
    void startSelection(ImageViewHolder holder);

    void openFullScreen(int position);
  }

  public interface ThumbnailLoader {
    void loadImage(ImageView imageView, String path, int widthOrHeightPixels);

    void loadImage(ImageView imageView, Uri imageUri, int widthOrHeightPixels);
  }

  @NonNull
  @Override
  public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    // A cell is a column of the screen's width, as high as it is wide.
    int columns = ((GridLayoutManager) ((RecyclerView) parent).getLayoutManager()).getSpanCount();
    int size = parent.getResources().getDisplayMetrics().widthPixels / columns;
    ImageView imageView = new ImageView(parent.getContext());
    imageView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    return new ImageViewHolder(imageView, size);
  }

  @Override
  public void onBindViewHolder(@NonNull ImageViewHolder holder, int position) {
    if (imageUris != null) {
      thumbnailLoader.loadImage(holder.imageView, imageUris.get(position), holder.size);
    } else {
      thumbnailLoader.loadImage(holder.imageView, images.get(position), holder.size);
    }
    multiSelector.bindHolder(holder, position, getItemId(position));
  }

  @Override
  public int getItemCount() {
    return images.size();
  }

  public class ImageViewHolder extends SwappingHolder
      implements View.OnClickListener, View.OnLongClickListener {

    public final ImageView imageView;
    final int size;

    ImageViewHolder(ImageView imageView, int size) {
      super(imageView);
      this.imageView = imageView;
      this.size = size;
      imageView.setOnClickListener(this);
      imageView.setOnLongClickListener(this);
    }

    @Override
    public void onClick(View v) {
      if (!multiSelector.tapSelection(this)) {
        imageActionListener.openFullScreen(getAdapterPosition());
      }
    }

    /** While selecting, a long press is left to the click, which toggles the cell. */
    @Override
    public boolean onLongClick(View v) {
      if (multiSelector.isSelectable()) {
        return false;
      }
      imageActionListener.startSelection(this);
      return true;
    }
  }
}
