/*
 * Copies a PDF asset, named by a string resource, into app-private storage and opens it in an
 * external viewer. runIntent sets the order: ensure a folder exists, copy the asset, wrap the copy
 * in a FileProvider content URI, then ask the package manager whether any default activity handles
 * PDFs. If one does, a generic view intent carrying a read grant is sent. Otherwise, or if that
 * launch fails, an intent pinned to one reader package is tried, and if that also fails a dialog
 * offers a store link chosen by StoreHelper.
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

public class Pdf37947
{

    /**
     * Null-tolerant so finally can pass streams that were never opened; an IOException while
     * closing is printed, not thrown.
     */
    private void close(Closeable c)
    {
        if (c == null) return;
        try
        {
            c.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * True if the folder named after this class under getFilesDir() already exists or mkdirs()
     * created it; runIntent halts on false.
     */
    private boolean createActivityFolder(Context context)
    {
        File activityFolder = new File(context.getFilesDir() + File.separator + "Pdf37947");
        return activityFolder.exists() || activityFolder.mkdirs();
    }

    /**
     * Copies the asset of the same name into activityFile and returns true once the stream is read
     * to its end; any IOException, such as a missing asset, gives false.
     */
    private boolean createProviderFile(Context context, String filename, File activityFile)
    {
        if (activityFile.exists())
        {
            activityFile.delete();
        }
        InputStream in = null;
        OutputStream out = null;
        try
        {
            in = context.getAssets().open(filename);
            out = new FileOutputStream(activityFile);

            // Chunks of up to 1024 bytes: a 2500-byte asset takes reads of 1024, 1024 and 452,
            // then read() returns -1 and the loop stops.
            byte[] buffer = new byte[1024];
            int read;
            while((read = in.read(buffer)) > 0){
                out.write(buffer, 0, read);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(in);
            close(out);
        }
        return false;
    }

    private Intent getBasePDFIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * setFlags leaves only the read grant set, letting the receiving viewer open the FileProvider
     * content URI.
     */
    private Intent getDataAndTypePDFIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * True when at least one activity matches under MATCH_DEFAULT_ONLY, which keeps only
     * activities declaring CATEGORY_DEFAULT; a null context gives false.
     */
    boolean isPDFReaderInstalled(Context context, Uri uri) {
        if (context != null) {
            final Intent baseIntent = getBasePDFIntent(uri);
            List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(baseIntent, PackageManager.MATCH_DEFAULT_ONLY);
            return (list != null && !list.isEmpty());
        }
        return false;
    }

    void openUsingAdobe(final Context context, Uri uri) {

        if (context == null && uri == null) {
            return;
        }

        Intent intent = getBasePDFIntent(uri);
        intent.setPackage("com.adobe.reader");
        // addFlags keeps the data, type and category from getBasePDFIntent and adds the read grant
        // the target package needs for the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Adobe Reader").setCancelable(true)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // The store is chosen in order isAmazonStore(), then
                                // isSamsungStore(), else the market link, each handing
                                // openStoreLink a store-app URI and a web URL.
                                if (StoreHelper.isAmazonStore()) {
                                    StoreHelper.openStoreLink(
                                            context, "amzn://apps/android?p=com.adobe.reader",
                                            "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                                } else if (StoreHelper.isSamsungStore()) {
                                    String url = StoreHelper.getSamsungStoreUri("com.adobe.reader");
                                    StoreHelper.openStoreLink(
                                            context, url,
                                            "http://www.samsungapps.com/topApps/search.as?q=PDF");
                                } else
                                {
                                    StoreHelper.openStoreLink(
                                            context, "market://details?id=com.adobe.reader",
                                            "https://play.google.com/store/apps/details?id=com.adobe.reader");
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.cancel();
                            }
                        });

                builder.create().show();
            } catch (ActivityNotFoundException e) {
                // If the dialog cannot be built or shown because of ActivityNotFoundException, a
                // short market_not_installed toast is shown instead.
                Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }
        }
        // Reached on every path through the try block, whether the reader opened or the dialog or
        // toast was shown; uri must be non-null here.
        EventTracker.trackEvent("PDF", uri.toString(), null);
    }

    void openUsingGenericViewer(Context context, Uri uri) {

        if (context == null && uri == null) {
            return;
        }

        Intent intent = getDataAndTypePDFIntent(uri);
        try {
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            openUsingAdobe(context, uri);
        }

    }

    /**
     * An empty filename resource, a failed folder check or a failed copy each stop the call
     * quietly, with no viewer launched.
     */
    public void runIntent(Context context) {
        String filename = context.getApplicationContext().getResources().getString(R.string.Pdf37947_pdf);
        if (!filename.isEmpty())
        {
            if (createActivityFolder(context))
            {
                File activityFile = new File(context.getFilesDir(), filename);
                if (createProviderFile(context, filename, activityFile))
                {
                    // getUriForFile requires the file to lie under a path declared for this
                    // authority, otherwise it throws IllegalArgumentException.
                    Uri uri = FileProvider.getUriForFile(context, "com.mivorio.dev380672.app439200", activityFile);
                    // If some viewer resolves, the generic intent is sent; if none does, the fixed
                    // reader package is tried at once, and the store prompt follows when it is
                    // absent.
                    if (isPDFReaderInstalled(context, uri))
                    {
                        openUsingGenericViewer(context, uri);
                    }
                    else
                    {
                        openUsingAdobe(context, uri);
                    }
                }
            }
        }

    }

}
