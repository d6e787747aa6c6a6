package com.zalvatec.deltarune;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SaveDocumentProviderTest {
    private static final String AUTHORITY = "com.zalvatec.deltarune.documents";
    private static final String ROOT = "gamemaker_saves";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    private Uri document(String id) {
        return DocumentsContract.buildDocumentUri(AUTHORITY, id);
    }

    private void write(Uri uri, String mode, String text) throws Exception {
        try (OutputStream out = resolver.openOutputStream(uri, mode)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    private String read(Uri uri) throws Exception {
        try (InputStream in = resolver.openInputStream(uri)) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    @Test
    public void rootShowsTheAppsFilesDir() {
        try (Cursor roots = resolver.query(DocumentsContract.buildRootsUri(AUTHORITY), null, (Bundle) null, null)) {
            assertTrue(roots.moveToFirst());
            assertEquals(ROOT, roots.getString(roots.getColumnIndexOrThrow(Root.COLUMN_ROOT_ID)));
            assertEquals(ROOT, roots.getString(roots.getColumnIndexOrThrow(Root.COLUMN_DOCUMENT_ID)));
            assertEquals(app.getString(R.string.app_name), roots.getString(roots.getColumnIndexOrThrow(Root.COLUMN_TITLE)));
            assertEquals(R.drawable.icon, roots.getInt(roots.getColumnIndexOrThrow(Root.COLUMN_ICON)));
        }
    }

    @Test
    public void documentsAreCreatedWrittenListedAndDeleted() throws Exception {
        Uri folder = DocumentsContract.createDocument(resolver, document(ROOT), Document.MIME_TYPE_DIR, "slot1");
        Uri file = DocumentsContract.createDocument(resolver, folder, "application/octet-stream", "file0");
        assertEquals("slot1/file0", DocumentsContract.getDocumentId(file));

        write(file, "w", "save");
        write(file, "wa", "d");
        assertEquals("saved", read(file));
        write(file, "w", "new");
        assertEquals("new", read(file));
        write(file, "rwt", "x");
        assertEquals("x", read(file));
        assertArrayEquals("x".getBytes("UTF-8"),
                java.nio.file.Files.readAllBytes(new File(app.getFilesDir(), "slot1/file0").toPath()));

        Map<String, String> children = new HashMap<>();
        try (Cursor cursor = resolver.query(DocumentsContract.buildChildDocumentsUri(AUTHORITY, ROOT), null, (Bundle) null, null)) {
            while (cursor.moveToNext()) {
                children.put(cursor.getString(cursor.getColumnIndexOrThrow(Document.COLUMN_DOCUMENT_ID)),
                        cursor.getString(cursor.getColumnIndexOrThrow(Document.COLUMN_MIME_TYPE)));
            }
        }
        assertEquals(Document.MIME_TYPE_DIR, children.get("slot1"));

        assertTrue(DocumentsContract.deleteDocument(resolver, file));
        assertFalse(new File(app.getFilesDir(), "slot1/file0").exists());
    }

    @Test
    public void namesAndIdsOutsideTheFilesDirAreRefused() {
        assertThrows(FileNotFoundException.class,
                () -> DocumentsContract.createDocument(resolver, document(ROOT), "text/plain", ""));
        assertThrows(FileNotFoundException.class,
                () -> DocumentsContract.createDocument(resolver, document(ROOT), "text/plain", "../x"));
        assertThrows(FileNotFoundException.class,
                () -> DocumentsContract.createDocument(resolver, document("missing"), "text/plain", "x"));
        assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(document("../x"), "w"));
        assertFalse(new File(app.getFilesDir().getParentFile(), "x").exists());
    }
}
