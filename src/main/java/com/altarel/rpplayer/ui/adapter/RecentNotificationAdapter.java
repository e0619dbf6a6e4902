/*
 * Builds each list row from the notification cursor: it reads the row's source, status, media id,
 * instance and progress columns, then sets the row's message, progress bar, relative date and
 * delete icon from them. All binds share the one cursor and move its position, so each row's
 * values are read straight after moveToPosition. Upload and download rows in progress get their
 * progress from TransferCentre or TransferManager tasks, and one PC download status reads it from
 * the cursor. Delete and title taps go back to the listener with the position, status and source
 * that were captured when the row was bound.
 */
package com.altarel.rpplayer.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.config.Constants;
import com.altarel.rpplayer.transfer.DownloadTask;
import com.altarel.rpplayer.transfer.TransferCentre;
import com.altarel.rpplayer.transfer.TransferManager;
import com.altarel.rpplayer.transfer.UploadTask;
import com.altarel.rpplayer.util.DateUtil;
import com.altarel.rpplayer.util.StringUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Adapter over a caller-owned cursor; it never closes or requeries the cursor, and it needs a
 * non-null cursor before the list asks for its size.
 */
public class RecentNotificationAdapter extends RecyclerView.Adapter<RecentNotificationAdapter.DNViewHolder> {


    private Context mContext;
    /**
     * Its position is changed on every bind, so any reading code must move it first rather than
     * trust where it was left.
     */
    private Cursor mCursor;

    /**
     * After parsing these hold 1, 2 and 3. They are compared with source_id to pick the message
     * for completed rows and for statuses 0 and -1.
     */
    public static final int SOURCE_TAG2DOWNLOAD = Integer.parseInt("1");
    public static final int SOURCE_DOWNLOAD = Integer.parseInt("2");
    public static final int SOURCE_UPLOAD = Integer.parseInt("3");

    /**
     * Row callbacks. position is the adapter position captured at bind time, and status and
     * sourceId are that row's mi_status and source_id.
     */
    public static interface onItemClickListener {
        void onDelete(int position, int status, int sourceId);

        /**
         * onlyLocal is true when the row's media_id equals "-1", ignoring case.
         */
        void onTitleClick(int position, int sourceId, int status, boolean onlyLocal);
    }

    private onItemClickListener mListener;

    /**
     * Only stores the new cursor; it does not refresh the list, so the caller has to notify the
     * adapter after swapping.
     */
    public void setCursor(Cursor cursor){
        this.mCursor = cursor;
    }

    /**
     * The listener may be null, because both click handlers check it before calling.
     */
    public RecentNotificationAdapter(Context context, Cursor cursor, onItemClickListener listener) {
        mContext = context;
        mListener = listener;
        this.mCursor = cursor;
    }

