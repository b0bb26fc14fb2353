/*
 * Process-wide registry of cache directories that can be emptied at launch or on demand and
 * measured. Entries are deduplicated by path. The includedInSize flag selects the same directories
 * for size reporting and for manual clearing, so the reported size covers exactly what clearCaches
 * empties, while clearOnLaunch independently marks what clearLaunchCaches empties.
 */
package com.weibo.cd.base.util;

import java.util.ArrayList;
import java.util.List;

public class CacheCleaner {

    public void addEntry(CacheEntry entry) {
        // Equality is by path alone, so a second entry for a registered path is dropped even if
        // its flags differ.
        if (!entries.contains(entry)) {
            entries.add(entry);
        }
    }

    public void clearLaunchCaches() {
        for (CacheEntry entry : entries) {
            if (entry.clearOnLaunch) {
                FileUtils.clearDirectory(entry.path);
            }
        }
    }

    public void clearCaches() {
        for (CacheEntry entry : entries) {
            if (entry.includedInSize) {
                FileUtils.clearDirectory(entry.path);
            }
        }
    }

    public long getCacheSize() {
        // Sums the sizes of the flagged paths; with no entries the result is zero.
        long size = 0l;
        for (CacheEntry entry : entries) {
            if (entry.includedInSize) {
                size += FileUtils.getPathSize(entry.path);
            }
        }
        return size;
    }

    public static class CacheEntry {

        String path;
        boolean clearOnLaunch;
        boolean includedInSize;

        public CacheEntry(String path, boolean clearOnLaunch, boolean includedInSize) {
            this.path = path;
            this.clearOnLaunch = clearOnLaunch;
            this.includedInSize = includedInSize;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof CacheEntry)) {
                return false;
            }
            CacheEntry other = (CacheEntry) o;
            // Entries need a non-null path, since equals and hashCode both dereference it.
            return this.path.equals(other.path);
        }

        @Override
        public int hashCode() {
            return this.path.hashCode();
        }
    }

    private static CacheCleaner instance = new CacheCleaner();

    private List<CacheEntry> entries = new ArrayList<>();

    public static CacheCleaner getInstance() {
        return instance;
    }

    private CacheCleaner() {
    }
}
