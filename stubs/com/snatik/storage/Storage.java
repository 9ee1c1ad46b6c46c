// Stand-in for android-storage (com.snatik.storage), not the original library: file and folder
// calls on java.io.File.
package com.snatik.storage;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class Storage {

    /**
     * This stub does not keep the context, and it offers no internal-storage calls; the library
     * keeps the context for its calls on the app's internal folders.
     */
    public Storage(Context context) {
    }

    public String getExternalStorageDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public boolean createDirectory(String path) {
        return new File(path).mkdirs();
    }

    public boolean deleteDirectory(String path) {
        return delete(new File(path));
    }

    private boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) delete(child);
        }
        return file.delete();
    }

    public boolean isDirectoryExists(String path) {
        return new File(path).isDirectory();
    }

    public boolean isFileExist(String path) {
        return new File(path).isFile();
    }

    public boolean createFile(String path, String content) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public String readTextFile(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public boolean deleteFile(String path) {
        return new File(path).delete();
    }

    public boolean rename(String fromPath, String toPath) {
        return new File(fromPath).renameTo(new File(toPath));
    }

    public List<File> getFiles(String dir) {
        return getFiles(dir, null);
    }

    public List<File> getFiles(String dir, String matchRegex) {
        File[] files = new File(dir).listFiles();
        if (files == null) return null;
        List<File> list = new ArrayList<>();
        for (File file : files) {
            if (matchRegex == null || file.getName().matches(matchRegex)) list.add(file);
        }
        return list;
    }
}
