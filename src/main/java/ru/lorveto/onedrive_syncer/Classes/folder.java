/*
 * Represents one directory level with its child files and subfolders, plus two name-based list
 * comparisons.
 */
package ru.lorveto.onedrive_syncer.Classes;

import java.util.ArrayList;

public class folder {
    public String id, name;
    public int level;
    public boolean backbutton = false;
    public ArrayList<file> files = new ArrayList<>();
    public ArrayList<folder> folders = new ArrayList<>();
    public folder(String id, String name, int level){
        this.id = id;
        this.name = name;
        this.level = level;
    }
    /**
     * Returns the entries of ext that have no entry with the same name in local, e.g. ext {a,b}
     * and local {b} give {a}. Names must match exactly, and repeated names in ext are each kept.
     */
    public ArrayList<file> compare(ArrayList<file> ext, ArrayList<file> local){
        ArrayList<file> out = new ArrayList<>();
        for(file inFile : ext) {
            boolean found = false;
            for(file inFile_local : local){
                if(inFile_local.name.equals(inFile.name)){
                    found = true;
                }
            }
            if(!found){
                out.add(inFile);
            }
        }
        return out;
    }
    /**
     * Returns the entries of ext whose dt is later than that of a same-named entry in ext_old;
     * names found only in ext are left out.
     */
    public ArrayList<file> compare_date(ArrayList<file> ext_old, ArrayList<file> ext){
        ArrayList<file> out = new ArrayList<>();
        for(file inFile_old : ext_old){
            for(file inFile_new : ext) {
                if (inFile_old.name.equals(inFile_new.name)) {
                    if(inFile_new.dt > inFile_old.dt)
                        out.add(inFile_new);
                }
            }
        }
        return out;
    }
}
