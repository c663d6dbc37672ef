/*
 * Runs the gallery screen: a three-page pager (album, uploaded, discover) with a bottom tab bar
 * and a top title bar. On the album page the title opens a type filter that tells GalleryFragment
 * which items to fetch, and the select toggle enters a mode whose edit, upload, share and delete
 * buttons act on GalleryFragment's selected items. Screen state is kept in the views themselves:
 * the title text tells toggleOptions whether the filter may open, and the selected flag of
 * mTopTextSub marks select mode. A broadcast receiver, registered in onCreate and unregistered in
 * onDestroy, either restarts the activity or refreshes the stored path of the newest thumbnail.
 */
package com.dralevik.foldio360.gallery;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.crashlytics.android.Crashlytics;
import com.dralevik.foldio360.R;
import com.dralevik.foldio360.commonview.FoldioAlertDialog;
import com.dralevik.foldio360.gallery.gallery.GalleryFragment;
import com.dralevik.foldio360.gallery.gallery.GalleryModel;
import com.dralevik.foldio360.gallery.gallery.MType;
import com.dralevik.foldio360.gallery.uploaded.UploadedFragment;
import com.dralevik.foldio360.util.FileUtil;
import com.dralevik.foldio360.util.GoTo;
import com.dralevik.foldio360.util.PrefUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * One click listener serves every tappable view on the screen, and onClick dispatches on the view
 * id.
 */
public class GalleryActivity extends AppCompatActivity implements View.OnClickListener {

    private final String TAG = GalleryActivity.class.getSimpleName();

    /**
     * Must match the positions 0 to 2 handled by the adapter's getItem and by onPageSelected.
     */
    private final int PAGE_COUNT = 3;
    private final int PAGE_ALBUM = 0;
    private final int PAGE_UPLOAD = 1;
    private final int PAGE_DISCOVER = 2;

    /**
     * Type codes passed to GalleryFragment.setGalleryType and compared with getGalleryType;
     * loadGalleryByType maps each one to its title string.
     */
    private final int ALL = 1;
    private final int IMAGE360 = 2;
    private final int SINGLE_SHOT = 3;
    private final int VIDEO = 4;

    /**
     * updateThumbnail stores here the thumbnail path of the first gallery item, or an empty string
     * when the gallery has no items.
     */
    private final String PREFKEY_LAST_PIC_PATH = "last_pic_path";
    BroadcastReceiver mReceiver;
    private DiscoverFragment mDiscoverFragment;
    private ViewPager   mViewPager;
    private GalleryViewPagerAdapter mAdapter;
    private GalleryFragment mGalleryFragment;
    private UploadedFragment mUploadedFragment;
    /**
     * Updated in onPageSelected; onBackPressed reads it to decide whether the discover fragment
     * handles back first.
     */
    private Fragment mCurrentFragment;

    private TextView    mTopTextTitle;
    private TextView    mTopTextSub;
    private View mWorkingProgressView;
    private View backdrop;

    // bottom category bar
    private View        mLibrary;
    private View        mUpload;
    private View        mDiscover;

    // select mode
    private View        mSelectionModeFunctions;
    private View        mSelectingModeEdit;
    private View        mSelectingModeUpload;
    private View        mSelectingModeShare;
    private View        mSelectingModeDelete;

    // gallery options
    private View        mTitleWrapper;
    private View        mGalleryOptions;
    /**
     * Its text is the label of the type in force; setTopPageUI and setSelectingMode copy it back
     * into the title.
     */
    private TextView    mGalleryOptionSelected;
    private View        mGalleryOptionAll;
    private View        mGalleryOptionImage360;
    private View        mGalleryOptionSingleShot;
    private View        mGalleryOptionVideo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        mGalleryFragment = new GalleryFragment();
        mUploadedFragment = new UploadedFragment();
        mDiscoverFragment = new DiscoverFragment();
        // Starts on the album fragment because the pager opens on page 0.
        mCurrentFragment = mGalleryFragment;

        mWorkingProgressView = findViewById(R.id.gallery_saving_working_progress_view);
        mViewPager = findViewById(R.id.viewpager);
        // getItem hands out the three fragments created above; after a recreation instantiateItem
        // repoints the fields at the restored fragments.
        mAdapter = new GalleryViewPagerAdapter(getSupportFragmentManager());

