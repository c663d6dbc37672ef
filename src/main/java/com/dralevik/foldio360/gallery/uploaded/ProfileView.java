/*
 * Inflates a profile header layout, then fetches the signed-in member's profile with Retrofit and
 * fills in its picture, name and two count fields. loadProfile queues the request with the
 * authorization header from LoginManager, and its callback sets mIsLoaded, which list holders read
 * through isLoaded to decide whether to ask again. A 401 response shows an expiry toast and logs
 * the member out instead.
 */
package com.dralevik.foldio360.gallery.uploaded;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.dralevik.foldio360.R;
import com.dralevik.foldio360.main.LoginManager;
import com.dralevik.foldio360.network.FoldioService;
import com.dralevik.foldio360.network.model.ResProfile;
import com.dralevik.foldio360.util.Logger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Uploaded Fragment profile
 */

public class ProfileView extends LinearLayout {

    private ImageView mProfile;
    private TextView mName;
    private TextView mPostCount;
    private TextView mSpinCount;
    /**
     * True only after a response with a body and code 0. Any other outcome sets it false, so the
     * next bind fetches again, except a 401, which returns early and leaves it as it was.
     */
    private boolean mIsLoaded;

    public ProfileView(Context context) {
        super(context);
        init(context);
    }

    public ProfileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ProfileView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Inflated into this view and attached, so the layout's children become children of this
        // LinearLayout and the findViewById calls below can reach them at once.
        LayoutInflater.from(context).inflate(R.layout.layout_upload_profile, this);

        mProfile = findViewById(R.id.iv_profile);
        mName = findViewById(R.id.tv_name);
        mPostCount = findViewById(R.id.tv_post_count);
        mSpinCount = findViewById(R.id.tv_spin_count);
    }

    public boolean isLoaded() {
        return mIsLoaded;
    }

    /**
     * Returns at once, and mIsLoaded changes only when the callback runs, so two calls before a
     * reply queue two requests.
     */
    public void loadProfile() {
        FoldioService foldioService = FoldioService.retrofit.create(FoldioService.class);
        Call<ResProfile> req = foldioService.profile(LoginManager.getAuthorizationHeader());

        req.enqueue(new Callback<ResProfile>() {
            @Override
            public void onResponse(Call<ResProfile> call, Response<ResProfile> response) {
                Logger.d(call, response);
                Log.d("dev.tag", "UploadedFragment : "+response.toString());

                ResProfile res = response.body();

                // A body with a nonzero code leaves the shown profile as it was and only clears
                // mIsLoaded.
                if (response.isSuccessful() && res != null) {
                    if (res.code == 0) {
                        // set ui
                        setUi(res);
                        mIsLoaded = true;
                    } else {
                        mIsLoaded = false;
                    }
                } else {
                    if(response.code() == 401) {
                        Log.d("dev.tag", "ProfileView");
                        Context context = getContext();
                        Toast.makeText(context, context.getString(R.string.error_authorization_expired), Toast.LENGTH_LONG).show();
                        // The view's context must be an Activity here, since it is cast for the
                        // logout call.
                        LoginManager.logout((Activity)getContext());
                        return;
                    }
                    mIsLoaded = false;
                }
            }

            @Override
            public void onFailure(Call<ResProfile> call, Throwable t) {
                mIsLoaded = false;
            }
        });
    }

    private void setUi(ResProfile res) {
        // A null body or null contents leaves every view unchanged.
        if(res == null || res.contents == null) return;

        ResProfile.Contents contents = res.contents;

        // A null or empty URL shows the bundled profile drawable, so a recycled view never keeps
        // an earlier picture.
        if(!TextUtils.isEmpty(contents.profile_url)) {
            Glide.with(getContext()).load(contents.profile_url).into(mProfile);
        } else {
            mProfile.setImageResource(R.drawable.profile);
        }

        if (TextUtils.isEmpty(contents.member_name)) {
            mName.setText(getContext().getString(R.string.noname));
        } else {
            mName.setText(contents.member_name);
        }

        mPostCount.setText(contents.post);
        mSpinCount.setText(contents.spin);
    }
}
