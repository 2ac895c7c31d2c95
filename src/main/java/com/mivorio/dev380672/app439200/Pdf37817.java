/*
 * Copies one PDF asset to the app's files directory and opens it externally through a FileProvider
 * content URI. runIntent is the entry point and calls the helpers strictly in sequence: it gets
 * the name, ensures a directory, copies the bytes, builds the URI and chooses a viewer. An
 * available default PDF handler gets the generic intent. Otherwise, or on a failed start, a fixed
 * package is targeted. If that package is absent, a store dialog appears.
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

public class Pdf37817 {

    /**
     * Returns true if the class-named directory exists or mkdirs makes it; false ends runIntent
     * before any copy.
     */
    private boolean createActivityFolder(Context context) {
        File dir = new File(context.getFilesDir() + File.separator + "Pdf37817");
        return dir.exists() || dir.mkdirs();
    }

    /**
     * Removes a stale copy, then streams the asset into providerFile; true only when no
     * IOException interrupted the copy.
     */
    private boolean createProviderFile(Context context, String path, File providerFile) {
        if (providerFile.exists()) {
            providerFile.delete();
        }

        InputStream in = null;
        OutputStream out = null;

        try {
            in = context.getAssets().open(path);
            out = new FileOutputStream(providerFile);

            // Copies in 1 KB chunks: a 2048-byte asset needs two full reads of 1024, then read
            // returns -1 and copying stops.
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing happens after success or failure; a stream that never opened stays null and
            // close passes over it.
            close(in);
            close(out);
        }
        return false;
    }

    private Intent getBasePDFIntent(Uri uri) {
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.setDataAndType(uri, "application/pdf");
        viewIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return viewIntent;
    }

    /**
     * The read grant replaces every other flag here and lets the started viewer read the content
     * URI.
     */
    private Intent getDataAndTypePDFIntent(Uri uri) {
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.setDataAndType(uri, "application/pdf");
        viewIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        viewIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return viewIntent;
    }


    boolean isPDFReaderInstalled(Context context, Uri uri) {
        boolean result = false;

        if (context != null) {
            Intent pdfViewIntent = getBasePDFIntent(uri);

            // MATCH_DEFAULT_ONLY returns only activities declaring CATEGORY_DEFAULT, the ones an
            // implicit startActivity would consider.
            List<ResolveInfo> infoList = context.getPackageManager().queryIntentActivities(pdfViewIntent, PackageManager.MATCH_DEFAULT_ONLY);

            if (infoList != null && !infoList.isEmpty()) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Starts one fixed package with a read grant; when that fails, a yes/no dialog points to its
     * store page. The "PDF" event with the URI is logged after both branches.
     */
    void openUsingAdobe(final Context context, Uri uri) {
        if (context == null && uri == null) return;

        Intent pdfIntent = getBasePDFIntent(uri);
        pdfIntent.setPackage("com.adobe.reader");
        pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(pdfIntent);
        } catch (ActivityNotFoundException ae) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Adobe Reader").setCancelable(true).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Amazon is checked first, then Samsung, with the market scheme as
                        // default; each call gives an app link and a web fallback.
                        if (StoreHelper.isAmazonStore()) {
                            StoreHelper.openStoreLink(context, "amzn://apps/android?p=com.adobe.reader",
                                    "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                        } else if (StoreHelper.isSamsungStore()) {
                            String url = StoreHelper.getSamsungStoreUri("com.adobe.reader");
                            StoreHelper.openStoreLink(context, url, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                        } else {
                            StoreHelper.openStoreLink(context, "market://details?id=com.adobe.reader",
                                    "https://play.google.com/store/apps/details?id=com.adobe.reader");
                        }
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.create().show();
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }
        }

        EventTracker.trackEvent("PDF", uri.toString(), null);
    }

    /**
     * If no activity accepts the generic intent, control passes to openUsingAdobe, and only that
     * path logs the event.
     */
    void openUsingGenericViewer(final Context context, Uri uri) {
        if (context == null && uri == null) return;

        Intent pdfIntent = getDataAndTypePDFIntent(uri);
        try {
            context.startActivity(pdfIntent);
        } catch (ActivityNotFoundException ae) {
            openUsingAdobe(context, uri);
        }
    }

    /**
     * Ignores null and only prints an IOException raised by close, keeping the callers' finally
     * blocks free of exceptions.
     */
    private void close(Closeable closeable) {
		  if (closeable == null)
			  return;
		  try {
			  closeable.close();
		  } catch (IOException e) {
			  e.printStackTrace();
		  }
    }

    public void runIntent(Context context) {
        final String pdfPath = context.getApplicationContext().getResources().getString(R.string.Pdf37817_pdf);

        // An empty name means no PDF is set for this class, so the call ends quietly.
        if (pdfPath.isEmpty())
            return;

        if (!createActivityFolder(context))
            return;

        // Copy the pdf from the assets into the app's files directory
        File providerFile = new File(context.getFilesDir(), pdfPath);
        // The same string is both the asset path read and the file name written under the files
        // directory.
        if (!createProviderFile(context, pdfPath, providerFile))
            return;

        // Uri built from the content provider and path of the pdf file to be opened
        // - need to grant read access to other apps
        Uri uri = FileProvider.getUriForFile(context, "com.mivorio.dev380672.app439200", providerFile);

        // Use the generic viewer if any Pdf reader can handle the uri
        if (isPDFReaderInstalled(context, uri)) {
            openUsingGenericViewer(context, uri);
        } else {
            openUsingAdobe(context, uri);
        }
    }
}
