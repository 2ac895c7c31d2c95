/*
 * Copies a PDF shipped as an app asset into internal storage and opens it in a viewer via a
 * FileProvider content URI. runIntent gets the asset name from a string resource, makes sure a
 * folder named after the class exists, copies the asset, then builds the URI. If some default PDF
 * viewer resolves, openUsingGenericViewer launches it. Otherwise openUsingAdobe aims at the Adobe
 * reader and offers a store page when that app is missing.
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

public class Pdf37838 { 
    /**
     * Returns true if the "Pdf37838" folder under internal files already exists or mkdirs creates
     * it; false ends runIntent before any copy.
     */
    private boolean createActivityFolder(Context context) {
       File activityDir = new File(context.getFilesDir() + File.separator + "Pdf37838");
       return activityDir.exists() || activityDir.mkdirs();
    }
    
    /**
     * Null-tolerant close used in finally blocks; a close failure is logged and not thrown.
     */
    private void close(Closeable stream) {
        if( stream == null )return;
        try {
            stream.close();
        }
        catch( IOException e ) {
            e.printStackTrace();
        }
    }
    
    private boolean createProviderFile(Context context, String assetFileName, File destinationFile) {
       // Clears an earlier copy so every run writes the file anew.
       if( destinationFile.exists() ) destinationFile.delete();
       boolean result = false;
       InputStream fis = null;
       OutputStream fos = null;
       try {
           // Load asset file
           fis = context.getAssets().open(assetFileName);

           // Create new file to copy into.
           fos = new FileOutputStream(destinationFile);
           // Copies in 1 KB chunks: a 2500-byte asset comes in as 1024, 1024 and 452 bytes, then
           // -1 stops the loop.
           byte[] buffer = new byte[1024];
           int length;
           while ((length = fis.read(buffer)) > 0) {
               fos.write(buffer, 0, length);
           }
           
           // Reached only when the whole stream was copied; an IOException leaves the result
           // false.
           result = true;
       }
       catch( IOException e ) {
           e.printStackTrace();
           result = false;
       }
       finally {
           // Either stream may still be null if opening it threw.
           close(fis);
           close(fos);
       }
       
       return result;
    }
    
    /**
     * Has no permission grant, so it serves the resolver query and, with flags added later, the
     * Adobe launch.
     */
    private Intent getBasePDFIntent(Uri pdfUri) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(pdfUri, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
    
    private Intent getDataAndTypePDFIntent(Uri pdfUri) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(pdfUri, "application/pdf");
        // The read grant lets the chosen viewer read the content URI.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
    
    boolean isPDFReaderInstalled(Context context, Uri pdfUri) {
        boolean result = false;
        if( context != null ) {
            Intent baseIntent = getBasePDFIntent(pdfUri);
            PackageManager mgr = context.getPackageManager();
            // MATCH_DEFAULT_ONLY keeps just the activities listing CATEGORY_DEFAULT, which an
            // implicit startActivity can pick; a null context returns false.
            List<ResolveInfo> infos = mgr.queryIntentActivities(baseIntent, PackageManager.MATCH_DEFAULT_ONLY);
            if( infos != null && !infos.isEmpty() ) result = true;
        }
        
        return result;
    }
    
    void openUsingAdobe(final Context context, final Uri pdfUri) {
        // Returns early only when both arguments are null.
        if( context == null && pdfUri == null ) return;
        Intent adobeReaderIntent = getBasePDFIntent(pdfUri);
        // With the package fixed, startActivity throws ActivityNotFoundException when that reader
        // is not installed, which triggers the store prompt.
        adobeReaderIntent.setPackage("com.adobe.reader");
        adobeReaderIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(adobeReaderIntent);
        }
        catch( ActivityNotFoundException e ) {
            try {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                builder.setTitle("Adobe Reader").setCancelable(true)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Stores are tried in order: Amazon, then Samsung, else Google Play;
                            // each call passes a store-app URI and a web URL.
                            if( StoreHelper.isAmazonStore() ) {
                                StoreHelper.openStoreLink(context,
                                    "amzn://apps/android?p=com.adobe.reader", 
                                    "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                            }
                            else if( StoreHelper.isSamsungStore() ){
                                String storeUrl = StoreHelper.getSamsungStoreUri("com.adobe.reader");
                                StoreHelper.openStoreLink(context, storeUrl, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                            }
                            else {
                                StoreHelper.openStoreLink(context,
                                    "market://details?id=com.adobe.reader", 
                                    "https://play.google.com/store/apps/details?id=com.adobe.reader");
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                // If ActivityNotFoundException escapes while building or showing the dialog, a
                // short market_not_installed toast appears.
                builder.create().show();
            }
            catch( ActivityNotFoundException ex ) {
                // no store app could be opened
                Toast toast = Toast.makeText(context, R.string.market_not_installed,
                    Toast.LENGTH_SHORT);
                toast.show();
            }
        }
        // Logged after both branches, whether the reader opened or the prompt was shown.
        EventTracker.trackEvent("PDF", pdfUri.toString(), null);
    }
    
    void openUsingGenericViewer(Context context, Uri pdfUri) {
        if( context == null && pdfUri == null ) return;
        final Intent intent = getDataAndTypePDFIntent(pdfUri);
        try {
            context.startActivity(intent);
        }
        catch( ActivityNotFoundException e ) {
            // No viewer could be started, so the Adobe path and its store prompt follow.
            openUsingAdobe(context, pdfUri);
        }
    }

    /**
     * The resource value is both the asset name and the destination file name; an empty value
     * leaves everything untouched.
     */
    public void runIntent(Context context) {
         // Get file name to show
         final String fileName = context.getApplicationContext().getResources()
             .getString(R.string.Pdf37838_pdf);
         // if we have a file name and the folder exists
         if( !fileName.isEmpty() && createActivityFolder(context) ) {
            // Create file name where to copy
            final File destinationFile = new File(context.getFilesDir(), fileName);
            // if we can create file
            if( createProviderFile(context, fileName, destinationFile) ) {
                // The authority must match a FileProvider declared for the app that covers this
                // file, or getUriForFile throws IllegalArgumentException.
                Uri pdfUri = FileProvider.getUriForFile(context, 
                    "com.mivorio.dev380672.app439200",
                    destinationFile);
            
                // The generic viewer is preferred; the Adobe path runs directly only when no
                // default PDF viewer resolves.
                if( isPDFReaderInstalled(context, pdfUri) ) {
                    openUsingGenericViewer(context, pdfUri);
                }
                else {
                    openUsingAdobe(context, pdfUri);
                }
            }
        }
    }
}
