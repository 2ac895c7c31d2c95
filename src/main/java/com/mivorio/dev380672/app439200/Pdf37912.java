/*
 * Copies the PDF asset named by R.string.Pdf37912_pdf into internal storage and opens it with a
 * viewer through a FileProvider content URI. runIntent chains the steps in order: name check,
 * folder, copy, URI, then a package-manager query that chooses the opener. If the generic launch
 * fails, openUsingGenericViewer falls back to openUsingAdobe. openUsingAdobe offers a store page
 * when Adobe Reader is absent. With no fields, no state carries between calls.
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

public class Pdf37912 {


    /**
     * A null stream is skipped, and an IOException on close is only logged, so both closes in the
     * finally block still run.
     */
    private void close(Closeable c) {
        if (c == null)
            return;
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * True if the Pdf37912 folder is already present or mkdirs makes it; a false result stops
     * runIntent before the copy.
     */
    private boolean createActivityFolder(Context context) {
        File myFolder = new File(context.getFilesDir() + File.separator + "Pdf37912");
        if (myFolder.exists())
            return true;
        else
            return myFolder.mkdirs();
    }

    private boolean createProviderFile(Context context, String resourceName, File file) {
        final int bufferSize = 1024;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        boolean result = false;
        if (file.exists()) {
            file.delete();
        }

        try {
            // The asset path doubles as the output file name; a missing asset throws IOException,
            // which makes the method return false.
            inputStream = context.getAssets().open(resourceName);
            outputStream = new FileOutputStream(file);
            byte[] buffer = new byte[bufferSize];
            int nextBytes;
            // Copies 1024 bytes at most per read until read returns -1; a 2048-byte asset needs
            // exactly two full writes before the third read ends the loop.
            while ((nextBytes = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, nextBytes);
            }
            // Set only after the copy completed without an IOException; otherwise the result stays
            // false and a partial file may remain.
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(inputStream);
            close(outputStream);
        }

        return result;

    }

    // *** OPEN PDF
    private Intent getBasePDFIntent(Uri data) {
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        intent.setDataAndType(data, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private Intent getDataAndTypePDFIntent(Uri data) {
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        intent.setDataAndType(data, "application/pdf");
        // setFlags drops any other flags and keeps only the read grant, so the viewer can open the
        // content URI.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * True if at least one activity in the default category can view the PDF; a null context
     * returns false without querying.
     */
    boolean isPDFReaderInstalled(Context context, Uri data) {
        boolean pdfAppFound = false;
        if (context != null) {
            Intent intent = getBasePDFIntent(data);
            List<ResolveInfo> apps = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            pdfAppFound = apps != null && !apps.isEmpty();
        }
        return pdfAppFound;
    }

    /**
     * Aims the intent at Adobe Reader by package name; if that app is absent, a dialog offers to
     * open a store page. The tracking event is sent on every path once context and data are
     * non-null.
     */
    void openUsingAdobe(Context context, Uri data) {
        if (context != null && data != null) {
            Intent intent = getBasePDFIntent(data);
            intent.setPackage("com.adobe.reader");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                //Adobe Reader is not installed. You can use a startActivity with the Google Play Url
                try {
                    final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                    builder.setTitle("Adobe Reader").setCancelable(true).setPositiveButton(android.R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog,
                                                    final int id) {
                                    // Picks Amazon, then Samsung, then Play; each openStoreLink
                                    // call gets an app-scheme link and a web link.
                                    if (StoreHelper.isAmazonStore()) {
                                        StoreHelper.openStoreLink(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                                    } else if (StoreHelper.isSamsungStore()) {
                                        String link = StoreHelper.getSamsungStoreUri("com.adobe.reader");
                                        StoreHelper.openStoreLink(context, link, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                                    } else {
                                        StoreHelper.openStoreLink(context, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
                                    }
                                }
                            }).setNegativeButton(android.R.string.no,
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog,
                                                    final int id) {
                                    dialog.cancel();
                                }
                            });
                    builder.create().show();
                } catch (android.content.ActivityNotFoundException ex) {
                    // Catches failures only while the dialog is built and shown; the store links
                    // open later in onClick, outside this try.
                    Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
                }
            }
            EventTracker.trackEvent("PDF", data.toString(), null);
        }
    }

    /**
     * A launch that no viewer accepts falls back to openUsingAdobe, which ends in the store dialog
     * if Adobe Reader is also missing.
     */
    void openUsingGenericViewer(Context context, Uri data) {
        if (context != null && data != null) {
            Intent intent = getDataAndTypePDFIntent(data);
            try {
                context.startActivity(intent);
            } catch (android.content.ActivityNotFoundException e) {
                // No viewer took the intent; fall back to Adobe Reader
                openUsingAdobe(context, data);
            }
        }
    }


    public void runIntent(Context context) {
        // An empty resource string causes the check below to skip all steps.
        String resourceName = context.getApplicationContext().getResources().getString(R.string.Pdf37912_pdf);
        Boolean success;
        if (!"".equals(resourceName)) {
            success = createActivityFolder(context);
            if (success) {
                // The copy is placed directly in getFilesDir() under the asset's name, not in the
                // Pdf37912 folder.
                File file = new File(context.getFilesDir(), resourceName);
                success = createProviderFile(context, resourceName, file);
                if (success) {
                    // Unless this authority matches a FileProvider in the manifest whose paths
                    // include the file, getUriForFile throws IllegalArgumentException.
                    Uri data = FileProvider.getUriForFile(context, "com.mivorio.dev380672.app439200", file);
                    if (isPDFReaderInstalled(context, data)) {
                        openUsingGenericViewer(context, data);
                    } else {
                        openUsingAdobe(context, data);
                    }
                }
            }
        }
    }
}
