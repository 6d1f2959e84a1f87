/*
 * Shows a list of folder objects in a ListView, one TextView row per item, with the row text taken
 * from the item's name field.
 */
package ru.lorveto.onedrive_syncer.Classes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import ru.lorveto.onedrive_syncer.R;

public class ExplorerListAdapter extends ArrayAdapter<folder> {
    private final Context context;
    /**
     * The same list handed to the superclass, so getView reads whatever the adapter's add or clear
     * calls change.
     */
    private final List<folder> values;

    public ExplorerListAdapter(Context context, int layout, List<folder> values) {
        super(context, layout, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is ignored; the layout's root must
        // be a TextView or the cast fails.
        TextView rowView = (TextView) inflater.inflate(R.layout.list_view_layout, parent, false);
        rowView.setText(values.get(position).name);
        return rowView;
    }
}
