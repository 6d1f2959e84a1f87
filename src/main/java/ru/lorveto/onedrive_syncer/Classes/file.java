/*
 * Describes one listed entry by id, name, depth level, link and timestamp dt; the constructor
 * leaves hash null.
 */
package ru.lorveto.onedrive_syncer.Classes;

public class file {
    public String id, name, hash;
    public int level;
    public String link;
    public long dt;
    public file(String id, String name, int level, String link, long dt){
        this.id = id;
        this.name = name;
        this.level = level;
        this.link = link;
        this.dt = dt;
    }
}
