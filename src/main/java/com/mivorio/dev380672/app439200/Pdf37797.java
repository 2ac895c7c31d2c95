/*
 * Displays a PDF packaged in the assets by copying it into internal storage and launching a view
 * intent on a FileProvider content URI. runIntent calls the helpers in a fixed order, and each
 * step depends on the one before. A handler query decides between a generic viewer and one reader
 * package; if the generic launch fails, the same reader-package path is tried, and an uninstalled
 * reader brings up a dialog with store links. The class keeps no state in fields.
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

public class Pdf37797 {
    /**
     * Closes a stream that may be null because opening failed; an IOException on close is printed
     * so the caller's next close still happens.
     */
    private void close(Closeable stream) {
        try {
            if (stream != null) stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The folder is filesDir plus the class name; true if it was already there or mkdirs made it,
     * and false stops runIntent.
     */
    private boolean createActivityFolder(Context context) {
        File dataFolder = new File(
                context.getFilesDir() + File.separator + "Pdf37797");
        return dataFolder.exists() || dataFolder.mkdirs();
    }

    /**
     * Writes a fresh copy of the asset to file, giving true only when the whole copy finished and
     * false on any IOException.
     */
    private boolean createProviderFile(Context context, String fileAssetPath, File file) {
        if (file.exists()) file.delete();
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getAssets().open(fileAssetPath);
            out = new FileOutputStream(file);
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            // read yields -1 at end of stream and the loop stops; a 2048-byte asset takes exactly
            // two 1024-byte writes before that.
            int len;
            while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
            return true;
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            // Input closes before output; close skips either stream if it is null.
            close(in);
            close(out);
        }
        return false;
    }

    private Intent getBasePDFIntent(Uri uri) {
        Intent target = new Intent(Intent.ACTION_VIEW);
        target.setDataAndType(uri,"application/pdf");
        target.addCategory(Intent.CATEGORY_DEFAULT);
        return target;
    }

    private Intent getDataAndTypePDFIntent(Uri uri) {
        Intent target = new Intent(Intent.ACTION_VIEW);
        target.setDataAndType(uri,"application/pdf");
        // setFlags replaces all flags, leaving only the read grant that the viewer needs for the
        // content URI.
        target.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        target.addCategory(Intent.CATEGORY_DEFAULT);
        return target;
    }

    boolean isPDFReaderInstalled(Context context, Uri uri) {
        if (context != null) {
            Intent viewBasePDFIntent = getBasePDFIntent(uri);
            PackageManager packageManager = context.getPackageManager();
            // The list holds activities declaring CATEGORY_DEFAULT, as implicit startActivity
            // calls need; any entry makes the method return true.
            List<ResolveInfo> info = packageManager.queryIntentActivities(viewBasePDFIntent, PackageManager.MATCH_DEFAULT_ONLY);
            if (info != null && !info.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Launches one reader package directly; its absence raises ActivityNotFoundException, which is
     * turned into a dialog offering to install it.
     */
    void openUsingAdobe(final Context context, final Uri uri) {
        if (context == null && uri == null) {
            return;
        }

        final Intent intent = getBasePDFIntent(uri);
        intent.setPackage("com.adobe.reader");
        // addFlags keeps the flags already set and adds the read grant.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                alertDialog.setTitle("Adobe Reader")
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick (DialogInterface dialog, int which) {
                                // The isAmazonStore check wins first, then isSamsungStore, then
                                // the market-scheme default; each branch hands openStoreLink a
                                // store-scheme link and a web fallback.
                                if (StoreHelper.isAmazonStore()) {
                                    StoreHelper.openStoreLink(context,
                                            "amzn://apps/android?p=com.adobe.reader",
                                            "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                                } else if (StoreHelper.isSamsungStore()) {
                                    String pUri = StoreHelper.getSamsungStoreUri("com.adobe.reader");
                                    StoreHelper.openStoreLink(context, pUri,
                                            "http://www.samsungapps.com/topApps/search.as?q=PDF");
                                } else {
                                    StoreHelper.openStoreLink(context,
                                            "market://details?id=com.adobe.reader",
                                            "https://play.google.com/store/apps/details?id=com.adobe.reader");
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick (DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = alertDialog.create();
                alert.show();
            }
            catch (ActivityNotFoundException ex) {
                Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }
        }
        EventTracker.trackEvent("PDF", uri.toString(), null);
    }

    /**
     * Tries any PDF viewer with a read grant and falls back to openUsingAdobe if no activity
     * starts.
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

    /**
     * Any failed step, whether an empty name, a folder that cannot be made or a failed copy,
     * returns without a message.
     */
    public void runIntent(Context context) {
        // Get the asset file name
        String fileAsset = context.getApplicationContext().getResources()
                .getString(R.string.Pdf37797_pdf);
        if ("".equals(fileAsset)) return;
        // Create the activity folder
        if (createActivityFolder(context)) {
            // Create the File object for pdf
            File pdfFile = new File(context.getFilesDir(), fileAsset);
            // Copy from android assets into the pdf file
            if (createProviderFile(context, fileAsset, pdfFile)) {
                // Get File Uri using FileProvider and package name
                Uri uri = FileProvider.getUriForFile(
                        context, "com.mivorio.dev380672.app439200", pdfFile);
                // The authority passed to getUriForFile above must match a declared provider, or
                // it throws; then a default PDF handler means the generic viewer, and none means
                // the reader package.
                if (isPDFReaderInstalled(context, uri)) {
                    openUsingGenericViewer(context, uri);
                } else {
                    openUsingAdobe(context, uri);
                }
            }
        }
    }
}
