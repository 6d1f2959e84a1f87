/*
 * Keeps a local directory and a remote cloud folder in step through the OneDrive REST API, in the
 * directions chosen by a sync_type. The constructor sets the direction flags and then runs
 * renew_token, whose onPostExecute stores a fresh access token in map and starts sync_data.
 * sync_data loads the snapshots of both trees saved by the previous run, builds the current local
 * and remote trees, and runs two download passes and then two upload passes. It then rebuilds both
 * trees and saves them as the next run's snapshots. Progress goes out as broadcasts, and to_pass
 * records files downloaded in this run so the upload passes skip them.
 */
package ru.lorveto.onedrive_syncer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.lorveto.onedrive_syncer.Classes.file;
import ru.lorveto.onedrive_syncer.Classes.folder;
import ru.lorveto.onedrive_syncer.Classes.sync_type;

public class sync {
    /**
     * Sent as redirect_uri in the refresh-token request; the API and login base URLs can be
     * overridden by system properties and otherwise use the public endpoints.
     */
    String REDIRECT_URI = "https://login.live.com/oauth20_desktop.srf";
    String API_URL = System.getProperty("api_url", "https://api.onedrive.com/v1.0");
    String LOGIN_URL = System.getProperty("login_url", "https://login.live.com");

    /**
     * Client credentials sent with every refresh-token request.
     */
    String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    String CLIENT_ID = "YOUR_CLIENT_ID";

    /**
     * Holds the tokens from the last refresh; access_token is appended as a query parameter to
     * every API URL, and the map is filled only in renew_token.onPostExecute.
     */
    Map<String, String> map = new HashMap<String, String>();
    /**
     * Direction flags, set once in the constructor from st.
     */
    boolean download = false;
    boolean upload = false;
    boolean delete = false;
    /**
     * Preference keys under which the previous local and remote snapshots are stored as Gson JSON.
     */
    String local_key;

    String ext_key;
    /**
     * Snapshots from the previous run; they stay null when no snapshot is stored under the key.
     */
    folder local_old = null;
    folder external_old = null;
    sync_type st;

    /**
     * Remote item id of the sync root and the local directory it is mirrored to.
     */
    String current_id;
    String path;
    /**
     * Local paths written by download_file in this run; upload passes check each local file's link
     * against it so a freshly downloaded file is not sent back.
     */
    public ArrayList<String> to_pass = new ArrayList<String>();
    SharedPreferences sPref;
    public static final String APP_PREFERENCES = "sync_app";
    Context cont;

    /**
     * BOTH and BOTH_DELETE enable both directions, DOWNLOAD only downloads, UPLOAD only uploads,
     * and only BOTH_DELETE also propagates deletions. Any other value leaves all three flags
     * false.
     */
    public sync(Context cont, String id, String path, sync_type st, String local_key, String ext_key) throws ExecutionException, InterruptedException {
        this.cont = cont;
        this.current_id = id;
        this.path = path;
        this.sPref = cont.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        this.st = st;
        if(st.equals(sync_type.BOTH) || st.equals(sync_type.BOTH_DELETE) || st.equals(sync_type.DOWNLOAD)){
            download = true;
        }
        if(st.equals(sync_type.BOTH) || st.equals(sync_type.BOTH_DELETE) || st.equals(sync_type.UPLOAD)) {
            upload = true;
        }
        if(st.equals(sync_type.BOTH_DELETE)) {
            delete = true;
        }
        this.local_key = local_key;
        this.ext_key = ext_key;
        // get() waits for the token request's background part and rethrows its failures as
        // ExecutionException or InterruptedException; the sync itself is started later from
        // onPostExecute.
        new renew_token().execute().get();
    }

