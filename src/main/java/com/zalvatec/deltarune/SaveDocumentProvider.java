/*
 * Exposes the app's internal files directory to the system document picker as one storage root, so
 * other apps can browse, open, create and delete files in it. Document IDs are paths relative to
 * that directory, and the directory itself gets the fixed root ID. getDocIdForFile and
 * getFileForDocId convert between IDs and files, and both reject canonical paths outside the
 * directory. Each query, open, create and delete first resolves its ID through getFileForDocId,
 * and includeFile builds the cursor rows.
 */
package com.zalvatec.deltarune;

import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class SaveDocumentProvider extends android.provider.DocumentsProvider {

    /**
     * Reserved document ID for the files directory itself. It is also reported as the root's
     * COLUMN_ROOT_ID, and getFileForDocId maps it straight back to the directory.
     */
    private static final String DEFAULT_ROOT_ID = "gamemaker_saves";

    /**
     * Root columns used when queryRoots is called with a null projection.
     */
    private static final String[] DEFAULT_ROOT_PROJECTION = new String[]{
            android.provider.DocumentsContract.Root.COLUMN_ROOT_ID,
            android.provider.DocumentsContract.Root.COLUMN_MIME_TYPES,
            android.provider.DocumentsContract.Root.COLUMN_FLAGS,
            android.provider.DocumentsContract.Root.COLUMN_ICON,
            android.provider.DocumentsContract.Root.COLUMN_TITLE,
            android.provider.DocumentsContract.Root.COLUMN_SUMMARY,
            android.provider.DocumentsContract.Root.COLUMN_DOCUMENT_ID,
            android.provider.DocumentsContract.Root.COLUMN_AVAILABLE_BYTES
    };

    /**
     * Document columns used when a query passes a null projection.
     */
    private static final String[] DEFAULT_DOCUMENT_PROJECTION = new String[]{
            android.provider.DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            android.provider.DocumentsContract.Document.COLUMN_MIME_TYPE,
            android.provider.DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            android.provider.DocumentsContract.Document.COLUMN_LAST_MODIFIED,
            android.provider.DocumentsContract.Document.COLUMN_FLAGS,
            android.provider.DocumentsContract.Document.COLUMN_SIZE
    };

    /**
     * Base directory that every document ID is relative to. mkdirs is attempted when it is
     * missing, but its result is not checked.
     */
    private File getSavesDir() {
        File dir = requireContext().getFilesDir();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    @Override
    public boolean onCreate() {
        // Nothing is prepared here; each method looks up the context and directory when it runs.
        return true;
    }

    @Override
    public android.database.Cursor queryRoots(String[] projection) throws FileNotFoundException {
        // MatrixCursor drops values added for columns outside the chosen projection, so the row
        // below can always add every root column.
        final android.database.MatrixCursor result = new android.database.MatrixCursor(
                projection != null ? projection : DEFAULT_ROOT_PROJECTION);

        final android.database.MatrixCursor.RowBuilder row = result.newRow();
        row.add(android.provider.DocumentsContract.Root.COLUMN_ROOT_ID, DEFAULT_ROOT_ID);
        row.add(android.provider.DocumentsContract.Root.COLUMN_TITLE,
                requireContext().getPackageManager().getApplicationLabel(requireContext().getApplicationInfo()).toString());
        row.add(android.provider.DocumentsContract.Root.COLUMN_SUMMARY,
                requireContext().getPackageName());
        // The root advertises creation only; per-document write and delete flags come from
        // includeFile.
        row.add(android.provider.DocumentsContract.Root.COLUMN_FLAGS,
                android.provider.DocumentsContract.Root.FLAG_SUPPORTS_CREATE);
        row.add(android.provider.DocumentsContract.Root.COLUMN_ICON,
                requireContext().getApplicationInfo().icon);
        // The files directory equals the canonical base, so this resolves to DEFAULT_ROOT_ID.
        row.add(android.provider.DocumentsContract.Root.COLUMN_DOCUMENT_ID,
                getDocIdForFile(getSavesDir()));
        row.add(android.provider.DocumentsContract.Root.COLUMN_MIME_TYPES, "*/*");

        return result;
    }

    /**
     * Both paths are made canonical, which resolves symlinks and ".." segments, and then the base
     * plus one separator is stripped. For example, base /data/x/files and file
     * /data/x/files/slot1/a.sav give "slot1/a.sav".
     */
    private String getDocIdForFile(File file) throws FileNotFoundException {
        String path;
        String basePath;
        try {
            path = file.getCanonicalPath();
            basePath = getSavesDir().getCanonicalPath();
        } catch (IOException e) {
            throw new FileNotFoundException("Failed to resolve path: " + e.getMessage());
        }
        if (basePath.equals(path)) {
            return DEFAULT_ROOT_ID;
        }
        // The appended separator stops a sibling such as /data/x/files2 from matching the base
        // /data/x/files.
        if (path.startsWith(basePath + File.separator)) {
            return path.substring(basePath.length() + 1);
        }
        throw new FileNotFoundException("Path is outside saves dir: " + path);
    }

    /**
     * Inverse of getDocIdForFile: it resolves the ID against the files directory and accepts the
     * result only if its canonical path lies strictly below that directory. An ID such as
     * "../shared_prefs/p.xml" therefore throws.
     */
    private File getFileForDocId(String docId) throws FileNotFoundException {
        File savesDir = getSavesDir();
        // The root needs this shortcut because its canonical path equals the base and would fail
        // the strictly-below check.
        if (DEFAULT_ROOT_ID.equals(docId)) {
            return savesDir;
        }

        File file = new File(savesDir, docId);
        try {
            String canonicalSavesPath = savesDir.getCanonicalPath();
            String canonicalFilePath = file.getCanonicalPath();
            if (!canonicalFilePath.startsWith(canonicalSavesPath + File.separator)) {
                throw new FileNotFoundException("Path traversal detected: " + docId);
            }
        } catch (IOException e) {
            throw new FileNotFoundException("Failed to resolve path: " + e.getMessage());
        }

        return file;
    }

    @Override
    public android.database.Cursor queryDocument(String documentId, String[] projection)
            throws FileNotFoundException {
        final android.database.MatrixCursor result = new android.database.MatrixCursor(
                projection != null ? projection : DEFAULT_DOCUMENT_PROJECTION);

        // The caller's ID is passed along, so includeFile does not derive it again.
        final File file = getFileForDocId(documentId);
        includeFile(result, documentId, file);

        return result;
    }

    @Override
    public android.database.Cursor queryChildDocuments(String parentDocumentId, String[] projection,
            String sortOrder) throws FileNotFoundException {
        final android.database.MatrixCursor result = new android.database.MatrixCursor(
                projection != null ? projection : DEFAULT_DOCUMENT_PROJECTION);

        final File parent = getFileForDocId(parentDocumentId);
        // listFiles returns null when the parent is not a directory or cannot be read; the cursor
        // is then returned empty.
        final File[] children = parent.listFiles();
        if (children != null) {
            for (File child : children) {
                // A null ID makes includeFile derive each child's ID from its path.
                includeFile(result, null, child);
            }
        }

        return result;
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode,
            android.os.CancellationSignal signal) throws FileNotFoundException {
        final File file = getFileForDocId(documentId);
        final int accessMode;
        // "w" and "wt" truncate, "wa" appends, and "rw" creates the file if needed but keeps its
        // content. Every branch except "r" adds MODE_CREATE.
        if ("r".equals(mode)) {
            accessMode = ParcelFileDescriptor.MODE_READ_ONLY;
        } else if ("w".equals(mode) || "wt".equals(mode)) {
            accessMode = ParcelFileDescriptor.MODE_WRITE_ONLY
                    | ParcelFileDescriptor.MODE_CREATE
                    | ParcelFileDescriptor.MODE_TRUNCATE;
        } else if ("wa".equals(mode)) {
            accessMode = ParcelFileDescriptor.MODE_WRITE_ONLY
                    | ParcelFileDescriptor.MODE_CREATE
                    | ParcelFileDescriptor.MODE_APPEND;
        } else if ("rw".equals(mode)) {
            accessMode = ParcelFileDescriptor.MODE_READ_WRITE
                    | ParcelFileDescriptor.MODE_CREATE;
        } else {
            // Other mode strings, such as "rwt", are parsed by the platform, which rejects unknown
            // ones.
            accessMode = ParcelFileDescriptor.parseMode(mode);
        }

        return ParcelFileDescriptor.open(file, accessMode);
    }

    /**
     * Adds one cursor row for the file, deriving the ID from the path when docId is null.
     * Directories accept new children; regular files are marked writable and deletable and are
     * typed application/octet-stream whatever their extension.
     */
    private void includeFile(android.database.MatrixCursor result, String docId, File file)
            throws FileNotFoundException {
        if (docId == null) {
            docId = getDocIdForFile(file);
        }

        int flags;
        if (file.isDirectory()) {
            flags = android.provider.DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE;
        } else {
            flags = android.provider.DocumentsContract.Document.FLAG_SUPPORTS_WRITE
                    | android.provider.DocumentsContract.Document.FLAG_SUPPORTS_DELETE;
        }

        String mimeType;
        if (file.isDirectory()) {
            mimeType = android.provider.DocumentsContract.Document.MIME_TYPE_DIR;
        } else {
            mimeType = "application/octet-stream";
        }

        final String displayName = file.getName();

        final android.database.MatrixCursor.RowBuilder row = result.newRow();
        row.add(android.provider.DocumentsContract.Document.COLUMN_DOCUMENT_ID, docId);
        row.add(android.provider.DocumentsContract.Document.COLUMN_DISPLAY_NAME, displayName);
        row.add(android.provider.DocumentsContract.Document.COLUMN_SIZE, file.length());
        row.add(android.provider.DocumentsContract.Document.COLUMN_MIME_TYPE, mimeType);
        row.add(android.provider.DocumentsContract.Document.COLUMN_LAST_MODIFIED, file.lastModified());
        row.add(android.provider.DocumentsContract.Document.COLUMN_FLAGS, flags);
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName)
            throws FileNotFoundException {
        // The parent is checked through getFileForDocId before the name is validated.
        final File parent = getFileForDocId(parentDocumentId);

        if (displayName == null || displayName.isEmpty()) {
            throw new FileNotFoundException("Invalid display name");
        }

        File savesDir = getSavesDir();
        File newFile = new File(parent, displayName);
        try {
            String newDocCanonicalPath = newFile.getCanonicalPath();
            String canonicalBase = savesDir.getCanonicalPath();
            String canonicalParent = parent.getCanonicalPath();

            // A target strictly below the parent is required, which refuses names such as ".." or
            // "a/../../b".
            if (!newDocCanonicalPath.startsWith(canonicalParent + File.separator)) {
                throw new FileNotFoundException("Path traversal detected: " + displayName);
            }
            // A second check is made against the files directory itself.
            if (!newDocCanonicalPath.startsWith(canonicalBase + File.separator)
                    && !newDocCanonicalPath.equals(canonicalParent)) {
                throw new FileNotFoundException("Path is outside saves dir: " + newDocCanonicalPath);
            }
        } catch (IOException e) {
            throw new FileNotFoundException("Failed to resolve path: " + e.getMessage());
        }

        try {
            if (android.provider.DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType)) {
                // mkdir returns false when the entry already exists, so a duplicate directory name
                // throws.
                if (!newFile.mkdir()) {
                    throw new FileNotFoundException("Failed to create directory");
                }
            } else {
                // The boolean result is ignored, so an existing file with the same name is not an
                // error; its ID is returned.
                newFile.createNewFile();
            }
            return getDocIdForFile(newFile);
        } catch (Exception e) {
            throw new FileNotFoundException("Failed to create document: " + e.getMessage());
        }
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        final File file = getFileForDocId(documentId);
        // File.delete fails on non-empty directories and on missing files, and either case throws
        // here.
        if (!file.delete()) {
            throw new FileNotFoundException("Failed to delete document");
        }
    }

}
