/*
 * Copies a bundled PDF asset into internal storage and shows it through an external viewer, using
 * a FileProvider URI for access. runIntent drives the steps in order: it reads the asset name from
 * a resource, ensures a private folder exists, copies the asset, and builds the content URI. It
 * then calls isPDFReaderInstalled to pick a route. openUsingGenericViewer launches any matching
 * viewer and drops to openUsingAdobe if that fails. openUsingAdobe targets one package and shows a
 * store prompt when it is missing. No fields are kept, so the asset is copied anew on every call.
 */
package com.mivorio.dev380672.app439200;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class Pdf37864 {

    /**
     * A null stream is ignored because opening may fail before assignment. Close errors are only
     * printed, so the second stream still gets closed.
     */
    private void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }

        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private boolean createActivityFolder(Context context) {
        // Builds "<filesDir>/Pdf37864" inside the app's private storage.
        File directory = new File(context.getFilesDir() + File.separator + "Pdf37864");
        // mkdirs() is attempted only when the folder does not exist yet. Both "already present"
        // and "just created" count as success.
        if (directory.exists() || directory.mkdirs()) {
            return true;
        }
        return false;
    }

    /**
     * Succeeds only if the asset was read to its end and fully written out.
     */
    private boolean createProviderFile(Context context, String fileName, File file) {
        if (file.exists()) {
            file.delete();
        }

        boolean isSuccess = false;

        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            // The asset path and the output file share one name. A missing asset raises an
            // IOException, which makes the method return false.
            inputStream = context.getAssets().open(fileName);
            outputStream = new FileOutputStream(file);

            // Works in 1024-byte chunks. A 3000-byte asset takes reads of 1024, 1024 and 952 bytes
            // before read returns -1.
            byte[] buffer = new byte[1024];
            int size;
            while ((size = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, size);
            }
            // Set only after the loop finishes without an exception.
            isSuccess = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on success and failure alike, closing the input before the output.
            close(inputStream);
            close(outputStream);
        }

        return isSuccess;
    }

    /**
     * Used both for the installed-viewer query and for the package-specific launch. Callers add
     * any grant flag themselves.
     */
    private Intent getBasePDFIntent(Uri uri) {
        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
        pdfIntent.setDataAndType(uri, "application/pdf");
        pdfIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return pdfIntent;
    }

    private Intent getDataAndTypePDFIntent(Uri uri) {
        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
        pdfIntent.setDataAndType(uri, "application/pdf");
        // setFlags overwrites the flag set, so the read grant is the only flag on this intent.
        pdfIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        pdfIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return pdfIntent;
    }

    boolean isPDFReaderInstalled(Context context, Uri uri) {
        boolean isPDFReaderInstalled = false;
        if (context != null) {
            Intent basePDFIntent = getBasePDFIntent(uri);
            PackageManager packageManager = context.getPackageManager();
            // MATCH_DEFAULT_ONLY limits results to activities declaring CATEGORY_DEFAULT, which
            // implicit startActivity calls require.
            List<ResolveInfo> genericResolvedList = packageManager.queryIntentActivities(basePDFIntent, PackageManager.MATCH_DEFAULT_ONLY);
            if (genericResolvedList != null && !genericResolvedList.isEmpty()) {
                isPDFReaderInstalled = true;
            }
        }
        return isPDFReaderInstalled;
    }

    void openUsingAdobe(final Context context, final Uri uri) {
        if (context == null && uri == null) {
            return;
        }

        Intent pdfIntent = getBasePDFIntent(uri);
        // With one target package, a missing app surfaces as ActivityNotFoundException instead of
        // a chooser.
        pdfIntent.setPackage("com.adobe.reader");
        // Grants the target app read access to the FileProvider content URI.
        pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(pdfIntent);
        } catch (ActivityNotFoundException e) {
            try {
                // Building the dialog requires a context able to show windows, typically an
                // Activity.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Adobe Reader")
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The store is picked in a fixed order, with the final branch as
                                // the default. Every call supplies an app-scheme link plus a web
                                // link.
                                if (StoreHelper.isAmazonStore()) {
                                    StoreHelper.openStoreLink(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                                } else if (StoreHelper.isSamsungStore()) {
                                    String samsungId = StoreHelper.getSamsungStoreUri("com.adobe.reader");
                                    StoreHelper.openStoreLink(context, samsungId, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                                } else {
                                    StoreHelper.openStoreLink(context, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            } catch (ActivityNotFoundException innerException) {
                Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }
        }
        // Executes after both the direct launch and the dialog branch.
        EventTracker.trackEvent("PDF", uri.toString(), null);
    }

    void openUsingGenericViewer(Context context, Uri uri) {
        if (context == null && uri == null) {
            return;
        }

        // The read grant is needed for any external viewer to open the content URI.
        Intent pdfIntent = getDataAndTypePDFIntent(uri);
        try {
            context.startActivity(pdfIntent);
        } catch (ActivityNotFoundException e) {
            // A launch failure here still gets the single-package attempt and its store prompt.
            openUsingAdobe(context, uri);
        }
    }

    public void runIntent(final Context context) {
        // An empty resource value leaves the method doing nothing at all.
        String fileName = context.getApplicationContext().getResources().getString(R.string.Pdf37864_pdf);
        if (!fileName.isEmpty()) {

            if (createActivityFolder(context)) {
                // The PDF copy sits at the top of the files directory, named after the asset.
                File file = new File(context.getFilesDir(), fileName);
                if (createProviderFile(context, fileName, file)) {
                    String PROVIDER_AUTHORITY = "com.mivorio.dev380672.app439200";
                    // The authority must match a FileProvider in the manifest whose paths cover
                    // this file. Otherwise getUriForFile throws IllegalArgumentException.
                    Uri uri = FileProvider.getUriForFile(context, PROVIDER_AUTHORITY, file);
                    if (isPDFReaderInstalled(context, uri)) {
                        openUsingGenericViewer(context, uri);
                    } else {
                        openUsingAdobe(context, uri);
                    }
                }
            }
        }
    }
}
