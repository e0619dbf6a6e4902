/*
 * Binds rows of a database Cursor to music list rows, reading name, album, MIME type, duration and
 * size by column name and formatting duration and size for display. The row count comes from the
 * cursor, and every bind moves that single shared cursor to the row's position before reading, so
 * the cursor's position is only meaningful inside one bind.
 */
package com.altarel.rpplayer.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.util.DateUtil;
import com.altarel.rpplayer.util.FileUtil;
import com.altarel.rpplayer.view.RoundImageView;

public class MusicListAdapter extends RecyclerView.Adapter<MusicListAdapter.ViewHolder> {
    private Context mContext;
    private Cursor mCursor;

    public MusicListAdapter(Context context, Cursor c) {
        mContext = context;
        mCursor = c;
    }

    /**
     * Replaces the cursor without closing the old one or notifying the adapter.
     */
    public void reloadData(Cursor cursor) {
        mCursor = cursor;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
         public RoundImageView roundImageView;
         public TextView titleView, albumView, formatView, durationView, sizeView;

        public ViewHolder(View itemView) {
            super(itemView);
            roundImageView = (RoundImageView)itemView.findViewById(R.id.item_image);
            titleView = (TextView)itemView.findViewById(R.id.item_title);
            durationView = (TextView)itemView.findViewById(R.id.item_duration);
            albumView = (TextView)itemView.findViewById(R.id.item_album);
            sizeView =  (TextView)itemView.findViewById(R.id.item_size);
            formatView = (TextView)itemView.findViewById(R.id.item_format);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_list_music, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The previous bind left the shared cursor on another row, so it is repositioned before
        // any column read.
        mCursor.moveToPosition(position);

        int thumbIndex = mCursor.getColumnIndex("_THUMBNAIL");

        String thumbnail = mCursor.getString(thumbIndex);
        // The cursor must have columns with these exact names; getColumnIndex gives -1 for a
        // missing one, and reading column -1 fails.
        String title = mCursor.getString(mCursor.getColumnIndex("_NAME"));
        String album = mCursor.getString(mCursor.getColumnIndex("_ALBUM"));
        String format = mCursor.getString(mCursor.getColumnIndex("_MIME_TYPE"));
        long duration = mCursor.getLong(mCursor.getColumnIndex("_DURATION"));
        long size = mCursor.getLong(mCursor.getColumnIndex("SIZE"));

        holder.titleView.setText(title);
        holder.albumView.setText(album);
        holder.formatView.setText(format);
        holder.durationView.setText(DateUtil.formatTime(duration));
        holder.sizeView.setText(FileUtil.formatFileSize(size));
    }

    @Override
    public int getItemCount() {
        // A null cursor counts as empty.
        return mCursor == null ? 0 : mCursor.getCount();
    }
}
