/*
 * Copies a PDF bundled in the app's assets into internal storage and asks the system to display
 * it. runIntent runs the steps in order: read the asset name from a string resource, make sure a
 * folder named after this class exists, copy the asset, turn the copy into a FileProvider content
 * URI, then launch any matching viewer or one named reader package. A failed generic launch falls
 * back to the named reader, and a failed reader launch shows a dialog that can open a store page
 * through StoreHelper. No state is kept between calls, so every call copies again.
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

public class Pdf32716 {
    /**
     * True when the folder under getFilesDir exists afterwards; runIntent does nothing more unless
     * this holds.
     */
    private boolean createActivityFolder(Context context) {
        File folder = new File(context.getFilesDir() + File.separator + "Pdf32716");
        // mkdirs() returns false when the folder is already there, so exists() is tested first to
        // keep repeat runs going.
        return folder.exists() || folder.mkdirs();
    }

    // Copies the bundled asset into the given file; returns false if the copy failed.
    private boolean createProviderFile(Context context, String filename, File fileObject) {
        // An older copy from a previous run is deleted before writing.
        if (fileObject.exists()) {
            fileObject.delete();
        }
        InputStream from = null;
        OutputStream to = null;
        try {
            from = context.getAssets().open(filename);
            to = new FileOutputStream(fileObject);
            byte[] buffer = new byte[1024];
            // The loop ends when read() reports end of stream with -1; a 2500-byte asset is
            // written as 1024, 1024 and 452 bytes before that.
            while (true) {
                int len = from.read(buffer);
                if (len > 0) {
                    to.write(buffer, 0, len);
                } else {
                    return true;
                }
            }
        } catch (IOException e) {
            // An open, read or write failure returns false, and runIntent then launches nothing.
            e.printStackTrace();
            return false;
        } finally {
            // Runs after the return in the loop as well, so both streams close whether the copy
            // succeeded or not.
            close(from);
            close(to);
        }
    }

    /**
     * Skips null because a stream whose open threw was never assigned; a close failure is only
     * logged and leaves the copy's result unchanged.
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
     * Has no grant flag; used for the resolver query and for the named-reader launch, which adds
     * the flag itself.
     */
    private Intent getBasePDFIntent(Uri providerFileUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(providerFileUri, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the content URI.
     */
    private Intent getDataAndTypePDFIntent(Uri providerFileUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(providerFileUri, "application/pdf");
        // setFlags overwrites existing flags, leaving the read grant as the only one.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * True when at least one activity resolves the view intent. MATCH_DEFAULT_ONLY matches only
     * activities that startActivity could launch with the DEFAULT category.
     */
    boolean isPDFReaderInstalled(Context context, Uri providerFileUri) {
        if (context != null) {
            Intent justBaseIntent = getBasePDFIntent(providerFileUri);
            PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> packageList = packageManager.queryIntentActivities(justBaseIntent, PackageManager.MATCH_DEFAULT_ONLY);
            // Null or empty means no activity handles a PDF view intent, so runIntent goes to the
            // named-reader path.
            if (packageList == null || packageList.isEmpty()) {
                return false;
            }
            return true;
        }
        return false;
    }

    void openUsingAdobe(Context context, Uri providerFileUri) {
        if (context == null && providerFileUri == null) {
            return;
        }
        Intent intentForView = getBasePDFIntent(providerFileUri);
        // setPackage restricts the intent to one package, so startActivity throws
        // ActivityNotFoundException when that package is absent; addFlags keeps earlier flags.
        intentForView.setPackage("com.adobe.reader");
        intentForView.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intentForView);
        } catch (ActivityNotFoundException e) {
            try {
                // The positive button sends the user to a store page for the reader; the negative
                // one cancels.
                new android.support.v7.app.AlertDialog.Builder(context).setTitle("Adobe Reader").setCancelable(true).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Store checks run in a fixed order, first match wins, and the final call
                        // is the default when neither check is true. Each passes an app-scheme
                        // link and a web link.
                        if (StoreHelper.isAmazonStore()) {
                            StoreHelper.openStoreLink(context, "amzn://apps/android?p=com.adobe.reader",
                                    "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                            return;
                        }
                        if (StoreHelper.isSamsungStore()) {
                            String samsungLink = StoreHelper.getSamsungStoreUri("com.adobe.reader");
                            StoreHelper.openStoreLink(context, samsungLink, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                            return;
                        }
                        StoreHelper.openStoreLink(context, "market://details?id=com.adobe.reader",
                                "https://play.google.com/store/apps/details?id=com.adobe.reader");
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).create().show();
            } catch (ActivityNotFoundException e2) {
                // Shown when creating or showing the dialog throws ActivityNotFoundException.
                Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }
        }
        // Reached after a launch and after the dialog path, so every attempt is tracked with the
        // URI string.
        EventTracker.trackEvent("PDF", providerFileUri.toString(), null);
    }

    void openUsingGenericViewer(Context context, Uri providerFileUri) {
        if (context == null && providerFileUri == null) {
            return;
        }
        Intent intentForView = getDataAndTypePDFIntent(providerFileUri);
        try {
            // When nothing takes the intent, the named-reader path runs and may end in the store
            // dialog.
            context.startActivity(intentForView);
        } catch (ActivityNotFoundException e) {
            openUsingAdobe(context, providerFileUri);
        }
    }

    public void runIntent(Context context) {
        // One resource string names both the asset and the output file under getFilesDir; an empty
        // value ends the method at once.
        String assetFileName = context.getApplicationContext().getResources().getString(R.string.Pdf32716_pdf);
        if (!"".equals(assetFileName)) {
            if (createActivityFolder(context)) {
                File providerFile = new File(context.getFilesDir(), assetFileName);
                if (createProviderFile(context, assetFileName, providerFile)) {
                    // The authority has to match a FileProvider declared for the app;
                    // getUriForFile throws IllegalArgumentException for files outside its
                    // configured paths.
                    Uri providerFileUri = FileProvider.getUriForFile(context, "com.mivorio.dev380672.app439200", providerFile);
                    // A positive query uses the generic viewer; otherwise the named reader is
                    // launched directly.
                    if (isPDFReaderInstalled(context, providerFileUri)) {
                        openUsingGenericViewer(context, providerFileUri);
                    } else {
                        openUsingAdobe(context, providerFileUri);
                    }
                }
            }
        }
    }
}