    /**
     * Fetches one remote item with its children expanded and builds a folder of files and
     * subfolders, recursing depth first with one request per subfolder. Files get this level and
     * subfolders level+1. Each file's modification time is parsed first with a milliseconds
     * pattern and then without, and stays 1 if both fail. The remote tree is the input to every
     * comparison pass.
     */
    public folder make_tree(String id, int level) throws JSONException, IOException {
        URL url = new URL(API_URL + "/drive/items/" + id + "?expand=children&access_token=" + map.get("access_token"));

        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;
        String resultJson = "";

        urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setRequestMethod("GET");
        urlConnection.connect();

        InputStream inputStream = urlConnection.getInputStream();
        StringBuffer buffer = new StringBuffer();

        reader = new BufferedReader(new InputStreamReader(inputStream));

        String line = "";
        while ((line = reader.readLine()) != null) {
            buffer.append(line);
        }

        resultJson = buffer.toString();

        JSONObject dataJsonObj = new JSONObject(resultJson);

        // The folder takes the item's own id and name from the response, so make_tree(current_id,
        // 0) yields the root folder.
        folder fd = new folder(dataJsonObj.getString("id"), dataJsonObj.getString("name"), level);

        // The first response lists children under "children", while follow-up pages list them
        // under "value".
        JSONArray children = dataJsonObj.getJSONArray("children");

        for (int i = 0; i < children.length(); i++) {
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            DateFormat dateFormat_second = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            JSONObject tmp = (JSONObject) children.get(i);
            if (tmp.has("file")) {
                // Kept only when neither timestamp pattern matches.
                long time_out = 1;
                try {
                    time_out = dateFormat.parse(tmp.getJSONObject("fileSystemInfo").getString("lastModifiedDateTime")).getTime();
                } catch (ParseException e) {
                    try {
                        time_out = dateFormat_second.parse(tmp.getJSONObject("fileSystemInfo").getString("lastModifiedDateTime")).getTime();
                    } catch (ParseException e1) {
                        e1.printStackTrace();
                    }
                    e.printStackTrace();
                }
                // For remote files the link is the pre-authenticated download URL that
                // download_file later opens without a token.
                file f1 = new file(tmp.getString("id"), tmp.getString("name"), level, tmp.getString("@content.downloadUrl"), time_out);
                fd.files.add(f1);
            } else {
                // Any child without a "file" facet is treated as a folder and expanded by its own
                // request.
                fd.folders.add(make_tree(tmp.getString("id"), level+1));
            }

        }

        // Follow paging links until all children are loaded
        while (dataJsonObj.has("children@odata.nextLink") || dataJsonObj.has("@odata.nextLink")) {
            // dataJsonObj is replaced by each page, so the loop ends once the latest page carries
            // neither kind of next link.
            if(dataJsonObj.has("children@odata.nextLink")){
                // Next links carry no token, so it is appended to each of them.
                url = new URL(dataJsonObj.getString("children@odata.nextLink") + "&access_token=" + map.get("access_token"));

            }
            else{
                url = new URL(dataJsonObj.getString("@odata.nextLink") + "&access_token=" + map.get("access_token"));
            }
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();
            inputStream = urlConnection.getInputStream();
            buffer = new StringBuffer();
            reader = new BufferedReader(new InputStreamReader(inputStream));
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }
            resultJson = buffer.toString();
            dataJsonObj = new JSONObject(resultJson);
            // Paged responses hold their items in "value" rather than "children".
            children = dataJsonObj.getJSONArray("value");
            for (int i = 0; i < children.length(); i++) {
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                DateFormat dateFormat_second = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                JSONObject tmp = (JSONObject) children.get(i);
                if (tmp.has("file")) {
                    long time_out = 1;
                    try {
                        time_out = dateFormat.parse(tmp.getJSONObject("fileSystemInfo").getString("lastModifiedDateTime")).getTime();
                    } catch (ParseException e) {
                        try {
                            time_out = dateFormat_second.parse(tmp.getJSONObject("fileSystemInfo").getString("lastModifiedDateTime")).getTime();
                        } catch (ParseException e1) {
                            e1.printStackTrace();
                        }
                        e.printStackTrace();
                    }
                    file f1 = new file(tmp.getString("id"), tmp.getString("name"), level, tmp.getString("@content.downloadUrl"), time_out);
                    // Items from follow-up pages also record their SHA-1 hash; org.json's
                    // getString throws JSONException if the hashes object or field is absent.
                    f1.hash = tmp.getJSONObject("file").getJSONObject("hashes").getString("sha1Hash");
                    fd.files.add(f1);
                }
                else{
                    fd.folders.add(make_tree(tmp.getString("id"), level+1));
                }
            }
        }

