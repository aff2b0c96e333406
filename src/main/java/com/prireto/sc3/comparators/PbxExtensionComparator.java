package com.prireto.sc3.comparators;

import com.prireto.sc3.storage.dao.DbPbxExtension;

import java.util.Comparator;

/**
 * Orders PBX extensions by name, ignoring case, then by number.
 */
public class PbxExtensionComparator implements Comparator<DbPbxExtension> {
    @Override
    public int compare(DbPbxExtension first, DbPbxExtension second) {
        int byName = first.name.compareToIgnoreCase(second.name);
        return byName != 0 ? byName : first.extension.compareTo(second.extension);
    }
}
