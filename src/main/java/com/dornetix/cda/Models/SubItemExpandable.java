package com.dornetix.cda.Models;

/**
 * Child row of an ItemExpandable group: a folder or attachment (id, name, isFolder) or a speaker
 * (ppid, full name, position).
 */
public class SubItemExpandable {
    public String _id;
    public String _name;
    public boolean _isFolder;
    public String _position;

    public SubItemExpandable(String id, String name, boolean isFolder) {
        this._id = id;
        this._name = name;
        this._isFolder = isFolder;
    }

    public SubItemExpandable(String id, String name, String position) {
        this._id = id;
        this._name = name;
        this._position = position;
    }
}
