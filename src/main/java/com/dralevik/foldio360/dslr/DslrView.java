/*
 * Custom layout that lets the user pick a DSLR from a foldable list and refresh that list from the
 * network. Every constructor runs init, which inflates the control and loads the saved
 * configuration. Its camera list becomes the adapter's backing list. Tapping the header row
 * fetches a new CameraList through Retrofit, replaces the list contents in place, writes the
 * configuration back and redraws. Tapping a camera row goes to the registered
 * CameraClickEventListener. The title text doubles as selection state: setSelectCameraTitle writes
 * it and deviceSelected reads it.
 */
package com.dralevik.foldio360.dslr;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dralevik.foldio360.R;
import com.dralevik.foldio360.network.FoldioService;
import com.dralevik.foldio360.network.model.CameraList;
import com.dralevik.foldio360.network.model.Dslr;
import com.dralevik.foldio360.setting.Configuration;
import com.dralevik.foldio360.util.FileUtil;

import java.io.File;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class DslrView extends RelativeLayout {

    private final String TAG = DslrView.class.getSimpleName();
    /**
     * Backing list read directly by CameraAdapter; a refresh clears and refills this same object,
     * so the adapter never needs a new reference.
     */
    private ArrayList<Dslr> mListCamera;
    private CameraAdapter mAdapter;
    private ListView mCameraListView;
    private File mDir;
    /**
     * Configuration loaded in init and saved again after a successful refresh, with the refreshed
     * list set on it.
     */
    private Configuration conf;
    private View mIcoFold;
    private View mConnectionTestButton;
    private View mUpdateLayout;
    private View mUpdatingProgressBar;
    /**
     * Optional; while null, row taps do nothing.
     */
    private CameraClickEventListener mCameraClickListener;


    /**
     * Binds mListCamera rows to item_dslr_camera views, showing each camera's vendor.
     */
    class CameraAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mListCamera.size();
        }

        @Override
        public Dslr getItem(int position) {
            return mListCamera.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions within mListCamera.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the ListView hands one in, and inflates only otherwise.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dslr_camera, parent, false);
            }
            final Dslr cam = getItem(position);
            ((TextView) convertView.findViewById(R.id.name)).setText(cam.vendor);
            // The listener is set again on every bind, so a recycled row reports the camera it
            // currently shows and not the one it was first created for. Because the click is on
            // the row view, the ListView header does not shift which camera is reported.
            convertView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCameraClickListener != null) mCameraClickListener.onDslrClick(cam);
                }
            });

            return convertView;
        }
    }

    public DslrView(Context context) {
        super(context);
        init(context);
    }

    public DslrView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DslrView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Inflation into this layout must come first, since every findViewById below depends on it.
     */
    private void init(final Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_dslr_control, this);
        // A tap on the background only collapses an open list; foldList toggles, so calling it
        // while closed would open the list instead.
        findViewById(R.id.root).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCameraListView.getVisibility() == VISIBLE) {
                    foldList();
                }
            }
        });
        mIcoFold = findViewById(R.id.icon_fold);
        mConnectionTestButton = findViewById(R.id.connection_test);

        // The same files directory is kept in mDir so the refreshed configuration is saved where
        // it was loaded from.
        conf = FileUtil.loadConfiguration(context.getFilesDir());
        mDir = context.getFilesDir();
        mListCamera = conf.getDslrs();

        mCameraListView = findViewById(R.id.list_camera);
        mAdapter = new CameraAdapter();

        // The header is inflated without a parent and becomes the list's first row, acting as the
        // refresh button.
        View headerView = LayoutInflater.from(getContext()).inflate(R.layout.item_update_dslr_camera, null, false);
        mUpdateLayout = headerView.findViewById(R.id.update_camera_list);
        mUpdatingProgressBar = headerView.findViewById(R.id.updating);
        headerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The base URL can be overridden through the foldio.dslr.url system property.
                // Callbacks go through the same executor as the shared FoldioService client.
                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl(System.getProperty("foldio.dslr.url", "https://s3-us-west-2.amazonaws.com/"))
                        .addConverterFactory(GsonConverterFactory.create())
                        .callbackExecutor(FoldioService.retrofit.callbackExecutor())
                        .build();
                FoldioService foldioService = retrofit.create(FoldioService.class);
                // The call is asynchronous; the progress indicator is shown right after queuing,
                // and both callbacks hide it again.
                foldioService.listCameras().enqueue(new Callback<CameraList>() {
                    @Override
                    public void onResponse(Call<CameraList> call, Response<CameraList> response) {
                        Log.d(TAG, "success");

                        // On a non-success status the list is left untouched and only the UI is
                        // reset.
                        if (response.isSuccessful()) {
                            // Replaces the contents rather than appending, so repeated refreshes
                            // do not duplicate cameras; then persists and notifies the adapter.
                            mListCamera.clear();
                            mListCamera.addAll(response.body().camera);
                            conf.setDslrs(mListCamera);
                            FileUtil.saveConfigurationJson(mDir, conf);
                            mAdapter.notifyDataSetChanged();
                        }
                        // Resetting the title to the dslr_select text makes deviceSelected return
                        // false until a caller sets a camera title again.
                        setSelectCameraTitle(getContext().getString(R.string.dslr_select));
                        hideUpdatingProgress();
                        hideConnectionTestButton();
                        enableWarning(false);
                    }

                    @Override
                    public void onFailure(Call<CameraList> call, Throwable t) {
                        Log.d(TAG, "failure");
                        hideUpdatingProgress();
                        hideConnectionTestButton();
                        enableWarning(false);
                    }

                });
                showUpdatingProgress();
            }
        });

        // Header and footer are added before setAdapter, which older ListView versions require;
        // the footer is an empty View.
        mCameraListView.addHeaderView(headerView);
        mCameraListView.addFooterView(new View(getContext()));
        mCameraListView.setAdapter(mAdapter);
    }

    public void setDslrCameraClick(CameraClickEventListener clickListener) {
        mCameraClickListener = clickListener;
    }


    /**
     * Looks up the same view held in mConnectionTestButton.
     */
    public void setConnectionTestClickListener(OnClickListener onClickListener) {
        findViewById(R.id.connection_test).setOnClickListener(onClickListener);
    }

    /**
     * This text is also what deviceSelected compares against.
     */
    public void setSelectCameraTitle(String title) {
        ((TextView) findViewById(R.id.text_select_camera)).setText(title);
    }


    public void setSelectCameraClickListener(OnClickListener onClickListener) {
        findViewById(R.id.select_camera).setOnClickListener(onClickListener);
    }

    /**
     * Toggles the list based on its visibility, scaling it vertically over 200 ms. The fold icon's
     * selected state tracks whether the list is open.
     */
    public void foldList() {
        ObjectAnimator anim;
        if (mCameraListView.getVisibility() != VISIBLE) {
            mIcoFold.setSelected(true);
            mCameraListView.setVisibility(VISIBLE);
            // The pivot at the top makes the list grow downward from its top edge.
            mCameraListView.setPivotY(0);
            anim = ObjectAnimator.ofFloat(mCameraListView, "scaleY", 0f, 1f);
        } else {
            mIcoFold.setSelected(false);
            anim = ObjectAnimator.ofFloat(mCameraListView, "scaleY", 1f, 0f);
            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Only set GONE once shrinking finishes, so the collapse stays visible and the
                    // list then stops taking space and touches.
                    mCameraListView.setVisibility(GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.setDuration(200);
        anim.start();
    }

    /**
     * Becomes visible first, then grows from 30% size and alpha to full with an overshoot over 350
     * ms.
     */
    public void showConnectionTestButton() {
        mConnectionTestButton.setVisibility(View.VISIBLE);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(mConnectionTestButton, "alpha", 0.3f, 1);
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(mConnectionTestButton, "scaleX", 0.3f, 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(mConnectionTestButton, "scaleY", 0.3f, 1f);
        AnimatorSet set = new AnimatorSet();
        set.setInterpolator(new OvershootInterpolator());
        set.play(alpha).with(scaleX).with(scaleY);
        set.setDuration(350).start();
    }

    /**
     * Reverse of showConnectionTestButton; the button is removed with GONE only after the
     * animation ends.
     */
    private void hideConnectionTestButton() {
        ObjectAnimator alpha = ObjectAnimator.ofFloat(mConnectionTestButton, "alpha", 1, 0.3f);
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(mConnectionTestButton, "scaleX", 1f, 0.3f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(mConnectionTestButton, "scaleY", 1f, 0.3f);
        AnimatorSet set = new AnimatorSet();
        set.setInterpolator(new OvershootInterpolator());
        set.play(alpha).with(scaleX).with(scaleY);
        set.setDuration(350).addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                mConnectionTestButton.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        set.start();
    }

    /**
     * Swaps the header's refresh label for the progress indicator; hideUpdatingProgress swaps them
     * back.
     */
    public void showUpdatingProgress() {
        mUpdateLayout.setVisibility(GONE);
        mUpdatingProgressBar.setVisibility(VISIBLE);
    }

    public void hideUpdatingProgress() {
        mUpdateLayout.setVisibility(VISIBLE);
        mUpdatingProgressBar.setVisibility(GONE);
    }

    /**
     * Marks the select-camera area as selected to signal a warning; a list refresh clears it.
     */
    public void enableWarning(boolean b) {
        findViewById(R.id.select_camera).setSelected(b);
    }

    /**
     * True whenever the title differs from the dslr_select string. For example, it becomes true
     * after a caller sets a camera name, and false again after any successful or failed-status
     * refresh.
     */
    public boolean deviceSelected() {
        return !((TextView) findViewById(R.id.text_select_camera)).getText().toString().equals(getResources().getString(R.string.dslr_select));

    }

    public interface CameraClickEventListener {
        void onDslrClick(Dslr dslr);
    }
}
