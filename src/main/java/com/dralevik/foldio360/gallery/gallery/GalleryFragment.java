/*
 * Shows the capture directories found under the app's storage folder as a three-column grid,
 * filtered by gallery type. onCreateView inflates the layout, registers with the app event bus and
 * starts FetchFoldioDir. Its background step scans and sorts the directories, and its UI step
 * either builds the RecyclerView with a fresh GalleryAdapter or shows the empty view. The
 * selection, delete and count methods forward to that adapter, and those without a null check
 * depend on a fetch having finished with at least one item. Deletions, from the selection or
 * announced on the bus, switch to the empty view once no items are left.
 */
package com.dralevik.foldio360.gallery.gallery;

import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dralevik.foldio360.MainApplication;
import com.dralevik.foldio360.R;
import com.dralevik.foldio360.camera.CameraUtil;
import com.dralevik.foldio360.gallery.GalleryActivity;
import com.dralevik.foldio360.util.FileUtil;
import com.dralevik.foldio360.util.PrefUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

public class GalleryFragment extends Fragment {

    private final String TAG = GalleryFragment.class.getSimpleName();
    /**
     * Values for mGalleryType, set from outside through setGalleryType; ALL, the constructor's
     * default, applies no type filter in fetchAllFoldioDir.
     */
    private final int ALL = 1;
    private final int IMAGE360 = 2;
    private final int SINGLE_SHOT = 3;
    private final int VIDEO = 4;

    private final int SPAN_COUNT = 3;
    /**
     * Preference key holding the full thumbnail path of the first item left after a deletion, or
     * an empty string when none remain.
     */
    private final String PREFKEY_LAST_PIC_PATH = "last_pic_path";

    private View mRoot;

    private RecyclerView mRecyclerView;
    private GridLayoutManager mLayoutManager;
    private GalleryAdapter mAdapter;

    /**
     * True until the spacing decoration has been added to the current RecyclerView; adding it
     * again would stack a second set of offsets on every cell.
     */
    private boolean isFirstTimeLoaded = true;

    private int mGalleryType;

