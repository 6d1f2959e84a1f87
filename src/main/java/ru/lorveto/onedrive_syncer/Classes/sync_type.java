/*
 * Lists the four sync directions: download only, upload only, two-way, and two-way with deletion.
 */
package ru.lorveto.onedrive_syncer.Classes;

public enum sync_type {
    DOWNLOAD, UPLOAD, BOTH, BOTH_DELETE;
}
