/*
 * Shows the Wi-Fi screen's transfer log, one string per row of R.layout.item_transfer_log.
 * updateData keeps the list it is given and redraws every row.
 */
package com.syvotor.xdoc_phone.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syvotor.xdoc_phone.R;

import java.util.List;

/**
 * Rows are read straight from mLogs by position. The constructor and updateData store the caller's
 * list itself, so a caller that changes that list in place must still tell the adapter before the
 * new rows show.
 */
public class TransferLogAdapter extends RecyclerView.Adapter<TransferLogAdapter.LogViewHolder> {

    private Context mContext;
    private List<String> mLogs;

    public TransferLogAdapter(Context context, List<String> logs) {
        this.mContext = context;
        this.mLogs = logs;
    }

    @Override
    public LogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The inflater comes from mContext rather than from the parent. attachToRoot is false
        // because RecyclerView attaches each row itself.
        View view = LayoutInflater.from(mContext)
                .inflate(R.layout.item_transfer_log, parent, false);
        return new LogViewHolder(view);
    }

    @Override
    public void onBindViewHolder(LogViewHolder holder, int position) {
        holder.tvLogContent.setText(mLogs.get(position));
    }

    @Override
    public int getItemCount() {
        return mLogs.size();
    }

    // 动态更新数据
    public void updateData(List<String> newLogs) {
        this.mLogs = newLogs;
        // notifyDataSetChanged rebinds every visible row. Even when the log has only grown by one
        // line, all rows are redrawn.
        notifyDataSetChanged();
    }

    static class LogViewHolder extends RecyclerView.ViewHolder {
        TextView tvLogContent;  // 日志内容

        public LogViewHolder(View itemView) {
            super(itemView);
            // The TextView is looked up once per holder, so onBindViewHolder only has to set the
            // text.
            tvLogContent = itemView.findViewById(R.id.tv_log_content);
        }
    }
}