        // With three pages, a limit of 2 keeps every page attached, so each fragment field keeps a
        // live view whichever page is showing.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setAdapter(mAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                setTopPageUI(position);
                setBottomPageUI(position);

                // There is no default branch, so a position outside 0 to 2 would leave
                // mCurrentFragment unchanged; the adapter's count of 3 rules such positions out.
                switch (position) {
                    // album
                    case PAGE_ALBUM:
                        mCurrentFragment = mGalleryFragment;
                        break;
                    // upload
                    case PAGE_UPLOAD:
                        mCurrentFragment = mUploadedFragment;
                        break;
                    // discover
                    case PAGE_DISCOVER:
                        mCurrentFragment = mDiscoverFragment;
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        mGalleryOptions                 = findViewById(R.id.gallery_options);
        mGalleryOptionSelected          = findViewById(R.id.option_selected);
        mGalleryOptionAll               = findViewById(R.id.option_all);
        mGalleryOptionImage360          = findViewById(R.id.option_image360);
        mGalleryOptionSingleShot        = findViewById(R.id.option_single_shot);
        mGalleryOptionVideo             = findViewById(R.id.option_video);

        mTitleWrapper = findViewById(R.id.ag_tv_title_wrapper);
        mTopTextTitle = findViewById(R.id.ag_tv_title);
        mTopTextSub = findViewById(R.id.ag_tv_top_sub);

        mLibrary = findViewById(R.id.libraryLayout);
        mUpload = findViewById(R.id.uploadLayout);
        mDiscover = findViewById(R.id.discoverLayout);

        mSelectionModeFunctions = findViewById(R.id.ag_ll_select_mode);

        mLibrary.setOnClickListener(this);
        mUpload.setOnClickListener(this);
        mDiscover.setOnClickListener(this);
        mTopTextSub.setOnClickListener(this);

        // The four action buttons are looked up inside the select-mode bar, which setSelectingMode
        // shows and hides as a unit.
        mSelectingModeEdit = mSelectionModeFunctions.findViewById(R.id.ag_iv_edit);
        mSelectingModeUpload= mSelectionModeFunctions.findViewById(R.id.ag_iv_upload);
        mSelectingModeShare = mSelectionModeFunctions.findViewById(R.id.ag_iv_share);
        mSelectingModeDelete= mSelectionModeFunctions.findViewById(R.id.ag_iv_delete);
        mSelectingModeEdit.setOnClickListener(this);
        mSelectingModeUpload.setOnClickListener(this);
        mSelectingModeShare.setOnClickListener(this);
        mSelectingModeDelete.setOnClickListener(this);

        // Both the title and the selected-type row toggle the filter panel, so it can be closed
        // from either place.
        mTitleWrapper.setOnClickListener(this);
        mGalleryOptionSelected.setOnClickListener(this);
        mGalleryOptionAll.setOnClickListener(this);
        mGalleryOptionImage360.setOnClickListener(this);
        mGalleryOptionSingleShot.setOnClickListener(this);
        mGalleryOptionVideo.setOnClickListener(this);

        backdrop = findViewById(R.id.gallery_options_backdrop);
        // While the panel shows, any touch on the backdrop closes it and is consumed; otherwise
        // false is returned and the touch passes through.
        backdrop.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(mGalleryOptions.isShown()) {
                    closeGalleryOptions();
                    return true;
                } else {
                    return false;
                }
            }
        });
        // Hidden at start; toggleOptions shows it only together with the panel.
        backdrop.setVisibility(View.GONE);

        initBroadcastReceiver();
    }


    @Override
    public void onBackPressed() {
        // Only the discover page gets the first chance at back; a true result means that fragment
        // handled it and the activity stays.
        if(mCurrentFragment == mDiscoverFragment) {
            if(mDiscoverFragment.onBackPressed()){
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // album, upload, discover category
            case R.id.libraryLayout :
                mViewPager.setCurrentItem(PAGE_ALBUM);
                break;

            case R.id.uploadLayout :
                mViewPager.setCurrentItem(PAGE_UPLOAD);
                break;

            case R.id.discoverLayout :
                mViewPager.setCurrentItem(PAGE_DISCOVER);
                break;


            // select mode
            case R.id.ag_iv_edit :
                gotoEditMode();
                break;
            // Chosen by selection size: one item posts its directory, more than one posts the
            // whole list, and none does nothing.
            case R.id.ag_iv_upload:
                if(mGalleryFragment.getSelectedItems().size() == 1) {
                    startUpload();
                } else if (mGalleryFragment.getSelectedItems().size() > 1){
                    startUploadMultiple();
                }
                break;

            case R.id.ag_iv_share :
                showExportDialog();
                break;

            case R.id.ag_iv_delete :
                showDeleteConfirmDialog();
                break;

            // The sub label is the select/cancel toggle; each tap flips select mode.
            case R.id.ag_tv_top_sub :
                setSelectingMode();
                break;

            // gallery options
            case R.id.ag_tv_title_wrapper :
                toggleOptions();
                break;
            case R.id.option_selected :
                toggleOptions();
                break;
            // The title is hidden while the panel is open, so toggleOptions takes its closing
            // branch here; the other options rely on loadGalleryByType, which closes the panel on
            // every path.
            case R.id.option_all :
                toggleOptions();
                loadGalleryByType(ALL);
                break;
            case R.id.option_image360 :
                loadGalleryByType(IMAGE360);
                break;
            case R.id.option_single_shot :
                loadGalleryByType(SINGLE_SHOT);
                break;
            case R.id.option_video :
                loadGalleryByType(VIDEO);
                break;
        }
    }


    // gallery type option

    private void loadGalleryByType(int type) {
        if (type == mGalleryFragment.getGalleryType()) {
            closeGalleryOptions();
            return;
        }

        mGalleryFragment.setGalleryType(type);
        mGalleryFragment.fetchFoldioDir();
        switch (type) {
            case ALL :
                mGalleryOptionSelected.setText(getString(R.string.gallery_all));
                mTopTextTitle.setText(getString(R.string.gallery_all));
                break;
            case IMAGE360:
                mGalleryOptionSelected.setText(getString(R.string.gallery_image360));
                mTopTextTitle.setText(getString(R.string.gallery_image360));
                break;
            case SINGLE_SHOT :
                mGalleryOptionSelected.setText(getString(R.string.gallery_single_shot));
                mTopTextTitle.setText(getString(R.string.gallery_single_shot));
                break;
            case VIDEO:
                mGalleryOptionSelected.setText(getString(R.string.gallery_video));
                mTopTextTitle.setText(getString(R.string.gallery_video));
                break;
        }

        closeGalleryOptions();
    }

    /**
     * Uses the title text as state: the option matching the current title is hidden and the other
     * three are shown. The panel opens or closes only when the title is one of the four type
     * labels, so it stays shut on the uploaded and discover pages and in select mode, where the
     * title reads something else. It opens when the title is visible and closes otherwise.
     */
    private void toggleOptions() {
        if(mTopTextTitle.getText().equals(getString(R.string.gallery_all))) {
            mGalleryOptionAll.setVisibility(View.GONE);
            mGalleryOptionImage360.setVisibility(View.VISIBLE);
            mGalleryOptionSingleShot.setVisibility(View.VISIBLE);
            mGalleryOptionVideo.setVisibility(View.VISIBLE);
        }
        if(mTopTextTitle.getText().equals(getString(R.string.gallery_image360))) {
            mGalleryOptionAll.setVisibility(View.VISIBLE);
            mGalleryOptionImage360.setVisibility(View.GONE);
            mGalleryOptionSingleShot.setVisibility(View.VISIBLE);
            mGalleryOptionVideo.setVisibility(View.VISIBLE);
        }
        if(mTopTextTitle.getText().equals(getString(R.string.gallery_single_shot))) {
            mGalleryOptionAll.setVisibility(View.VISIBLE);
            mGalleryOptionImage360.setVisibility(View.VISIBLE);
            mGalleryOptionSingleShot.setVisibility(View.GONE);
            mGalleryOptionVideo.setVisibility(View.VISIBLE);
        }
        if(mTopTextTitle.getText().equals(getString(R.string.gallery_video))) {
            mGalleryOptionAll.setVisibility(View.VISIBLE);
            mGalleryOptionImage360.setVisibility(View.VISIBLE);
            mGalleryOptionSingleShot.setVisibility(View.VISIBLE);
            mGalleryOptionVideo.setVisibility(View.GONE);
        }

        if(mTopTextTitle.getText().equals(getString(R.string.gallery_all))
                || mTopTextTitle.getText().equals(getString(R.string.gallery_image360))
                || mTopTextTitle.getText().equals(getString(R.string.gallery_single_shot))
                || mTopTextTitle.getText().equals(getString(R.string.gallery_video))) {

            if (mTopTextTitle.getVisibility() == View.VISIBLE) {
                mTopTextTitle.setVisibility(View.GONE);
                mGalleryOptions.setVisibility(View.VISIBLE);
                backdrop.setVisibility(View.VISIBLE);

                // The backdrop is raised first and the panel after it, so the panel ends up above
                // the backdrop and taps on it are not taken by the backdrop's touch listener.
                backdrop.bringToFront();
                mGalleryOptions.bringToFront();
            } else {
                closeGalleryOptions();
            }
        }
    }

    /**
     * Restores the title and hides the panel and backdrop; calling it when the panel is already
     * closed changes nothing.
     */
    private void closeGalleryOptions() {
        mTopTextTitle.setVisibility(View.VISIBLE);
        mGalleryOptions.setVisibility(View.GONE);
        backdrop.setVisibility(View.GONE);

    }



    /**
     * Each helper sets all three tabs, so exactly one label is white and underlined after any page
     * change.
     */
    private void setBottomPageUI(int position) {
        switch (position) {
            case PAGE_ALBUM :
                setBottomSelectionLibrary();
                break;
            case PAGE_UPLOAD :
                setBottomSelectionUpload();
                break;
            case PAGE_DISCOVER :
                setBottomSelectionDiscover();
                break;
        }
    }

    private void setBottomSelectionLibrary() {
        ((TextView) mLibrary.findViewById(R.id.library)).setTextColor(Color.WHITE);
        mLibrary.findViewById(R.id.underlineLibrary).setVisibility(View.VISIBLE);

        ((TextView) mUpload.findViewById(R.id.upload)).setTextColor(0xFF9B9B9B);
        mUpload.findViewById(R.id.underlineUpload).setVisibility(View.GONE);

        ((TextView) mDiscover.findViewById(R.id.discover)).setTextColor(0xFF9B9B9B);
        mDiscover.findViewById(R.id.underlineDiscover).setVisibility(View.GONE);
    }

    private void setBottomSelectionUpload() {
        ((TextView) mLibrary.findViewById(R.id.library)).setTextColor(0xFF9B9B9B);
        mLibrary.findViewById(R.id.underlineLibrary).setVisibility(View.GONE);

        ((TextView) mUpload.findViewById(R.id.upload)).setTextColor(Color.WHITE);
        mUpload.findViewById(R.id.underlineUpload).setVisibility(View.VISIBLE);

        ((TextView) mDiscover.findViewById(R.id.discover)).setTextColor(0xFF9B9B9B);
        mDiscover.findViewById(R.id.underlineDiscover).setVisibility(View.GONE);
    }

    private void setBottomSelectionDiscover() {
        ((TextView) mLibrary.findViewById(R.id.library)).setTextColor(0xFF9B9B9B);
        mLibrary.findViewById(R.id.underlineLibrary).setVisibility(View.GONE);

        ((TextView) mUpload.findViewById(R.id.upload)).setTextColor(0xFF9B9B9B);
        mUpload.findViewById(R.id.underlineUpload).setVisibility(View.GONE);

        ((TextView) mDiscover.findViewById(R.id.discover)).setTextColor(Color.WHITE);
        mDiscover.findViewById(R.id.underlineDiscover).setVisibility(View.VISIBLE);
    }

    /**
     * The album page shows the type in force as its title, and only that page shows the select
     * toggle.
     */
    public void setTopPageUI(int position) {
        switch (position) {
            case PAGE_ALBUM:
                // The other pages overwrite the title with their own names, so returning to the
                // album page restores the type label from the option row.
                mTopTextTitle.setText(mGalleryOptionSelected.getText());
                mTopTextSub.setVisibility(View.VISIBLE);
                break;
            case PAGE_UPLOAD:
                mTopTextTitle.setText(getString(R.string.uploaded));
                mTopTextSub.setVisibility(View.GONE);
                break;
            case PAGE_DISCOVER:
                mTopTextTitle.setText(getString(R.string.discover));
                mTopTextSub.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Pager adapter that serves the three fragments held in the activity's fields.
     */
    class GalleryViewPagerAdapter extends FragmentPagerAdapter {

        public GalleryViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case PAGE_ALBUM:
                    return mGalleryFragment;
                case PAGE_UPLOAD:
                    return mUploadedFragment;
                case PAGE_DISCOVER:
                    return mDiscoverFragment;
                default:
                    // A position outside 0 to 2 falls back to the gallery fragment.
                    return mGalleryFragment;
            }
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        /**
         * After a recreation the pager shows the fragments the fragment manager restored, not
         * the ones getItem returns, so the fields are pointed at what is shown.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // The casts assume that the fragment restored at each position is the type that
            // position maps to.
            if (position == PAGE_ALBUM) mGalleryFragment = (GalleryFragment) fragment;
            else if (position == PAGE_UPLOAD) mUploadedFragment = (UploadedFragment) fragment;
            else if (position == PAGE_DISCOVER) mDiscoverFragment = (DiscoverFragment) fragment;
            return fragment;
        }
    }

    /**
     * Builds the share flow for the current selection; a size of exactly one gets the full menu
     * for that item's directory. Any other size, including zero, takes the multi-item branch,
     * where only the all-data choice does anything. Both branches use an Export bound to
     * mWorkingProgressView.
     */
    private void showExportDialog() {

        final ArrayList<GalleryModel> galleryModels = mGalleryFragment.getSelectedItems();

        boolean single = galleryModels.size() == 1;

        if (single) {
            // single item
            final GalleryModel item = galleryModels.get(0);
            final File mDir = item.dir;
            ArrayList<File> listSources = new ArrayList<File>();
            ArrayList<File> listExtra = new ArrayList<File>();
            // Fills listSources and listExtra from the item's directory; the handlers below close
            // over both lists.
            FileUtil.getOriginalSortedImages(mDir, listSources, listExtra);
            final Export exp = new Export(GalleryActivity.this, mWorkingProgressView);
            // Both share dialogs are built up front but shown only when the matching ExportDialog
            // choice is tapped; in each, save-to-album passes true and export passes false.
            final Dialog shareDialogForSingleShot = new ShareDialog(GalleryActivity.this,
                    new ShareDialog.ShareDialogClickListener() {
                        @Override
                        public void OnSaveToAlbumClick() {
                            // The type is checked at click time: a video item exports a thumbnail
                            // built from listExtra, while other items export the source images.
                            if (FileUtil.getType(mDir) == MType.VIDEO) {
                                exp.extractThumbnailAndExportSingleShot(listExtra, true);
                            } else {
                                // With no source images the tap does nothing, so
                                // exportSingleShotImage never gets an empty list.
                                if(listSources.size() == 0) return;
                                exp.exportSingleShotImage(listSources, true, false);
                            }
                        }

                        @Override
                        public void OnExportClick() {
                            if(FileUtil.getType(mDir) == MType.VIDEO) {
                                exp.extractThumbnailAndExportSingleShot(listExtra, false);
                            } else {
                                if(listSources.size() == 0) return;
                                exp.exportSingleShotImage(listSources, false, false);
                            }
                        }
                    });

            final Dialog shareDialogForVideo = new ShareDialog(GalleryActivity.this,
                    new ShareDialog.ShareDialogClickListener() {
                        @Override
                        public void OnSaveToAlbumClick() {
                            if (FileUtil.getType(mDir) == MType.VIDEO) {
                                // A video directory is exported as it is; other types have a clip
                                // built from listSources.
                                exp.exportVideo(mDir, true);
                            } else {
                                exp.exportVideoClip(listSources, mDir, true);
                            }
                        }

                        @Override
                        public void OnExportClick() {
                            if(FileUtil.getType(mDir) == MType.VIDEO) {
                                exp.exportVideo(mDir, false);
                            } else {
                                exp.exportVideoClip(listSources, mDir, false);
                            }
                        }
                    });


            Dialog dialog = new ExportDialog(GalleryActivity.this, mDir,
                    new ExportDialog.ExportDialogClickListener() {
                        @Override
                        public void OnSingleShotClick() {
                            shareDialogForSingleShot.show();
                        }

                        @Override
                        public void OnVideoClick() {
                            shareDialogForVideo.show();

                        }

                        @Override
                        public void On360ImageUrlClick() {
                            exp.export360ImageUrl(mDir);
                        }

                        @Override
                        public void OnAllDataClick() {
                            // The breadcrumb is logged before the export so it is recorded even if
                            // the export fails.
                            Crashlytics.log("Gallery -> Select one item -> Export -> All Data");
                            exp.exportToApp(mDir);
                        }
                    });
            dialog.show();
        }
        else {
            final Export exp = new Export(GalleryActivity.this, mWorkingProgressView);
            // This constructor takes no directory; the three item-specific handlers are left
            // empty.
            Dialog dialog = new ExportDialog(GalleryActivity.this,
                    new ExportDialog.ExportDialogClickListener() {
                        @Override
                        public void OnSingleShotClick() {

                        }

                        @Override
                        public void OnVideoClick() {

                        }

                        @Override
                        public void On360ImageUrlClick() {

                        }

                        @Override
                        public void OnAllDataClick() {
                            exp.exportToApp(galleryModels);
                        }
                    });
            dialog.show();

        }
    }

    /**
     * On confirm, the selected items are deleted and the dialog is dismissed; if the gallery is
     * then empty, select mode is left, because the flag is still set and setSelectingMode takes
     * its leave branch.
     */
    private void showDeleteConfirmDialog() {
        final FoldioAlertDialog dialog = new FoldioAlertDialog(GalleryActivity.this, getString(R.string.delete_photo),
                FoldioAlertDialog.ButtonPosition.PositiveRight);
        dialog.setPositiveButton(getString(R.string.delete), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mGalleryFragment.deleteSelectedItems();
                dialog.dismiss();

                if(mGalleryFragment.getItemCount() == 0) {
                    setSelectingMode();
                }
            }
        });
        dialog.setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Toggles select mode, using the selected state of mTopTextSub as the flag. Leaving restores
     * the "select" label and the title of the type in force. Entering is refused when the gallery
     * is empty; the early return also leaves the flag unchanged. While entered, the title reads
     * "select", so toggleOptions ignores taps on it.
     */
    public void setSelectingMode() {
        // select mode 해제
        if(mTopTextSub.isSelected()) {
            // 원복
            mTopTextSub.setText(getString(R.string.select));
            mTopTextTitle.setText(mGalleryOptionSelected.getText());
            mSelectionModeFunctions.setVisibility(View.GONE);
            findViewById(R.id.ag_rl_top).setBackgroundColor(Color.WHITE);

            mGalleryFragment.setSelectMode(false);
            // refresh follows setSelectMode so the item views redraw in the new mode.
            mGalleryFragment.refresh();
        } else {
            // select mode 설정
            if(mGalleryFragment.getItemCount() <= 0) return;

            // 해당 색깔 변경
            mTopTextSub.setText(getString(R.string.cancel));
            mTopTextTitle.setText(getString(R.string.select));
            mSelectionModeFunctions.setVisibility(View.VISIBLE);
            findViewById(R.id.ag_rl_top).setBackgroundColor(0xFFEAEAEA);

            mGalleryFragment.setSelectMode(true);
            mGalleryFragment.refresh();
            // Enables the action buttons to match whatever is already selected when the mode
            // starts, by count and by type.
            setSelectingModeBottomUI(mGalleryFragment.getSelectedItems());
        }

        // Flipped last for both branches, so every check above read the state from before the
        // toggle.
        mTopTextSub.setSelected(!mTopTextSub.isSelected());
    }

    // bottom 기능 enable / disable
    public void setSelectingModeBottomUI(final int count) {

        if(count == 1) {
            // 사진 1장 선택된 겅우
            mSelectingModeEdit.setEnabled(true);
            mSelectingModeUpload.setEnabled(true);
            mSelectingModeShare.setEnabled(true);
            mSelectingModeDelete.setEnabled(true);
        } else if (count > 1) {
            // 2장이상 선택된 경우
            mSelectingModeEdit.setEnabled(false);
            mSelectingModeUpload.setEnabled(false);
            mSelectingModeShare.setEnabled(true);
            mSelectingModeDelete.setEnabled(true);
        }  else {
            // 선택된게 없는 경우
            mSelectingModeEdit.setEnabled(false);
            mSelectingModeUpload.setEnabled(false);
            mSelectingModeShare.setEnabled(false);
            mSelectingModeDelete.setEnabled(false);
        }
    }

    public void setSelectingModeBottomUI(final ArrayList<GalleryModel> items) {
        setSelectingModeBottomUI(items.size());
        if (items.size() == 0) return;

        boolean uploadable = true;
        for(GalleryModel item : items) {
            if (item.type == MType.VIDEO) {
                mSelectingModeEdit.setEnabled(false);
                uploadable = false;
            }
            if (item.type == MType.SINGLE_SHOT) {
                uploadable = false;
            }
        }

        mSelectingModeUpload.setEnabled(uploadable);



    }

    /**
     * Uses the single-item getter; the edit button is enabled only when exactly one item is
     * selected.
     */
    public void gotoEditMode() {
        GoTo.Edit(GalleryActivity.this, mGalleryFragment.getSelectedItem().dir);
    }

    private void startUpload() {
        // TAG is passed to GoTo so the opened screen is told which screen started it.
        GoTo.Post(GalleryActivity.this, TAG, mGalleryFragment.getSelectedItem().dir);
    }

    private void startUploadMultiple() {
        GoTo.PostMultiple(GalleryActivity.this, TAG, mGalleryFragment.getSelectedItems());
    }


    /**
     * Listens for two app-defined actions: one restarts this activity, the other refreshes the
     * stored thumbnail path.
     */
    private void initBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dralevik.foldio360.BROADCAST_FOR_RELOAD_IMAGE_GALLERY_ACTIVITY");
        filter.addAction("com.dralevik.foldio360.BROADCAST_FOR_UPDATE_THUMBNAIL");

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("com.dralevik.foldio360.BROADCAST_FOR_RELOAD_IMAGE_GALLERY_ACTIVITY"))
                {
                    reloadActivity();
                }  else if(intent.getAction().equals("com.dralevik.foldio360.BROADCAST_FOR_UPDATE_THUMBNAIL")) {
                    updateThumbnail();
                }
            }
        };
        registerReceiver(mReceiver, filter);
    }

    /**
     * Refreshes the gallery list and takes its first item. A video item's directory holds
     * thumb-1.jpg and any other holds 1.jpg, so a video in /x/abc stores "/x/abc/thumb-1.jpg".
     * With no items an empty string is stored.
     */
    private void updateThumbnail() {
        GalleryModel first = mGalleryFragment.refreshItemsOfGalleryAdapterAndGetFirst();

        if (first == null) {
            PrefUtil.putString(this, PREFKEY_LAST_PIC_PATH, "");
        } else {
            final String thumb = first.type == MType.VIDEO ? "thumb-1.jpg" : "1.jpg";
            PrefUtil.putString(this, PREFKEY_LAST_PIC_PATH, first.dir.getAbsolutePath() + "/" + thumb);
        }
    }

    /**
     * Finishes and restarts with the same intent, so onCreate runs again and every fragment and
     * view is rebuilt. overridePendingTransition(0,0) follows each call so neither the close nor
     * the open is animated.
     */
    private void reloadActivity() {
        finish();
        overridePendingTransition(0,0);
        startActivity(getIntent());

        overridePendingTransition(0,0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate, so each instance, including one restarted by
        // reloadActivity, removes its own receiver.
        unregisterReceiver(mReceiver);
    }
}
