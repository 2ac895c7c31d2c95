/*
 * Copies a PDF from the app's assets into internal storage and launches a viewer for it. runIntent
 * runs in order: it resolves the asset name from a string resource, makes sure a folder named
 * after this class exists, copies the asset, obtains a FileProvider content URI for the copy, and
 * then queries the package manager for any PDF viewer. A match goes through
 * openUsingGenericViewer, which falls back to openUsingAdobe on failure; with no match,
 * openUsingAdobe is called directly. It targets Adobe Reader and, if Reader is absent, shows a
 * dialog that leads to a store listing. Calls share no state.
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

public class Pdf32710 {

	/**
	 * True when the class-named folder under the files directory already exists or mkdirs makes
	 * it; runIntent returns on false.
	 */
	private boolean createActivityFolder(Context context) {
		String activityName = "Pdf32710"; 
		
		File file = new File(context.getFilesDir() + File.separator + activityName);
	
			if(file.exists()){
			return true;
		}
		return file.mkdirs();
	}

	
	/**
	 * Deletes the target if present, then copies the same-named asset into it. Any IOException
	 * yields false, and runIntent then stops before building a URI.
	 */
	private boolean createProviderFile(Context context, String fileName, File to) {
		if(to.exists()){
		    to.delete();
		}

		InputStream in = null;
		OutputStream out = null;
		
		try {
			in = context.getAssets().open(fileName);
		    out = new FileOutputStream(to);
		    
		    byte[] buffer = new byte[1024];
			int  read;
		    // Loops until read returns -1. For example, a 2048-byte asset is written in two full
		    // 1024-byte chunks.
		    while((read = in.read(buffer)) > 0){
		    	out.write(buffer, 0, read);
		    }
		    return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			// Both streams are closed on success and on failure; a null stream from a failed open
			// is skipped by close.
			close(in);
			close(out);
		}
	}

	/**
	 * Null-tolerant close that logs IOException instead of throwing, leaving the copy's result
	 * intact.
	 */
	private void close(Closeable o){
		if(o == null) return;
		try {
			o.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
    private Intent getBasePDFIntent(Uri uri){
    	
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
    

    private Intent getDataAndTypePDFIntent(Uri uri){
    	
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        // The read grant is what lets an outside viewer open the content URI; setFlags replaces
        // any earlier flags.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }


    boolean isPDFReaderInstalled(Context context, Uri uri){
    
        boolean found = false;
        if (context != null) {
            Intent intent = getBasePDFIntent(uri);
            PackageManager packageManager = context.getPackageManager();

            // MATCH_DEFAULT_ONLY returns only activities that accept CATEGORY_DEFAULT, the ones an
            // implicit launch can start.
            List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            found = list != null && !list.isEmpty();
        }

        return found;
    }


    void openUsingAdobe(final Context context, Uri uri) {
        // Returns early only when both the context and the URI are null.
        if (context == null && uri == null) return;
        Intent intent = getBasePDFIntent(uri);
        intent.setPackage("com.adobe.reader");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Only creating and showing the dialog is guarded here; the button callbacks run after
            // show returns.
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Adobe Reader");
                builder
                .setCancelable(true)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Order is Amazon, then Samsung, otherwise Google Play. Each call gives an
                        // app-store link and a web link.
                        if (StoreHelper.isAmazonStore()) {
                           StoreHelper.openStoreLink(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                        } else if (StoreHelper.isSamsungStore()) {
                            String samsungProdId = StoreHelper.getSamsungStoreUri("com.adobe.reader");
                            StoreHelper.openStoreLink(context, samsungProdId, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                        }
						 else {
                            StoreHelper.openStoreLink(context, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.create().show();
            } catch (ActivityNotFoundException e1) {
                Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }
        }

        // Reached both after a successful launch and after the dialog path.
        EventTracker.trackEvent("PDF", uri.toString(), null);
    }


    void openUsingGenericViewer(Context context, Uri uri) {
        if (context == null && uri == null) return;
        Intent intent = getDataAndTypePDFIntent(uri);

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        	// A failed launch hands over to the Adobe path.
        	openUsingAdobe(context, uri);
        }
    }

    public void runIntent(Context context) {
    String fileName = context.getApplicationContext().getResources().getString(R.string.Pdf32710_pdf);

	// An empty resource string ends the flow at once.
	if(fileName.isEmpty()) return;

    if(!createActivityFolder(context)){
    	return;
    }

    // The file is written at the root of the files directory, not inside the class-named folder.
    File file = new File(context.getFilesDir(), fileName);
	if(!createProviderFile(context, fileName, file)) return;

    // Needs a FileProvider declared with this authority whose paths cover the files directory;
    // otherwise getUriForFile throws.
    Uri uri = FileProvider.getUriForFile(context, "com.mivorio.dev380672.app439200", file);

    if(isPDFReaderInstalled(context, uri)){
        openUsingGenericViewer(context, uri);
    } else {
        openUsingAdobe(context, uri);
    }
    }
}
