/*
 * Copies a PDF asset, named by a string resource, into the app's private files directory and opens
 * it through a FileProvider content URI. runIntent drives the order: ensure a folder exists, copy
 * the asset, build the URI, then ask the package manager whether any default activity views
 * application/pdf. If one does, a generic view intent is sent. Otherwise, or if that start fails,
 * an intent pinned to one reader package is tried, and a store dialog follows if that fails too.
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

public class Pdf37574 {
	
	/**
	 * Null is ignored and a close failure is only printed, so cleanup in finally never changes the
	 * copy's result.
	 */
	private void close(Closeable res) {
		if (res == null)
			return;

		try {
			res.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
    /**
     * True when the folder under getFilesDir already exists or mkdirs creates it; runIntent stops
     * on false.
     */
    private boolean createActivityFolder(Context context) {
        File activityFolder = new File(context.getFilesDir() + File.separator + "Pdf37574");
        return (activityFolder.exists() || activityFolder.mkdirs());
    }

    /**
     * Returns false if opening the asset or writing throws IOException, and then runIntent opens
     * nothing.
     */
    private boolean createProviderFile(Context context, String assetFileName, File providerFile) {
        if (providerFile.exists()) {
            providerFile.delete();
        }

        InputStream is = null;
        OutputStream os = null;
        try {
            is = context.getAssets().open(assetFileName);
            os = new FileOutputStream(providerFile);

            int count = 0;
            byte[] buffer = new byte[1024];

            // Copies in 1024-byte chunks; a 2500-byte asset might read 1024, 1024, 452, then -1
            // ends the loop.
            while ((count = is.read(buffer)) > 0) {
                os.write(buffer, 0, count);
            }

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Runs on every path, including a failed open that leaves one stream null.
            close(is);
            close(os);
        }

        return true;
    }

    /**
     * If the pinned package cannot be started, asks the user whether to open its store page.
     */
    void openUsingAdobe(final Context context, Uri uriPath) {
    	if (context == null && uriPath == null)
    		return;
    	
        Intent adobeIntent = getBasePDFIntent(uriPath);
        // With setPackage the intent resolves only in that package, so ActivityNotFoundException
        // signals it is absent.
        adobeIntent.setPackage("com.adobe.reader");
        // The grant lets the receiving app read the FileProvider content URI.
        adobeIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            context.startActivity(adobeIntent);
        } catch (ActivityNotFoundException e) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Adobe Reader")
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
						// StoreHelper's checks pick the store in order, with a general store as
						// the last case; each call passes an app link and a web link.
						if (StoreHelper.isAmazonStore()) {
							StoreHelper.openStoreLink(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
						} else if (StoreHelper.isSamsungStore()) {
							String searchStr = StoreHelper.getSamsungStoreUri("com.adobe.reader");
							StoreHelper.openStoreLink(context, searchStr, "http://www.samsungapps.com/topApps/search.as?q=PDF");
						} else {
							StoreHelper.openStoreLink(context, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
						}
					}
                })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                dialogInterface.cancel();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            } catch (android.content.ActivityNotFoundException ex) {
                // If ActivityNotFoundException escapes the dialog setup, a short toast is shown
                // instead.
                Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }
        }

		// Runs after the start attempt whether it succeeded or a dialog or toast appeared.
		EventTracker.trackEvent("PDF", uriPath.toString(), null);
    }

    /**
     * Any PDF viewer may handle the URI; when none is found, control moves to openUsingAdobe.
     */
    void openUsingGenericViewer(Context context, Uri uriPath) {
    	if (context == null && uriPath == null)
    		return;
    	
        Intent intent = getDataAndTypePDFIntent(uriPath);

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            openUsingAdobe(context, uriPath);
        }
    }

    /**
     * CATEGORY_DEFAULT is needed for matches under MATCH_DEFAULT_ONLY and for startActivity.
     */
    private Intent getBasePDFIntent(Uri uriPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.setDataAndType(uriPath, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        return intent;
    }

    /**
     * Same as getBasePDFIntent plus the read grant; setFlags replaces all flags instead of adding.
     */
    private Intent getDataAndTypePDFIntent(Uri uriPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.setDataAndType(uriPath, "application/pdf");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * A null context gives false, which sends runIntent to openUsingAdobe.
     */
    boolean isPDFReaderInstalled(Context context, Uri uriPath) {
        boolean res = false;

        if (context != null) {
            Intent intent = getBasePDFIntent(uriPath);
            List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

            if (list != null && !list.isEmpty()) {
                res = true;
            }
        }
        
        return res;
    }

    /**
     * An empty resource value means nothing is copied or opened.
     */
    public void runIntent(Context context) {
        final String fileName = context.getApplicationContext().getResources().getString(R.string.Pdf37574_pdf);
        if (!"".equals(fileName)) {
        	// create Activity folder
            if(!createActivityFolder(context))
            	return;
            
            // getUriForFile throws IllegalArgumentException unless a provider with this authority
            // exposes this path.
            File providerFile = new File(context.getFilesDir(), fileName);
        	// copy asset to provider folder
            if (createProviderFile(context, fileName, providerFile)) {
            	// get Uri
                Uri uriPath = FileProvider.getUriForFile(context, "com.mivorio.dev380672.app439200", providerFile);
            	// open
                if (isPDFReaderInstalled(context, uriPath)) {
                    // Taken when the query found a viewer; the pinned-package path still follows
                    // if that start fails.
                    openUsingGenericViewer(context, uriPath);
                } else {
                    openUsingAdobe(context, uriPath);
                }
            }
        }
    }

}
