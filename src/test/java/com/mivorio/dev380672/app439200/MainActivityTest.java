/*
 * Tests the document list. Tapping a row copies that PDF asset into the files directory and starts
 * a VIEW intent for its content URI, granting read access. When no viewer resolves, tapping
 * instead opens an Adobe Reader dialog whose button starts a store link chosen by manufacturer,
 * with a web page as the fallback. Robolectric's activity checking is switched on and off to stand
 * for installed or absent apps.
 */
package com.mivorio.dev380672.app439200;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Content URIs have the form AUTHORITY + "documents/" + name + ".pdf".
     */
    private static final String AUTHORITY = "content://com.mivorio.dev380672.app439200/";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private RecyclerView list;
    private ShadowApplication application;

    @Before
    public void setUp() {
        // FileProvider caches its paths statically, and each test gets a new files dir.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // setup() takes the activity through create, start and resume, so the list exists with its
        // adapter set.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        list = (RecyclerView) activity.findViewById(R.id.documents);
        application = shadowOf(activity.getApplication());
        // With checking on, Robolectric's startActivity fails unless an installed activity
        // matches, so installActivity decides which viewers exist.
        application.checkActivities(true);
    }

    /**
     * Scrolls to the row, runs posted work, then measures and lays out a 480x800 list so the view
     * holder exists. It clicks the row, runs the resulting work and returns the row text, which is
     * the document name.
     */
    private String tap(int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        TextView row = (TextView) list.findViewHolderForAdapterPosition(position).itemView;
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return row.getText().toString();
    }

    private void installActivity(String packageName, IntentFilter filter) {
        // A made-up viewer component, registered with the given intent filter.
        ComponentName viewer = new ComponentName(packageName, packageName + ".ViewActivity");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void tappingEachRowCopiesItsPdfAndOpensItInAViewer() throws Exception {
        IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
        pdf.addCategory(Intent.CATEGORY_DEFAULT);
        pdf.addDataType("application/pdf");
        installActivity("org.example.viewer", pdf);

        int count = list.getAdapter().getItemCount();
        // The list holds 112 documents.
        assertEquals(112, count);
        for (int position = 0; position < count; position++) {
            String document = tap(position);
            Intent started = application.getNextStartedActivity();
            assertNotNull(document, started);
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals("application/pdf", started.getType());
            assertEquals(AUTHORITY + "documents/" + document + ".pdf", started.getData().toString());
            assertTrue(document, (started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            File copy = new File(activity.getFilesDir(), document + ".pdf");
            try (InputStream asset = activity.getAssets().open(document + ".pdf")) {
                // Reads exactly as many bytes as the copy holds, then expects end of stream, so
                // both the size and the contents must match the asset.
                byte[] expected = new byte[(int) copy.length()];
                assertEquals(document, expected.length, asset.read(expected));
                assertEquals(document, -1, asset.read());
                assertArrayEquals(document, expected, Files.readAllBytes(copy.toPath()));
            }
        }
    }

    @Test
    public void whenTheQueryFindsNoViewerTheAdobeReaderStillGetsReadAccess() {
        application.checkActivities(false); // started as if installed but hidden from the query
        int count = list.getAdapter().getItemCount();
        for (int position = 0; position < count; position++) {
            String document = tap(position);
            Intent started = application.getNextStartedActivity();
            // The intent is addressed to the Adobe Reader package even though no viewer was found.
            assertEquals(document, "com.adobe.reader", started.getPackage());
            assertTrue(document, (started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        }
    }

    private void assertStoreDialogOpens(String expectedLink) {
        int count = list.getAdapter().getItemCount();
        for (int position = 0; position < count; position++) {
            ShadowLog.clear();
            String document = tap(position);
            // With checking on and no viewer installed, no activity starts and a dialog is shown
            // instead.
            assertNull(document, application.getNextStartedActivity());
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(document, dialog.isShowing());
            // The title view lives in the appcompat dialog layout, so it is found by appcompat's
            // id.
            TextView title = (TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
            assertEquals(document, "Adobe Reader", title.getText().toString());

            // Checking is switched off only around the click, so the store intent starts without a
            // matching app; it is switched back on afterwards.
            application.checkActivities(false);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            application.checkActivities(true);
            assertEquals(document, expectedLink, application.getNextStartedActivity().getData().toString());
            // The first EventTracker log entry names this document's content URI.
            assertTrue(document, ShadowLog.getLogsForTag("EventTracker").get(0).msg
                    .contains(AUTHORITY + "documents/" + document + ".pdf"));
            // Dismissed so that the next row's getLatestDialog returns the new dialog.
            dialog.dismiss();
        }
    }

    @Test
    public void withNoViewerTheAdobeReaderDialogOpensThePlayStore() {
        assertStoreDialogOpens("market://details?id=com.adobe.reader");
    }

    @Test
    public void onAnAmazonOrSamsungDeviceTheDialogOpensThatStore() {
        // Build.MANUFACTURER is set by reflection: "Amazon" selects the amzn link and "samsung"
        // the samsungapps link.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
        assertStoreDialogOpens("amzn://apps/android?p=com.adobe.reader");
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "samsung");
        assertStoreDialogOpens("samsungapps://ProductDetail/com.adobe.reader");
    }

    @Test
    public void withNoStoreAppTheStoreLinkFallsBackToTheWebPage() {
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        // Only an https browser is installed, and checking is on, so the store button ends up
        // opening the Play web page.
        web.addDataScheme("https");
        installActivity("org.example.browser", web);

        tap(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("https://play.google.com/store/apps/details?id=com.adobe.reader",
                application.getNextStartedActivity().getData().toString());
    }

    @Test
    public void destroyingTheActivityDetachesTheListAndDropsItsAdapter() {
        assertNotNull(list.getAdapter());
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertTrue(list.getChildCount() > 0);
        // After pause, stop and destroy, the list has no adapter and the recycled pool for view
        // type 0 is empty.
        controller.pause().stop().destroy();
        assertNull(list.getAdapter());
        assertEquals(0, list.getRecycledViewPool().getRecycledViewCount(0));
    }
}
