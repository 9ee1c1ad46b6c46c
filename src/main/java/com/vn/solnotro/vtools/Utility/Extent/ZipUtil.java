package com.vn.solnotro.vtools.Utility.Extent;

import com.vn.solnotro.vtools.Utility.GeoUtility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil {
    public ZipUtil() {
    }

    /**
     * Zip Files and geodata to attachments into gpk
     * @param gpkFile: file gpk
     * @param addFiles: files (geodata and attachments) prepair add to gpk
     */

    public void addGeodataToExistingZip(File gpkFile, ArrayList<File> addFiles) throws IOException {
        // Rename the archive to a .tmp sibling so it can still be read while the new archive is
        // written at the original path.
        File tempFile = new File(gpkFile.getAbsolutePath()+".tmp");
        // A stale .tmp left over from an earlier run would make the rename below fail, so it is
        // removed first.
        if (tempFile.exists()) {
            tempFile.delete();
        }
        // If the rename fails, this throws before any stream is opened, so the original archive is
        // left as it was.
        if (!gpkFile.renameTo(tempFile)) {
            throw new RuntimeException("Could not rename the file "+gpkFile.getAbsolutePath()+" to "+tempFile.getAbsolutePath());
        }
        byte[] buf = new byte[1024];
        ZipInputStream zin = new ZipInputStream(new FileInputStream(tempFile));
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(gpkFile));
        try {
        ZipEntry entry = zin.getNextEntry();
        while (entry != null) {
            String name = entry.getName();
            boolean notInFiles = true;
            // Any existing entry whose full name equals the bare name of a file being added, or the
            // path it is written under below, is not copied over.
            for (File update : addFiles) {
                if (update.getName().equals(name) || name.equals((update.getName().equals("geodata.js") ? "/data/" : "/data/photo/") + update.getName())) {
                    notInFiles = false;
                    break;
                }
            }
            if (notInFiles) {
                // Add ZIP entry to output stream.
                out.putNextEntry(new ZipEntry(name));
                // Transfer bytes from the ZIP file to the output file
                int len;
                // read returns -1 at the end of the current entry, so only that entry's bytes are
                // copied.
                while ((len = zin.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
            entry = zin.getNextEntry();
        }
        // Close the streams
        zin.close();

        GeoUtility global;
        global = new GeoUtility();
        //Adding attacments into Zip and Check if the same name, then write one
        ArrayList<File> tmpAddedFiles = new ArrayList<>();

        for (File file : addFiles) {
            // Missing and zero-length files are skipped.
            if (!file.exists() || file.length() <=0)
                continue;
            // A file judged not unique against those already written is skipped, so it appears
            // only once.
            boolean uniqueFile = global.isUniqueFile(file,tmpAddedFiles);
            if (!uniqueFile) // not unique File
                continue;

            tmpAddedFiles.add(file);
            // Add ZIP entry to output stream.
            InputStream inputStream = new FileInputStream(file);
            try {
            String FileName = file.getName();
            // geodata.js goes under /data/ and every other file goes under /data/photo/.
            if (FileName.equals("geodata.js")) {
                out.putNextEntry(new ZipEntry("/data/" + FileName));
            } else {
                out.putNextEntry(new ZipEntry("/data/photo/" + FileName));
            }

            // Transfer bytes from the file to the ZIP entry
            int len;
            while ((len = inputStream.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            // Close the stream and Complete the ZIP entry
            out.closeEntry();
            } finally {
            inputStream.close();
            }
        }
        // Complete the GPK file
        out.close();
        // The temp copy is deleted only after the new archive has been closed.
        tempFile.delete();
        } finally {
            try {
                zin.close();
            } finally {
                out.close();
            }
        }

    }

    /**
     * Each existing, non-empty, unique path becomes a top-level entry named after its file name
     * only. The zip stream is closed even if a read fails.
     */
    public void zipListFile(ArrayList<String> sourceFilePath, String destinationFilePath) throws IOException {
        try (ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(destinationFilePath)))) {
            byte[] data = new byte[6144];

            //Adding attacments into Zip and Check if the same name, then write one
            GeoUtility global;
            global = new GeoUtility();
            ArrayList<File> tmpAddedFiles = new ArrayList<>();

            for(String sL:sourceFilePath) {
                File file = new File(sL);
                if (!file.exists() || file.length() <=0)
                    continue;
                boolean uniqueFile = global.isUniqueFile(file,tmpAddedFiles);
                if (!uniqueFile) // not unique File
                    continue;

                tmpAddedFiles.add(file);

                FileInputStream fis = new FileInputStream(file);
                try (BufferedInputStream origin = new BufferedInputStream(fis, 6144)) {
                    ZipEntry zipEntry = new ZipEntry(file.getName());
                    zipOut.putNextEntry(zipEntry);
                    int count;
                    // The buffer size and the read length are both 6144, so a read never overruns
                    // data.
                    while ((count = origin.read(data, 0, 6144)) != -1) {
                        zipOut.write(data, 0, count);
                    }
                }
            }

        }

    }

}
