/*
 * Shows database file entries in a RecyclerView; bindDatabase fills each row with the name, a
 * formatted size and the last-modified time. Row and menu-button taps are passed by position to
 * one DatabaseActionListener held in a static field.
 */
package com.ralberia.sqliteprime.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralberia.sqliteprime.R;
import com.ralberia.sqliteprime.schema.Item;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class DatabaseListAdapter extends RecyclerView.Adapter {

    private List<Item> items = Collections.emptyList();

    private final DecimalFormat sizeFormat;
    private final DecimalFormat wholeFormat;
    private final DateFormat dateFormat;
    /**
     * Static so the static holder can reach it; a new adapter replaces it for every holder.
     */
    private static DatabaseViewHolder.DatabaseActionListener listener;

    public DatabaseListAdapter(DatabaseViewHolder.DatabaseActionListener listener) {
        DatabaseListAdapter.listener = listener;
        // "#.#" keeps at most one decimal and drops a trailing zero; "#" rounds to a whole number.
        this.sizeFormat = new DecimalFormat("#.#");
        this.wholeFormat = new DecimalFormat("#");
        // Uses the date and time style of the default locale.
        this.dateFormat = SimpleDateFormat.getDateTimeInstance();
    }

    /**
     * Formats the file size
     *
     * @param sizeInBytes file size in bytes
     *
     * @return String file size in KB below one MB, otherwise in MB, with its unit.
     */
    private String formatSize(double sizeInBytes) {
        // Scales by 2^-20 to get MB, and below 1 MB rescales by 2^-10 for KB. Example: 524288
        // bytes is 0.5 MB, so it shows "512 KB"; 1572864 bytes shows "1.5 MB", 2097152 shows "2
        // MB" and 0 bytes gives "0 KB".
        double convertedSize = sizeInBytes * Math.pow(2, -20);
        if (convertedSize < 1) {
            convertedSize = sizeInBytes * Math.pow(2, -10);
            return wholeFormat.format(convertedSize) + " KB";
        } else {
            return sizeFormat.format(convertedSize) + " MB";
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindDatabase((DatabaseViewHolder) holder, position);
    }

    public void bindDatabase(DatabaseViewHolder holder, int position) {
        Item file = items.get(position);
        holder.nameView.setText(file.getName());
        holder.sizeView.setText(formatSize(file.getSize()));
        // getLastModified is treated as milliseconds since the epoch, which is what Date(long)
        // takes.
        String lastModified = dateFormat.format(new Date(file.getLastModified()));
        holder.dateView.setText(lastModified);
    }

    public void setItems(List<Item> items) {
        this.items = items;
    }

    public DatabaseViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.databases_recycler_item, parent, false);
        return new DatabaseViewHolder(view);
    }

    public static class DatabaseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView nameView;
        private final TextView sizeView;
        private final TextView dateView;

        public DatabaseViewHolder(View view) {
            super(view);

            view.setOnClickListener(this);

            nameView = (TextView) view.findViewById(R.id.database_name);
            sizeView = (TextView) view.findViewById(R.id.database_size);
            dateView = (TextView) view.findViewById(R.id.database_last_modified);

            View menuBtn = view.findViewById(R.id.btn_show_item_menu);
            menuBtn.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // May be -1 when the holder has no adapter position; the value reaches the listener
            // unchanged.
            int position = getAdapterPosition();
            // The menu button opens the item menu and a tap on the row (id R.id.item) opens the
            // database; other ids do nothing.
            switch (v.getId()) {
                case R.id.btn_show_item_menu:
                    listener.onItemMenu(position);
                    break;
                case R.id.item:
                    listener.onOpenItem(position);
                    break;
            }
        }

        public interface DatabaseActionListener {
            void onOpenItem(int position);

            void onItemMenu(int position);
        }
    }
}
