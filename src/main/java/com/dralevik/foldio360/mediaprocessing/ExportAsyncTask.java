/*
 * Exports one capture folder, or several selected gallery items, as a zip or as copies in a chosen
 * folder, behind a cancellable progress dialog. onPreExecute lists each image folder's sorted
 * frames and sizes both the dialog's progress range and the output array. doInBackground relies on
 * that list and array: it rebuilds the working area, renders a GIF, an MP4, a single shot, each
 * frame with its saved adjustments and a film image, then zips or copies them. onCancelled removes
 * generated files, and onPostExecute hands the result, possibly null, to the listener.
 */
package com.dralevik.foldio360.mediaprocessing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;

import com.dralevik.foldio360.gallery.ImageInfo;
import com.dralevik.foldio360.gallery.gallery.ExportDialog;
import com.dralevik.foldio360.gallery.gallery.GalleryModel;
import com.dralevik.foldio360.gallery.gallery.MType;
import com.dralevik.foldio360.util.FileUtil;
import com.dralevik.foldio360.util.JBitmapUtil;
import com.dralevik.foldio360.util.OpenCvHelper;
import com.dralevik.foldio360.util.Size;
import com.dralevik.foldio360.util.ZipManager;

import java.io.File;
import java.util.ArrayList;

import org.opencv.android.Utils;

public class ExportAsyncTask extends AsyncTask<Void, Integer, File> {

    private final String TAG = ExportAsyncTask.class.getSimpleName();

    private Context mCtx;
    private File mSourceDir;
    private File mDestDir;
    private OnExportListener mListener;
    private FileUtil mFileUtil;
    private ZipManager mZipMgr;
    private ArrayList<File> mListSource;
    private File mGif;
    private File mMp4;
    private File mSingleShot;
    private File mFilm;
    /**
     * Files to zip or copy, in order; in single-folder mode slot 0 is the GIF, 1 the MP4, 2 the
     * single shot, then one slot per frame, with the film last.
     */
    private File[] mArrToExport;
    /**
     * Used only in multi-item mode, parallel to mArrToExport: the zip subfolder name (the item's
     * folder name) for the file at the same index.
     */
    private String[] mArrDirToExport;
    /**
     * Set only by the list constructor; non-null with a size other than one selects the multi-item
     * path in both onPreExecute and doInBackground.
     */
    ArrayList<GalleryModel> mSelectedItems;

    private ExportDialog mDialog;

    /**
     * Source and destination are the same File object, so exportToPublicDir is false and the
     * result is a zip.
     */
    public ExportAsyncTask(Context ctx, File dir, OnExportListener listener) {
        mSourceDir = dir;
        mDestDir = dir;
        mCtx = ctx;
        mListener = listener;
        mZipMgr = new ZipManager();
        mFileUtil = new FileUtil();
    }

    /**
     * A destDir that is a different object from dir makes exportToPublicDir true, so files are
     * copied into destDir and added to the media gallery instead of being zipped.
     */
    public ExportAsyncTask(Context ctx, File dir, File destDir, OnExportListener listener) {
        mSourceDir = dir;
        mDestDir = destDir;
        mCtx = ctx;
        mListener = listener;
        mZipMgr = new ZipManager();
        mFileUtil = new FileUtil();
    }

    /**
     * Multi-item export. The zip gets one subfolder per selected item. A single item is exported
     * from its own folder, as the one-folder constructor does.
     */
    public ExportAsyncTask(Context ctx, ArrayList<GalleryModel> list, OnExportListener listener) {
        mSelectedItems = list;
        // With exactly one item the task runs the single-folder export on that item's folder. With
        // more, mSourceDir and mDestDir stay null until doInBackground sets them for each image
        // item.
        if (list.size() == 1) {
            mSourceDir = list.get(0).dir;
            mDestDir = mSourceDir;
        }
        mCtx = ctx;
        mListener = listener;
        mZipMgr = new ZipManager();
        mFileUtil = new FileUtil();
    }

