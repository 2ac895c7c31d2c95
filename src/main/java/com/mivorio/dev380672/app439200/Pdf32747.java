/*
 * Copies a bundled PDF asset, named by a string resource, into app-private storage and opens it in
 * a viewer through a FileProvider content URI. runIntent drives the path: it checks the name,
 * ensures a per-class folder, copies the asset, builds the URI, then asks the package manager
 * whether any activity views PDFs. A match goes to openUsingGenericViewer, which falls back to
 * openUsingAdobe if the launch fails. No match goes straight to openUsingAdobe, which targets one
 * reader package and otherwise offers a store dialog.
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

public class Pdf32747 {
    
	
	public void runIntent(Context context) {
		
		String filename = context.getApplicationContext().getResources().getString(R.string.Pdf32747_pdf);

        // The && short-circuits, so the Pdf32747 folder is only made when a name is set; the PDF
        // itself is written directly into getFilesDir(), not into that folder.
        if (!"".equals(filename) && this.createActivityFolder(context)) {
        	
        	File file = new File(context.getFilesDir(), filename);
        	
            if (createProviderFile(context, filename, file)) {
            	
            	// The authority must match the FileProvider declared for this app, and the file
            	// must lie under a path it exposes, or getUriForFile throws
            	// IllegalArgumentException.
            	Uri uri = FileProvider.getUriForFile(context, "com.mivorio.dev380672.app439200", file);
                
                if(isPDFReaderInstalled(context, uri)) {
                    
                    openUsingGenericViewer(context, uri);
                } else {
                    
                    openUsingAdobe(context, uri);
                }

            }
        }
	}

        /* copies the asset into the files folder so it can be shared through the FileProvider */
        private boolean createProviderFile(Context context, String fName, File fOut) {
        	
            // The delete result is ignored; FileOutputStream truncates an existing file anyway.
            if(fOut.exists()) {
            	
                fOut.delete();
            }

            InputStream myInput = null;
            OutputStream myOutput = null;

            try {
            	
                myInput = context.getAssets().open(fName);
                myOutput = new FileOutputStream(fOut);
                byte[] buffer = new byte[1024];
                int length;
                // Copies in 1024-byte chunks until read returns -1; a 2500-byte asset takes reads
                // of 1024, 1024 and 452 bytes.
                while ((length = myInput.read(buffer)) > 0) {
                	
                    myOutput.write(buffer, 0, length);
                }

                // The finally block still runs after this return, so both streams are closed
                // before the caller sees true.
                return true;
                
            } catch (IOException e) {
            	
                // A missing asset or failed write ends here as false, which stops runIntent before
                // any URI is built.
                e.printStackTrace();
                return false;
                
            } finally {
            	
                close(myInput);
                close(myOutput);
            }
        }

        private boolean createActivityFolder(Context context) {
        	
            File dir = new File(context.getFilesDir() + File.separator + "Pdf32747");
            
            if (dir.exists()) {
            	
                return true;
            }

            return dir.mkdirs();
        }
    
    /**
     * Queries activities accepting a PDF view intent with the default category; the uri only
     * shapes the query. A null context, null list or empty list gives false.
     */
    boolean isPDFReaderInstalled(Context context, Uri uri) {
    	
        if(context != null) {
        	
            Intent pdfIntent = getBasePDFIntent(uri);
            List<ResolveInfo> apps = context.getPackageManager().queryIntentActivities(pdfIntent, PackageManager.MATCH_DEFAULT_ONLY);
            if(apps != null && !apps.isEmpty()) {
            	
                return true;
            } 
        }
        
        return false;
    }

    void openUsingAdobe(final Context context, Uri uri) {
    	
        if(context == null || uri == null) {
        	
            return;
        }

        Intent pdfViewIntent = getBasePDFIntent(uri);
        // setPackage limits resolution to that one package, so startActivity throws
        // ActivityNotFoundException when it is absent, which leads to the dialog.
        pdfViewIntent.setPackage("com.adobe.reader");
        pdfViewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
        	
            context.startActivity(pdfViewIntent);
            
        } catch (ActivityNotFoundException e) {
        	
            try {
            	
                AlertDialog.Builder adobeReaderDialog = new AlertDialog.Builder(context);
                
                adobeReaderDialog.setTitle("Adobe Reader")
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            	
                                // The first StoreHelper check that holds picks the link, and the
                                // last branch runs when none does; each call passes a store URI,
                                // then a web URL.
                                if (StoreHelper.isAmazonStore()) {
                                    //If Android & Amazon Store available.
                                    StoreHelper.openStoreLink(context, "amzn://apps/android?p=com.adobe.reader",
                                            "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");

                                } else if (StoreHelper.isSamsungStore()) {
                                    // If Samsung Store Available.
                                    String samsungID = StoreHelper.getSamsungStoreUri("com.adobe.reader");

                                    StoreHelper.openStoreLink(context, samsungID, "http://www.samsungapps.com/topApps/search.as?q=PDF");

                                } else {
                                    // Other Store Available-Default Case.
                                    StoreHelper.openStoreLink(context, "market://details?id=com.adobe.reader",
                                            "https://play.google.com/store/apps/details?id=com.adobe.reader");
                                }

                            }})
                                
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            	
                                dialog.cancel();
                            }
                        });
                        
                adobeReaderDialog.create().show();
                
            } catch (ActivityNotFoundException anf) {
              
              Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }
        }

        // Runs on every path past the null check, whether the launch, dialog or toast happened,
        // with the URI string as the second argument.
        EventTracker.trackEvent("PDF", uri.toString(), null);
    }

    /**
     * Lets the system resolve any PDF viewer; if none starts, openUsingAdobe runs, so the event is
     * only tracked on that fallback.
     */
    void openUsingGenericViewer(Context context, Uri uri) {
        if(context == null || uri == null) {
        	
            return;
        }

        Intent pdfViewIntent = getDataAndTypePDFIntent(uri);
        
        try {
        	
            context.startActivity(pdfViewIntent);
            
        } catch (ActivityNotFoundException e) {
        	
            openUsingAdobe(context, uri);
        }

    }

    /**
     * Used for the reader query and the targeted launch; it carries no read grant, which
     * openUsingAdobe adds itself.
     */
    private Intent getBasePDFIntent(Uri uri) {
    	
        Intent target = new Intent(Intent.ACTION_VIEW);
        target.setDataAndType(uri,"application/pdf");
        target.addCategory(Intent.CATEGORY_DEFAULT);
        
        return target;
    }
    
    private Intent getDataAndTypePDFIntent(Uri uri) {
    	
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");    
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        return intent;
    }


    /* closing a null stream is OK */
    private void close(Closeable object){
        if (object == null) {
        	
            return;
        }
        
        try {
        	
            // A failed close is logged and swallowed, so closing the output stream still runs
            // after the input stream fails to close.
            object.close();
            
        } catch (IOException e) {
        	
            e.printStackTrace();
        }
    }

}
