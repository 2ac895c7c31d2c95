/*
 * Copies one bundled PDF asset, whose name comes from a string resource, into the app's files
 * directory and opens it in an external viewer through a FileProvider content URI. runIntent runs
 * the flow: it checks the name, ensures a per-class folder exists, copies the asset, then asks the
 * package manager whether any activity views PDFs. When one does, openUsingGenericViewer launches
 * it. When none does, or that launch fails, openUsingAdobe targets one fixed reader package and
 * falls back to a dialog offering its store page. No fields hold state between calls.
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

public class Pdf37870 {

    /**
     * Gives true when the folder named after this class already exists under the files directory
     * or mkdirs creates it; runIntent quits on false.
     */
    private boolean createActivityFolder(Context context) {
         File folder = new File(context.getFilesDir() + File.separator + "Pdf37870");
         return (folder.exists()) || (folder.mkdirs());
    }

    // Copies the bundled asset into app storage so it can be shared through the FileProvider.
    private boolean createProviderFile(Context context, String fileName, File file) {
         if (file.exists()) {
             file.delete();
         }
         InputStream inputStream = null;
         OutputStream outputStream = null;
         try {
             // The asset path doubles as the destination file name, so a missing asset throws
             // IOException and the method returns false.
             inputStream = context.getAssets().open(fileName);
             outputStream = new FileOutputStream(file);
             byte[] buffer = new byte[1024];
             while (true) {
                 // read returns -1 at end of stream: a 2500-byte asset is written as 1024, 1024
                 // and 452 bytes, the fourth read ends the loop, and finally closes both streams
                 // after the return.
                 int read = inputStream.read(buffer);
                 if (read <= 0) {
                     return true;
                 }
                 outputStream.write(buffer, 0, read);
             }
         } catch (IOException e) {
             e.printStackTrace();
             return false;
         } finally {
             close(inputStream);
             close(outputStream);
         }
    }

    /**
     * A stream still null after a failed open is skipped, and a close failure is only printed, so
     * it cannot alter the copy's result.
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

    private Intent getBasePDFIntent(Uri uri) {
         Intent intent = new Intent(Intent.ACTION_VIEW);
         intent.setDataAndType(uri, "application/pdf");
         intent.addCategory(Intent.CATEGORY_DEFAULT);
         return intent;
    }

    void openUsingAdobe(Context context, Uri uri) {
         if ((context == null) && (uri == null)) {
           return;
         }
         Intent intent = getBasePDFIntent(uri);
         // Setting the package makes startActivity throw ActivityNotFoundException when that
         // reader is not installed, which brings up the store dialog.
         intent.setPackage("com.adobe.reader");
         intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
         try {
             context.startActivity(intent);
         } catch (ActivityNotFoundException e) {
             try {
                 android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                 builder.setTitle("Adobe Reader").setCancelable(true).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                              // The first StoreHelper check that succeeds determines the pair of
                              // store links sent to openStoreLink; the last branch is the default.
                              if (StoreHelper.isAmazonStore()) {
                                    StoreHelper.openStoreLink(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                              } else if (StoreHelper.isSamsungStore()) {
                                    StoreHelper.openStoreLink(context, StoreHelper.getSamsungStoreUri("com.adobe.reader"), "http://www.samsungapps.com/topApps/search.as?q=PDF");
                              } else {
                                    StoreHelper.openStoreLink(context, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
                               }
                     }
                 }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                       dialog.cancel();
                            }
                 });
                 builder.create().show();
             } catch (ActivityNotFoundException e2) {
                 Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
                 }
          }
         // Runs after both the launch and the dialog path, so each attempt is tracked with the URI
         // string.
         EventTracker.trackEvent("PDF", uri.toString(), null);
   }

    private Intent getDataAndTypePDFIntent(Uri uri) {
         Intent intent = new Intent(Intent.ACTION_VIEW);
         intent.setDataAndType(uri, "application/pdf");
         // The read grant lets the chosen viewer read the FileProvider content URI.
         intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
         intent.addCategory(Intent.CATEGORY_DEFAULT);
         return intent;
   }

    // True as soon as any installed app can view PDFs.
    boolean isPDFReaderInstalled(Context context, Uri uri)
   {
         if (context != null)
         {
           // The query carries no package or grant, so every app that accepts a PDF view intent
           // with the default category counts.
           Intent intent = getBasePDFIntent(uri);
           // MATCH_DEFAULT_ONLY matches only activities that accept the DEFAULT category added to
           // the intent.
           List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
           if ((list != null) && (!list.isEmpty())) {
             return true;
           }
        }
         return false;
  }

    void openUsingGenericViewer(Context context, Uri uri)
  {
         if ((context == null) && (uri == null)) {
           return;
         }
         Intent intent = getDataAndTypePDFIntent(uri);
         try {
             context.startActivity(intent);
         } catch (ActivityNotFoundException e) {
           // A launch that finds no activity continues on the fixed-package path and, if that
           // package is missing as well, its store dialog.
           openUsingAdobe(context, uri);
          }
   }

    public void runIntent(Context context)
   {
        final String fileName = context.getApplicationContext().getResources().getString(R.string.Pdf37870_pdf);
        // An empty resource value ends the run before any folder or file work.
        if ("".equals(fileName)) {
            return;
        }
         if (!createActivityFolder(context)) {
             return;
         }
         File file = new File(context.getFilesDir(), fileName);
         if (createProviderFile(context, fileName, file)) {
             // The authority must match a FileProvider declared for this app with paths covering
             // the files directory, or getUriForFile throws IllegalArgumentException.
             Uri uri = FileProvider.getUriForFile(context, "com.mivorio.dev380672.app439200", file);
             // With no matching viewer the generic launch is skipped and the fixed-package path is
             // used directly.
             if (isPDFReaderInstalled(context, uri)) {
                 openUsingGenericViewer(context, uri);
             } else {
                 openUsingAdobe(context, uri);
           }
      }
   }
}
