/*
 * Displays a list of support contacts, each shown as an image with a description, fetched from the
 * server. The parsed result is kept in a static field, so the fetch happens only until it first
 * succeeds. On a first open, a loading dialog is shown and fetchData runs; a successful parse
 * posts setup to the main queue, which dismisses the dialog and attaches the adapter. If the parse
 * yields null or the request fails, only the dialog is dismissed, and the list stays empty.
 * Long-pressing a contact image saves what it currently shows as a JPEG and requests a media scan
 * of the saved file.
 */
package com.altarel.rpplayer.ui.activity.settings;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.http.action.ali.OnlineSupportRequest;
import com.altarel.rpplayer.http.core.RPCoreRequest;
import com.altarel.rpplayer.http.pojo.ali.OnlineSupportEntity;
import com.altarel.rpplayer.util.BitmapUtils;
import com.altarel.rpplayer.util.DeviceUtil;
import com.altarel.rpplayer.util.DispatchQueue;
import com.altarel.rpplayer.util.FileUtil;
import com.altarel.rpplayer.util.GsonUtil;
import com.altarel.rpplayer.view.dialog.RPLoadingDialog;
import com.altarel.rpplayer.view.xrecyclerview.XRecyclerView;

public class TechnicalSupportActivity extends AppCompatActivity {

    private Toolbar mToolbar;
    private XRecyclerView mRecyclerView;
    /**
     * Static, so it outlives this activity and is shared by every instance; once it is non-null,
     * later opens skip the network call and go straight to setup.
     */
    private static OnlineSupportEntity mEntity;
    private RPLoadingDialog mLoadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_technical_support);

        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle(R.string.technical_support);

        mRecyclerView = findViewById(R.id.recycler_view);
        // Paging and pull-to-refresh are turned off because the whole list arrives in one
        // response.
        mRecyclerView.setLoadingMoreEnabled(false);
        mRecyclerView.setPullRefreshEnabled(false);

        if (mEntity == null) {
            mLoadingDialog = new RPLoadingDialog(this);
            mLoadingDialog.setMessage(getString(R.string.sync_data_to_server));
            mLoadingDialog.show();
            fetchData();
        } else {
            setup();
        }
    }

    private void fetchData() {
        OnlineSupportRequest request = new OnlineSupportRequest();
        request.fetchDataByGet(new RPCoreRequest.Executor() {
            @Override
            public void response(String body, int statusCode) {
                //解析body
                mEntity = GsonUtil.fromJson(body, OnlineSupportEntity.class);
                if (mEntity != null) {
                    DispatchQueue.Main.async(new Runnable() {
                        @Override
                        public void run() {
                            // setup touches views, so it is posted to the main queue instead of
                            // running inside the response callback.
                            setup();
                        }
                    });
                } else {
                    dismissDialog();
                }
            }

            @Override
            public void error(String errorMessage, int statusCode) {
                dismissDialog();
            }
        });
    }

    private void dismissDialog() {
        DispatchQueue.Main.async(new Runnable() {
            @Override
            public void run() {
                // This runs later on the main queue, so by then the dialog may already be gone;
                // the isShowing check prevents a second dismiss.
                if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                    mLoadingDialog.dismiss();
                }
            }
        });
    }

    private void setup() {
        // mLoadingDialog is null when onCreate found cached data, which is why the null check is
        // needed.
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);

        MyAdapter myAdapter = new MyAdapter();
        mRecyclerView.setAdapter(myAdapter);
    }

    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder>{

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_contact, parent, false);
            ViewHolder holder = new ViewHolder(view);

            return holder;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // The adapter position maps directly to an index in mEntity's list; getItemCount
            // limits positions to that list's size.
            OnlineSupportEntity.Group group = mEntity.getList().get(position);
            // Glide fades the image in and picks its disk caching automatically, so reopening the
            // screen can reuse downloaded images.
            Glide.with(TechnicalSupportActivity.this).load(Uri.parse(group.getContactImageUrl()))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .into(holder.imageView);

            holder.imageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The bitmap is built from whatever the ImageView currently draws, not from
                    // the source image at the URL.
                    holder.imageView.setDrawingCacheEnabled(true);
                    holder.imageView.buildDrawingCache();
                    Bitmap bmp = holder.imageView.getDrawingCache();
                    System.out.println("bitmap is " + bmp);
                    if (bmp == null) {
                        return false;
                    }
                    // The millisecond timestamp keeps file names distinct between separate
                    // presses.
                    String name = "RealPlayer-" + System.currentTimeMillis() + ".jpg";
                    String path = FileUtil.getAPPDefaultLocation();
                    // The failure message is the default and is replaced only when saveBitmap
                    // returns true; only in that case is the full path passed to the media
                    // scanner.
                    int stringId = R.string.saved_failed;
                    if (BitmapUtils.saveBitmap(bmp, name, path)) {
                        stringId = R.string.saved_success;
                        DeviceUtil.mediaScanner(path + "/" + name);
                    }
                    Toast.makeText(TechnicalSupportActivity.this, stringId, Toast.LENGTH_LONG).show();
                    // Returns false in every case, so the long press is reported as not consumed.
                    return false;
                }
            });
            holder.textView.setText(group.getContactDescription());
            // The first row hides its divider so that dividers appear only between rows.
            if (position == 0) {
                holder.divider.setVisibility(View.GONE);
            } else {
                holder.divider.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            // Returns zero before any data has loaded; for example, a list of 3 groups gives 3
            // rows.
            return mEntity == null ? 0 : mEntity.getList().size();
        }

        @Override
        public int getItemViewType(int position) {
            // Returns the default, so every row uses the single layout inflated in
            // onCreateViewHolder.
            return super.getItemViewType(position);
        }

        /**
         * Looks up the image, description and divider views once per inflated row, so
         * onBindViewHolder does not search for them again.
         */
        class ViewHolder extends RecyclerView.ViewHolder {

            private ImageView imageView;
            private TextView textView;
            private View divider;

            public ViewHolder(View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.item_image);
                textView = itemView.findViewById(R.id.item_description);
                divider = itemView.findViewById(R.id.item_divider);
            }
        }
    }
}
