package com.ralberia.sqliteprime.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ralberia.sqliteprime.R;

import java.util.List;

/**
 * The ColumnSelectAdapter shows column names, each with a checkbox, in a ListView.
 */
public class ColumnSelectAdapter extends ArrayAdapter<String> {

    private final Context context;
    /**
     * One flag per item, sized once from the list given to the constructor. Positions added later
     * have no flag.
     */
    boolean[] checkedStates;  //checkbox states
    LayoutInflater inflater;
    private List<String> items;

    public ColumnSelectAdapter(Context context, int textViewResourceId, List<String> items) {
        super(context, textViewResourceId, items);
        this.context = context;
        this.items = items;
        checkedStates = new boolean[items.size()];
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The position must be below the initial item count, or an ArrayIndexOutOfBoundsException is
     * thrown.
     */
    public void setChecked(int position, boolean isChecked) {
        checkedStates[position] = isChecked;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ColumnViewHolder holder;
        String rowItem = items.get(position);

        // A new row is inflated only when there is none to reuse. Reused rows get their views from
        // the tag without another lookup.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.select_columns_listview_item, parent, false); //Inflates select_columns_listview_item.xml

            /*Store TextView and CheckBox references in a ViewHolder and tag the view*/
            holder = new ColumnViewHolder();

            /*Obtain the necessary views*/
            holder.titleView = (TextView) convertView.findViewById(R.id.column_title);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);

            /*Tag the views*/
            convertView.setTag(holder);

        } else {
            /*The view already exists, get back the referenced views*/
            holder = (ColumnViewHolder) convertView.getTag();
        }

        holder.titleView.setText(rowItem);
        // This is set on every bind because a reused row still shows the previous row's check
        // state. checkedStates is written only through setChecked.
        holder.checkBox.setChecked(checkedStates[position]);

        return convertView;
    }

    static class ColumnViewHolder {

        /**
         * The TextView designated to display a column name.
         */
        TextView titleView;

        /**
         * The CheckBox showing whether this column is selected.
         */
        CheckBox checkBox;
    }
}
