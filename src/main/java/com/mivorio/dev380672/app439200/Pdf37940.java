/*
 * Copies the PDF asset named by the Pdf37940_pdf string resource into the app's files directory
 * and hands it to an external viewer as a FileProvider content URI. runIntent orders the work:
 * name lookup, folder check, asset copy, URI creation, viewer choice, and any failing step ends
 * the call silently. A package manager query selects the generic viewer path, whose failed launch
 * falls back to openUsingAdobe; with no handler, openUsingAdobe is called directly. That method
 * targets Adobe Reader and, if it is not installed, offers a dialog leading to a store page.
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

public class Pdf37940 {

    public void runIntent(Context context) {

        String fileName = context.getApplicationContext().getResources().getString(R.string.Pdf37940_pdf);

        // Nothing happens when the resource value is empty.
        if (!fileName.isEmpty())
        {

            // Serves as a gate; the PDF lands in getFilesDir() itself rather than in the Pdf37940
            // folder checked here.
            if (createActivityFolder(context))
            {
                File file = new File(context.getFilesDir(), fileName);

                if (createProviderFile(context, fileName, file)) {
                    // The authority must correspond to a FileProvider declared by the app whose
                    // paths include the file, or getUriForFile throws IllegalArgumentException.
                    Uri contentUri = FileProvider.getUriForFile(context,
                            "com.mivorio.dev380672.app439200", file);

                    if (isPDFReaderInstalled(context,  contentUri))
                    {
                        openUsingGenericViewer(context,  contentUri);

                    }
                    else
                    {
                        openUsingAdobe(context,  contentUri);
                    }
                }
            }
        }
    }

    /**
     * Swallows and prints IOException so a failed first close cannot stop the second in
     * createProviderFile; null means the stream was never opened.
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

    private boolean createActivityFolder(Context context)
    {
        File file = new File(context.getFilesDir() + File.separator + "Pdf37940");
        // Passes when the folder exists already or mkdirs makes it.
        return file.exists() || file.mkdirs();
    }

    // Copies the named asset into the given file.
    private boolean createProviderFile(Context context, String fileName, File file)
    {
        // The delete result can be ignored because opening FileOutputStream truncates the file
        // regardless.
        if (file.exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = context.getAssets().open(fileName);
            outputStream = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int bytesRead;
            // read returns -1 at end of stream, stopping the loop; writing bytesRead bytes means a
            // final 300-byte read from the 1024-byte buffer writes 300 bytes, not 1024.
            while ((bytesRead = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, bytesRead);
            }
            return true;
        } catch (IOException e) {
            // Failure to open the asset or write the file returns false after the finally closes
            // the streams, so no URI is built.
            e.printStackTrace();
        } finally {
            close(inputStream);
            close(outputStream);
        }
        return false;
    }

    private Intent getBasePDFIntent( Uri contentUri)
    {
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.setDataAndType(contentUri, "application/pdf");
        viewIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return viewIntent;
    }

    private Intent getDataAndTypePDFIntent( Uri contentUri)
    {
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.setDataAndType(contentUri, "application/pdf");
        // setFlags leaves the read grant as the only flag, giving the target viewer access to the
        // content URI.
        viewIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        viewIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return viewIntent;
    }


    boolean  isPDFReaderInstalled(Context context,  Uri contentUri)
    {
        boolean readerFound = false;
        if (context != null) {
            Intent testIntent = getBasePDFIntent(contentUri);
            PackageManager packageManager = context.getPackageManager();
            // MATCH_DEFAULT_ONLY returns only CATEGORY_DEFAULT activities, the set an implicit
            // startActivity can reach.
            List<ResolveInfo> list = packageManager.queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY);
            if (list != null && !list.isEmpty()) {
                readerFound = true;
            }
        }
        return readerFound;
    }

    void openUsingAdobe(final Context context,  Uri contentUri)
    {

        if ((context != null) || (contentUri != null)) {
            Intent intent = getBasePDFIntent(contentUri);
            // Restricting the intent to the Adobe Reader package makes a missing app raise
            // ActivityNotFoundException instead of another viewer opening.
            intent.setPackage("com.adobe.reader");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e1) {
                try {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);

                    builder.setTitle("Adobe Reader").setCancelable(true).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {


                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            if (StoreHelper.isAmazonStore()) {
                                StoreHelper.openStoreLink(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                            } else if (StoreHelper.isSamsungStore()) {
                                String link = StoreHelper.getSamsungStoreUri("com.adobe.reader");
                                StoreHelper.openStoreLink(context, link, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                            } else {
                                StoreHelper.openStoreLink(context, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
                            }
                        }
                    })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                    // ActivityNotFoundException from creating or showing the dialog leads to a
                    // market_not_installed toast.
                    builder.create().show();
                } catch (ActivityNotFoundException e){
                    Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
                }
            }
            // Executes after either branch, so it logs the attempt even when only the dialog
            // appeared.
            EventTracker.trackEvent("PDF", contentUri.toString(), null);
        }
    }

    void openUsingGenericViewer(Context context,  Uri contentUri)
    {
        if ((context != null) || (contentUri != null)) {
            Intent intent = getDataAndTypePDFIntent(contentUri);

            // see if it can be handled without exceptions
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // fall back to Adobe Reader
                openUsingAdobe(context, contentUri);
            }
        }
    }
}
