/*
 * Builds list rows for saved sync folders. Each row shows the OneDrive name, the local name after
 * a localized prefix, and a localized label for the sync direction. Every call inflates a new row
 * from folders_list_view_layout.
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

public class SyncFolerListAdapter extends ArrayAdapter<SyncFolder> {
    private final Context context;
    private final List<SyncFolder> values;

    /**
     * Rows always use folders_list_view_layout, whatever layout argument is passed.
     */
    public SyncFolerListAdapter(Context context, int layout, List<SyncFolder> values) {
        super(context, R.layout.folders_list_view_layout, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is not reused, so each row is inflated anew; parent supplies layout
        // parameters only, since attach is false.
        View rowView = inflater.inflate(R.layout.folders_list_view_layout, parent, false);
        TextView textView_onedrive = (TextView) rowView.findViewById(R.id.onedrive_name);
        textView_onedrive.setText("OneDrive: "+values.get(position).name_onedrive);
        TextView textView_local = (TextView) rowView.findViewById(R.id.local_name);
        textView_local.setText(context.getResources().getText(R.string.local)+": "+values.get(position).name_local);
        TextView textView = (TextView) rowView.findViewById(R.id.sync_type);
        // Each of the four sync_type values maps to its own string resource; a null synctype
        // throws here, because a switch on an enum reads its ordinal.
        switch(values.get(position).synctype){
            case DOWNLOAD:
                textView.setText(R.string.download);
                break;
            case UPLOAD:
                textView.setText(R.string.upload);
                break;
            case BOTH:
                textView.setText(R.string.twoway);
                break;
            case BOTH_DELETE:
                textView.setText(R.string.twoway_delete);
                break;
        }
        return rowView;
    }
}
