/*
 * Finds configuration files to apply in an update directory. The directory's entries are sorted,
 * the last one in that order is taken, and the files inside it are returned. needUpdate reports
 * whether any such files exist, and returns false when the directory is missing or is not a
 * directory.
 */
package com.ixrenor.android.sdk.reader.miura.config;

import com.ixrenor.android.sdk.util.LoggerUtil;

import java.io.File;
import java.util.Arrays;

import org.slf4j.Logger;

public class MiuraConfigUpdater {
    
    private static final Logger LOG = LoggerUtil.create(MiuraConfigUpdater.class);
    
    public static final File[] EMPTY_FILES = new File[0];
    private final File updateDir;
    
    public MiuraConfigUpdater(File aDir) {
        updateDir = aDir;
    }
    
    public boolean needUpdate() {
        LOG.debug("Checking update dir {} for files", updateDir.getAbsolutePath());
        if(!updateDir.exists()) {
            LOG.debug("{} does not exist", updateDir.getAbsolutePath());
            return false;
        }
        if(!updateDir.isDirectory()) {
            LOG.debug("{} is not directory", updateDir.getAbsolutePath());
            return false;
        }
        
        File[] files = findFilesToUpdate();
        
        return files.length != 0;
        
    }

    public File[] findFilesToUpdate() {
        File[] dirs = updateDir.listFiles();
        
        if(dirs == null || dirs.length == 0) {
            return EMPTY_FILES;
        }
        
        // File ordering compares pathnames as strings, so 'v10' sorts before 'v9' and 'v9' would
        // be picked.
        Arrays.sort(dirs);
        
        // If the last entry is a plain file, listFiles returns null and the result is the empty
        // array.
        File dir = dirs[dirs.length-1];
        
        File[] files = dir.listFiles();
        if(files == null || files.length == 0) {
            LOG.warn("{} has no files", dir.getAbsolutePath());
            return EMPTY_FILES;
        }
        return files;
    }

    public boolean needServerRequest() {
        // Returns true with no condition.
        return true;
    }
}
