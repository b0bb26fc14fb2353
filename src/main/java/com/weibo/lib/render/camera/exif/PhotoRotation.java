/*
 * Converts the EXIF orientation tag of JPEG bytes into a clockwise rotation of 0, 90, 180 or 270
 * degrees by writing the bytes to external storage and reading the tag back with ExifInterface.
 */
package com.weibo.lib.render.camera.exif;

import android.media.ExifInterface;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PhotoRotation {

    // Writes the JPEG to a temporary file so that its EXIF orientation can be read, then deletes it.
    public static int saveAndReadRotation(byte[] data){
        int rotation = 0;
        FileOutputStream fis = null;
        try {
            // The name is the current time in milliseconds, so two calls in the same millisecond
            // resolve to the same path.
            File file = new File(Environment.getExternalStorageDirectory().getPath() + "/" + System.currentTimeMillis()
                    + ".jpg");
            // If a regular file with that name already exists, nothing is written or read and 0 is
            // returned.
            if (!file.exists() || !file.isFile()) {
                file.createNewFile();
                fis = new FileOutputStream(file);
                fis.write(data);
                ExifInterface exifInterface = new ExifInterface(file.getAbsolutePath());
                int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
                // Any other tag value leaves rotation at 0, including the ORIENTATION_NORMAL
                // default and the flipped or transposed orientations; for example,
                // ORIENTATION_ROTATE_270 gives 270.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotation = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotation = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotation = 270;
                        break;
                }
                file.delete();
            }
        }catch (IOException e){
            e.printStackTrace();
        }finally {
            if (fis!=null){
                try {
                    fis.close();
                }catch (IOException ee){
                    ee.printStackTrace();
                }
            }
        }
        return rotation;
    }
}
