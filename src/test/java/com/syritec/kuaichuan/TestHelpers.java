/*
 * Gives the tests one way to wait for background work, to find and press dialog buttons and to
 * reset ButterKnife's static click switch. waitFor alternates idling the main looper with short
 * sleeps, so results that other threads post back get run. Provider answers content URIs from two
 * sources: rows registered through add, and files the test wrote to the cache folder. Its static
 * ROWS map is never cleared here, so rows added by one test stay visible to later ones in the same
 * process.
 */
package com.syritec.kuaichuan;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import butterknife.internal.DebouncingOnClickListener;

/** What the test classes share: waiting on the main looper, a dialog's button, clicks, the test host's provider. */
public final class TestHelpers {

    private TestHelpers() {
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    public static void waitFor(BooleanSupplier condition) {
        // The 20-second deadline is taken once, before the loop.
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            // Idling first runs whatever background threads have posted, so the condition sees
            // their effects.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked before the deadline, so a condition that becomes true on
            // the last pass still succeeds.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            try {
                // The short sleep lets other threads progress between idles instead of spinning.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The dialog's button with this text, or null. */
    public static Button findButton(Dialog dialog, String text) {
        // Fails the test outright on a missing dialog instead of returning null.
        assertNotNull(dialog);
        return findButton(dialog.getWindow().getDecorView(), text);
    }

    private static Button findButton(View view, String text) {
        // contentEquals compares with the button's CharSequence text, which need not be a String.
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        // Depth-first in child order; the first matching button wins if several carry the same
        // text.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = findButton(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** ButterKnife's click switch is static: a click left unfinished by an earlier test must not swallow the next. */
    public static void enableClicks() {
        try {
            // The field is private and static, so it is set through reflection on the class with a
            // null instance.
            Field enabled = DebouncingOnClickListener.class.getDeclaredField("enabled");
            enabled.setAccessible(true);
            enabled.setBoolean(null, true);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The test host's content provider. Under "media", the phone's media store: rows per content path
     * ("external/images/media", ...), answered in the columns asked for. Under "picked.files", the files
     * of the cache folder, as a file picker's result would give them.
     */
    public static class Provider extends ContentProvider {
        /**
         * Keyed by the URI path without its leading slash; each row maps column names to values.
         */
        public static final Map<String, List<Map<String, Object>>> ROWS = new HashMap<>();

        /**
         * Arguments alternate column name and value: add("external/images/media", "_id", 1,
         * "title", "a") adds one row with two columns.
         */
        public static void add(String path, Object... columnsAndValues) {
            Map<String, Object> row = new HashMap<>();
            for (int i = 0; i < columnsAndValues.length; i += 2) {
                row.put((String) columnsAndValues[i], columnsAndValues[i + 1]);
            }
            // Rows for the same path accumulate in order of adding.
            ROWS.computeIfAbsent(path, p -> new ArrayList<>()).add(row);
        }

        private File file(Uri uri) {
            // Only the last path segment is used, so any prefix before the file name is ignored.
            return new File(getContext().getCacheDir(), uri.getLastPathSegment());
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Picked files always answer one row of name and byte length, whatever projection is
            // asked for.
            if ("picked.files".equals(uri.getAuthority())) {
                MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
                cursor.addRow(new Object[]{file(uri).getName(), file(uri).length()});
                return cursor;
            }
            MatrixCursor cursor = new MatrixCursor(projection);
            // A path with no registered rows yields an empty cursor with the requested columns
            // rather than null.
            for (Map<String, Object> row : ROWS.getOrDefault(uri.getPath().substring(1), new ArrayList<>())) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // Columns a row does not hold come back as null in that position.
                    values[i] = row.get(projection[i]);
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Always opened read-only, whatever mode is requested.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports the generic binary type, so readers rely on the name and size
            // columns.
            return "application/octet-stream";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
