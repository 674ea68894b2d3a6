/*
 * Draws each FileItem as an icon, a name and a formatted modified time. It has no click handling,
 * no settings menu and no icon or tint chosen by extension, so rows show only what the FileItem
 * already holds.
 */
package com.syvotor.xdoc_phone.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvotor.xdoc_phone.R;

import java.util.List;

public class MovingFileItemAdapter extends ArrayAdapter<FileItem> {
    private Context context;
    private int resource;

    public MovingFileItemAdapter(Context context, int resource, List<FileItem> objects) {
        super(context, resource, objects);
        this.context = context;
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FileItem item = getItem(position);
        // A fresh row is inflated per call, and the layout must contain itemImage, itemText and
        // itemTime.
        View view = LayoutInflater.from(context).inflate(resource, null);
        ImageView imageView = view.findViewById(R.id.itemImage);
        TextView textView = view.findViewById(R.id.itemText);
        // The icon is the drawable id stored in the FileItem, shown without any tint.
        imageView.setImageResource(item.getType());
        textView.setText(item.getName());
        //文件修改日期
        TextView itemTimeTextView = view.findViewById(R.id.itemTime);
        //修改日期
        itemTimeTextView.setText(Utils.getTimeFormatText(item.getLastModified()));
        return view;
    }
}
