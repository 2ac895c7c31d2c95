/*
 * Copies a PDF bundled in the app's assets into internal storage and hands it to an outside
 * viewer. runIntent drives the flow: it reads the asset name from a string resource, ensures a
 * folder, copies the asset with createProviderFile and wraps the copy in a FileProvider content
 * URI. isPDFReaderInstalled then picks either openUsingGenericViewer, which falls back to
 * openUsingAdobe, or openUsingAdobe directly. openUsingAdobe targets one fixed package and offers
 * store links in a dialog when that package is missing. No fields are kept, so each call works
 * only from its arguments.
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

public class Pdf37793 {

	/**
	 * <b>close</b><br>
	 * Closes the stream.
	 * @param Closeable closeable
	 */
	private void close(Closeable closeable) {
		// Null is skipped so the finally block in createProviderFile can close both streams even
		// when an open failed and left one of them null.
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
	 * <b>createActivityFolder</b><br>
	 * Creates the file folder.
	 * @param Context context
	 * @return boolean
	 */
	private boolean createActivityFolder(Context context) {
		File activityFolder = new File(context.getFilesDir() + File.separator + "Pdf37793");
		return activityFolder.exists() || activityFolder.mkdirs();
	}

	/**
	 * <b>createProviderFile</b><br>
	 * Create file.
	 * @param Context context
	 * @param String fileName
	 * @param File f
	 * @return boolean
	 */
	private boolean createProviderFile(Context context, String fileName, File f) {
		if (f.exists()) {
			f.delete();
		}
		InputStream is = null;
		OutputStream os = null;
		// Turns false on any IOException, including the one thrown by open when no asset has this
		// name.
		boolean success = true;
		try {
			is = context.getAssets().open(fileName);
			os = new FileOutputStream(f);

			byte[] buffer = new byte[1024];
			int nRead;
			// read returns -1 at end of stream, which ends the loop; a 2500-byte asset is written
			// as 1024, 1024 and 452 bytes.
			while ((nRead = is.read(buffer)) > 0) {
				os.write(buffer, 0, nRead);
	    	}
		} catch (IOException e) {
			e.printStackTrace();
			success = false;
		} finally {
			close(is);
			close(os);
		}
		return success;
	}

	/**
	 * <b>getBasePDFIntent</b><br>
	 * PDF viewer intent.
	 * @param Uri uri
	 * @return Intent
	 */
	private Intent getBasePDFIntent(Uri uri) {
	    Intent intent = new Intent(Intent.ACTION_VIEW);
	    intent.setDataAndType(uri, "application/pdf");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    return intent;
	}

	/**
	 * <b>getDataAndTypePDFIntent</b><br>
	 * PDF intent.
	 * @param Uri uri
	 * @return Intent
	 */
	private Intent getDataAndTypePDFIntent(Uri uri) {
		 Intent intent = new Intent(Intent.ACTION_VIEW);
         intent.setDataAndType(uri, "application/pdf");
         // The read grant lets whichever viewer resolves the intent open the FileProvider content
         // URI.
         intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
         intent.addCategory(Intent.CATEGORY_DEFAULT);
         return intent;
	}

	/**
	 * <b>isPDFReaderInstalled</b><br>
	 * Checks whether any installed app can view the PDF.
	 * @param Context context
	 * @param Uri uri
	 * @return boolean
	 */
	boolean isPDFReaderInstalled(Context context, Uri uri){
		if (context != null){
			List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(
					getBasePDFIntent(uri), PackageManager.MATCH_DEFAULT_ONLY);
			// True only for a non-null, non-empty list: one matching viewer gives true, none gives
			// false.
			return activities==null || activities.isEmpty()?false:true;
		}
		return false;
	}

	/**
	 * <b>openUsingAdobe</b><br>
	 * View PDF using Adobe viewer.
	 * @param Context context
	 * @param Uri uri
	 */
	void openUsingAdobe(final Context context, Uri uri) {
		if (context ==null && uri == null) return;

		// setPackage limits resolution to one package, so a missing package raises
		// ActivityNotFoundException instead of showing a chooser.
		Intent intent = getBasePDFIntent(uri);
		intent.setPackage("com.adobe.reader");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e){
			//If Adobe isn't installed, offer to open the store
			try {
				AlertDialog.Builder adobeDialogBox = new AlertDialog.Builder(context);
				adobeDialogBox.setTitle("Adobe Reader").setCancelable(true)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Each branch passes a store-scheme link first and a web link
								// second; the StoreHelper checks choose the pair, with the general
								// store as the last case.
								if (StoreHelper.isAmazonStore()) {
									StoreHelper.openStoreLink(
											context,
											"amzn://apps/android?p=com.adobe.reader",
											"http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
								} else if (StoreHelper.isSamsungStore()) {
									String id = StoreHelper.getSamsungStoreUri("com.adobe.reader");
									StoreHelper.openStoreLink(context, id,
											"http://www.samsungapps.com/topApps/search.as?q=PDF");
								} else {
									StoreHelper.openStoreLink(context,
											"market://details?id=com.adobe.reader",
											"https://play.google.com/store/apps/details?id=com.adobe.reader");
								}
							}
						}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
				AlertDialog adobeAlert = adobeDialogBox.create();
				adobeAlert.show();
			} catch (ActivityNotFoundException error){
				Toast.makeText(context, R.string.market_not_installed,
						Toast.LENGTH_SHORT).show();
			}
		}

		// Tracking
		EventTracker.trackEvent("PDF", uri.toString(), null);
	}

	/**
	 * <b>openUsingGenericViewer</b><br>
	 * Open PDF using preferred application
	 * @param Context context
	 * @param Uri uri
	 */
	void openUsingGenericViewer(final Context context, Uri uri) {

		if (context == null && uri == null) return;

        Intent intent = getDataAndTypePDFIntent(uri);
		// If no activity accepts the intent, openUsingAdobe is tried next, which may end in the
		// store dialog.
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e){

			//If preferred viewer fails, get and start Adobe
			openUsingAdobe(context, uri);
		}
	}

	public void runIntent(final Context context) {
		// One resource value names both the asset to copy and its copy in the files directory, so
		// each run overwrites the previous copy.
		String fileName = context.getApplicationContext().getResources().getString(R.string.Pdf37793_pdf);
		if (fileName != "" && createActivityFolder(context)){
			File file = new File(context.getFilesDir(), fileName);
			if (createProviderFile(context, fileName, file)){
				// The authority must match a FileProvider declared for the app whose paths cover
				// the files directory, or getUriForFile throws IllegalArgumentException.
				Uri uri = FileProvider.getUriForFile(
                        	context, 
							"com.mivorio.dev380672.app439200", 
							file);				
				// With at least one matching viewer the system picks the app; otherwise the fixed
				// package is tried directly.
				if (isPDFReaderInstalled(context, uri)){
					openUsingGenericViewer(context, uri);
				} else {
					openUsingAdobe(context, uri);
				}
			}
		}
	}
}
