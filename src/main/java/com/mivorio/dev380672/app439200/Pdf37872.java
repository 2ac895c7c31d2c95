/*
 * Copies a PDF asset into internal storage and hands it to an external viewer. runIntent takes the
 * asset name from a string resource, ensures a folder named after the class exists, copies the
 * asset, and builds a FileProvider content URI. A package query for application/pdf viewers picks
 * between the generic ACTION_VIEW launch and openUsingAdobe. openUsingAdobe targets one fixed
 * reader package, falls back to a store dialog, and records the URI with EventTracker. There is no
 * shared state; each method works only from its arguments.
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

public class Pdf37872 {
    /**
     * Closes the given closeable.
     */
    private void close(Closeable closeable) {
        // The streams start as null and stay null when their creation threw, so skipping them here
        // avoids a NullPointerException.
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }



    /**
     * Creates the activity folder for the file provider in the data folder.
     */
    private boolean createActivityFolder(Context context) {
        File folder = new File(context.getFilesDir() + File.separator + "Pdf37872");
        // An existing folder counts as success, so repeat calls pass. If mkdirs fails, runIntent
        // returns before copying.
        return folder.exists() || folder.mkdirs();
    }

    /**
     * Creates a file from assets to the file provider folder.
     */
    private boolean createProviderFile(Context context, String fileName, File file) {
        InputStream in = null;
        OutputStream out = null;
        try {
            // Ensure the file is up-to-date by cleaning it and recreating it.
            if (file.exists()) {
                // delete's result is not checked, and that is harmless because FileOutputStream
                // below opens the file truncated.
                file.delete();
            }

            // Copy file from assets.
            in = context.getAssets().open(fileName);
            out = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int read;
            // The loop ends when read returns -1. A 3000-byte asset, for example, takes writes of
            // 1024, 1024 and 952 bytes.
            while((read = in.read(buffer)) > 0){
                out.write(buffer, 0, read);
            }
            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
            // A missing asset or a failed write returns false, so runIntent opens nothing. Bytes
            // already written may stay on disk.
            return false;
        } finally {
            // Both closes run whatever the outcome, with the input closed first.
            close(in);
            close(out);
        }
    }

    /**
     * Gets the PDF viewing intent with basic information.
     */
    private Intent getBasePDFIntent(Uri fileUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // This is used for the resolution query and as the base of the single-package intent, so
        // it deliberately has no grant flag.
        intent.setDataAndType(fileUri, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Gets the PDF viewing intent with data and type.
     */
    private Intent getDataAndTypePDFIntent(Uri fileUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(fileUri, "application/pdf");
        // setFlags overwrites all flags. The read grant is what lets another app open this content
        // URI.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Determines if at least one installed activity can view the PDF.
     */
    boolean isPDFReaderInstalled(Context context, Uri fileUri) {
        if (context != null) {
            Intent infoIntent = getBasePDFIntent(fileUri);

            PackageManager packageManager = context.getPackageManager();
            // Only activities declaring CATEGORY_DEFAULT count, matching what startActivity can
            // launch implicitly.
            List<ResolveInfo> resolveInfoList =
                    packageManager.queryIntentActivities(infoIntent, PackageManager.MATCH_DEFAULT_ONLY);
            // A null or empty list is treated as no installed viewer.
            return resolveInfoList != null && !resolveInfoList.isEmpty();
        }
        return false;
    }

    /**
     * Opens a PDF using Adobe reader only.
     */
    void openUsingAdobe(final Context context, final Uri fileUri) {
        // The early return needs both context and fileUri to be null.
        if (context == null && fileUri == null) {
            return;
        }

        // Use Adobe reader only.
        Intent adobeIntent = getBasePDFIntent(fileUri);
        // Pinning the package means this fails with ActivityNotFoundException when that app is
        // absent, even if other viewers are installed.
        adobeIntent.setPackage("com.adobe.reader");
        adobeIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(adobeIntent);
        } catch (ActivityNotFoundException ex) {
            // Offer to download it.
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Adobe Reader")
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The store is chosen in order: isAmazonStore, then
                                // isSamsungStore, then the default links. openStoreLink receives a
                                // store-scheme URI and then a web URL.
                                if (StoreHelper.isAmazonStore()) {
                                    StoreHelper.openStoreLink(context,
                                            "amzn://apps/android?p=com.adobe.reader",
                                            "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                                } else if (StoreHelper.isSamsungStore()) {
                                    String url = StoreHelper.getSamsungStoreUri("com.adobe.reader");
                                    StoreHelper.openStoreLink(context, url, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                                } else {
                                    StoreHelper.openStoreLink(context,
                                            "market://details?id=com.adobe.reader",
                                            "https://play.google.com/store/apps/details?id=com.adobe.reader");
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // "No" only dismisses the dialog.
                                dialog.cancel();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            } catch (ActivityNotFoundException ex2) {
                Toast toast = Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT);
                toast.show();
            }
        }

        // This runs after either outcome of the launch attempt, passing the URI string as the
        // second argument.
        EventTracker.trackEvent("PDF", fileUri.toString(), null);
    }

    /**
     * Opens generic PDF viewer. Use Adobe if it does not exist.
     */
    void openUsingGenericViewer(Context context, Uri fileUri) {
        if (context == null && fileUri == null) {
            return;
        }

        // Get generic PDF viewing intent.
        Intent intent = getDataAndTypePDFIntent(fileUri);
        try {
            // If the launch finds no activity, the fixed-package path with its store dialog takes
            // over.
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex2) {
            // No PDF reader installed. Use Adobe one.
            openUsingAdobe(context, fileUri);
        }
    }

    public void runIntent(Context context) {
        // The asset name comes from resources. An empty value stops everything before any folder
        // or file work.
        String fileName = context.getApplicationContext().getResources().getString(R.string.Pdf37872_pdf);
        if ("".equals(fileName)) {
            return;
        }

        // Create folder in the data folder.
        if (!createActivityFolder(context)) {
            return;
        }
        // Create the file in the provider folder.
        File file = new File(context.getFilesDir(), fileName);
        if (!createProviderFile(context, fileName, file)) {
            return;
        }

        // getUriForFile throws IllegalArgumentException unless the authority names the app's
        // declared provider and the file lies under one of its configured paths.
        Uri fileUri = FileProvider.getUriForFile(context, "com.mivorio.dev380672.app439200", file);
        // Querying first avoids an exception-driven fallback when no viewer exists.
        if (isPDFReaderInstalled(context, fileUri)) {
            openUsingGenericViewer(context, fileUri);
        } else {
            openUsingAdobe(context, fileUri);
        }
    }
}
