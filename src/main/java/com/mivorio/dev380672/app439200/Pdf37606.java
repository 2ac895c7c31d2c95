/*
 * Copies a PDF from the app's assets into internal storage, exposes it through a FileProvider
 * content URI and asks the system to open it. runIntent drives the flow: it reads the asset name
 * from a string resource, ensures a private folder exists and copies the asset. It then asks the
 * PackageManager whether any PDF viewer resolves; if one does it launches a generic view intent,
 * otherwise it targets one fixed reader package and, failing that, offers an app store dialog.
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

public class Pdf37606 {

    /**
     * Null streams are skipped and close errors are only printed, so the finally block in
     * createProviderFile cannot throw and replace the copy result.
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
        // The folder is named Pdf37606 under getFilesDir(); true when it already exists or mkdirs
        // creates it, and runIntent stops on false.
        File activityFolder = new File(context.getFilesDir() + File.separator + "Pdf37606");
        return activityFolder.exists() || activityFolder.mkdirs();
    }

    private boolean createProviderFile(Context context, String fileName, File providerFile) {
        if (providerFile.exists()) {
            providerFile.delete();
        }

        InputStream inputStream = null;
        OutputStream outputStream = null;
        boolean success;
        try {
            inputStream = context.getAssets().open(fileName);
            outputStream = new FileOutputStream(providerFile);
            int count;
            byte[] buffer = new byte[1024];
            // read returns -1 at end of stream, ending the loop; a 2500-byte asset is written as
            // chunks of 1024, 1024 and 452 bytes.
            while ((count = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, count);
            }
            success = true;
        } catch (IOException e) {
            e.printStackTrace();
            success = false;
        } finally {
            close(inputStream);
            close(outputStream);
        }
        return success;
    }

    private Intent getBasePDFIntent(Uri uri) {
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private Intent getDataAndTypePDFIntent(Uri uri) {
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        // setFlags replaces all flags with the read grant, which lets the receiving viewer open
        // the FileProvider content URI.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * True when at least one default-category activity can view a PDF at this URI; a null context
     * yields false with no query.
     */
    boolean isPDFReaderInstalled(Context context, Uri uri) {
        Intent intent = getBasePDFIntent(uri);

        if (context != null) {
            PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            return activities != null && !activities.isEmpty();
        }

        return false;
    }

    /**
     * Launches the fixed reader package with a read grant; if it is not installed, a dialog offers
     * its store page. The event is tracked after either outcome.
     */
    void openUsingAdobe(final Context context, Uri uri) {
        if (context == null && uri == null) {
            return;
        }

        final Intent intent = getBasePDFIntent(uri);
        intent.setPackage("com.adobe.reader");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // Cancelable, so back dismisses it; the positive button asks StoreHelper which
                // store applies and passes an app-scheme link plus a web link.
                builder.setTitle("Adobe Reader").setCancelable(true).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Send the user to the store that matches the device.
                        if (StoreHelper.isAmazonStore()) {
                            StoreHelper.openStoreLink(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                        } else if (StoreHelper.isSamsungStore()) {
                            String adobeUrl = StoreHelper.getSamsungStoreUri("com.adobe.reader");
                            StoreHelper.openStoreLink(context, adobeUrl, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                        } else {
                            StoreHelper.openStoreLink(context, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
                        }
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.create().show();
            } catch (ActivityNotFoundException anfe) {
                Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }
        }
        EventTracker.trackEvent("PDF", uri.toString(), null);
    }

    /**
     * Tries any matching PDF viewer; if none accepts the intent it falls back to openUsingAdobe
     * and its store dialog.
     */
    void openUsingGenericViewer(Context context, Uri uri) {
        if (context == null && uri == null) {
            return;
        }

        final Intent intent = getDataAndTypePDFIntent(uri);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            openUsingAdobe(context, uri);
        }
    }

    public void runIntent(Context context) {
        String pdfName = context.getApplicationContext().getResources().getString(R.string.Pdf37606_pdf);
        // An empty resource name or a folder that cannot be created ends the flow without any
        // message.
        if ("".equals(pdfName) || !createActivityFolder(context)) {
            return;
        }
        File file = new File(context.getFilesDir(), pdfName);
        if (!createProviderFile(context, pdfName, file)) {
            return;
        }

        // The authority must match a FileProvider declared in the manifest and the file must lie
        // in one of its paths, or getUriForFile throws IllegalArgumentException.
        Uri contentUri = FileProvider.getUriForFile(context, "com.mivorio.dev380672.app439200", file);
        if (isPDFReaderInstalled(context, contentUri)) {
            openUsingGenericViewer(context, contentUri);
        } else {
            openUsingAdobe(context, contentUri);
        }
    }
}
