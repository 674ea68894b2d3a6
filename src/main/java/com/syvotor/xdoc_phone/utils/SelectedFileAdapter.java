/*
 * Shows the Wi-Fi screen's selected PendingFile entries as rows of R.layout.item_selected: an icon
 * tinted by extension, the name, the formatted size and a delete icon. Tapping the delete icon
 * reports the row's current position to OnItemDeleteListener; removing the file is left to the
 * listener. updateData keeps the list it is given and redraws every row.
 */
package com.syvotor.xdoc_phone.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syvotor.xdoc_phone.R;

import java.util.List;

public class SelectedFileAdapter extends RecyclerView.Adapter<SelectedFileAdapter.SelectedViewHolder> {

    private Context mContext;
    private List<PendingFile> mFiles;
    private OnItemDeleteListener mListener;

    public SelectedFileAdapter(Context context, List<PendingFile> files, OnItemDeleteListener listener) {
        this.mContext = context;
        this.mFiles = files;
        this.mListener = listener;
    }

    public interface OnItemDeleteListener {
        void onItemDelete(int position);
    }

    @Override
    public SelectedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_selected, parent, false);
        return new SelectedViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SelectedViewHolder holder, int position) {
        PendingFile file = mFiles.get(position);
        holder.ivFileIcon.setImageDrawable(FileTool.getFileIcon(mContext, file.getName()));
        holder.ivFileIcon.setColorFilter(FileTool.getFileColor(file.getName()));
        holder.tvFileName.setText(file.getName());
        holder.tvFileSize.setText(FileTool.formatFileSize(file.getSize()));

        // 删除：回调当前位置，由调用方删除数据
        holder.ivDelete.setOnClickListener(v -> mListener.onItemDelete(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return mFiles.size();
    }

    // 动态更新数据
    public void updateData(List<PendingFile> newFiles) {
        this.mFiles = newFiles;
        notifyDataSetChanged();
    }

    // ViewHolder 内部类：缓存列表项的控件
    static class SelectedViewHolder extends RecyclerView.ViewHolder {
        ImageView ivFileIcon;   // 文件图标
        TextView tvFileName;    // 文件名
        TextView tvFileSize;    // 文件大小
        ImageView ivDelete;     // 删除图标

        public SelectedViewHolder(View itemView) {
            super(itemView);
            ivFileIcon = itemView.findViewById(R.id.iv_selected_file_icon);
            tvFileName = itemView.findViewById(R.id.tv_selected_file_name);
            tvFileSize = itemView.findViewById(R.id.tv_selected_file_size);
            ivDelete = itemView.findViewById(R.id.iv_delete_file);
        }
    }
}
