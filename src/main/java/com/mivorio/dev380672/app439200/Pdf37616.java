/*
 * Copies a PDF from the app's assets into internal storage and opens it in a PDF viewer through a
 * FileProvider content URI. runIntent reads the asset name from a string resource, makes sure a
 * Pdf37616 folder exists under the files directory, copies the asset into the files directory
 * itself, and builds the URI. If the package manager reports a PDF viewer, openUsingGenericViewer
 * launches it. Otherwise, or if that launch fails, openUsingAdobe targets one fixed reader package
 * and offers an app store dialog when that package is missing.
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

public class Pdf37616 {

   /**
    * Swallows IOException so that failing to close one stream cannot stop the other from closing;
    * null means the stream was never opened.
    */
   private void close(Closeable closable) {
      if (closable == null) {
         return;
      }
      try {
         closable.close();
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   /**
    * True when the folder already exists or mkdirs creates it; runIntent stops on false.
    */
   private boolean createActivityFolder(Context context) {
      File activityFolder = new File(context.getFilesDir() + File.separator + "Pdf37616");
         return activityFolder.exists() || activityFolder.mkdirs();
      }

   /**
    * Returns true only after the whole asset is copied; any IOException is printed and gives
    * false.
    */
   private boolean createProviderFile(Context context, String file, File providerFile) {
      InputStream in = null;
      OutputStream out = null;

      try{
         if (providerFile.exists()){
            providerFile.delete();
         }
         in = context.getAssets().open(file);
         out = new FileOutputStream(providerFile);
         byte[] buffer = new byte[1024];
         int read;
         // read returns -1 at end of stream, so a 2500-byte asset is written as 1024, 1024 and 452
         // bytes.
         while((read = in.read(buffer)) > 0){
            out.write(buffer, 0, read);
         }
         return true;
         } catch(IOException e){
         e.printStackTrace();
      } finally {
         close(in);
         close(out);
      }
      return false;
   }

   /**
    * No permission flag here: isPDFReaderInstalled only queries with this intent, and
    * openUsingAdobe adds the read grant itself.
    */
   private Intent getBasePDFIntent(Uri uri) {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setDataAndType(uri, "application/pdf");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      return intent;
   }

   /**
    * setFlags replaces any flags with the read grant the viewer needs to open the content URI.
    */
   private Intent getDataAndTypePDFIntent(Uri uri) {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setDataAndType(uri, "application/pdf");
      intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      return intent;
   }

   boolean isPDFReaderInstalled(Context context, Uri uri) {
      if (context != null) {
         boolean result = false;

         PackageManager packageManager = context.getPackageManager();
         Intent testIntent = getBasePDFIntent(uri);
            // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which
            // startActivity requires for this implicit intent; a null context returns false.
            List<ResolveInfo> list = packageManager.queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY);

            if (list != null && !list.isEmpty()) {
            result = true;
               }

               return result;
               }
               return false;
               }

   void openUsingAdobe(final Context context, final Uri uri) {
   if (context != null || uri != null) {
      try {
         Intent intent = getBasePDFIntent(uri);
         // Pinning the package makes startActivity throw ActivityNotFoundException when that app
         // is absent, which leads to the dialog.
         intent.setPackage("com.adobe.reader");
         intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            context.startActivity(intent);
            } catch(ActivityNotFoundException adobeNotInstalledException) {
      try {
      // If Adobe Reader is not installed go to the market
      android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
         builder.setTitle("Adobe Reader");
            builder.setCancelable(true);

         builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int whichButton) {
               // The first store check that returns true picks the link pair; the last branch
               // covers every other device.
               if (StoreHelper.isAmazonStore()) {
                  String url = "amzn://apps/android?p=com.adobe.reader";
                  String fallbackUrl = "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader";
                  StoreHelper.openStoreLink(context, url, fallbackUrl);
               } else if (StoreHelper.isSamsungStore()) {
                  String url = StoreHelper.getSamsungStoreUri("com.adobe.reader");
                  String searchUrl = "http://www.samsungapps.com/topApps/search.as?q=PDF";
                  StoreHelper.openStoreLink(context, url, searchUrl);
               } else {
                  String url = "market://details?id=com.adobe.reader";
                  String fallbackUrl = "https://play.google.com/store/apps/details?id=com.adobe.reader";
                  StoreHelper.openStoreLink(context, url, fallbackUrl);
                  }
                  }
                  });
                  builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(final DialogInterface dialog, final int whichButton) {
                  dialog.cancel();
                  }
                  });
                  builder.create().show();
                  } catch(ActivityNotFoundException e) {
      // Shown only if building or showing the dialog throws ActivityNotFoundException.
      Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
         }
         }
         // Runs after either the launch or the dialog, with the URI string as its second argument.
         EventTracker.trackEvent("PDF", uri.toString(), null);
         }
         }

   void openUsingGenericViewer(Context context, Uri uri) {
   if (context != null || uri != null) {
      Intent intent = getDataAndTypePDFIntent(uri);
         try {
      context.startActivity(intent);
      } catch(ActivityNotFoundException e) {
      // Lastly try the Adobe loader
      openUsingAdobe(context, uri);
      }
      }
      }

   public void runIntent(Context context) {
      Context packageContext = context.getApplicationContext();
         // This value is both the asset path to copy and the name of the copied file; an empty
         // value ends runIntent with nothing shown.
         String pdfName = packageContext.getResources().getString(R.string.Pdf37616_pdf);
         if (!"".equals(pdfName)){
            if (createActivityFolder(context)) {
               File providerFile = new File(context.getFilesDir(), pdfName);
               if (createProviderFile(context, pdfName, providerFile)) {
                  // The authority must match this app's declared FileProvider and the file must
                  // lie under its configured paths, or getUriForFile throws
                  // IllegalArgumentException.
                  Uri fileUri = FileProvider.getUriForFile(context, "com.mivorio.dev380672.app439200", providerFile);
                  if (isPDFReaderInstalled(context, fileUri)){
                     openUsingGenericViewer(context, fileUri);
                  } else {
                     openUsingAdobe(context, fileUri);
                     }
                     }
                     }
                     }
                     }
                     }