        return fd;
    }

    /**
     * Mirrors make_tree for the disk: ids are empty, each file's link is its absolute path and its
     * time is lastModified in milliseconds. The returned folder is always created with level 0,
     * while its files get level and its subfolders level+1. path must name a listable directory,
     * since listFiles gives null otherwise.
     */
    public folder make_local_tree(String path, int level) {
        File f = new File(path);
        folder fd = new folder("", f.getName(),0);
        File files[] = f.listFiles();
        for (File inFile : files) {
            // Every entry goes down exactly one of the two branches, because the two conditions
            // are complementary.
            if (!inFile.isDirectory()) {
                fd.files.add(new file("", inFile.getName(), level, inFile.getAbsolutePath(), inFile.lastModified()));
            }
            if (inFile.isDirectory()) {
                fd.folders.add(make_local_tree(inFile.getAbsolutePath(), level+1));
            }
        }
        return fd;
    }

    /**
     * Download pass from the current remote tree to the local one. Files in the list that
     * ext.compare returns are downloaded, except those the old snapshot had but the disk no longer
     * has. Example: old snapshot lists a.txt, the disk lacks it and the remote has it, so it is
     * skipped. Folders follow the same rule and are created locally and recursed into.
     */
    public void compare_ext_to_local(folder ext, folder local, String path, folder old_local) throws IOException {
        ArrayList<file> download = ext.compare(ext.files, local.files);
        for (file inFile : download) {
            boolean found_old = false;
            boolean found_current = false;
            // With no old snapshot, as on a first run or for a folder absent from it, nothing
            // counts as locally deleted and every listed file is downloaded.
            if(old_local!=null){
                for(file file_old: old_local.files){
                    if(file_old.name.equals(inFile.name)){
                        found_old = true;
                    }
                }
                for(file file_current: local.files){
                    if(file_current.name.equals(inFile.name)){
                        found_current = true;
                    }
                }
                // Deleted locally since last sync: do not download again
                if(found_old && !found_current){
                    continue;
                }
            }
            download_file(inFile, path);
        }
        for (folder inFolder : ext.folders) {
            // Rejects remote names that would not stay inside path, such as "..".
            if (!is_child_name(inFolder.name)) {
                continue;
            }
            File f = new File(path + "/" + inFolder.name);
            boolean found_old = false;
            boolean found_current = false;
            // Stays null when the folder is not in the old snapshot, so the recursive call
            // downloads everything the compare list returns there.
            folder found_local_old = null;
            if(old_local!=null) {
                for(folder inFolder_old: old_local.folders){
                    if (inFolder.name.equals(inFolder_old.name)) {
                        found_old = true;
                        found_local_old = inFolder_old;
                    }
                }
                for(folder inFolder_local: local.folders){
                    if (inFolder.name.equals(inFolder_local.name)) {
                        found_current = true;
                    }
                }
                if(found_old && !found_current){
                    continue;
                }
            }
            if (!f.exists()) {
                f.mkdir();
            }
            // The local tree of the subfolder is read from disk again because mkdir may have just
            // created it.
            compare_ext_to_local(inFolder, make_local_tree(path + "/" + inFolder.name, 0),path + "/" + inFolder.name, found_local_old);
        }
    }

    /**
     * Download pass from remote changes since the last run. Files that ext.compare_date reports
     * between the old and the current remote snapshots are downloaded unless deleted locally. In
     * delete mode, local files and folders whose names vanished from the remote are removed, and
     * folders still on both sides are recursed into. Folders that exist only in the current remote
     * tree are not visited here; compare_ext_to_local covers them.
     */
    public void compare_ext_to_old_ext(folder ext_old, folder ext, String path, folder old_local) throws IOException {
        ArrayList<file> download = ext.compare_date(ext_old.files, ext.files);
        for (file inFile : download) {

            boolean found_old = false;
            boolean found_current = false;
            if(old_local!=null){
                for(file file_old: old_local.files){
                    if(file_old.name.equals(inFile.name)){
                        found_old = true;
                    }
                }
                // The disk is listed again for each file, so the check also sees files written
                // earlier in this loop.
                for(file file_current: make_local_tree(path,0).files){
                    if(file_current.name.equals(inFile.name)){
                        found_current = true;
                    }
                }
                if(found_old && !found_current){
                    continue;
                }
            }
            download_file(inFile, path);
        }
        for (file inFile_old : ext_old.files) {
            boolean found = false;
            for (file inFile : ext.files) {
                if (inFile.name.equals(inFile_old.name)) {
                    found = true;
                }
            }
            // Example: the old remote snapshot had b.txt, the current remote does not, and delete
            // is true, so path/b.txt is deleted; unsafe names are never joined to path.
            if (!found && delete && is_child_name(inFile_old.name)) {
                File f = new File(path + "/" + inFile_old.name);
                f.delete();
            }
        }
        for (folder inFolder_old : ext_old.folders) {
            if (!is_child_name(inFolder_old.name)) {
                continue;
            }
            boolean found_old = false;
            boolean found_current = false;
            folder found_local_old = null;
            if(old_local!=null) {
                for(folder inFolder_old_local: old_local.folders){
                    if (inFolder_old.name.equals(inFolder_old_local.name)) {
                        found_old = true;
                        found_local_old = inFolder_old_local;
                    }
                }
                for(folder inFolder_local: make_local_tree(path,0).folders){
                    if (inFolder_old.name.equals(inFolder_local.name)) {
                        found_current = true;
                    }
                }
                // A folder deleted locally since the last run is neither recursed into nor
                // recreated.
                if(found_old && !found_current){
                    continue;
                }
            }
            boolean found = false;
            for (folder inFolder : ext.folders) {
                if (inFolder_old.name.equals(inFolder.name)) {
                    found = true;
                    File f = new File(path + "/" + inFolder.name);
                    if (!f.exists()) {
                        f.mkdir();
                    }
                    compare_ext_to_old_ext(inFolder_old, inFolder, path + "/" + inFolder.name, found_local_old);
                }
            }
            if(!found){
                if(delete){
                    // Only in BOTH_DELETE mode is a folder removed on the remote also removed from
                    // disk, with its contents.
                    deleteDirectory(new File(path + "/" + inFolder_old.name));
                }
            }
        }
    }

    /**
     * Upload pass for local changes since the last run, returning ext so sync_data continues with
     * the updated remote tree. Files that compare_date reports between the two local snapshots
     * replace their remote namesakes by deleting and then uploading. Local deletions are mirrored
     * remotely in delete mode. Folders recurse only when the name is present in the old snapshot,
     * on disk and on the remote.
     */
    public folder compare_local_to_old_local(folder local_old, folder local, folder ext) throws JSONException, ParseException, IOException {
        ArrayList<file> download = ext.compare_date(local_old.files, local.files);
        for (file inFile : download) {
            for(file file_ext: ext.files){
                // Only files that already have a remote namesake are re-uploaded here; new local
                // files are left to compare_local_to_ext.
                if(file_ext.name.equals(inFile.name) && !to_pass.contains(inFile.link)){
                    delete_File(file_ext.id, file_ext.name);
                    // upload_File returns the remote modification time, which is stored on the
                    // remote entry in place.
                    file_ext.dt = upload_File(inFile, ext.id);
                }
            }
        }
        for (file inFile_old : local_old.files) {
            boolean found = false;
            for (file inFile : local.files) {
                if (inFile.name.equals(inFile_old.name)) {
                    found = true;
                }
            }
            if (!found && delete) {
                for(file file_ext: ext.files){
                    if(file_ext.name.equals(inFile_old.name)){
                        delete_File(file_ext.id, file_ext.name);
                    }
                }
            }
        }
        for(folder inFolder_old: local_old.folders){
            boolean found = false;
            for(folder inFolder: local.folders){
                if(inFolder_old.name.equals(inFolder.name)){
                    found = true;
                }
                // The inner loop runs for each current local folder, and recursion needs the old,
                // local and remote names to be equal.
                for(folder inFolder_ext: ext.folders){
                    if(inFolder_old.name.equals(inFolder.name) && inFolder_old.name.equals(inFolder_ext.name)){
                        compare_local_to_old_local(inFolder_old, inFolder, inFolder_ext);
                    }
                }
            }
            if(!found && delete){
                // i counts the remote folders passed over, so after the break it is the index of
                // the match; example: a match at the third entry leaves i at 2.
                int i = 0;
                boolean found_to_remove = false;
                for(folder inFolder_ext: ext.folders){
                    if(inFolder_old.name.equals(inFolder_ext.name)){
                        delete_File(inFolder_ext.id, inFolder_ext.name);
                        found_to_remove = true;
                        break;
                    }
                    i++;
                }
                if(found_to_remove){
                    // Dropping the entry keeps the returned remote tree free of the deleted
                    // folder.
                    ext.folders.remove(i);
                }
            }
        }
        return ext;

    }

    /**
     * Final upload pass: every local file in the list that ext.compare returns is uploaded into
     * the matching remote folder, except files downloaded in this run. Local folders without a
     * remote namesake are created remotely with create_path, and their remote tree is fetched
     * before recursing, so the remote structure is built depth first.
     */
    public void compare_local_to_ext(folder ext, folder local) throws JSONException, ParseException, IOException {
        ArrayList<file> download = ext.compare(local.files, ext.files);
        for (file inFile : download) {
            // Skip files that were just downloaded in this run
            if (!to_pass.contains(inFile.link)) {
                upload_File(inFile, ext.id);
            }
        }
        for (folder inFolder : local.folders) {
            boolean exist = false;
            // Replaced only when a remote folder of the same name is found and used only in that
            // case.
            folder found = new folder("", "", 0);
            for (folder inFolder2 : ext.folders) {
                if (inFolder.name.equals(inFolder2.name)) {
                    exist = true;
                    found = inFolder2;
                }
            }
            if (!exist) {
                String id = create_path(inFolder.name, ext.id);
                // The new folder's tree is fetched so the recursion has its remote id and an empty
                // child list.
                compare_local_to_ext(make_tree(id,0), inFolder);
            }
            if (exist) {
                compare_local_to_ext(found, inFolder);
            }
        }
    }

    /**
     * Accepts only a single path component. It rejects null, the empty name, "." and "..", and any
     * name containing '/' or NUL. Example: "../x" fails on its '/', so a remote name can never
     * point outside the target directory.
     */
    private static boolean is_child_name(String name) {
        return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf('\0') < 0;
    }

    /**
     * Streams the remote file to path/name in 1 KB reads and broadcasts a percentage after each
     * read. Example: after 512 KB of a 2048 KB file it reports 25%. Unsafe names are skipped
     * before any request is made.
     */
    public void download_file(file inFile, String path) throws IOException {
        if (!is_child_name(inFile.name)) {
            return;
        }
        send_message(cont.getResources().getString(R.string.downloading) + " " + inFile.name);
        URL url = new URL(inFile.link);
        // This connection is used only for the content length; url.openStream() below opens a
        // second one for the data.
        URLConnection conection = url.openConnection();
        conection.connect();

        int lenghtOfFile = conection.getContentLength();

        InputStream input = new BufferedInputStream(url.openStream(), 8192);
        OutputStream output = null;
        try {
            output = new FileOutputStream(path + "/" + inFile.name);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        byte data[] = new byte[1024];

        long total = 0;
        int count;

        // Recorded before writing begins; the upload passes look for this same string in the links
        // of local files.
        to_pass.add(path + "/" + inFile.name);

        try {
            while ((count = input.read(data)) != -1) {
                total += count;
                // Отправляем обновление статуса
                send_message(cont.getResources().getString(R.string.downloading) + " " + inFile.name + " " + String.valueOf((int)(total * 100 / lenghtOfFile)) + "%");
                output.write(data, 0, count);
            }
            output.flush();
            output.close();
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads one local file into remote folder item_id and returns the remote
     * lastModifiedDateTime in milliseconds. Files up to the size limit in the condition go in a
     * single PUT; larger ones go to upload_large_file. The return value is 1 when neither
     * timestamp pattern matches.
     */
    public long upload_File(file inFile, String item_id) throws IOException, JSONException {
        long l =1 ;
        send_message(cont.getResources().getString(R.string.uploading) + " " + inFile.name);

        HttpURLConnection httpCon = null;
        BufferedInputStream buf = null;

        File file = new File(inFile.link);
        long size = file.length();

        // Larger files go through an upload session
        if(size <= 185610240) {
            byte[] bytes = new byte[1024];
            buf = new BufferedInputStream(new FileInputStream(file));

            long total = 0;
            int count;

            // Uri.encode escapes spaces and reserved characters so the name forms a single path
            // segment.
            URL urlObj = new URL(API_URL + "/drive/items/" + item_id + "/children/" + Uri.encode(inFile.name) + "/content" + "?access_token=" + map.get("access_token"));
            httpCon = (HttpURLConnection) urlObj.openConnection();
            httpCon.setDoOutput(true);
            httpCon.setRequestMethod("PUT");
            httpCon.setRequestProperty("Content-Length",String.valueOf(size));
            // Chunked streaming sends the body as it is written instead of buffering the whole
            // file in memory.
            httpCon.setChunkedStreamingMode(1024);
            DataOutputStream out = new DataOutputStream(httpCon.getOutputStream());

            while ((count = buf.read(bytes)) != -1) {
                out.write(bytes, 0, count);
                total += count;
                send_message(cont.getResources().getString(R.string.uploading) + " " + inFile.name + " " + String.valueOf((int) (total * 100 / size)) + "%");
            }

            out.close();
            buf.close();

            // Reading the response message completes the request before the body is read.
            httpCon.getResponseMessage();
            StringBuffer sb = new StringBuffer();

            int ch;
            InputStream is = httpCon.getInputStream();

            while ((ch = is.read()) != -1) {
                sb.append((char) ch);
            }

            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            DateFormat dateFormat_second = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            JSONObject dataJsonObj = new JSONObject(sb.toString());

            try {
                l = dateFormat.parse(dataJsonObj.getJSONObject("fileSystemInfo").getString("lastModifiedDateTime")).getTime();
            } catch (ParseException e) {
                try {
                    l = dateFormat_second.parse(dataJsonObj.getJSONObject("fileSystemInfo").getString("lastModifiedDateTime")).getTime();
                } catch (ParseException e1) {
                    e1.printStackTrace();
                }
                e.printStackTrace();
            }
            return l;
        }
        else{
            l = upload_large_file(inFile, item_id);
            return l;
        }
    }

    /**
     * Creates an upload session, PUTs the file to its uploadUrl in 10 MiB fragments with
     * Content-Range headers, and returns the modification time from the final response. Example: a
     * 26214400-byte file is sent as bytes 0-10485759, 10485760-20971519 and 20971520-26214399,
     * each "/26214400". It returns 0 when the last status is not Created.
     */
    public long upload_large_file(file inFile, String item_id) throws IOException, JSONException {
        URL url = new URL(API_URL + "/drive/items/" + item_id + ":/" + Uri.encode(inFile.name) + ":/upload.createSession?access_token=" + map.get("access_token"));
        HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
        httpCon.setDoOutput(true);

        httpCon.setRequestMethod("POST");

        httpCon.setRequestProperty("Content-Type", "application/json");
        httpCon.setRequestProperty("Accept", "application/json");

        // Reading the response message sends the POST with an empty body.
        String out = httpCon.getResponseMessage();
        StringBuffer sb = new StringBuffer();
        int ch;
        InputStream is = httpCon.getInputStream();

        while ((ch = is.read()) != -1) {
            sb.append((char) ch);
        }

        JSONObject dataJsonObj = new JSONObject(sb.toString());
        if (is != null) {
            is.close();
        }
        String upload_url = dataJsonObj.getString("uploadUrl");
        URL url1 = new URL(upload_url);
        File file = new File(inFile.link);
        long size = file.length();
        BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
        int count;
        int total = 0;
        int max_size = 10 * 1024 * 1024;
        byte[] bytes = new byte[max_size];
        // Send the file in fragments to the upload session
        while ((count = buf.read(bytes)) != -1) {
            httpCon = (HttpURLConnection) url1.openConnection();
            httpCon.setDoOutput(true);
            httpCon.setRequestMethod("PUT");
            // Ranges follow the actual count of each read, so a short read still yields a
            // contiguous, correct range.
            httpCon.setRequestProperty("Content-Range", "bytes " + total + "-" + (total + count-1) + "/" + size);
            DataOutputStream out1 = new DataOutputStream(httpCon.getOutputStream());
            byte bytes_to_send[] = new byte[count];
            System.arraycopy(bytes, 0, bytes_to_send, 0, count);
            out1.write(bytes_to_send);
            out1.close();
            out = httpCon.getResponseMessage();
            // Any fragment answered with a status other than Accepted or Created aborts the upload
            // with an IOException, which ends the whole sync run.
            if(!out.equals("Accepted") && !out.equals("Created")){
                throw new IOException();
            }
            total += count;
            // 100f makes the percentage float arithmetic before the int cast.
            send_message(cont.getResources().getString(R.string.uploading) + " " + inFile.name + " " + String.valueOf((int) (total * 100f / size)) + "%");
        }
        buf.close();
        // Only the final fragment's reply carries the finished item, so out holds the status of
        // the last PUT.
        if (out.equals("Created")) {
            StringBuffer sb1 = new StringBuffer();
            is = httpCon.getInputStream();
            while ((ch = is.read()) != -1) {
                sb1.append((char) ch);
            }
            httpCon.disconnect();
            JSONObject dataJsonObj1 = new JSONObject(sb1.toString());
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            DateFormat dateFormat_second = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            long l = 1;
            try {
                l = dateFormat.parse(dataJsonObj1.getJSONObject("fileSystemInfo").getString("lastModifiedDateTime")).getTime();
            } catch (ParseException e) {
                try {
                    l = dateFormat_second.parse(dataJsonObj1.getJSONObject("fileSystemInfo").getString("lastModifiedDateTime")).getTime();
                } catch (ParseException e1) {
                    e1.printStackTrace();
                }
                e.printStackTrace();
            }
            return l;
        }
        else{
            return 0;
        }
    }

    /**
     * Removes a remote item by id; reading the response message executes the DELETE, and its
     * status is not checked. name is used only for the broadcast, and folders are deleted through
     * the same call.
     */
    public void delete_File(String item_id, String name) throws IOException {
        send_message(cont.getResources().getString(R.string.deleting) + " " + name);
        URL url = new URL(API_URL + "/drive/items/" + item_id + "?access_token=" + map.get("access_token"));
        HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
        httpCon.setDoOutput(true);
        httpCon.setRequestMethod("DELETE");
        httpCon.connect();
        httpCon.getResponseMessage();
    }

    /**
     * Logs text from the main thread by posting to its Handler; nothing is shown on screen.
     */
    public void show_info(final String text){
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.v("UI thread", text);
            }
        });
    }

    /**
     * Creates a folder named name under item_id by POSTing a JSON body with an empty folder facet,
     * and returns the new item's id.
     */
    public String create_path(String name, String item_id) throws IOException, JSONException {
        send_message(cont.getResources().getString(R.string.creating) + " " + name);
        URL url = new URL(API_URL + "/drive/items/" + item_id + "/children?access_token=" + map.get("access_token"));
        HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
        httpCon.setDoOutput(true);
        httpCon.setRequestMethod("POST");
        httpCon.setRequestProperty("Content-Type", "application/json");
        httpCon.setRequestProperty("Accept", "application/json");
        OutputStreamWriter out = new  OutputStreamWriter(
                httpCon.getOutputStream());
        out.write(new JSONObject().put("name", name).put("folder", new JSONObject()).toString());
        out.close();
        StringBuffer sb = new StringBuffer();
        int ch;
        InputStream is = httpCon.getInputStream();
        while ((ch = is.read()) != -1) {
            sb.append((char) ch);
        }
        JSONObject dataJsonObj = new JSONObject(sb.toString());
        if (is != null) {
            is.close();
        }
        return dataJsonObj.getString("id");
    }

    /**
     * Deletes path and everything below it depth first, returning the result of deleting path
     * itself. When listFiles gives null it returns true without deleting anything.
     */
    public static boolean deleteDirectory(File path) {
        if( path.exists() ) {
            File[] files = path.listFiles();
            if (files == null) {
                return true;
            }
            for(int i=0; i<files.length; i++) {
                if(files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                }
                else {
                    files[i].delete();
                }
            }
        }
        return( path.delete() );
    }

    /**
     * Exchanges the stored refresh token for new tokens. doInBackground returns the response body,
     * or an empty string if anything fails. onPostExecute then parses it, keeps both tokens, and
     * starts sync_data.
     */
    private class renew_token extends AsyncTask<Void, Void, String> {
        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;
        String resultJson = "";

        @Override
        protected String doInBackground(Void... params) {

            try {
                // The refresh token comes from the "refresh_token" preference, and an empty value
                // is sent when none is stored.
                URL refresh_token = new URL(LOGIN_URL + "/oauth20_token.srf?client_id=" + CLIENT_ID + "&response_type=token&redirect_uri=" + REDIRECT_URI + "&client_secret=" + CLIENT_SECRET + "&grant_type=refresh_token&refresh_token=" + sPref.getString("refresh_token", ""));
                urlConnection = (HttpURLConnection) refresh_token.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();

                InputStream inputStream = urlConnection.getInputStream();
                StringBuffer buffer = new StringBuffer();

                reader = new BufferedReader(new InputStreamReader(inputStream));

                String line = "";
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
            try {
                // An empty or malformed response throws JSONException here, so no sync starts and
                // nothing is saved.
                JSONObject dataJsonObj = new JSONObject(strJson);
                map.put("access_token", dataJsonObj.getString("access_token"));
                map.put("refresh_token", dataJsonObj.getString("refresh_token"));
                Log.i("one_sync", "access_token received");
                Log.i("one_sync", "refresh_token received");
                SharedPreferences.Editor ed = sPref.edit();
                ed.putString("refresh_token", map.get("refresh_token"));
                // The new refresh token is persisted before syncing, so the next run uses it.
                ed.commit();
                new sync_data().execute();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs one full sync in a fixed order: download passes before upload passes, so files fetched
     * in this run are already in to_pass and are not uploaded back. Snapshots are saved only when
     * every pass succeeds.
     */
    private class sync_data extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            folder local, external;
            send_action("STARTED");
            show_info("старт");
            String resultJson = "";
            Gson gson = new Gson();
            send_message(cont.getResources().getString(R.string.started));
            // An empty stored string means no snapshot, and the old tree stays null.
            if(!sPref.getString(local_key, "").equals("")){
                local_old = gson.fromJson(sPref.getString(local_key, ""), folder.class);
            }
            if(!sPref.getString(ext_key, "").equals("")){
                external_old = gson.fromJson(sPref.getString(ext_key, ""), folder.class);
            }
            show_info("загрузили старые деревья");
            try {
                local = make_local_tree(path, 0);
                show_info("локальное дерево");

                external = make_tree(current_id,0);
                show_info("внешнее дерево");

                if(external_old!=null && download){
                    // The local tree is rebuilt afterwards so the next pass sees this pass's
                    // downloads and deletions.
                    compare_ext_to_old_ext(external_old, external, path, local_old);
                    local = make_local_tree(path,0);
                    show_info("сравнили внешнее старое с внешним текущим");
                }

                if(download) {
                    compare_ext_to_local(external, local, path, local_old);
                }
                show_info("сравнили внешнее с локальным");

                if(local_old!=null && upload){
                    // Continues with the returned remote tree, which no longer lists folders
                    // deleted remotely in this pass.
                    external = compare_local_to_old_local(local_old, local, external);
                    show_info("сравнили локальное старое  с локальным текущим");
                }
                if(upload) {
                    compare_local_to_ext(external, local);
                }
                show_info("сравнили локальное  с внешним текущим");

                // Both trees are rebuilt after all changes, so the saved snapshots describe the
                // state this run leaves behind; the next run detects deletions against them.
                external = make_tree(current_id,0);
                local = make_local_tree(path, 0);
                show_info("обновили локальное дерево");
            } catch (ParseException e) {
                // On any parse, I/O or JSON failure the run broadcasts an error and returns
                // without saving snapshots or sending STOPPED.
                e.printStackTrace();
                send_message(cont.getResources().getString(R.string.error));
                return "error";
            } catch (IOException e) {
                e.printStackTrace();
                send_message(cont.getResources().getString(R.string.error));
                return "error";
            } catch (JSONException e) {
                e.printStackTrace();
                send_message(cont.getResources().getString(R.string.error));
                return "error";
            }
            SharedPreferences.Editor ed = sPref.edit();
            String json = gson.toJson(local);
            ed.putString(local_key, json);
            ed.commit();
            json = gson.toJson(external);
            ed.putString(ext_key, json);
            ed.commit();
            show_info("все сохранили");
            send_message(cont.getResources().getString(R.string.complete));
            send_action("STOPPED");
            return resultJson;
        }

        @Override
        protected void onPostExecute(String strJson) {
            super.onPostExecute(strJson);
        }
    }

    /**
     * Broadcasts a progress text as the "ACTION" extra of a CURRENT_ACTION intent;
     * FLAG_INCLUDE_STOPPED_PACKAGES lets it reach receivers in stopped applications.
     */
    public void send_message(String mes){
        Intent intent2 = new Intent();
        intent2.setAction("CURRENT_ACTION");
        intent2.putExtra("ACTION", mes);
        intent2.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        cont.sendBroadcast(intent2);
    }

    /**
     * Broadcasts a bare action string, used for STARTED and STOPPED.
     */
    public void send_action(String mes){
        Intent intent2 = new Intent();
        intent2.setAction(mes);
        intent2.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        cont.sendBroadcast(intent2);
    }
}
