/*
 * Copies a single PDF out of the bundled assets into internal storage and shows it with an
 * external viewer. runIntent sets the order: it reads the asset name from a string resource,
 * ensures a folder, copies the file, wraps it in a FileProvider content URI, then opens it with
 * any default PDF viewer or with one specific reader package. If that package is not installed, a
 * dialog can open its store page. No state is shared; each method uses only its Context and Uri.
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

public class Pdf37831 {

 	/**
 	 * Prints close failures rather than rethrowing, so both streams in createProviderFile are
 	 * closed; a null stream from a failed open is skipped.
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

	/**
	 * Passes when the folder exists or mkdirs creates it; on false runIntent goes no further.
	 */
	private boolean createActivityFolder(Context ctx) {
		File activityFolder = new File(ctx.getFilesDir() + File.separator + "Pdf37831");
		if (activityFolder.exists() || activityFolder.mkdirs()) {
			return true;
		}
        
		return false;
	}

	/**
	 * Copies the named asset into target, returning true on success; any IOException is printed
	 * and gives false.
	 */
	private boolean createProviderFile(Context ctx, String assetPath, File target) {
		if (target.exists()) {
			target.delete();
		}

		InputStream input = null;
		OutputStream output = null;
        
		try {
			input = ctx.getAssets().open(assetPath);
			output = new FileOutputStream(target);
			byte[] buffer = new byte[1024];
			int read;
			// Stops at the -1 that read returns at end of stream; a 2500-byte asset might be read
			// as 1024, 1024 and 452 bytes, each written with its true length.
			while ((read = input.read(buffer)) > 0) {
				output.write(buffer, 0, read);
			}

			return true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
 			close(input);
 			close(output);
		}

		return false;
	}
    
	private Intent getBasePDFIntent(final Uri uri) {
		Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
		pdfIntent.setDataAndType(uri, "application/pdf");
		pdfIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		return pdfIntent;
	}
    
	/**
	 * Like getBasePDFIntent plus a read grant on the URI; setFlags replaces any flags already
	 * present.
	 */
	private Intent getDataAndTypePDFIntent(final Uri uri) {
		Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
		pdfIntent.setDataAndType(uri, "application/pdf");
		pdfIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		pdfIntent.addCategory(Intent.CATEGORY_DEFAULT);
    		
		return pdfIntent;
	}
    
	/**
	 * MATCH_DEFAULT_ONLY filters to activities with CATEGORY_DEFAULT, the ones startActivity may
	 * resolve; any match gives true, a null ctx gives false.
	 */
	boolean isPDFReaderInstalled(final Context ctx, final Uri uri) {
		if (ctx != null) {
			PackageManager pm = ctx.getPackageManager();
			Intent pdfIntent = getBasePDFIntent(uri);
			List<ResolveInfo> list = pm.queryIntentActivities(pdfIntent, PackageManager.MATCH_DEFAULT_ONLY);
			return (list != null && !list.isEmpty());
		}
		
		return false;
	}
	
	void openUsingAdobe(final Context ctx, final Uri uri) {
		if (ctx == null && uri == null) {
			return;
		}
		Intent pdfIntent = getBasePDFIntent(uri);
		
		pdfIntent.setPackage("com.adobe.reader");			
		// Needed because the copy is in private storage and can only be read through the granted
		// content URI.
		pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			ctx.startActivity(pdfIntent);
		} catch(ActivityNotFoundException e) {
    			try {
    			    android.support.v7.app.AlertDialog.Builder adb = new android.support.v7.app.AlertDialog.Builder(ctx);
    			    adb.setTitle("Adobe Reader")
    				    .setCancelable(true)
    				    .setPositiveButton(android.R.string.yes,
    					    new DialogInterface.OnClickListener() {
    						@Override
    						public void onClick(DialogInterface dialog, int which) {
    							// Checks run in order and the first true one opens its link and
    							// returns; the last link is for when neither holds.
    							if (StoreHelper.isAmazonStore()) {
    								StoreHelper.openStoreLink(ctx,
    										"amzn://apps/android?p=com.adobe.reader",
    										"http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
								return;
                                }
                                if (StoreHelper.isSamsungStore()) {
                                    String url =
                                            StoreHelper.getSamsungStoreUri(
                                                    "com.adobe.reader");
                                    StoreHelper.openStoreLink(ctx,
                                            url,
                                            "http://www.samsungapps.com/topApps/search.as?q=PDF");
								return;
                                }
    							StoreHelper.openStoreLink(ctx, "market://details?id=com.adobe.reader",
    									"https://play.google.com/store/apps/details?id=com.adobe.reader");
    						}
    					}).setNegativeButton(android.R.string.no,
    						new DialogInterface.OnClickListener() {
    							@Override
    							public void onClick(DialogInterface dialog, int id) {
    								dialog.cancel();
    							}
    						});
    				adb.create().show();
    			} catch(ActivityNotFoundException ex) {
    				// Reached when building or showing the dialog throws
    				// ActivityNotFoundException.
    				Toast.makeText(ctx, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
    			}
		}
		// Runs after either a successful launch or the dialog.
		EventTracker.trackEvent("PDF", uri.toString(), null);
	}
	void openUsingGenericViewer(final Context ctx, final Uri uri) {
		if (ctx == null && uri == null) {
			return;
		}
		Intent pdfViewerIntent = getDataAndTypePDFIntent(uri);
		try {
			ctx.startActivity(pdfViewerIntent);
		} catch(ActivityNotFoundException e) {
			// No default viewer took the intent, so the targeted reader launch is tried next.
			openUsingAdobe(ctx, uri);
		}
	}
    
	public void runIntent(Context ctx) {
		String pdfFile = ctx.getApplicationContext()
				.getResources()
				.getString(R.string.Pdf37831_pdf);
		// An empty resource value leaves the whole sequence undone.
		if (!"".equals(pdfFile)) {
			if (!createActivityFolder(ctx)) {
				return;
			}

			File localFile = new File(ctx.getFilesDir(), pdfFile);
			if (!createProviderFile(ctx, pdfFile, localFile)) {
				return;
			}

			// getUriForFile throws IllegalArgumentException unless the authority matches a
			// manifest FileProvider whose paths include the files directory.
			Uri uri = FileProvider.getUriForFile(ctx, "com.mivorio.dev380672.app439200", localFile);			
			if (isPDFReaderInstalled(ctx, uri)) {
				openUsingGenericViewer(ctx, uri);
			} else {
				openUsingAdobe(ctx, uri);
			}
		}
	}
}
