/*
 * Shows the saved sync pairs, adds new ones through Explorer and deletes them on long press. The
 * list is stored as JSON under "folders_data" in shared preferences. onCreate reads it, and
 * save_folders_data writes the whole list back after a deletion and when OK is pressed. A pair
 * returned by Explorer joins the in-memory list and reaches storage only at the next save. OK
 * reports "folders" or "folders_bad" under "result", depending on whether any pair remains.
 */
package ru.lorveto.onedrive_syncer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import ru.lorveto.onedrive_syncer.Classes.SyncFolder;
import ru.lorveto.onedrive_syncer.Classes.SyncFolerListAdapter;

public class Folders extends Activity {
    public static final String APP_PREFERENCES = "sync_app";

    ListAdapter adapter_explorer;
    ListView lw;
    /**
     * The list the adapter displays; onCreate replaces it once with the stored list before the
     * adapter is built.
     */
    public ArrayList<SyncFolder> folders = new ArrayList<>();
    Activity act;
    SharedPreferences sPref;

    @Override
    public void onCreate(Bundle icicle) {
        // A window feature must be requested before content is set, which is why this comes before
        // setContentView.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        super.onCreate(icicle);
        setContentView(R.layout.folders);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        sPref = getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE);
        act = this;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.blue_pressed));
        }


        Button finish = (Button) findViewById(R.id.ok_button);
        finish.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                save_folders_data();
                Intent i = new Intent();

                // Tells the caller whether at least one pair exists after saving.
                if (folders.size() > 0) {

                    i.putExtra("result", "folders");
                } else {
                    i.putExtra("result", "folders_bad");
                }

                setResult(RESULT_OK, i);
                act.finish();
            }
        });


        Button add_folder = (Button) findViewById(R.id.add_folder_button);
        add_folder.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(Folders.this.getApplicationContext(), Explorer.class);
                // Request code 1; onActivityResult does not check it.
                startActivityForResult(i, 1);
            }
        });


        lw = (ListView) findViewById(R.id.folders_listview);
        Gson gson = new Gson();
        // A missing or empty stored value leaves the empty list; otherwise Gson rebuilds the whole
        // list at once.
        if (!sPref.getString("folders_data", "").equals("")) {
            folders = gson.fromJson(sPref.getString("folders_data", ""), new TypeToken<List<SyncFolder>>() {
            }.getType());
        }

        // Built after loading so that it wraps the list actually read from storage.
        adapter_explorer = new SyncFolerListAdapter(getApplicationContext(), R.layout.folders_list_view_layout, folders);
        lw.setAdapter(adapter_explorer);

        lw.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                                          @Override
                                          public boolean onItemLongClick(AdapterView<?> parent, View view,
                                                                         final int position, long id) {
                                              // A fresh confirmation dialog for each long press;
                                              // it is made non-cancelable, so only its two buttons
                                              // close it.
                                              final Dialog popup = new Dialog(act);
                                              popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                              popup.setContentView(R.layout.popup);
                                              popup.show();
                                              popup.setCancelable(false);
                                              Button delete = (Button) popup.findViewById(R.id.ok_delete);
                                              delete.setOnClickListener(new Button.OnClickListener() {
                                                  @Override
                                                  public void onClick(View v) {

                                                      // The last folder cannot be deleted while "started"
                                                      // is set, and a missing key counts as not set.
                                                      if (sPref.getBoolean("started", false) &&
                                                              folders.size() == 1) {
                                                          Toast.makeText(getApplicationContext(), R.string.cant_delete, Toast.LENGTH_LONG).show();
                                                          popup.cancel();
                                                      } else {

                                                          // position was fixed when the long press happened;
                                                          // the removal is saved at once, not only on OK.
                                                          folders.remove(position);
                                                          save_folders_data();
                                                          popup.cancel();
                                                          // Setting the adapter again redraws the list after
                                                          // the removal.
                                                          lw.setAdapter(adapter_explorer);

                                                      }

                                                  }
                                              });

                                              Button no = (Button) popup.findViewById(R.id.cancel_delete);
                                              no.setOnClickListener(new Button.OnClickListener() {
                                                  @Override
                                                  public void onClick(View v) {
                                                      popup.cancel();
                                                  }

                                              });

                                              return false;
                                          }
                                      }
        );
    }


    /**
     * The back key is ignored, so leaving goes through OK, which always saves.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Overwrites the whole stored list; commit writes synchronously, so the data is on disk before
     * the activity finishes.
     */
    public void save_folders_data() {
        Gson gson = new Gson();
        String json = gson.toJson(folders);

        SharedPreferences.Editor ed = sPref.edit();
        ed.putString("folders_data", json);
        ed.commit();

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Explorer's cancel sets no result, so data is null and nothing is added; requestCode and
        // resultCode are not checked.
        if (data != null) {
            Gson gson = new Gson();
            SyncFolder sf = gson.fromJson(data.getStringExtra("folder"), SyncFolder.class);
            folders.add(sf);
            // Setting the adapter again shows the new pair; it is stored only at the next OK or
            // deletion.
            lw.setAdapter(adapter_explorer);


        }
    }

}
