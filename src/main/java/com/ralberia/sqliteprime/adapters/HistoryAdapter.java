/*
 * Shows saved Record entries held in RealmResults, reading them through the realmList provided by
 * RealmListAdapter. Each row shows a file name derived from the record's label and the label
 * itself as a path, with fallback text when the label is null. Taps from every holder go to one
 * HistoryListener kept in a static field. The menu button passes the tapped view and the position,
 * while the row passes the Record at that position.
 */
package com.ralberia.sqliteprime.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralberia.sqliteprime.R;
import com.ralberia.sqliteprime.ResourceIds;
import com.ralberia.sqliteprime.schema.Record;
import com.ralberia.sqliteprime.other.StorageUtils;
import com.ralberia.sqliteprime.sections.query_creation.RealmListAdapter;

import io.realm.RealmResults;

public final class HistoryAdapter extends RealmListAdapter {
    /**
     * Static and read through getHolderListener, so each new adapter replaces the listener used by
     * every holder.
     */
    private static HistoryListener holderListener;

    public HistoryAdapter(RealmResults<Record> realmResults, HistoryListener holderListener) {
        super(realmResults);

        HistoryAdapter.holderListener = holderListener;
    }

    public static final HistoryAdapterCompanion Companion = new HistoryAdapterCompanion();
    private static final String TAG = "HistoryAdapter";

    public static final HistoryListener getHolderListener() {
        HistoryListener mHolderListener;
        mHolderListener = holderListener;

        return mHolderListener;
    }


    /**
     * Creates a new {@link HistoryViewHolder} for a history entry.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    /**
     * Binds the history entry at the given position to the holder.
     *
     * @param holder The holder to update.
     * @param position The position of the item within the adapter's data set.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        HistoryViewHolder mHolderHistory = (HistoryViewHolder) holder;
        bindHolder(mHolderHistory, position);
    }

    public void bindHolder(HistoryViewHolder holder, int position)  {
        Record history = (Record) realmList.get(position);
        TextView nameView = holder.getNameView();

        Record record  = (Record)history;

        String name = record.getLabel();
        // A null label is replaced by "Error" before StorageUtils.getFileName builds the shown
        // name.
        nameView.setText(StorageUtils.getFileName(name==null ? "Error" : (String)name));

        TextView pathView = holder.getPathView();

        String path = record.getLabel();
        // A null label shows a message asking the user to delete the entry instead of a path.
        pathView.setText((CharSequence) path ==null? (CharSequence)("Please delete this entry because it wasn't saved properly."):(CharSequence)path);



    }

    public HistoryViewHolder inflateHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_database_history_item, parent, false);
        return new HistoryViewHolder(view);
    }

    public interface HistoryListener {

        void onItemMenuClick(View view, int viewHolderPosition);

        void onItemClick(Record record);
    }

    /**
     * Inner rather than static so onClick can read items through HistoryAdapter.this.
     */
    public final class HistoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView nameView;
        private final TextView pathView;

        public HistoryViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener((View.OnClickListener) this);
            // Both the row and its menu button report to this holder; onClick tells them apart by
            // view id.
            ImageButton menuBtn = (ImageButton) itemView.findViewById(ResourceIds.Id.showMenuBtn);
            menuBtn.setOnClickListener((View.OnClickListener) this);

            View nameLabel = itemView.findViewById(R.id.db_name);
                nameView = (TextView) nameLabel;

            View pathLabel = itemView.findViewById(R.id.db_path);
                pathView = (TextView) pathLabel;

        }

        /**
         * Returns the TextView where the database file name is shown.
         */
        public final TextView getNameView() {
            return nameView;
        }

        /**
         * Returns the TextView where the database path is shown.
         */
        public final TextView getPathView() {
            return pathView;
        }

        @Override
        public void onClick(View view) {
            int viewHolderPosition = this.getAdapterPosition();
            // -1 means the holder has no adapter position, for example while its row is being
            // removed, so the tap is dropped.
            if (viewHolderPosition == -1) {
                return;
            }
            switch (view.getId()) {
                case R.id.showMenuBtn:
                    HistoryAdapter.getHolderListener().onItemMenuClick(view, viewHolderPosition);
                    break;
                case R.id.itemView:
                    HistoryListener mHolderListener = HistoryAdapter.getHolderListener();
                    // Looks up the item through the adapter's getItem and casts it to Record for
                    // the listener.
                    Object object = HistoryAdapter.this.getItem(viewHolderPosition);
                    mHolderListener.onItemClick((Record)object);
            }

        }
    }

    /**
     * Has only a private constructor; the single instance is the public Companion field.
     */
    public static final class HistoryAdapterCompanion {


        private HistoryAdapterCompanion() {
        }
    }
}
