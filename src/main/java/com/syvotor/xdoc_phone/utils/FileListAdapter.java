/*
 * Shows a sorted list of PendingFile entries as rows of R.layout.item_file_select, each with an
 * icon, a tint colour, the name, the formatted size and a checked or unchecked mark. Selection is
 * kept as a set of indices in another, unsorted order. For each row the adapter asks the hosting
 * WifiTransferActivity, through the Context, for the item's original index and looks that index up
 * in the set. Taps go to OnFileSelectListener with the row's sorted position. updateData swaps in
 * a new list and set and redraws every row.
 */
package com.syvotor.xdoc_phone.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syvotor.xdoc_phone.R;
import com.syvotor.xdoc_phone.WifiTransferActivity;

import java.io.File;
import java.util.List;
import java.util.Set;

public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.FileViewHolder> {

    private List<File> mFileList;
    private Context mContext;
    private List<PendingFile> mSortedFiles;//已排序的列表
    /**
     * Holds original indices, not positions in mSortedFiles, and is the caller's own set object,
     * so changes the caller makes there show on the next bind.
     */
    private Set<Integer> mSelectedIndices;
    private OnFileSelectListener mListener;
    public void setData(List<File> list) {

    }

    public FileListAdapter() {
    }

    /**
     * The context must be a WifiTransferActivity, because getOriginalIndex casts it; any other
     * context throws ClassCastException on the first bind.
     */
    public FileListAdapter(Context context, List<PendingFile> files,
                           Set<Integer> selected, OnFileSelectListener listener) {
        this.mContext = context;
        this.mSortedFiles = files;
        this.mSelectedIndices = selected;
        this.mListener = listener;
    }

    public interface OnFileSelectListener {
        void onFileSelect(int position);
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_file_select, parent, false);
        return new FileViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FileViewHolder holder, int position) {
        PendingFile file = mSortedFiles.get(position);
        // Looking up through the activity keeps a row checked when sorting moves it, e.g. sorted
        // position 0 may hold the file whose index in the set is 3.
        int originalIndex = getOriginalIndex(file);
        //勾选
        if (mSelectedIndices.contains(originalIndex)) {
            // Both branches set both views because a recycled holder keeps the visibility left by
            // the row it showed before.
            holder.ivCheck.setVisibility(View.VISIBLE);
            holder.cvUncheck.setVisibility(View.GONE);
        }
        else {
            holder.ivCheck.setVisibility(View.GONE);
            holder.cvUncheck.setVisibility(View.VISIBLE);
        }

        holder.ivFileIcon.setImageDrawable(FileTool.getFileIcon(mContext,file.getName()));
        holder.ivFileIcon.setColorFilter(FileTool.getFileColor(file.getName()));
        holder.tvFileName.setText(file.getName());
        holder.tvFileSize.setText(FileTool.formatFileSize(file.getSize()));

        // 点击事件（整个Item点击/勾选区域点击都触发）
        holder.itemView.setOnClickListener(v -> mListener.onFileSelect(position));
        // The listener gets the sorted position captured at bind time, not the original index;
        // mapping it back is left to the receiver.
        holder.layoutCheck.setOnClickListener(v -> mListener.onFileSelect(position));
    }

    // ViewHolder 内部类：缓存列表项的控件
    static class FileViewHolder extends RecyclerView.ViewHolder {
        View layoutCheck;
        ImageView ivCheck;    // 勾选图标

        View cvUncheck ;
        ImageView  ivFileIcon    ; // 文件图标
        TextView  tvFileName    ;   // 文件名
        TextView  tvFileSize    ;   // 文件大小
        CheckBox cbSelect;

        public FileViewHolder(View itemView) {
            super(itemView);
            layoutCheck = itemView.findViewById(R.id.layout_check);
            ivCheck = itemView.findViewById(R.id.iv_check);
            cvUncheck = itemView.findViewById(R.id.cv_uncheck);
            ivFileIcon = itemView.findViewById(R.id.iv_file_icon); // 文件图标
            tvFileName =  itemView.findViewById(R.id.tv_file_name) ;   // 文件名
            tvFileSize = itemView.findViewById(R.id.tv_file_size)    ;   // 文件大小
        }
    }

    @Override
    public int getItemCount() {
        // A list left null, as by the no-argument constructor, counts as empty.
        return mSortedFiles == null ? 0 : mSortedFiles.size();
    }
    // 动态更新数据
    public void updateData(List<PendingFile> newFiles, Set<Integer> newSelectedIndices) {
        this.mSortedFiles = newFiles;
        this.mSelectedIndices = newSelectedIndices;
        // Rebinds every row, since no per-item change is worked out.
        notifyDataSetChanged();
    }

    private int getOriginalIndex(PendingFile file) {
        return ((WifiTransferActivity)mContext).getOriginalIndex(file);
    }
}
