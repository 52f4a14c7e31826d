/*
 * Checks the external storage state. Reading needs it mounted, read-only included, while writing
 * needs it mounted read-write.
 */
package com.SolsaZa.Ilissa;

import android.os.Environment;

/** State of the external storage. */
final class StorageUtils {
    private StorageUtils() {
    }

    static boolean isReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    static boolean isWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
