/*
 * Shows the member's uploaded contents in a two-column grid, with a full-width profile header at
 * position 0 and, while more pages may follow, a full-width loading row at the end. Pages of
 * LOAD_COUNT items are fetched from mOffset, and binding the loading row asks for the next page.
 * An empty page removes that row and stops paging. A "postCompleted" event on the application
 * event bus triggers a reload from offset 0 one second later. mLoading keeps paged requests from
 * overlapping, while a reload is sent regardless.
 */
package com.dralevik.foldio360.gallery.uploaded;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dralevik.foldio360.MainApplication;
import com.dralevik.foldio360.R;
import com.dralevik.foldio360.main.LoginManager;
import com.dralevik.foldio360.network.FoldioService;
import com.dralevik.foldio360.network.model.ResListContents;
import com.dralevik.foldio360.util.GoTo;
import com.dralevik.foldio360.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UploadedFragment extends Fragment {
    private RecyclerView mRecyclerView;
    private ContentAdapter mAdapter;
    private GridLayoutManager mLayoutManager;

    /**
     * Content rows only: adapter position p maps to index p - 1, because the profile row takes
     * position 0.
     */
    private ArrayList<ResListContents.Content> mListContents;
    private FoldioService foldioService;

    private final int LOAD_COUNT = 10;
    /**
     * Number of items received so far, sent as the offset of the next page request. A reload
     * resets it to 0 before sending.
     */
    private int mOffset;
    /**
     * Either 0 or 1: whether the trailing loading row is counted in the adapter. It starts at 0,
     * so the first page comes from the loadData call in onCreateView, not from a bound loading
     * row.
     */
    private int mLoadMore = 0;
    /**
     * Set while a request is in flight and cleared on any response or failure.
     */
    private boolean mLoading;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_upload, container, false);
        foldioService = FoldioService.retrofit.create(FoldioService.class);

        // Paired with the unregister in onDestroyView, so the bus drops this fragment together
        // with its view.
        MainApplication.getContext().getEventBus().register(this);

        mListContents = new ArrayList<>();

        mRecyclerView = view.findViewById(R.id.rv_list);
        mLayoutManager = new GridLayoutManager(getContext(), 2);
        // Profile and loading rows span both columns and content rows take one, so two thumbnails
        // sit side by side.
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                switch (mAdapter.getItemViewType(position)) {
                    case ContentAdapter.TYPE_PROFILE:
                        return 2;
                    case ContentAdapter.TYPE_CONTENT:
                        return 1;
                    case ContentAdapter.TYPE_LOADING:
                        return 2;
                    default:
                        return 1;
                }
            }
        });
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(2, 6, false));

        mAdapter = new ContentAdapter();
        mRecyclerView.setAdapter(mAdapter);
        loadData(false);
        return view;
    }

    @Override
    public void onDestroyView() {
        MainApplication.getContext().getEventBus().unregister(this);
        super.onDestroyView();
    }

    /**
     * Called by the event bus. A map whose "event" entry is "postCompleted" schedules a reload one
     * second later, and any other event is ignored.
     */
    public void onEvent(Map<String, Object> data) {
        String event = (String)data.get("event");

        if(event.equals("postCompleted")) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d("dev.tag", "start reload");
                    loadData(true);
                }
            }, 1000);

        }
    }

    /**
     * reload=true resets the offset and sends even while a page request is running. reload=false
     * is dropped while mLoading is set.
     */
    private void loadData(final boolean reload) {
        if(reload) {
            mOffset = 0;
        } else if (mLoading) {
            // The page at mOffset is already on its way.
            return;
        }
        mLoading = true;

        Call<ResListContents> req = foldioService.contents(LoginManager.getAuthorizationHeader(), mOffset, LOAD_COUNT);
        req.enqueue(new Callback<ResListContents>() {
            @Override
            public void onResponse(Call<ResListContents> call, Response<ResListContents> response) {
                // Cleared before the isAdded check, so a response that arrives after the fragment
                // is gone still releases the guard.
                mLoading = false;
                if (!isAdded()) return;    // fragment is destroyed

                Logger.d(call, response);

                ResListContents res = response.body();

                if (response.isSuccessful() && res != null) {
                    if (res.code == 0) {
                        ArrayList<ResListContents.Content> contents = res.contents;

                        // Example: 4 items shown with the loading row (mLoadMore 1) and 10 arrive.
                        // The list grows to 14, 10 rows are inserted at 5, and the count becomes
                        // 16. On the first page, with mLoadMore 0 and 10 items, 11 rows are
                        // inserted at 1, which includes the new loading row.
                        if (contents.size() > 0) {
                            if(reload) {
                                // A reload replaces the list only when its first page has items.
                                // An empty result keeps the old rows.
                                mListContents.clear();
                            }
                            mListContents.addAll(contents);
                            // Advances by the number of items actually returned, not by
                            // LOAD_COUNT.
                            mOffset += contents.size();
                            if(reload) {
                                mAdapter.notifyDataSetChanged();
                            }
                            else
                                // The new rows follow the old ones (profile at 0), with the
                                // loading row after them if it was not there yet.
                                mAdapter.notifyItemRangeInserted(mListContents.size() - contents.size() + 1,
                                        contents.size() + 1 - mLoadMore);
                            // After any nonempty page the loading row stays, so its next bind asks
                            // for another page. Only an empty page ends this.
                            mLoadMore = 1;
                        } else {
                            // An empty page ends paging. The loading row, if shown, is removed and
                            // mLoadMore set to 0, so getItemCount drops by one and no further bind
                            // triggers a load.
                            if (mLoadMore == 1) mAdapter.notifyItemRemoved(mAdapter.getItemCount() - 1);
                            mLoadMore = 0;
                        }
                    }
                } else {
                    // A 401 shows the expiry toast and logs out. Other failed responses, and
                    // bodies with a nonzero code, leave the list, mOffset and mLoadMore unchanged.
                    if(response.code() == 401) {
                        Log.d("dev.tag", "UploadedFragment");
                        Toast.makeText(UploadedFragment.this.getContext(), getString(R.string.error_authorization_expired), Toast.LENGTH_LONG).show();
                        LoginManager.logout(getActivity());
                    }
                }
            }

            @Override
            public void onFailure(Call<ResListContents> call, Throwable t) {
                // A failed request only releases the guard. The loading row stays, so a later bind
                // of it tries the same offset again.
                mLoading = false;
            }
        });
    }

    /**
     * Row layout: position 0 is the profile, positions 1 to n show mListContents, and position n+1
     * is the loading row when mLoadMore is 1.
     */
    class ContentAdapter extends RecyclerView.Adapter<ContentAdapter.Holder> {
        public static final int TYPE_PROFILE = 0;
        public static final int TYPE_CONTENT = 1;
        public static final int TYPE_LOADING = 2;

        abstract class Holder extends RecyclerView.ViewHolder {
            public Holder(View itemView) {
                super(itemView);
            }

            protected abstract void bindView(int position);
        }

        class ProfileHolder extends Holder {
            public ProfileView profileView;

            public ProfileHolder(View itemView) {
                super(itemView);
                profileView = itemView.findViewById(R.id.cv_profile);
            }

            @Override
            protected void bindView(int position) {
                // The ProfileView keeps fetching on each bind until one load succeeds. After that,
                // rebinding keeps what it already shows.
                if (!profileView.isLoaded()) {
                    profileView.loadProfile();
                }
            }
        }

        class ContentHolder extends Holder {
            public ImageView thumb;
            public TextView spinPlayCount;

            public ContentHolder(View itemView) {
                super(itemView);

                thumb = itemView.findViewById(R.id.iv_thumb);
                spinPlayCount = itemView.findViewById(R.id.tv_spin_play_count);
            }

            @Override
            protected void bindView(int position) {
                // Offset by one because the profile row sits at position 0.
                final ResListContents.Content model = mListContents.get(position - 1);
                Glide.with(getContext()).load(model.thumbnail_app)
                        .placeholder(R.drawable.fill_1)
                        .centerCrop()
                        .into(thumb);

                spinPlayCount.setText(model.spin);

                // The listener is set again on each bind, so a recycled row opens the URL of the
                // content it now shows.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GoTo.WebViewActivity(getActivity(), getString(R.string.uploaded), model.url);
                    }
                });
            }
        }

        class LoadingBarHolder extends Holder {

            public LoadingBarHolder(View itemView) {
                super(itemView);
            }

            @Override
            protected void bindView(int position) {
                // Binding the loading row fetches the page at mOffset. A rebind before the
                // response arrives sends nothing more.
                loadData(false);
            }
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;

            switch (viewType) {
                case TYPE_PROFILE:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_profile, parent, false);
                    return new ProfileHolder(view);
                case TYPE_CONTENT:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_content, parent, false);
                    return new ContentHolder(view);
                case TYPE_LOADING:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading, parent, false);
                    return new LoadingBarHolder(view);
                default:
                    // No holder is made for an unknown type. getItemViewType only returns the
                    // three types above.
                    return null;
            }
        }


        @Override
        public void onBindViewHolder(Holder holder, int position) {
            holder.bindView(position);
        }

        @Override
        public int getItemCount() {
            // Profile row, plus the contents, plus the optional loading row. Before any page
            // arrives this is 1.
            return mListContents.size() + 1 + mLoadMore;
        }

        @Override
        public int getItemViewType(int position) {
            if(position == 0) {
                return TYPE_PROFILE;
            } else if (mLoadMore != 0 && position == (getItemCount() - 1)) {
                return TYPE_LOADING;
            }
            else return TYPE_CONTENT;
        }

        /**
         * Payloads are ignored, so a partial update rebinds the whole row. A loading row bound
         * this way also requests a page.
         */
        @Override
        public void onBindViewHolder(Holder holder, int position, List payloads) {
            holder.bindView(position);
        }
    }

}
