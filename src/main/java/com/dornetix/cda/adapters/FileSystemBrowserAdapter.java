/*
 * Lists java.io.File entries, showing a folder with its child count or a file with its formatted
 * size. Every row's container gets the same click listener and a tag of the form FOLDER:name or
 * FILE:name, and that tag is what tells rows apart on the clicked view.
 */
package com.dornetix.cda.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dornetix.cda.Utils.StorageUtils;
import com.dornetix.cda3.R;

import java.io.File;
import java.util.List;

public class FileSystemBrowserAdapter extends RecyclerView.Adapter<FileSystemBrowserAdapter.FileViewHolder> {

    private Context context;
    private List<File> files;
    private View.OnClickListener clickListener;

    public FileSystemBrowserAdapter(Context context, List<File> files, View.OnClickListener clickListener) {
        this.context = context;
        this.clickListener = clickListener;
        this.files = files;
    }

    @Override
    public void onBindViewHolder(FileViewHolder holder, int position) {

        File f = files.get(position);

        if (f.isDirectory()) {
            // The tag carries the kind and the bare name only, e.g. FOLDER:Docs; the parent path
            // is not included.
            holder.container.setTag("FOLDER:" + f.getName());

        } else {
            holder.container.setTag("FILE:" + f.getName());

        }

        // One listener object is shared by all rows, so the tag above is the only per-row data on
        // the view.
        holder.container.setOnClickListener(clickListener);
        if (f.isDirectory()) {
            holder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.ic_folder));
        } else {
            holder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.ic_generic_doc));
        }
        holder.nameText.setText(f.getName());
        if (f.isDirectory()) {
            // listFiles() returns null for directories that cannot be read
            File[] children = f.listFiles();
            // An unreadable directory reports 0 items. The count both picks the plural form and
            // fills its placeholder: 3 children select the form for 3 and print 3.
            int itemCount = children != null ? children.length : 0;
            holder.infoText.setText(context.getResources().getQuantityString(R.plurals.plural_item, itemCount, itemCount));
        } else {
            // Files show their byte length, formatted by StorageUtils.
            holder.infoText.setText(StorageUtils.formatSize(context, f.length()));
        }
    }

    @Override
    public FileSystemBrowserAdapter.FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.adapter_filesystem_browser, parent, false);
        FileSystemBrowserAdapter.FileViewHolder holder = new FileSystemBrowserAdapter.FileViewHolder(v);
        return holder;
    }

    @Override
    public int getItemCount() {
        // A null list is shown as empty.
        return files != null ? files.size() : 0;
    }

    /**
     * Holds the four views found in adapter_filesystem_browser.
     */
    class FileViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout container;
        private ImageView icon;
        private TextView nameText;
        private TextView infoText;

        FileViewHolder(View v) {
            super(v);

            container = (LinearLayout) v.findViewById(R.id.llFSContainer);
            icon = (ImageView) v.findViewById(R.id.iSFImage);
            nameText = (TextView) v.findViewById(R.id.tvFSAName);
            infoText = (TextView) v.findViewById(R.id.tvFSAInfo);
        }
    }
}