    @Override
    protected void onPreExecute() {
        // The button cancels only while the dialog is in MODE_EXPORTING, the mode it is created with here.
        mDialog = new ExportDialog(mCtx, ExportDialog.MODE_EXPORTING, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDialog.getMode() == ExportDialog.MODE_EXPORTING) {
                    cancel(true);
                }
            }
        });

        // An empty list passes this test but not the next one, so no dialog is shown, mArrToExport
        // stays null, and doInBackground falls through to return null.
        if (mSelectedItems != null && mSelectedItems.size() != 1) {
            if (mSelectedItems.size() > 1) {
                int max = 0;
                int length = 0;
                // Each image folder adds 2 + 3n to the progress range and needs n + 4 slots (GIF,
                // MP4, single shot, n frames, film); video and single-shot items add one of each.
                // Two image folders of 10 frames give max 64 and length 28.
                for (GalleryModel model : mSelectedItems) {
                    mListSource = new ArrayList<>();
                    MType type = FileUtil.getType(model.dir);

                    if (type == MType.IMAGE) {
                        FileUtil.getOriginalSortedImages(model.dir, mListSource, null);
                        max = max + 1 + 1 + (mListSource.size() * 3);
                        length = length + 4 + mListSource.size();
                    } else if (type == MType.VIDEO) {
                        max = max + 1;
                        length = length + 1;
                    } else if (type == MType.SINGLE_SHOT) {
                        max = max + 1;
                        length = length + 1;
                    }

                    // The file array, the name array and the dialog range are rebuilt on every
                    // pass, so only the totals after the last item count.
                    mArrToExport = new File[length];
                    mArrDirToExport = new String[length];
                    mDialog.initProgress(0, max);
                    mDialog.show();
                }
            }
        } else {
            // doInBackground reuses this list, so an empty folder leaves nothing to export and the
            // task ends with null.
            mListSource = new ArrayList<>();
            FileUtil.getOriginalSortedImages(mSourceDir, mListSource, null);

            // n frames plus GIF, MP4, single shot and film: 24 frames give 28 slots, with the film
            // at index 27.
            mArrToExport = new File[mListSource.size()+4];
            int max = 1 + 1 + (mListSource.size() * 3);
            mDialog.initProgress(0, max);
            mDialog.show();
        }
    }

    @Override
    protected File doInBackground(Void ...params) {
        // Both working folders are wiped and recreated, so adjusted frames left over from an
        // earlier export cannot be picked up.
        String WORKING = mCtx.getFilesDir()+"/working";
        String EXPORT = mCtx.getFilesDir()+"/working/export";

        File folder_working = new File(WORKING);
        File folder_export = new File(EXPORT);

        FileUtil.deleteDir(folder_working);
        FileUtil.deleteDir(folder_export);

        folder_working.mkdirs();
        folder_export.mkdirs();


        if (mSelectedItems != null && mSelectedItems.size() != 1) {
            if (mSelectedItems.size() > 1) {
                // A single write position shared by mArrToExport and mArrDirToExport across all
                // items; each stored file advances it by one.
                int arrIndex = 0;
                for (GalleryModel model : mSelectedItems) {
                    MType type = FileUtil.getType(model.dir);

                    if (type == MType.IMAGE) {
                        mListSource = new ArrayList<>();
                        FileUtil.getOriginalSortedImages(model.dir, mListSource, null);
                        // Generated files are written into each item's own folder, so mDestDir
                        // follows the item being processed.
                        mSourceDir = model.dir;
                        mDestDir = model.dir;

                        // An image folder with no frames stops the whole export with null rather
                        // than skipping that item.
                        if (mListSource == null || mListSource.size() <= 0) {
                            return null;
                        }

                        // Frames are encoded 100 ms apart, and every encoder progress callback
                        // moves the dialog one step.
                        mGif = mFileUtil.encodeGif(mListSource
                                , FoldioMediaFormat.SIZE_GIF_FOR_EXPORT
                                , mDestDir.getPath() + "/" + FoldioMediaFormat.FNAME_EXPORT_GIF
                                , 100
                                , new GifEncodingListener() {
                                    @Override
                                    public void onEncode(int progress, int max) {
                                        publishProgress(1);
                                    }

                                    @Override
                                    public void onEncodingFinished(File result) {
                                    }
                                });

                        mArrDirToExport[arrIndex] = model.dir.getName();
                        mArrToExport[arrIndex++] = mGif;

                        // Cancellation is only checked between steps, so an encoding already under
                        // way runs to completion first.
                        if (isCancelled()) {
                            return null;
                        }

                        mMp4 = mFileUtil.encodeMp4(mListSource
                                , mDestDir.getPath() + "/" + FoldioMediaFormat.FNAME_MP4
                                , new Mp4EncodingListener() {
                                    @Override
                                    public void onEncode(int progress, int max) {
                                        publishProgress(1);
                                    }

                                    @Override
                                    public void onEncodingFinished(File result) {
                                    }
                                });

                        mArrDirToExport[arrIndex] = model.dir.getName();
                        mArrToExport[arrIndex++] = mMp4;

                        if (isCancelled()) {
                            return null;
                        }

                        // The single shot is the first frame, decoded down-sampled to
                        // SIZE_SINGLE_SHOT and saved under FNAME_SINGLE_SHOT in the item's folder.
                        Bitmap bitmap = JBitmapUtil.decodeSampledBitmap(mListSource.get(0),
                                FoldioMediaFormat.SIZE_SINGLE_SHOT);
                        mSingleShot = mFileUtil.saveImage(bitmap, mDestDir.getPath() + "/" + FoldioMediaFormat.FNAME_SINGLE_SHOT, FoldioMediaFormat.SIZE_SINGLE_SHOT);

                        mArrDirToExport[arrIndex] = model.dir.getName();
                        mArrToExport[arrIndex++] = mSingleShot;
                        publishProgress(1);

                        // Each item gets its own folder under working/export, so frames with the
                        // same name from different items do not overwrite each other.
                        String path = mCtx.getFilesDir() + "/working/export" + "/" + model.dir.getName();
                        File dir = new File(path);
                        FileUtil.deleteDir(dir);
                        dir.mkdirs();

                        FileUtil fu = new FileUtil();
                        String parent;
                        String dirPath = mListSource.get(0).getAbsolutePath();
                        // dirToLoad is the first frame's absolute path with its last six
                        // characters cut off; info.json is looked up there for every frame.
                        parent = dirPath.substring(0, dirPath.length() - 6);
                        File dirToLoad = new File(parent);

                        for (int i = 0; i < mListSource.size(); i++) {
                            mArrDirToExport[arrIndex] = model.dir.getName();

                            String originalFName = mListSource.get(i).getName();
                            // Prefers the frame's copy in the sibling original folder;
                            // File.length() is 0 for a missing or empty file, which falls back to
                            // the sorted frame itself.
                            String originalPath = mListSource.get(i).getParentFile().getAbsolutePath() + "/original/" + originalFName;

                            File originalFile = new File(originalPath);
                            if (originalFile.length() == 0) {
                                originalPath = mListSource.get(i).getAbsolutePath();
                            }

                            File infoFile = new File(dirToLoad, FoldioMediaFormat.FNAME_IMAGE_INFO_JSON);
                            // Adjustments are re-applied and a new file written only when
                            // info.json is non-empty; otherwise the chosen frame file goes into
                            // the export unchanged.
                            if (infoFile.length() > 0) {
                                ImageInfo item = FileUtil.loadImageInfoJson(dirToLoad);

                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                                Bitmap originalSrc = BitmapFactory.decodeFile(originalPath, options);

                                // Apply the saved light, color and background fill adjustments
                                Bitmap target = originalSrc.copy(Bitmap.Config.ARGB_8888, true);
                                OpenCvHelper openCvHelper = new OpenCvHelper(originalSrc);

                                // 20 is treated as neutral for light and colour: a stored 25 calls
                                // light(5), 15 calls light(-5), and 20 skips the call.
                                if (item.getLight() != 20)
                                    openCvHelper.light(item.getLight() - 20);

                                if (item.getColor() != 20)
                                    openCvHelper.color(item.getColor() - 20);

                                if (item.getBgFill() > 0)
                                    openCvHelper.segmentation(item.getBgFill());

                                // The helper's result Mat is written into the ARGB_8888 copy,
                                // whose width and height then become the saved size.
                                Utils.matToBitmap(openCvHelper.getTargetMat(), target);

                                Size size = new Size(target.getWidth(), target.getHeight());
                                File file = fu.saveImage(target, mCtx.getFilesDir() + "/working/export" + "/" + model.dir.getName() + "/" + originalFName, size);

                                mArrToExport[arrIndex++] = file;
                                publishProgress(1);
                            } else {
                                mArrToExport[arrIndex++] = new File(originalPath);
                                publishProgress(1);
                            }
                        }

                        // The film image is built from all of the item's frames and saved into its
                        // folder under FNAME_FILM at SIZE_FILM.
                        mFilm = mFileUtil.makeFilmImage(mListSource
                                , mDestDir
                                , FoldioMediaFormat.FNAME_FILM
                                , FoldioMediaFormat.SIZE_FILM);

                        mArrDirToExport[arrIndex] = model.dir.getName();
                        mArrToExport[arrIndex++] = mFilm;

                        publishProgress(1);
                    } else if (type == MType.VIDEO) {
                        // Video items contribute only their spin_new.mp4, and single-shot items
                        // only their signature image, one slot each.
                        mArrDirToExport[arrIndex] = model.dir.getName();
                        mArrToExport[arrIndex++] = new File(model.dir + "/spin_new.mp4");
                        publishProgress(1);
                    } else if (type == MType.SINGLE_SHOT) {
                        mArrDirToExport[arrIndex] = model.dir.getName();
                        mArrToExport[arrIndex++] = new File(model.dir + "/" + FoldioMediaFormat.FNAME_SIGNATURE_IMAGE);
                        publishProgress(1);
                    }
                }

                // Each file is zipped under the subfolder named at the same index of
                // mArrDirToExport; a cancel during zipping still turns the result into null.
                File zipped = mZipMgr.zipMultipleDirs(mArrToExport, mArrDirToExport,
                        mFileUtil.getExportFilePath(mCtx),
                        new ZipListener() {
                            @Override
                            public void onEncode(int progress, int max) {
                                publishProgress(1);
                            }
                        });

                return isCancelled() ? null : zipped;
            }
        } else {
            // The frames were listed in onPreExecute; none means there is nothing to export.
            if (mListSource == null || mListSource.size() <= 0) {
                return null;
            }

            mGif = mFileUtil.encodeGif(mListSource
                    , FoldioMediaFormat.SIZE_GIF_FOR_EXPORT
                    , mDestDir.getPath() + "/" + FoldioMediaFormat.FNAME_EXPORT_GIF
                    , 100
                    , new GifEncodingListener() {
                        @Override
                        public void onEncode(int progress, int max) {
                            publishProgress(1);
                        }

                        @Override
                        public void onEncodingFinished(File result) {
                        }
                    });

            // Fixed slots 0 to 2 hold the GIF, MP4 and single shot, and frames start at index 3.
            mArrToExport[0] = mGif;

            if (isCancelled()) {
                return null;
            }

            mMp4 = mFileUtil.encodeMp4(mListSource
                    , mDestDir.getPath() + "/" + FoldioMediaFormat.FNAME_MP4
                    , new Mp4EncodingListener() {
                        @Override
                        public void onEncode(int progress, int max) {
                            publishProgress(1);
                        }

                        @Override
                        public void onEncodingFinished(File result) {
                        }
                    });

            mArrToExport[1] = mMp4;

            if (isCancelled()) {
                return null;
            }

            Bitmap bitmap = JBitmapUtil.decodeSampledBitmap(mListSource.get(0), FoldioMediaFormat.SIZE_SINGLE_SHOT);
            mSingleShot = mFileUtil.saveImage(bitmap,
                                                mDestDir.getPath() + "/" + FoldioMediaFormat.FNAME_SINGLE_SHOT,
                                                FoldioMediaFormat.SIZE_SINGLE_SHOT);
            publishProgress(1);

            mArrToExport[2] = mSingleShot;

            FileUtil fu = new FileUtil();
            String parent;
            String dirPath = mListSource.get(0).getAbsolutePath();
            parent = dirPath.substring(0, dirPath.length() - 6);
            File dirToLoad = new File(parent);
            int arrIndex = 3;

            for (int i = 0; i < mListSource.size(); i++) {
                String originalFName = mListSource.get(i).getName();
                String originalPath = mListSource.get(i).getParentFile().getAbsolutePath() + "/original/" + originalFName;

                File originalFile = new File(originalPath);
                if (originalFile.length() == 0) {
                    originalPath = mListSource.get(i).getAbsolutePath();
                }

                File infoFile = new File(dirToLoad, FoldioMediaFormat.FNAME_IMAGE_INFO_JSON);
                if (infoFile.length() > 0) {
                    ImageInfo item = FileUtil.loadImageInfoJson(dirToLoad);

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    Bitmap originalSrc = BitmapFactory.decodeFile(originalPath, options);

                    // Apply the saved light, color and background fill adjustments
                    Bitmap target = originalSrc.copy(Bitmap.Config.ARGB_8888, true);
                    OpenCvHelper openCvHelper = new OpenCvHelper(originalSrc);

                    if (item.getLight() != 20)
                        openCvHelper.light(item.getLight() - 20);

                    if (item.getColor() != 20)
                        openCvHelper.color(item.getColor() - 20);

                    if (item.getBgFill() > 0)
                        openCvHelper.segmentation(item.getBgFill());

                    Utils.matToBitmap(openCvHelper.getTargetMat(), target);

                    Size size = new Size(target.getWidth(), target.getHeight());
                    // Adjusted frames are written directly into working/export under their own
                    // file names.
                    File file = fu.saveImage(target, mCtx.getFilesDir() + "/working/export" + "/" + originalFName, size);

                    mArrToExport[arrIndex++] = file;
                    publishProgress(1);
                } else {
                    mArrToExport[arrIndex++] = new File(originalPath);
                    publishProgress(1);
                }
            }

            // The film goes into the last slot, n + 3, after its progress step.
            mFilm = mFileUtil.makeFilmImage(mListSource
                    , mDestDir
                    , FoldioMediaFormat.FNAME_FILM
                    , FoldioMediaFormat.SIZE_FILM);
            publishProgress(1);

            mArrToExport[arrIndex++] = mFilm;

            // Copies every file into mDestDir and registers it with the media gallery, one
            // progress step per file. This branch falls through to the final return, so the
            // listener receives null.
            if(exportToPublicDir()) {
                for (File orig : mArrToExport) {
                    File movedfile = new File(mDestDir, orig.getName());
                    FileUtil.copyFile(orig, movedfile);
                    JBitmapUtil.galleryAddPic(mCtx, movedfile.getAbsolutePath());

                    publishProgress(1);
                }
            } else {
                // Zips all files to the path from getExportFilePath, one progress step per zip
                // callback.
                File zipped = mZipMgr.zipFiles(mArrToExport, mFileUtil.getExportFilePath(mCtx)
                        , new ZipListener() {
                            @Override
                            public void onEncode(int progress, int max) {
                                publishProgress(1);
                            }
                        });

                return isCancelled() ? null : zipped;
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // Adds the published amount to the dialog's progress bar; every publishProgress call in
        // this task passes 1.
        mDialog.incrementProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(File result) {
        // Runs only when the task was not cancelled, so the dialog is closed before the listener
        // acts on the result.
        mDialog.dismiss();
        if(mListener != null) {
            mListener.onExportFinished(result);
        }
    }

    @Override
    protected void onCancelled(File result) {
        // Runs instead of onPostExecute after cancel(true), so the listener is not called.
        super.onCancelled(result);
        mDialog.dismiss();

        // For a copy to a separate folder the whole destination folder is deleted. For a zip, only
        // list entries named like the generated GIF, MP4, single shot or film, or ending in .zip,
        // are deleted, and frame files are left alone.
        if(exportToPublicDir()) {
            FileUtil.deleteDir(mDestDir);
        } else {
            for (File file : mArrToExport) {
                if(file != null) {
                    String name =file.getName();
                    boolean isTempFile = name.equals(FoldioMediaFormat.FNAME_EXPORT_GIF)
                                        || name.equals(FoldioMediaFormat.FNAME_MP4)
                                        || name.equals(FoldioMediaFormat.FNAME_SINGLE_SHOT)
                                        || name.equals(FoldioMediaFormat.FNAME_FILM)
                                        || name.substring(name.length()-4).equals(".zip");

                    if(isTempFile) {
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * Compares File references, not paths: true only when the four-argument constructor received a
     * different object for the destination.
     */
    private boolean exportToPublicDir() {
        return mSourceDir != mDestDir;
    }
}
