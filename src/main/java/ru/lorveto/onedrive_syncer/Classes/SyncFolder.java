/*
 * Holds one configured sync pairing as saved in JSON: remote id, local path, direction, display
 * names and two keys passed to sync.
 */
package ru.lorveto.onedrive_syncer.Classes;

public class SyncFolder {
    public String id;
    public String path;
    public sync_type synctype;
    public String name_onedrive;
    public String name_local;
    public String local_key;
    public String ext_key;
    public SyncFolder(String path, String id, sync_type synctype){
        this.path = path;
        this.id = id;
        this.synctype = synctype;
    }
}
