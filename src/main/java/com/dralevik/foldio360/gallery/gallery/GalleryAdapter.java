/*
 * Feeds a grid of gallery folders, each a GalleryModel with a folder, a type and a selected flag,
 * into a RecyclerView. Image and single-shot items share the image holder, and video items get the
 * video holder. Each holder loads a thumbnail file from the folder and installs a tap handler. In
 * selecting mode a tap toggles the model's flag and its place in the selection list, up to 20
 * items, and reports the list to the listener. Otherwise a tap opens a display activity with the
 * folder path. Deletion removes folders from disk and from both lists, then redraws everything.
 */
package com.dralevik.foldio360.gallery.gallery;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dralevik.foldio360.R;
import com.dralevik.foldio360.gallery.DisplayActivity;
import com.dralevik.foldio360.gallery.DisplayVideoActivity;
import com.dralevik.foldio360.gallery.ImageInfo;
import com.dralevik.foldio360.util.FileUtil;

import java.io.File;
import java.util.ArrayList;

public class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final String TAG = GalleryAdapter.class.getSimpleName();
    /**
     * The caller's list, held as given; removals made here change the caller's list too, and
     * getData hands the same list back.
     */
    private ArrayList<GalleryModel> mListFoldioDir;
    /**
     * Selected models in the order they were tapped. The tap handlers keep it in step with each
     * model's selected flag.
     */
    private ArrayList<GalleryModel> mListSelectedFoldioDir;
    /**
     * Changing this does not refresh anything: check marks appear or disappear only when items are
     * rebound.
     */
    private boolean mSelectingMode = false;
    private OnItemSelectionChangeEvent mItemSelectionChangeListener;

    public GalleryAdapter(ArrayList<GalleryModel> listFoldioDir, OnItemSelectionChangeEvent listener) {
        mListFoldioDir = listFoldioDir;
        mListSelectedFoldioDir = new ArrayList<>();

        mItemSelectionChangeListener = listener;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;

        // Image and single-shot types share one layout; only video uses the video layout.
        if (viewType == MType.IMAGE.getValue() || viewType == MType.SINGLE_SHOT.getValue()) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_gallery_image, parent, false);
            holder = new GalleryImageViewHolder(view);
        } else if (viewType == MType.VIDEO.getValue()) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_gallery_video, parent, false);
            holder = new GalleryVideoViewHolder(view);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The same type tests as onCreateViewHolder, so each cast matches the holder created for
        // that type.
        if ((getItemViewType(position) == MType.IMAGE.getValue() ||
            getItemViewType(position) == MType.SINGLE_SHOT.getValue())) {
            GalleryImageViewHolder imageViewHolder = (GalleryImageViewHolder) holder;
            imageViewHolder.bindView(position);
        } else if (getItemViewType(position) == MType.VIDEO.getValue()) {
            GalleryVideoViewHolder videoViewHolder = (GalleryVideoViewHolder) holder;
            videoViewHolder.bindView(position);
        }

    }

    @Override
    public int getItemCount() {
        return mListFoldioDir.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the model type's int value, so RecyclerView reuses a holder only for
        // items of the same type.
        return mListFoldioDir.get(position).type.getValue();
    }

    public void setSelectingMode(boolean mode) {
        mSelectingMode = mode;
    }

    public ArrayList<GalleryModel> getData() {
        return mListFoldioDir;
    }

    /**
     * Only selected items whose folder is non-null and still exists are deleted from disk. Matches
     * are collected first and removed afterwards, because removing from a list inside its for-each
     * loop would throw. For example, with three items selected and one folder already gone, two
     * folders are deleted, the third item stays in both lists, and true is returned.
     */
    public boolean deleteSelectedItems() {
        ArrayList<GalleryModel> delDirList = new ArrayList<>();
        for (GalleryModel item : mListFoldioDir) {
            if (item.selected && item.dir != null && item.dir.exists()) {
                FileUtil.deleteDir(item.dir);
                delDirList.add(item);
            }
        }

        mListFoldioDir.removeAll(delDirList);
        mListSelectedFoldioDir.removeAll(delDirList);
        notifyDataSetChanged();

        return delDirList.size() > 0;
    }

    /**
     * Returns null for an empty gallery.
     */
    public GalleryModel getFirstGalleryModel() {
        if (mListFoldioDir.size() > 0) {
            return mListFoldioDir.get(0);
        }

        return null;
    }

    public int getSelectedItemCount() {
        if (mListSelectedFoldioDir != null) {
            return mListSelectedFoldioDir.size();
        }

        return 0;
    }

    /**
     * The first item in tap order. An empty selection makes get(0) throw, so callers need
     * getSelectedItemCount() above 0 first.
     */
    public GalleryModel getSelectedItem() {
        if (mListSelectedFoldioDir != null) {
            return mListSelectedFoldioDir.get(0);
        }
        return null;
    }

    /**
     * Returns the live list, not a copy; changes made by the caller change the adapter's
     * selection.
     */
    public ArrayList<GalleryModel> getSelectedItems() {
        if (mListSelectedFoldioDir != null) {
            return mListSelectedFoldioDir;
        }
        return null;
    }

    /**
     * Matches on exact equality with each folder's getPath(), so path must be non-null and in the
     * same form. Each loop removes at most the first match and stops at once, since continuing a
     * for-each after a removal would throw.
     */
    public void onItemDeleted(String path) {
        for (GalleryModel model : mListFoldioDir) {
            if (path.equals(model.dir.getPath())) {
                mListFoldioDir.remove(model);
                break;
            }
        }

        for (GalleryModel model : mListSelectedFoldioDir) {
            if (path.equals(model.dir.getPath())) {
                mListSelectedFoldioDir.remove(model);
                break;
            }
        }
        notifyDataSetChanged();
    }

    class GalleryVideoViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public View checked;
        public View dimmed;

        public GalleryVideoViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.image);
            checked = view.findViewById(R.id.ig_iv_checked);
            dimmed = view.findViewById(R.id.ig_iv_dimmed);
        }

        /**
         * For video items the thumbnail is thumb-1.jpg inside the item's folder.
         */
        public void bindView(int position) {
            GalleryModel model = mListFoldioDir.get(position);
            File dir = model.dir;
            File thumb = null;
            if (model.type == MType.VIDEO) {
                thumb = new File(dir.getAbsolutePath() + "/thumb-1.jpg");
            } else {
                thumb = new File(dir.getAbsolutePath() + "/1.jpg");
            }

            // The check mark shows only while selecting. Selected flags left over from an earlier
            // selecting mode stay on the models but are hidden.
            if (mSelectingMode && model.selected) {
                checked.setVisibility(View.VISIBLE);
                dimmed.setVisibility(View.VISIBLE);
            } else {
                checked.setVisibility(View.GONE);
                dimmed.setVisibility(View.GONE);
            }

            // With both caches off, every bind reads the file afresh, so a thumbnail rewritten at
            // the same path is never shown from cache.
            Glide.with(itemView.getContext())
                    .load(thumb)
                    .centerCrop()
                    .animate(R.anim.fade_in)
                    .placeholder(R.drawable.thumbnail)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(image);

            // A new listener is set on each bind so that a recycled holder acts on the model now
            // at this position, not on the one it showed before.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mSelectingMode) {
                        boolean isChecked = !model.selected;
                        // Deselecting is always allowed. Selecting stops silently at 20: with 20
                        // already chosen, the tap returns before any view, flag or listener
                        // changes.
                        if (isChecked) {
                            // item for check selected max 20 items.
                            if (mListSelectedFoldioDir.size() >= 20) {
                                return;
                            }
                            checked.setVisibility(View.VISIBLE);
                            dimmed.setVisibility(View.VISIBLE);
                            // The contains check keeps each model in the selection list at most
                            // once.
                            if (!mListSelectedFoldioDir.contains(model)) {
                                mListSelectedFoldioDir.add(model);
                            }
                        } else {
                            checked.setVisibility(View.GONE);
                            dimmed.setVisibility(View.GONE);
                            mListSelectedFoldioDir.remove(model);
                        }

                        model.selected = isChecked;

                        // The listener gets the adapter's live selection list after both the list
                        // and the flag are updated.
                        if (mItemSelectionChangeListener != null) {
                            mItemSelectionChangeListener.onItemSelectionChanged(mListSelectedFoldioDir);
                        }
                    } else {
                        // Outside selecting mode the video viewer is opened with the folder's
                        // absolute path under the "path" extra.
                        Intent intent = new Intent(view.getContext(), DisplayVideoActivity.class);
                        intent.putExtra("path", model.dir.getAbsolutePath());
                        view.getContext().startActivity(intent);
                    }
                }
            });
        }
    }

    class GalleryImageViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public View checked;
        public View dimmed;
        public View image360Icon;
        public View image360Dot;

        public GalleryImageViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.image);
            checked = view.findViewById(R.id.ig_iv_checked);
            dimmed = view.findViewById(R.id.ig_iv_dimmed);
            image360Icon = view.findViewById(R.id.image360_icon);
            image360Dot = view.findViewById(R.id.image360_uploaded_dot);
        }

        public void bindView(int position) {
            GalleryModel model = mListFoldioDir.get(position);
            File dir = model.dir;
            ArrayList<File> list = new ArrayList<>();
            // The thumbnail is the first of the sorted original images. A folder with none shows
            // no thumbnail and takes no taps, whatever a recycled holder showed before.
            FileUtil.getOriginalSortedImages(dir, list, new ArrayList<File>());

            if (list.size() == 0) {
                Glide.clear(image);
                image.setImageDrawable(null);
                itemView.setOnClickListener(null);
                return;
            }

            // The first entry of the sorted originals, which the empty check above guarantees
            // exists.
            File thumb = list.get(0);
            // The folder's saved image info decides the upload marker: it counts as uploaded only
            // when the URL is non-null and non-empty.
            ImageInfo imageInfo = FileUtil.loadImageInfoJson(dir);
            boolean isUploaded = imageInfo.getUploadedUrl() != null && imageInfo.getUploadedUrl().length() > 0;

            if (mSelectingMode && model.selected) {
                checked.setVisibility(View.VISIBLE);
                dimmed.setVisibility(View.VISIBLE);
            } else {
                checked.setVisibility(View.GONE);
                dimmed.setVisibility(View.GONE);
            }

            // The type is read from the folder rather than the model. An IMAGE folder shows the
            // dot when uploaded and the icon otherwise; any other type shows neither.
            if (FileUtil.getType(dir) == MType.IMAGE && isUploaded) {
                image360Dot.setVisibility(View.VISIBLE);
                image360Icon.setVisibility(View.GONE);
            } else if (FileUtil.getType(dir) == MType.IMAGE && !isUploaded) {
                image360Dot.setVisibility(View.GONE);
                image360Icon.setVisibility(View.VISIBLE);
            } else {
                image360Dot.setVisibility(View.GONE);
                image360Icon.setVisibility(View.GONE);
            }

            Glide.with(itemView.getContext())
                    .load(thumb)
                    .centerCrop()
                    .animate(R.anim.fade_in)
                    .placeholder(R.drawable.thumbnail)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(image);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Selection toggling here follows the same rules as in the video holder,
                    // including the 20-item cap.
                    if (mSelectingMode) {
                        boolean isChecked = !model.selected;
                        if (isChecked) {
                            // item for check selected max 20 items.
                            if (mListSelectedFoldioDir.size() >= 20) {
                                return;
                            }
                            checked.setVisibility(View.VISIBLE);
                            dimmed.setVisibility(View.VISIBLE);
                            if (!mListSelectedFoldioDir.contains(model)) {
                                mListSelectedFoldioDir.add(model);
                            }
                        } else {
                            checked.setVisibility(View.GONE);
                            dimmed.setVisibility(View.GONE);
                            mListSelectedFoldioDir.remove(model);
                        }

                        model.selected = isChecked;

                        if (mItemSelectionChangeListener != null) {
                            mItemSelectionChangeListener.onItemSelectionChanged(mListSelectedFoldioDir);
                        }
                    } else {
                        // Outside selecting mode, images and single shots open DisplayActivity
                        // with the folder's absolute path under the "path" extra.
                        Intent intent = new Intent(view.getContext(), DisplayActivity.class);
                        intent.putExtra("path", model.dir.getAbsolutePath());
                        view.getContext().startActivity(intent);
                    }
                }
            });
        }
    }

    /**
     * Called after every accepted selection tap, with the adapter's live selection list rather
     * than a copy.
     */
    public interface OnItemSelectionChangeEvent {
        void onItemSelectionChanged(ArrayList<GalleryModel> list);
    }
}
