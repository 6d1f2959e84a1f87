/*
 * Walks the user through building one sync pair in three stages that share a single list view.
 * First the user picks a remote folder by browsing the OneDrive REST API, then a local folder
 * under external storage, then a sync type from a spinner. Startup refreshes the access token from
 * the stored refresh token, and that task's completion loads the drive root. Each remote step is
 * an AsyncTask whose onPostExecute rebuilds the folders list and its adapter. The click handler
 * and the choose button share current_id, current_name, level and the history stacks, and stage
 * decides which tree these describe. The finished SyncFolder is returned to the caller as JSON in
 * the activity result.
 */
package ru.lorveto.onedrive_syncer;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.lorveto.onedrive_syncer.Classes.ExplorerListAdapter;
import ru.lorveto.onedrive_syncer.Classes.SyncFolder;
import ru.lorveto.onedrive_syncer.Classes.folder;
import ru.lorveto.onedrive_syncer.Classes.sync_type;

/**
 * Started for a result: on completion it returns RESULT_OK with the pair's JSON under the "folder"
 * extra, while its cancel button finishes without setting any result.
 */
public class Explorer extends Activity {

    /**
     * Same preferences file name as Folders uses, so the refresh token stored here sits beside the
     * saved folder list.
     */
    public static final String APP_PREFERENCES = "sync_app";
    String REDIRECT_URI = "https://login.live.com/oauth20_desktop.srf";
    /**
     * Both base URLs can be replaced through the "api_url" and "login_url" system properties;
     * without them the public endpoints are used.
     */
    String API_URL = System.getProperty("api_url", "https://api.onedrive.com/v1.0");
    String LOGIN_URL = System.getProperty("login_url", "https://login.live.com");
    String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    String CLIENT_ID = "YOUR_CLIENT_ID";
    /**
     * Holds the tokens parsed from the latest refresh response; it starts empty for every new
     * activity instance.
     */
    Map<String, String> map = new HashMap<String, String>();
    ArrayList<String> listItems = new ArrayList<>();
    /**
     * Navigation stack shared by both stages. The last entry is the open folder and the entry at
     * size-2 its parent, which a step back opens.
     */
    ArrayList<String> history = new ArrayList<>();
    /**
     * Parallel to history: the same index holds the display name of the folder whose id or path is
     * in history.
     */
    ArrayList<String> history_names = new ArrayList<>();
    /**
     * In stage 1 a drive item id, in stage 2 an absolute local path; choose_click records
     * whichever is current.
     */
    String current_id;
    String current_name = "";
    /**
     * Depth of the open folder below the root, 0 meaning the root itself; it decides whether a
     * "..." row appears and whether a choice is named "root".
     */
    int level = 0;
    /**
     * 1 while picking the remote folder, 2 while picking the local folder, 3 while picking the
     * sync type.
     */
    int stage = 1;
    ListAdapter adapter_explorer;
    Spinner spinner;
    ListView lw;
    /**
     * Rows of the list in display order; a click position indexes straight into it, so it must
     * match what the adapter shows.
     */
    public ArrayList<folder> folders = new ArrayList<>();
    public ArrayList<folder> tree = new ArrayList<>();
    /**
     * Collects the choices across stages; its BOTH type stays only if stage 3 finds no matching
     * spinner position.
     */
    SyncFolder sf = new SyncFolder("", "", sync_type.BOTH);
    public String root_path = "";
    Activity act;
    ArrayAdapter<String> adapter;
    /**
     * Replaced by each laod_dialog call and dismissed by whichever listing task finishes next.
     */
    private ProgressDialog progressBar;
    ActionBar ab;
    SharedPreferences sPref;


    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.explorer);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The status bar colour call exists only from Lollipop on, so older devices keep the
        // default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.blue_pressed));
        }

        lw = (ListView) findViewById(R.id.listView);
        sPref = getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE);
        act = this;


        ab = getActionBar();
        ab.setTitle(R.string.state1);
        // Local browsing starts here, and get_local_folders leaves out the "..." row only for this
        // exact path.
        File root = Environment.getExternalStorageDirectory();
        root_path = root.getAbsolutePath();


        // With no token in hand, startup refreshes it first; renew_token then starts root_folder
        // itself, and root_folder relies on the dialog that renew_token opened.
        if (map.get("access_token") == null) {
            new renew_token().execute();
        } else {
            new root_folder().execute();
        }


        lw.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                      @Override
                                      public void onItemClick(AdapterView<?> parent, View view,
                                                              int position, long id) {

                                          // For the "..." row the id is "" and the name "...", so
                                          // both are overwritten below before use; at level 1
                                          // root_folder supplies the root id.
                                          current_id = folders.get(position).id;
                                          current_name = folders.get(position).name;
                                          if (stage == 1) {//ONEDRIVE
                                              // A folder row always descends; "..." above level 1
                                              // pops the history, and "..." at level 1 takes the
                                              // root branch below. Example: at level 2 inside [A,
                                              // B], "..." opens A at level 1; pressing it again
                                              // reloads the root at level 0.
                                              if (level >= 0 && !folders.get(position).backbutton || (folders.get(position).backbutton && level > 1)) {
                                                  if (!folders.get(position).backbutton) {

                                                      history.add(current_id);
                                                      history_names.add(current_name);

                                                      level++;
                                                  } else {

                                                      // Step back: the parent sits at size-2. Removing the
                                                      // open folder leaves the parent on top, so the next
                                                      // step back finds the grandparent at size-2.
                                                      // Example: [A, B] open at B; back opens A and leaves
                                                      // [A].
                                                      current_id = history.get(history.size() - 2);
                                                      current_name = history_names.get(history_names.size() - 2);

                                                      history.remove(history.size() - 1);
                                                      history_names.remove(history_names.size() - 1);

                                                      level--;
                                                  }

                                                  new open_folder().execute();
                                              } else if (folders.get(position).backbutton && level == 1) {
                                                  // The root is fetched from /drive/root rather than
                                                  // from history, and its listing has no "..." row.
                                                  level = 0;
                                                  new root_folder().execute();
                                              }
                                          }
                                          if (stage == 2) {//ЛОКАЛЬНЫЕ ФОЛДЕРЫ

                                              // No level guard is needed here because
                                              // get_local_folders adds the "..." row only away
                                              // from root_path.
                                              if (!folders.get(position).backbutton) {

                                                  history.add(current_id);
                                                  history_names.add(current_name);

                                                  level++;
                                              } else {

                                                  // Same stack rule as stage 1.
                                                  current_id = history.get(history.size() - 2);
                                                  current_name = history_names.get(history_names.size() - 2);

                                                  history.remove(history.size() - 1);
                                                  history_names.remove(history_names.size() - 1);

                                                  level--;
                                              }

                                              // Local listing runs synchronously on the UI thread,
                                              // without the progress dialog.
                                              get_local_folders(current_id);
                                          }


                                      }

                                  }
        );


        // The order of these labels must match the switch in choose_click: 0 download, 1 upload, 2
        // two-way, 3 two-way with delete.
        String data[] = {getResources().getString(R.string.download), getResources().getString(R.string.upload),
                getResources().getString(R.string.twoway), getResources().getString(R.string.twoway_delete)};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, data);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner = (Spinner) findViewById(R.id.sync_type);
        spinner.setAdapter(adapter);
        // Preselects position 3, so BOTH_DELETE is chosen unless the user changes it.
        spinner.setSelection(3);


        // Finishes without setResult, so the caller gets no result data and adds nothing.
        Button finish = (Button) findViewById(R.id.explorer_cancel);
        finish.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });


        Button choose = (Button) findViewById(R.id.explorer_choose);
        choose.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                choose_click(v);
            }
        });

    }

    /**
     * Each press ends the current stage and prepares the next; stage 3 assembles the result and
     * closes the activity.
     */
    public void choose_click(View v) {
        if (stage == 1) { //Закончен выбор онедрайва
            // At level 0 current_id is the id that root_folder read from the root response, so the
            // real root id is stored while the name is "root".
            sf.id = current_id;
            if (level == 0) {
                sf.name_onedrive = "root";
            } else {
                sf.name_onedrive = current_name;
            }

            stage = 2;
            ab.setTitle(R.string.state2);
            // Resets navigation for the local tree. The stack starts as [root_path], so a back
            // step from the first subfolder finds root_path at size-2. current_id starts at
            // root_path, so choosing at once records the storage root.
            history.clear();
            history_names.clear();
            level = 0;
            current_id = root_path;
            history.add(root_path);
            history_names.add("root");
            get_local_folders(root_path);
        } else if (stage == 2) {//Закончен выбор локального фолдера
            // The local side is stored as the absolute path of the chosen directory.
            sf.path = current_id;
            if (level == 0) {
                sf.name_local = "root";
            } else {
                sf.name_local = current_name;
            }

            stage = 3;
            // Stage 3 hides the list so only the spinner and the buttons remain, and the choose
            // button is relabelled as OK.
            lw.setVisibility(View.GONE);
            ab.setTitle(R.string.state3);
            Button choose_btn = (Button) findViewById(R.id.explorer_choose);
            choose_btn.setText(R.string.ok);
        } else if (stage == 3) {//Задан тип синхронизации

            switch (spinner.getSelectedItemPosition()) {
                case 0:
                    sf.synctype = sync_type.DOWNLOAD;
                    break;
                case 1:
                    sf.synctype = sync_type.UPLOAD;
                    break;
                case 2:
                    sf.synctype = sync_type.BOTH;
                    break;
                case 3:
                    sf.synctype = sync_type.BOTH_DELETE;
                    break;
                default:
                    break;
            }


            // Two separate calls, so each key gets its own random draw.
            sf.local_key = get_gui();
            sf.ext_key = get_gui();

            // Folders.onActivityResult turns this JSON back into a SyncFolder.
            Gson gson = new Gson();
            String json = gson.toJson(sf);

            Intent intent = new Intent();

            intent.putExtra("folder", json);

            setResult(RESULT_OK, intent);
            act.finish();
        }
    }


    // Random 30-letter lowercase key
    public String get_gui() {
        // Each of the 30 letters is drawn with nextInt(26), uniformly from the alphabet.
        char[] chars = "abcdefghijklmnopqrstuvwxyz".toCharArray();
        StringBuilder sb = new StringBuilder();
        Random random = new Random();
        for (int i = 0; i < 30; i++) {
            char c = chars[random.nextInt(chars.length)];
            sb.append(c);
        }
        return sb.toString();
    }


    /**
     * Lists only the subdirectories of path, sorted by name, puts "..." first unless path is
     * root_path, and replaces the list adapter.
     */
    public void get_local_folders(String path) {
        folders.clear();
        File f = new File(path);
        folder pr = new folder("", f.getName(), 0);

        // listFiles returns null when path is not a readable directory; the list then holds at
        // most the "..." row.
        File[] files = f.listFiles();
        if (files != null) {
            for (File inFile : files) {
                if (inFile.isDirectory()) {
                    folders.add(new folder(inFile.getAbsolutePath(), inFile.getName(), 0));
                }
            }
        }

        // String.compareTo is case-sensitive by character code, so "Zeta" sorts before "alpha".
        Collections.sort(folders, new Comparator<folder>() {
            @Override
            public int compare(folder folder1, folder folder2) {
                return folder1.name.compareTo(folder2.name);
            }
        });

        // Inserted at index 0 after sorting, so "..." stays on top whatever its name would sort
        // to.
        if (!path.equals(root_path)) {
            folder bb = new folder("", "...", level);
            bb.backbutton = true;
            folders.add(0, bb);
        }
        adapter_explorer = new ExplorerListAdapter(getApplicationContext(), R.layout.list_view_layout, folders);
        lw.setAdapter(adapter_explorer);
    }


    /**
     * The back key is ignored; stepping back goes through the "..." row, and leaving goes through
     * the cancel or choose button.
     */
    @Override
    public void onBackPressed(){

    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Loads the item named by current_id with its children expanded and lists the children that
     * are not files.
     */
    private class open_folder extends AsyncTask<Void, Void, String> {
        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;
        String resultJson = "";


        @Override
        protected void onPreExecute() {
            laod_dialog();
        }

        @Override
        protected String doInBackground(Void... params) {


            try {
                // The token travels as the access_token query parameter, and current_id is
                // appended to the path as it is.
                URL url = new URL(API_URL + "/drive/items/" + current_id + "?expand=children&access_token=" + map.get("access_token"));

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");

                urlConnection.connect();

                InputStream inputStream = urlConnection.getInputStream();

                StringBuffer buffer = new StringBuffer();

                reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                // readLine drops line breaks, which JSON does not need, so the joined text still
                // parses.
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }

                resultJson = buffer.toString();

            } catch (Exception e) {
                // On any failure resultJson stays "". Parsing then throws in onPostExecute, and
                // the list shows only the back entry.
                e.printStackTrace();
            }

            return resultJson;
        }

        @Override
        protected void onPostExecute(String strJson) {
            super.onPostExecute(strJson);

            folders.clear();
            JSONObject dataJsonObj = null;
            try {
                if (level > 0) {
                    folder bb = new folder("", "...", level);
                    bb.backbutton = true;
                    folders.add(bb);
                }
                dataJsonObj = new JSONObject(strJson);
                JSONArray children = dataJsonObj.getJSONArray("children");

                for (int i = 0; i < children.length(); i++) {
                    JSONObject tmp = (JSONObject) children.get(i);
                    // Children carrying a "file" facet are files and are skipped; the rest are
                    // listed in response order, unsorted.
                    if (!tmp.has("file")) {
                        folders.add(new folder(tmp.getString("id"), tmp.getString("name"), level));
                    }
                    listItems.add(tmp.getString("name"));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            adapter_explorer = new ExplorerListAdapter(getApplicationContext(), R.layout.list_view_layout, folders);
            adapter = new ArrayAdapter<String>(getApplicationContext(),
                    android.R.layout.simple_list_item_1, listItems);
            lw.setAdapter(adapter_explorer);


            progressBar.dismiss();
        }
    }

    /**
     * Lists the drive root's children like open_folder, but opens no dialog of its own and
     * dismisses the one left by the preceding task.
     */
    private class root_folder extends AsyncTask<Void, Void, String> {
        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;
        String resultJson = "";


        @Override
        protected String doInBackground(Void... params) {


            try {
                URL url = new URL(API_URL + "/drive/root?expand=children&access_token=" + map.get("access_token"));

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");

                urlConnection.connect();

                InputStream inputStream = urlConnection.getInputStream();

                StringBuffer buffer = new StringBuffer();

                reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }

                resultJson = buffer.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return resultJson;
        }

        @Override
        protected void onPostExecute(String strJson) {
            super.onPostExecute(strJson);

            folders.clear();
            JSONObject dataJsonObj = null;
            try {
                dataJsonObj = new JSONObject(strJson);

                // Keeps the root's real id so that a choice made at level 0 records it.
                current_id = dataJsonObj.getString("id");

                JSONArray children = dataJsonObj.getJSONArray("children");


                for (int i = 0; i < children.length(); i++) {
                    JSONObject tmp = (JSONObject) children.get(i);
                    if (!tmp.has("file")) {
                        folders.add(new folder(tmp.getString("id"), tmp.getString("name"), level));
                    }
                    listItems.add(tmp.getString("name"));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            adapter_explorer = new ExplorerListAdapter(getApplicationContext(), R.layout.list_view_layout, folders);
            lw.setAdapter(adapter_explorer);
            progressBar.dismiss();
        }
    }


    /**
     * Exchanges the stored refresh token for a new access and refresh token pair, then loads the
     * drive root.
     */
    private class renew_token extends AsyncTask<Void, Void, String> {
        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;
        String resultJson = "";


        @Override
        protected void onPreExecute() {
            laod_dialog();
        }

        @Override
        protected String doInBackground(Void... params) {

            try {
                // Uses the refresh_token grant; a missing stored token is sent as an empty string.
                URL refresh_token = new URL(LOGIN_URL + "/oauth20_token.srf?client_id=" + CLIENT_ID + "&response_type=token&redirect_uri=" + REDIRECT_URI + "&client_secret=" + CLIENT_SECRET + "&grant_type=refresh_token&refresh_token=" + sPref.getString("refresh_token", ""));
                urlConnection = (HttpURLConnection) refresh_token.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();
                InputStream inputStream = urlConnection.getInputStream();
                StringBuffer buffer = new StringBuffer();
                reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;

                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                resultJson = buffer.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return resultJson;
        }

        @Override
        protected void onPostExecute(String strJson) {
            super.onPostExecute(strJson);

            JSONObject dataJsonObj = null;

            try {
                dataJsonObj = new JSONObject(strJson);
                // getString throws on a missing key, so an error response leaves no tokens, or
                // only the access token if only the refresh token is absent; root_folder still
                // runs either way.
                map.put("access_token", dataJsonObj.getString("access_token"));
                map.put("refresh_token", dataJsonObj.getString("refresh_token"));
            } catch (JSONException e) {
                e.printStackTrace();
            }


            Log.i("one_sync", "access_token " + (map.get("access_token") != null ? "received" : "missing"));
            Log.i("one_sync", "refresh_token " + (map.get("refresh_token") != null ? "received" : "missing"));

            SharedPreferences.Editor ed = sPref.edit();
            // The response's refresh token replaces the stored one; a failed refresh keeps the
            // stored one. commit writes synchronously before the root load starts.
            if (map.get("refresh_token") != null) {
                ed.putString("refresh_token", map.get("refresh_token"));
                ed.commit();
            }
            new root_folder().execute();
        }
    }

    /**
     * Opens a cancelable spinner dialog; each call replaces the field, so a later dismiss closes
     * the newest dialog.
     */
    private void laod_dialog() {
        progressBar = new ProgressDialog(act);
        progressBar.setCancelable(true);
        progressBar.setTitle(act.getResources().getString(R.string.wait));
        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressBar.show();
    }


}
