/*
 * Copies a PDF asset, whose name comes from a string resource, into internal storage and opens it
 * in an outside viewer through a FileProvider content URI. runIntent drives the flow. It reads the
 * name, ensures a folder exists, copies the asset, builds the URI, and then asks the
 * PackageManager whether any activity views PDFs. If one does, openUsingGenericViewer launches it.
 * Otherwise, or if that launch fails, openUsingAdobe targets one fixed reader package and, when
 * that package is absent, offers a store link in a dialog. No fields are kept.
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
import android.widget.Toast;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class Pdf37897 {

    /**
     * Null is skipped so the finally block can pass streams that were never opened; a close
     * failure is printed and swallowed, so it never changes the copy result.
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

    /**
     * True when the folder named after this class already exists under the files directory or
     * mkdirs creates it; false only when creation fails, which stops runIntent.
     */
    private boolean createActivityFolder(Context context) {
        File pdfFolder = new File(context.getFilesDir() + File.separator + "Pdf37897");
        if (!pdfFolder.exists()) {
            if (!pdfFolder.mkdirs()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Any IOException while opening, reading or writing is printed and turned into false, so
     * runIntent stops before building a URI.
     */
    private boolean createProviderFile(Context context, String source, File out) {
        // A copy left by an earlier call is removed before the asset is written again.
        if (out.exists()) {
            out.delete();
        }
        InputStream in = null;
        OutputStream outs = null;
        try {
            in = context.getAssets().open(source);
            outs = new FileOutputStream(out);

            byte[] buffer = new byte[1024];
            int read;
            // read returns -1 at end of stream; a 2500-byte asset is written as 1024, 1024 and 452
            // bytes.
            while ((read = in.read(buffer)) > 0) {
                outs.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // If open throws, both streams are still null and close skips them.
            close(in);
            close(outs);
        }
        return true;
    }

    private Intent getBasePDFIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Differs from getBasePDFIntent only by the read-permission flag, which lets the viewer read
     * this app's content URI.
     */
    private Intent getDataAndTypePDFIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Check if at least one pdf viewer is present
     */
    boolean isPDFReaderInstalled(Context context, Uri uri) {
        boolean result = false;

        if (context != null) {
            Intent intent = getBasePDFIntent(uri);
            PackageManager pm = context.getPackageManager();
            // MATCH_DEFAULT_ONLY keeps activities accepting CATEGORY_DEFAULT, the ones an implicit
            // startActivity can pick; a null or empty list leaves the result false.
            List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

            if (resInfo != null && !resInfo.isEmpty()) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Open adobe reader, or offer to install it if it is not installed
     */
    void openUsingAdobe(final Context context, Uri uri) {
        if (context != null || uri != null) {
            Intent intent = getBasePDFIntent(uri);
            // Limiting the intent to one package makes startActivity throw
            // ActivityNotFoundException when it is not installed, which leads to the dialog below.
            intent.setPackage("com.adobe.reader");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                try {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                    builder.setTitle("Adobe Reader")
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                // StoreHelper's checks pick which store link opens; each call
                                // passes an app-scheme link and a web address.
                                public final void onClick(DialogInterface dialog, int id) {
                                    if (StoreHelper.isAmazonStore()) {
                                        StoreHelper.openStoreLink(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                                    } else if (StoreHelper.isSamsungStore()) {
                                        String samsungUri = StoreHelper.getSamsungStoreUri("com.adobe.reader");
                                        StoreHelper.openStoreLink(context, samsungUri, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                                    } else {
                                        StoreHelper.openStoreLink(context, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
                                    }
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public final void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    builder.create().show();
                } catch (ActivityNotFoundException e1) {
                    // Reached when building or showing the dialog throws
                    // ActivityNotFoundException.
                    Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
                }
            }
            // Runs after the launch, the dialog or the toast alike, logging the URI text.
            EventTracker.trackEvent("PDF", uri.toString(), null);
        }
    }

    /**
     * Open a generic pdf viewer
     */
    void openUsingGenericViewer(Context context, Uri uri) {
        if (context != null || uri != null) {
            Intent intent = getDataAndTypePDFIntent(uri);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
               // When no activity takes the intent at launch, the fixed-package path with its
               // install dialog is tried instead.
               openUsingAdobe(context, uri);
            }
        }
    }

    public void runIntent(Context context) {
        Context appContext = context.getApplicationContext();
        String fileName = appContext.getResources().getString(R.string.Pdf37897_pdf);
        // An empty resource string means no document is set, so nothing is copied or opened.
        if (fileName.isEmpty()) {
            return;
        }

        if (!createActivityFolder(context)) {
            return;
        }

        File out = new File(context.getFilesDir(), fileName);
        if (!createProviderFile(context, fileName, out)) {
            return;
        }

        // The authority must match a manifest FileProvider whose paths cover the files directory,
        // or getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(context, "com.mivorio.dev380672.app439200", out);

        // Any installed viewer gets the generic intent; with none, only the fixed package is
        // tried.
        if (isPDFReaderInstalled(context, uri)) {
            openUsingGenericViewer(context, uri);
        } else {
            openUsingAdobe(context, uri);
        }
    }
}
