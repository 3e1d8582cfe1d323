package app.bitmap;

import android.util.SparseArray;

import java.util.ArrayList;

/**
 * Small helpers for file names and lists.
 */
public final class FileNames {

    private FileNames() {
    }

    /** The path without the extension of its last segment ("a/b.db" gives "a/b"). */
    public static String removeExtension(String path) {
        int dot = path.lastIndexOf('.');
        // Comparing with the last slash keeps a dot in a directory name: "a.b/c" stays as it is.
        // Without a dot, -1 is never greater, so the path is returned whole.
        return dot > path.lastIndexOf('/') ? path.substring(0, dot) : path;
    }

    /**
     * The same list with room for capacity items, or a new list when it is null. The list's
     * contents are left as they are.
     */
    public static <T> ArrayList<T> reuseList(ArrayList<T> list, int capacity) {
        if (list == null)
            return new ArrayList<T>(capacity);
        // Only the storage grows; the list's size is unchanged.
        list.ensureCapacity(capacity);
        return list;
    }

    /** The values of a sparse array in key order; null for null. */
    public static <T> ArrayList<T> toList(SparseArray<T> array) {
        if (array == null)
            return null;
        int n = array.size();
        ArrayList<T> list = new ArrayList<T>(n);
        for (int i = 0; i < n; i++) {
            list.add(array.valueAt(i));
        }
        return list;
    }
}