    @Override
    public DNViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false so RecyclerView can attach the row itself while the parent still
        // supplies layout params.
        return new DNViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_recent_notification, parent, false));
    }

    @Override
    public void onBindViewHolder(DNViewHolder holder, final int position) {
        mCursor.moveToPosition(position);
        final Cursor notificationCursor = mCursor;
        // Columns are looked up by name on every bind, so the cursor's query must project all of
        // these names.
        final int sourceId = notificationCursor.getInt(notificationCursor
                .getColumnIndex("source_id"));
        final String id = notificationCursor.getString(notificationCursor
                .getColumnIndex("media_id"));
        final String name = notificationCursor.getString(notificationCursor
                .getColumnIndex("mi_title"));
        final String date = notificationCursor.getString(notificationCursor
                .getColumnIndex("_CREATE_DATE"));
        final String cloudId = notificationCursor.getString(notificationCursor
                .getColumnIndex("mi_url"));
        final String instanceName = notificationCursor.getString(notificationCursor
                .getColumnIndex("instance_name"));
        final String instanceId = notificationCursor.getString(notificationCursor
                .getColumnIndex("instance_id"));
        final int status = notificationCursor.getInt(notificationCursor
                .getColumnIndex("mi_status"));
        final String ownerId = notificationCursor.getString(notificationCursor
                .getColumnIndex("mediaowner_id"));
        final String assetId = notificationCursor.getString(notificationCursor
                .getColumnIndex("asset_id"));
        TransferManager transferManager = TransferManager.getInstance();

        // Filled by exactly one branch below; a status that no case matches leaves it empty, which
        // blanks the message view.
        StringBuffer message = new StringBuffer();
        // Completed rows show mi_title as is, with no mi_url fallback, and never show progress.
        if (2 == status) {
            holder.mItemName.setText(name);
            holder.mProgressBar.setVisibility(View.GONE);

            if(sourceId == SOURCE_DOWNLOAD){
                // A media_id of "-1" selects the variant that names the instance; any other id
                // gets the on-device or cloud wording.
                if(id.equals("-1")){
                    message.append(mContext.getString(R.string.recent_item_downloaded_pc));
                    message.append(" ");
                    message.append(instanceName);
                }else {
                    message.append(mContext.getString(R.string.downloaded_video_to_device));
                }
            }else if(sourceId == SOURCE_TAG2DOWNLOAD){
                if(instanceId != null && instanceId.equals(Constants.CLOUD_DEVICE_ID)){
                    message.append(mContext.getString(R.string.preparing_the_video_for_download));
                }else{
                    message.append(mContext.getString(R.string.recent_item_downloaded_on_pc));
                    message.append(" ");
                    message.append(instanceName);
                }
            }else if(sourceId == SOURCE_UPLOAD){
                if(id.equals("-1")){
                    message.append(mContext.getString(R.string.recent_item_uploaded_to_pc));
                    message.append(" ");
                    message.append(instanceName);
                }else{
                    message.append(mContext.getString(R.string.recent_item_uploaded_to_cloud));
                }
            }
        } else {
            // The title falls back to mi_url when StringUtil.isStringValid rejects mi_title, for
            // example a null title shows the URL instead.
            holder.mItemName.setText(StringUtil.isStringValid(name)?name:cloudId);
            // A recycled row starts with the bar hidden and empty; the statuses below that show it
            // set it.
            holder.mProgressBar.setVisibility(View.GONE);
            holder.mProgressBar.setProgress(0);
            // Statuses without a case here keep the hidden, zeroed bar set just above.
            switch (status) {
                case 3:
                    // When the instance is not the cloud device and instance_name is null, this
                    // case adds no text and only the progress bar can change.
                    if(instanceId != null && instanceId.equals(Constants.CLOUD_DEVICE_ID)){
                        message.append(mContext.getString(R.string.preparing_the_video_for_download));
                    }else if(instanceName != null){
                        message.append(mContext.getString(R.string.recent_pc_downloading));
                        message.append(" ");
                        message.append(instanceName);
                    }
                    // the PC reports its download progress in the owner id column
                    try {
                        // An owner id of "45" shows the bar at 45. A null or non-numeric value
                        // throws NumberFormatException and hides the bar.
                        int progress = Integer.parseInt(ownerId);
                        holder.mProgressBar.setVisibility(View.VISIBLE);
                        holder.mProgressBar.setProgress(progress);
                    }catch (NumberFormatException e){
                        holder.mProgressBar.setProgress(0);
                        holder.mProgressBar.setVisibility(View.GONE);
                    }
                    break;
                // Statuses -2 and 1 produce the same add-to-PC text.
                case -2:
                    message.append(mContext.getString(R.string.recent_add_to_pc));
                    message.append(" ");
                    message.append(instanceName);
                    break;
                case 4:
                    message.append(mContext.getString(R.string.recent_pc_cancelled));
                    message.append(" ");
                    message.append(instanceName);
                    break;
                case 1:
                    message.append(mContext.getString(R.string.recent_add_to_pc));
                    message.append(" ");
                    message.append(instanceName);
                    break;
                case 0:
                    if(sourceId == SOURCE_DOWNLOAD){
                        if(id.equals("-1")){
                            message.append(mContext.getString(R.string.recent_error_download_pc));
                            message.append(" ");
                            message.append(instanceName);
                        }else{
                            holder.mProgressBar.setVisibility(View.GONE);
                            message.append(mContext.getString(R.string.failed_download_to_device));
                        }
                    }else if(sourceId == SOURCE_TAG2DOWNLOAD){
                        message.append(mContext.getString(R.string.recent_add_to_pc));
                        message.append(" ");
                        message.append(instanceName);
                    }else if(sourceId == SOURCE_UPLOAD){
                        if(id.equals("-1")){
                            message.append(mContext.getString(R.string.recent_error_upload_occurred_pc));
                            message.append(" ");
                            message.append(instanceName);
                        }else{
                            message.append(mContext.getString(R.string.recent_error_upload_occurred_cloud));
                        }
                    }
                    // Whatever the source, a status 0 row ends with the bar hidden.
                    holder.mProgressBar.setVisibility(View.GONE);
                    break;
                case -3:
                    message.append(mContext.getString(R.string.recent_t2d_skipped_by_pc));
                    message.append(" ");
                    message.append(instanceName);
                    break;
                // For statuses 3000 to 3003 the destination is instance_name when media_id is
                // "-1"; otherwise it is the cloud string.
                case 3000:
                    message.append(mContext.getString(R.string.recent_upload_init));
                    message.append(" ");
                    if(id.equals("-1")){
                        message.append(instanceName);
                    }else{
                        message.append(mContext.getString(R.string.realplayer_cloud));
                    }
                    holder.mProgressBar.setVisibility(View.GONE);
                    break;
                case 3001:
                    message.append(mContext.getString(R.string.recent_upload_going));
                    message.append(" ");
                    if(id.equals("-1")){
                        message.append(instanceName);
                    }else{
                        message.append(mContext.getString(R.string.realplayer_cloud));
                    }
                    // The upload task is looked up by instance_id and mi_url. Without a matching
                    // task the bar stays at 0.
                    UploadTask uploadTask = TransferCentre.getInstance(mContext).getAccurateUploadTask(instanceId, cloudId);
                    holder.mProgressBar.setVisibility(View.VISIBLE);
                    if(uploadTask != null){
                        // The task's progress is cast to int before it is handed to the bar.
                        int progress = (int)uploadTask.getUploadProgress();
                        holder.mProgressBar.setProgress(progress);
                    }
                    break;
                case 3002:
                case 3003:
                    message.append(mContext.getString(R.string.recent_upload_queue));
                    message.append(" ");
                    if(id.equals("-1")){
                        message.append(instanceName);
                    }else{
                        message.append(mContext.getString(R.string.realplayer_cloud));
                    }
                    holder.mProgressBar.setVisibility(View.GONE);
                    break;
                case 2002:
                case 2003:
                    // The PC queue text needs a named, non-cloud instance; anything else,
                    // including a missing name or id, gets the generic queued text.
                    if(instanceName != null && instanceId != null && !instanceId.equals(Constants.CLOUD_DEVICE_ID)) {
                        message.append(mContext.getString(R.string.recent_download_queue));
                        message.append(" ");
                        message.append(instanceName);
                    }else{
                        message.append(mContext.getString(R.string.queued_the_video_for_download));
                    }
                    holder.mProgressBar.setVisibility(View.GONE);
                    break;
                case 2001:
                    // Which task is looked up depends on the instance: cloud rows and rows without
                    // an instance name use the media id, and PC rows use instance_id joined to
                    // asset_id (instance "A1" with asset "77" gives key "A177"). The bar is shown
                    // even when no task is found, and then it stays at the 0 set above.
                    DownloadTask downloadTask = null;
                    if(instanceId != null && instanceId.equals(Constants.CLOUD_DEVICE_ID)){
                        message.append(mContext.getString(R.string.downloading_vidoe_to_device));
                        downloadTask = transferManager.getCloudDownloadTask(id);
                    }else if(instanceName != null){
                        message.append(mContext.getString(R.string.recent_download_going));
                        message.append(" ");
                        message.append(instanceName);
                        downloadTask = transferManager.getPcDownloadTask(instanceId + assetId);
                    }else{
                        message.append(mContext.getString(R.string.downloading_vidoe_to_device));
                        downloadTask = transferManager.getCloudDownloadTask(id);
                    }
                    holder.mProgressBar.setVisibility(View.VISIBLE);
                    if(downloadTask != null){
                        int progress = (int) downloadTask.getDownloadProgress();
                        holder.mProgressBar.setProgress(progress);
                    }
                    break;
                case 10:
                case 11:
                case 2000:
                    message.append(mContext.getString(R.string.preparing_the_video_for_download));
                    holder.mProgressBar.setVisibility(View.GONE);
                    break;
                case 8000:
                case 8001:
                    // Only a named row on the cloud device gets the generic queued text; every
                    // other row gets the tag-queued text followed by instance_name.
                    if(instanceName != null && instanceId != null && instanceId.equals(Constants.CLOUD_DEVICE_ID)){
                        message.append(mContext.getString(R.string.queued_the_video_for_download));
                    }else {
                        message.append(mContext.getString(R.string.recent_tag_queued));
                        message.append(" ");
                        message.append(instanceName);
                    }
                    holder.mProgressBar.setVisibility(View.GONE);
                    break;
                case -1:
                    // Cancelled rows use the same source and media id split as status 0. For
                    // SOURCE_TAG2DOWNLOAD the split is on the cloud device id instead.
                    if(sourceId == SOURCE_DOWNLOAD){
                        if(id.equals("-1")){
                            message.append(mContext.getString(R.string.recent_error_download_cancelled_pc));
                            message.append(" ");
                            message.append(instanceName);
                        }else{
                            message.append(mContext.getString(R.string.downloaded_canncelled));
                        }
                    }else if(sourceId == SOURCE_TAG2DOWNLOAD){
                        if(instanceId != null && instanceId.equals(Constants.CLOUD_DEVICE_ID)){
                            message.append(mContext.getString(R.string.failed_download_to_device));
                        }else{
                            message.append(mContext.getString(R.string.recent_error_download_occurred));
                        }
                    }else if(sourceId == SOURCE_UPLOAD){
                        if(id.equals("-1")){
                            message.append(mContext.getString(R.string.recent_error_upload_cancelled_pc));
                            message.append(" ");
                            message.append(instanceName);
                        }else{
                            message.append(mContext.getString(R.string.recent_error_upload_cancelled_cloud));
                        }
                    }
                    holder.mProgressBar.setVisibility(View.GONE);
                    break;
            }
        }

        holder.mItemMessage.setText(message.toString());

        // The pattern expects colons between the date parts as well as the time parts, so
        // _CREATE_DATE has to be stored in that form.
        DateFormat simpleDateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault());
        String dateToDisplay = "";
        // Any parse failure, including a null _CREATE_DATE, is caught here, and the date text is
        // then cleared for this bind.
        try {
            Date d = simpleDateFormat.parse(date);
            // DateUtil turns the parsed time into text relative to now, so the shown age is fixed
            // at bind time until the row is bound again.
            dateToDisplay = DateUtil.getTimeAgoText(mContext, d);
            holder.mItemDate.setText(dateToDisplay);
        } catch (Exception e) {
            e.printStackTrace();
            holder.mItemDate.setText("");
        }
        // mListener is read at click time, but position, status and sourceId are the values
        // captured in this bind.
        holder.mItemDelete.setOnClickListener(view -> {
            if (mListener != null) {
                mListener.onDelete(position, status, sourceId);
            }
        });

        // Statuses 2, 0 and -1 hide the delete icon; INVISIBLE keeps its space so the row layout
        // does not shift between states.
        if(2 == status ||
                0 == status ||
                -1 == status){
            holder.mItemDelete.setVisibility(View.INVISIBLE);
        }else{
            holder.mItemDelete.setVisibility(View.VISIBLE);
        }

        holder.mItemName.setOnClickListener(view->{
            if(mListener !=null){
                // Calling equalsIgnoreCase on the literal gives false rather than an exception
                // when media_id is null.
                mListener.onTitleClick(position, sourceId, status, "-1".equalsIgnoreCase(id));
            }
        });
    }

    @Override
    public int getItemCount() {
        return mCursor.getCount();
    }

    /**
     * Looks up the row's views once so that binds only set their contents.
     */
    class DNViewHolder extends RecyclerView.ViewHolder {

        private TextView mItemName;
        private TextView mItemMessage;
        private TextView mItemDate;
        private ImageView mItemDelete;
        private ProgressBar mProgressBar;

        public DNViewHolder(View itemView) {
            super(itemView);
            mItemName = (TextView) itemView.findViewById(R.id.item_name);
            mItemMessage = (TextView) itemView.findViewById(R.id.item_message);
            mItemDate = (TextView) itemView.findViewById(R.id.item_date);
            mItemDelete = (ImageView) itemView.findViewById(R.id.item_del);
            mProgressBar = (ProgressBar)itemView.findViewById(R.id.progressBar);
        }
    }
}
