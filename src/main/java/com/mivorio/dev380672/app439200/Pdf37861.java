/*
 * Copies one bundled PDF asset, named by a string resource, into the app's private files directory
 * and asks the system to show it. runIntent runs each step in order and returns early if the name
 * is empty, the folder cannot be made or the copy fails. The copy becomes a FileProvider content
 * URI. If any PDF handler resolves, openUsingGenericViewer launches it; otherwise, or if that
 * launch fails, openUsingAdobe targets one fixed reader package and, if that package is missing,
 * offers a store-listing dialog.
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

public class Pdf37861 {

    public void runIntent(Context context) {
        // appContext only reads the resource; the caller's context drives startActivity and the
        // AlertDialog later, so it should be an Activity.
        final Context appContext = context.getApplicationContext();
        String filename = appContext.getResources().getString(R.string.Pdf37861_pdf);
        if ("".equals(filename)) {
            return;
        }
        // Create activity folder
        if (!createActivityFolder(context)) {
            return;
        }
        // The same string names the asset and the copy, which sits directly in getFilesDir, not in
        // the folder made above.
        File privateFile = new File(context.getFilesDir(), filename);
        // Copy from asset folder to private folder
        if (!createProviderFile(context, filename, privateFile)) {
            return;
        }
        // Get shareable Uri
        Uri uri = FileProvider.getUriForFile(context, "com.mivorio.dev380672.app439200", privateFile);
        // getUriForFile needs its authority to match the app's declared provider, and the content
        // URI lets another app read the private copy once granted; e.g. with no PDF app installed
        // the match list is empty and the flow goes to the targeted path and then the store
        // dialog.
        if (isPDFReaderInstalled(context, uri)) {
            openUsingGenericViewer(context, uri);
        } else {
            openUsingAdobe(context, uri);
        }
    }

    private boolean createActivityFolder(Context context) {
        File folder = new File(context.getFilesDir() + File.separator + "Pdf37861");
        return folder.exists() || folder.mkdirs();
    }

    private boolean createProviderFile(Context context, String assetName, File destinationFile) {
        // if file is already there delete it before copying
        if (destinationFile.exists()) {
            destinationFile.delete();
        }

        InputStream is = null;
        OutputStream os = null;
        int size;
        byte[] buffer = new byte[1024];
        try {
            is = context.getAssets().open(assetName);
            os = new FileOutputStream(destinationFile);

            // read returns -1 at end of stream, which ends the loop; e.g. a 2500-byte asset may be
            // copied as 1024, 1024 and 452 bytes.
            while ((size = is.read(buffer)) > 0) {
                os.write(buffer, 0, size);
            }
        } catch (IOException e) {
            // A missing asset or write error returns false so runIntent stops, and finally still
            // closes any stream that was opened.
            e.printStackTrace();
            return false;
        } finally {
            close(is);
            close(os);
        }
        return true;
    }

    /**
     * Skips a stream that was never opened and swallows IOException, so a failed input close
     * cannot skip closing the output.
     */
    private void close(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private Intent getBasePDFIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * True when at least one default-category activity can view a PDF, false for a null context;
     * resolving needs no grant flag.
     */
    boolean isPDFReaderInstalled(Context context, Uri uri) {
        boolean result = false;
        if (context != null) {
            Intent intent = getBasePDFIntent(uri);
            PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            result = (resolveInfos != null && !resolveInfos.isEmpty());
        }
        return result;
    }

    private Intent getDataAndTypePDFIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        // Grants whichever viewer is chosen temporary read access to the content URI.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    void openUsingGenericViewer(final Context context, Uri uri) {
        if (context == null && uri == null) {
            // Hmmmm... Dude something is really off!
            return;
        }

        Intent intent = getDataAndTypePDFIntent(uri);
        try {
            // If no activity takes the intent, this falls back to the targeted path; only that
            // path records the tracking event.
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            openUsingAdobe(context, uri);
        }
    }

    void openUsingAdobe(Context context, Uri uri) {
        if (context == null && uri == null) {
            // Hmmmm... Dude something is really up!
            return;
        }
        Intent intent = getBasePDFIntent(uri);
        // Restricting the intent to one package makes startActivity throw
        // ActivityNotFoundException when that app is absent, which leads to the dialog.
        intent.setPackage("com.adobe.reader");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Adobe Reader")
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // isAmazonStore is checked first, then isSamsungStore, else a
                                // third pair is used; each branch hands a market-scheme URI and a
                                // web URI to openStoreLink.
                                if (StoreHelper.isAmazonStore()) {
                                    String amazonMarketUri = "amzn://apps/android?p=com.adobe.reader";
                                    String amazonWebUri = "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader";
                                    StoreHelper.openStoreLink(context, amazonMarketUri, amazonWebUri);
                                } else if (StoreHelper.isSamsungStore()) {
                                    String samsungMarketUri = StoreHelper.getSamsungStoreUri("com.adobe.reader");
                                    String samsungWebUri = "http://www.samsungapps.com/topApps/search.as?q=PDF";
                                    StoreHelper.openStoreLink(context, samsungMarketUri, samsungWebUri);
                                } else {
                                    String googleMarketUri = "market://details?id=com.adobe.reader";
                                    String googleWebUri = "https://play.google.com/store/apps/details?id=com.adobe.reader";
                                    StoreHelper.openStoreLink(context, googleMarketUri, googleWebUri);
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                builder.create().show();
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }
        }
        // Runs whether the targeted launch succeeded or the dialog was shown instead.
        EventTracker.trackEvent("PDF", uri.toString(), null);
    }

}