    public GalleryFragment() {
        mGalleryType = ALL;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.fragment_gallery, container, false);
        // A new view has a new RecyclerView, which needs its spacing decoration again.
        isFirstTimeLoaded = true;
        // Paired with the unregister in onDestroyView, so bus events only arrive while mRoot is a
        // live view.
        MainApplication.getContext().getEventBus().register(this);
        fetchFoldioDir();
        return mRoot;
    }

    /**
     * Starts a new scan; each call runs a separate FetchFoldioDir whose result replaces the
     * adapter when it finishes.
     */
    public void fetchFoldioDir() {
        FetchFoldioDir task = new FetchFoldioDir();
        task.execute();
    }

    @Override
    public void onDestroyView() {
        MainApplication.getContext().getEventBus().unregister(this);
        super.onDestroyView();
    }

    /**
     * Bus callback; the map must carry an "event" string, and a "foldioDirDeleted" event also a
     * "dirPath" string naming the removed directory, which the adapter drops from its list.
     */
    public void onEvent(Map<String, Object> events) {
        String event = (String) events.get("event");
        // Before the first list, or after an empty one, there is no adapter and nothing to remove.
        if (event.equals("foldioDirDeleted") && mAdapter != null) {
            String foldioPath = (String) events.get("dirPath");
            mAdapter.onItemDeleted(foldioPath);
            if (mAdapter.getItemCount() == 0) {
                setEmptyUI();
            }
        }
    }

    /**
     * Queries MediaStore for the DATA column of every external image and returns each value parsed
     * as a Uri; returns null when the query gives no cursor and an empty list when it has no rows,
     * closing the cursor before returning.
     */
    private ArrayList<Uri> fetchAllImages() {
        Uri uri;
        Cursor cursor;
        int column_index_data;
        ArrayList<Uri> listOfAllImages;
        String absolutePathOfImage = null;
        uri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        String[] projection = {MediaStore.MediaColumns.DATA};

        cursor = getActivity().getContentResolver().query(uri, projection, null,
                null, null);

        if (cursor == null) {
            return null;
        }
        listOfAllImages = new ArrayList<Uri>(cursor.getCount());
        column_index_data = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
        if (cursor.moveToFirst()) {
            do {
                absolutePathOfImage = cursor.getString(column_index_data);
                listOfAllImages.add(Uri.parse(absolutePathOfImage));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return listOfAllImages;
    }

    /**
     * Fills galleryModels with one model per non-empty subdirectory whose type FileUtil
     * recognises, that passes the mGalleryType filter and whose first thumbnail exists. The list
     * is cleared only once foldioDir is known to be a non-empty directory; otherwise it is left as
     * passed.
     */
    private void fetchAllFoldioDir(File foldioDir, ArrayList<GalleryModel> galleryModels) {
        if (foldioDir == null || galleryModels == null) return;
        if (!foldioDir.isDirectory() || foldioDir.listFiles() == null)
            return;
        if (foldioDir.listFiles().length <= 0) return;
        File[] files = foldioDir.listFiles();
        Log.d(TAG, "foldio dir : " + foldioDir.getPath() + ", files : " + files.length);
        galleryModels.clear();
        for (File file : files) {
            if (file.isDirectory() && file.listFiles() != null) {
                if (file.listFiles().length > 0) {
                    MType type = FileUtil.getType(file);
                    if (type == null) continue;
                    // Type filter: ALL keeps every recognised type, while for example IMAGE360
                    // keeps only MType.IMAGE directories.
                    if (mGalleryType == IMAGE360 && type != MType.IMAGE) continue;
                    if (mGalleryType == SINGLE_SHOT && type != MType.SINGLE_SHOT) continue;
                    if (mGalleryType == VIDEO && type != MType.VIDEO) continue;
                    File firstFile = null;
                    // Image and single-shot directories are shown by their 1.jpg frame, videos by
                    // thumb-1.jpg; deleteSelectedItems uses the same names when storing the last
                    // picture path.
                    if (type == MType.IMAGE || type == MType.SINGLE_SHOT) {
                        firstFile = new File(file.getAbsolutePath(), "1.jpg");
                    } else if (type == MType.VIDEO) {
                        firstFile = new File(file.getAbsolutePath(), "thumb-1.jpg");
                    }
                    // A directory without its thumbnail file is skipped, so every listed model has
                    // an image to show.
                    if (firstFile != null && firstFile.exists()) {
                        GalleryModel model = new GalleryModel();
                        model.type = type;
                        model.dir = file;
                        model.selected = false;
                        galleryModels.add(model);
                        Log.d(TAG, "add foldio dir : " + model.dir.getName());
                    }
                }
            }
        }
    }

    /**
     * Forwards to the adapter without a null check, so it needs a finished fetch that found items.
     */
    public void setSelectMode(boolean isSelection) {
        mAdapter.setSelectingMode(isSelection);
    }

    /**
     * Removes the selected items through the adapter, then refreshes the activity's selection bar
     * and stores the new first item's thumbnail path, for a video the directory path plus
     * /thumb-1.jpg.
     */
    public void deleteSelectedItems() {
        boolean isSomethingRemoved = mAdapter.deleteSelectedItems();
        if (mAdapter.getItemCount() == 0) {
            setEmptyUI();
        }
        // getActivity() is null once the fragment is detached, and the cast assumes the host is
        // GalleryActivity.
        if (isSomethingRemoved && getActivity() != null) {
            ((GalleryActivity) getActivity()).setSelectingModeBottomUI(mAdapter.getSelectedItemCount());
            GalleryModel model = mAdapter.getFirstGalleryModel();
            if (model == null) {
                // when no more items in gallery
                PrefUtil.putString(getActivity(), PREFKEY_LAST_PIC_PATH, "");
            } else {
                String thumbNail;
                if (model.type == MType.VIDEO) {
                    thumbNail = "thumb-1.jpg";
                } else {
                    thumbNail = "1.jpg";
                }
                PrefUtil.putString(getActivity(), PREFKEY_LAST_PIC_PATH, model.dir.getAbsolutePath() + "/" + thumbNail);
            }
        }
    }

    /**
     * Redraws all cells from the adapter's current list without rescanning the disk;
     * fetchFoldioDir is what rescans.
     */
    public void refresh() {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Returns 0, as the getters below return 0 or null, while no adapter exists: before the first
     * fetch finishes or after one that found nothing.
     */
    public int getSelectedItemCount() {
        if (mAdapter != null) {
            return mAdapter.getSelectedItemCount();
        }
        return 0;
    }

    /**
     * mRecyclerView is assigned in onPostExecute, so this must only run after a fetch has
     * finished.
     */
    private void setEmptyUI() {
        mRoot.findViewById(R.id.fg_ll_no_images).setVisibility(View.VISIBLE);
        mRoot.findViewById(R.id.fg_pb_loading).setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.GONE);
    }

    private void unsetEmptyUI() {
        mRoot.findViewById(R.id.fg_ll_no_images).setVisibility(View.GONE);
        mRoot.findViewById(R.id.fg_pb_loading).setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);
    }

    public int getItemCount() {
        if (mAdapter != null) {
            return mAdapter.getItemCount();
        }
        return 0;
    }

    public GalleryModel getSelectedItem() {
        if (mAdapter != null) {
            return mAdapter.getSelectedItem();
        }
        return null;
    }

    public ArrayList<GalleryModel> getSelectedItems() {
        if (mAdapter != null) {
            return mAdapter.getSelectedItems();
        }
        return null;
    }

    /**
     * Takes effect on the next fetch; the current grid is not filtered again until fetchFoldioDir
     * runs.
     */
    public void setGalleryType(int type) {
        mGalleryType = type;
    }

    public int getGalleryType() {
        return mGalleryType;
    }

    /**
     * Redraws the grid and returns the adapter's first model, for callers that need the new head
     * of the list after a change.
     */
    public GalleryModel refreshItemsOfGalleryAdapterAndGetFirst() {
        mAdapter.notifyDataSetChanged();
        return mAdapter.getFirstGalleryModel();
    }

    class FetchFoldioDir extends AsyncTask<Void, Void, ArrayList<GalleryModel>> {
        @Override
        protected ArrayList<GalleryModel> doInBackground(Void[] params) {
            // Runs off the main thread; only the file scan and sort happen here, and views are
            // touched only in onPostExecute.
            File foldioDir = CameraUtil.getFoldioDir(getContext());
            ArrayList<GalleryModel> galleryModels = new ArrayList<>();
            // newest first: directory names are numeric, sorted descending
            Comparator<GalleryModel> comparator = new Comparator<GalleryModel>() {
                @Override
                public int compare(GalleryModel o1, GalleryModel o2) {
                    // Example: names 100 and 200 give 200 - 100 = 100 > 0, so 1 is returned and
                    // 200 sorts first. The long difference is mapped to its sign because casting
                    // it to int could lose or flip the sign for large gaps.
                    long value = Long.parseLong(o2.dir.getName()) - Long.parseLong(o1.dir.getName());
                    if (value > 0) {
                        return 1;
                    } else if (value < 0) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            };
            fetchAllFoldioDir(foldioDir, galleryModels);
            Collections.sort(galleryModels, comparator);
            return galleryModels;
        }

        @Override
        protected void onPostExecute(ArrayList<GalleryModel> galleryModels) {
            // The task can finish after the fragment has left its activity; touching views or the
            // activity then would fail, so the result is dropped.
            if (getActivity() == null || !isAdded()) {
                return;
            }
            mRecyclerView = mRoot.findViewById(R.id.recyclerView);
            if (galleryModels.size() == 0) {
                setEmptyUI();
                // The previous list is no longer shown: drop it so select mode and delete see none.
                mAdapter = null;
            } else {
                unsetEmptyUI();
                mRecyclerView.setHasFixedSize(true);
                // The layout manager is rebuilt on every fetch, but the decoration stays attached
                // to the RecyclerView, so it is added only once per view.
                mLayoutManager = new GridLayoutManager(getActivity(), SPAN_COUNT);
                mRecyclerView.setLayoutManager(mLayoutManager);
                if (isFirstTimeLoaded) {
                    mRecyclerView.addItemDecoration(new GallerySpacingItemDecoration());
                    isFirstTimeLoaded = false;
                }
                // Each fetch gets a new adapter over the new list, so no selection carries over
                // from an earlier list; selection changes are pushed to GalleryActivity's bottom
                // bar.
                mAdapter = new GalleryAdapter(galleryModels, new GalleryAdapter.OnItemSelectionChangeEvent() {
                            @Override
                            public void onItemSelectionChanged(ArrayList<GalleryModel> selectedItems) {
                                ((GalleryActivity) getActivity()).setSelectingModeBottomUI(selectedItems);
                            }
                        }
                );
                mRecyclerView.setAdapter(mAdapter);
            }
        }
    }
}
