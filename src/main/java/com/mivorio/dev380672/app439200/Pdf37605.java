/*
 * Copies a PDF asset, named by a string resource, into the app's private files directory and
 * launches a viewer for it through a FileProvider content URI. runIntent sequences the work: it
 * checks the name, ensures a folder named after the class exists, copies the asset, builds the URI
 * and chooses how to open it. When isPDFReaderInstalled finds a viewer, openUsingGenericViewer is
 * tried and calls openUsingAdobe only if starting the viewer fails. With no viewer, openUsingAdobe
 * runs directly; it targets a single reader package and, when that package is absent, shows a
 * dialog that opens a store page through StoreHelper. The class keeps no fields.
 */
package com.mivorio.dev380672.app439200;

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

public class Pdf37605 {

    /**
     * Returns quietly on null and logs rather than rethrows IOException, so the finally block in
     * createProviderFile closes both streams even if the first close fails.
     */
    private void close(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private boolean createActivityFolder(Context context) {
        File outputDir = new File(context.getFilesDir() + File.separator + "Pdf37605");
        // Success if the Pdf37605 folder already exists or mkdirs() creates it along with any
        // parents; a false result makes runIntent stop before the copy.
        return outputDir.exists() || outputDir.mkdirs();
    }

    // Copies the bundled asset into the given file, replacing any previous copy.
    private boolean createProviderFile(Context context, String pdfFileName, File pdfFile) {
        if (pdfFile.exists()) {
            pdfFile.delete();
        }

        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            // The resource name serves both as the asset path and as the output file name; an
            // asset that cannot be opened throws IOException and the method returns false.
            inputStream = context.getAssets().open(pdfFileName);
            outputStream = new FileOutputStream(pdfFile);
            byte[] buffer = new byte[1024];
            int size;
            // A return of -1 ends the loop, and each write uses only the count just read, so a
            // 2500-byte asset is written as 1024, 1024 and 452 bytes.
            while ((size = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, size);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            close(inputStream);
            close(outputStream);
        }
    }

    private Intent getBasePDFIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private Intent getDataAndTypePDFIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        // Gives the viewer read access to the content URI, which it needs because the file sits in
        // app-private storage.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    // True as soon as any installed app can view the PDF.
    boolean isPDFReaderInstalled(Context context, Uri content) {
        boolean resolved = false;
        if (context != null) {
            Intent intent = getBasePDFIntent(content);
            PackageManager pm = context.getPackageManager();
            // MATCH_DEFAULT_ONLY restricts the query to activities declaring CATEGORY_DEFAULT,
            // matching the activities an implicit startActivity can reach.
            List<ResolveInfo> pdfApps = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (pdfApps != null && !pdfApps.isEmpty()) {
                resolved = true;
            }
        }
        return resolved;
    }

    void openUsingAdobe(final Context context, Uri content) {
        if (context == null && content == null) {
            return;
        }

        Intent intent = getBasePDFIntent(content);
        // With the package pinned, startActivity throws ActivityNotFoundException if that app is
        // missing, and that is what opens the dialog path.
        intent.setPackage("com.adobe.reader");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException ex) {
            try {
                android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(context);
                alertDialogBuilder
                        .setTitle("Adobe Reader")
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                String pdfReaderId = "com.adobe.reader";
                                // The store checks are evaluated in order, and the first true one
                                // selects the app and web link pair given to openStoreLink; when
                                // neither is true, the Play Store pair is used.
                                if (StoreHelper.isAmazonStore()) {
                                    String amazonAppUrl = "amzn://apps/android?p=" + pdfReaderId;
                                    String amazonWebAppUrl = "http://www.amazon.com/gp/mas/dl/android?p=" + pdfReaderId;
                                    StoreHelper.openStoreLink(context, amazonAppUrl, amazonWebAppUrl);
                                } else if (StoreHelper.isSamsungStore()) {
                                    String samsungAppUrl = StoreHelper.getSamsungStoreUri(pdfReaderId);
                                    String samsungWebAppUrl = "http://www.samsungapps.com/topApps/search.as?q=PDF";
                                    StoreHelper.openStoreLink(context, samsungAppUrl, samsungWebAppUrl);
                                } else {
                                    String appUrl = "market://details?id=" + pdfReaderId;
                                    String webAppUrl = "https://play.google.com/store/apps/details?id=" + pdfReaderId;
                                    StoreHelper.openStoreLink(context, appUrl, webAppUrl);
                                }
                            }
                        }).setNegativeButton(android.R.string.no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,	int id) {
                                dialog.cancel();
                            }
                        });

                alertDialogBuilder.create().show();
            } catch (android.content.ActivityNotFoundException ex2) {
                Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }
        }

        // Executed after both branches, whether the reader launched or the dialog showed, with the
        // URI string as the label under the PDF category.
        EventTracker.trackEvent("PDF", content.toString(), null);
    }

    void openUsingGenericViewer(Context context, Uri content) {
        if (context == null && content == null) {
            return;
        }

        // Leaving the package unset lets the system pick any installed viewer for the PDF type or
        // offer a chooser.
        Intent intent = getDataAndTypePDFIntent(content);
        try {
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException ex) {
            // When no activity can handle the intent, the fixed-reader route runs instead, with
            // its install prompt.
            openUsingAdobe(context, content);
        }
    }

    public void runIntent(Context context) {
        String pdfFileName = context.getApplicationContext().getResources().getString(R.string.Pdf37605_pdf);
        if (pdfFileName.isEmpty()) return;

        if (!createActivityFolder(context)) {
            return;
        }

        File pdfFile = new File(context.getFilesDir(), pdfFileName);
        if (createProviderFile(context, pdfFileName, pdfFile)) {
            // A FileProvider with this authority must be declared in the manifest with paths
            // covering the files directory, or getUriForFile throws IllegalArgumentException.
            String authority = "com.mivorio.dev380672.app439200";
            Uri pdfContentUri = FileProvider.getUriForFile(context, authority, pdfFile);

            // A resolved viewer sends the flow to the generic launch first; with none, the
            // fixed-reader route starts at once.
            if (isPDFReaderInstalled(context, pdfContentUri)) {
                openUsingGenericViewer(context, pdfContentUri);
            } else {
                openUsingAdobe(context, pdfContentUri);
            }
        }
    }
}
