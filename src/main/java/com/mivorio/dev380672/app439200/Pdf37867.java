package com.mivorio.dev380672.app439200;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

public class Pdf37867 {

    private boolean createActivityFolder(Context paramContext) {
         // Returns true when this per-class folder already exists or was just made; runIntent
         // stops before copying anything when this is false.
         File localFile = new File(paramContext.getFilesDir() + File.separator + "Pdf37867");
         return (localFile.exists()) || (localFile.mkdirs());
    }

    // Copies the bundled asset into app storage so it can be shared through the FileProvider.
    private boolean createProviderFile(Context paramContext, String paramString, File paramFile) {
         // Any earlier copy is removed first so the asset is always written fresh rather than
         // appended to or left stale.
         if (paramFile.exists()) {
             paramFile.delete();
         }
         InputStream localInputStream = null;
         OutputStream localOutputStream = null;
         try {
             localInputStream = paramContext.getAssets().open(paramString);
             localOutputStream = new FileOutputStream(paramFile);
             // Copies in 1024-byte chunks; for example, a 2500-byte asset is read as 1024, 1024
             // and 452 bytes, then read returns -1 and the loop ends.
             byte[] buffer = new byte[1024];
             byte[] arrayOfByte = buffer;
             while (true) {
                 int i = localInputStream.read(arrayOfByte);
                 // read returns -1 at end of stream; a zero count is also treated as the end.
                 if (i <= 0) {
                     return true;
                 }
                 localOutputStream.write(arrayOfByte, 0, i);
             }
         } catch (IOException localIOException) {
             localIOException.printStackTrace();
             return false;
         } finally {
             // Runs on both the success and the IOException path, so neither stream stays open;
             // either may still be null if open failed.
             close(localInputStream);
             close(localOutputStream);
         }
    }

    /**
     * Accepts null for streams that were never opened, and swallows close failures so cleanup
     * never throws.
     */
    private void close(Closeable paramCloseable) {
         if (paramCloseable == null) {
           return;
         }
         try {
             paramCloseable.close();
             return;
         } catch (IOException localIOException) {
             localIOException.printStackTrace();
         }
    }

    /**
     * Carries no read-grant flag, so it serves for resolving viewers and for the package-targeted
     * launch only.
     */
    private Intent getBasePDFIntent(Uri paramUri) {
         Intent localIntent = new Intent("android.intent.action.VIEW");
         localIntent.setDataAndType(paramUri,  "application/pdf");
         localIntent.addCategory("android.intent.category.DEFAULT");
         return localIntent;
    }

    void openUsingAdobe(Context paramContext, Uri paramUri) {
         if ((paramContext == null) && (paramUri == null)) {
           return;
         }
         Intent localIntent = getBasePDFIntent(paramUri);
         // Restricts the launch to that one package; if it is not installed, startActivity throws
         // and the install prompt is shown instead.
         localIntent.setPackage("com.adobe.reader");
         localIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
         try {
             paramContext.startActivity(localIntent);
         } catch (ActivityNotFoundException localActivityNotFoundException) {
             try {
                 android.support.v7.app.AlertDialog.Builder localBuilder = new android.support.v7.app.AlertDialog.Builder(paramContext);
                 localBuilder.setTitle("Adobe Reader").setCancelable(true).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
                              // The store link is picked to match the store this build targets,
                              // with a web URL passed for when the store app itself is missing.
                              if (StoreHelper.isAmazonStore()) {
                                    StoreHelper.openStoreLink(paramContext, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                              } else if (StoreHelper.isSamsungStore()) {
                                    StoreHelper.openStoreLink(paramContext, StoreHelper.getSamsungStoreUri("com.adobe.reader"), "http://www.samsungapps.com/topApps/search.as?q=PDF");
                              } else {
                                    StoreHelper.openStoreLink(paramContext, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
                               }
                     }
                 }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                                       paramAnonymousDialogInterface.cancel();
                            }
                 });
                 localBuilder.create().show();
             } catch (ActivityNotFoundException localActivityNotFoundException2) {
                 Toast.makeText(paramContext, R.string.market_not_installed, 0).show();
                 }
          }
         // Logged whether the viewer opened, the prompt appeared or the toast was shown.
         EventTracker.trackEvent("PDF", paramUri.toString(), null);
   }

    private Intent getDataAndTypePDFIntent(Uri paramUri) {
         Intent localIntent = new Intent("android.intent.action.VIEW");
         localIntent.setDataAndType(paramUri, "application/pdf");
         // Flag 1 is FLAG_GRANT_READ_URI_PERMISSION, which lets the chosen viewer read the
         // FileProvider content URI.
         localIntent.setFlags(1);
         localIntent.addCategory("android.intent.category.DEFAULT");
         return localIntent;
   }

    // True as soon as any installed app can view PDFs.
    boolean isPDFReaderInstalled(Context paramContext, Uri paramUri)
   {
         if (paramContext != null)
         {
           Intent localIntent = getBasePDFIntent(paramUri);
           // 65536 is MATCH_DEFAULT_ONLY, matching only activities that accept the DEFAULT
           // category added to the intent.
           List<ResolveInfo> localList = paramContext.getPackageManager().queryIntentActivities(localIntent, 65536);
           if ((localList != null) && (!localList.isEmpty())) {
             return true;
           }
        }
         return false;
  }

    void openUsingGenericViewer(Context paramContext, Uri paramUri)
  {
         if ((paramContext == null) && (paramUri == null)) {
           return;
         }
         Intent localIntent = getDataAndTypePDFIntent(paramUri);
         try {
             paramContext.startActivity(localIntent);
         } catch (ActivityNotFoundException localActivityNotFoundException) {
           // With no activity able to take the intent, this falls back to the Adobe launch and its
           // install prompt.
           openUsingAdobe(paramContext, paramUri);
          }
   }

    public void runIntent(Context ct)
   {
        final String file2Open2 = ct.getApplicationContext().getResources().getString(R.string.Pdf37867_pdf);
        // An empty resource string means no PDF is set for this entry, so nothing is copied or
        // opened.
        if ("".equals(file2Open2)) {
            return;
        }
        Context localContext = ct;
         if (!createActivityFolder(localContext)) {
             return;
         }
         File localFile = new File(localContext.getFilesDir(), file2Open2);
         if (createProviderFile(localContext, file2Open2, localFile)) {
             // The authority string must match the FileProvider declared for this package, or no
             // URI can be built for the copied file.
             Uri localUri = FileProvider.getUriForFile(localContext, "com.mivorio.dev380672.app439200", localFile);
             // Any matching viewer selects the generic chooser path; only with none does the
             // Adobe-specific path run.
             if (isPDFReaderInstalled(localContext, localUri)) {
                 openUsingGenericViewer(localContext, localUri);
             } else {
                 openUsingAdobe(localContext, localUri);
           }
      }
   }
}
