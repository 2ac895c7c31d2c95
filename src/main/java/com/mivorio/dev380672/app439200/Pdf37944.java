/*
 * Copies a PDF from the app's assets into internal storage and shows it in a PDF viewer via a
 * FileProvider content URI. runIntent sets the order: get the asset name from a string resource,
 * ensure a folder exists, copy the asset, build the URI, then query for PDF viewers. With a viewer
 * present, openUsingGenericViewer starts it. Without one, or when that start fails, openUsingAdobe
 * aims at one fixed reader package, and when that is missing it offers a dialog of store links
 * chosen by StoreHelper.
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

// Copies a bundled PDF asset into app storage and opens it in a PDF viewer
public class Pdf37944 {

	/**
	 * Builds a VIEW intent with no package set, so any PDF viewer counts; true when the query
	 * returns at least one match, false for a null context.
	 */
	boolean isPDFReaderInstalled(Context context, Uri data) {

		if (context != null) {
			Intent pdfIntent = getBasePDFIntent(data);
			List<ResolveInfo> installedPDFViewers = context.getPackageManager().queryIntentActivities(pdfIntent,
					PackageManager.MATCH_DEFAULT_ONLY);
			return installedPDFViewers != null && !installedPDFViewers.isEmpty();
		}
		return false;
	}

	void openUsingAdobe(final Context context, Uri data) {

		if (context != null || data != null) {
			Intent pdfIntent = getBasePDFIntent(data);
			pdfIntent.setPackage("com.adobe.reader");
			// Needed because the data is a FileProvider URI and getBasePDFIntent sets no flags.
			pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			try {
				context.startActivity(pdfIntent);
			} catch (ActivityNotFoundException e) {
				try {
					android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(context);
					alertDialog.setTitle("Adobe Reader").setCancelable(true).setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// StoreHelper is checked in order and the first match picks a
									// store-scheme link plus a web link.
									if (StoreHelper.isAmazonStore()) {
										StoreHelper.openStoreLink(context, "amzn://apps/android?p=com.adobe.reader",
												"http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
									} else if (StoreHelper.isSamsungStore()) {
										final String appPackageName = "com.adobe.reader";
										String url = StoreHelper.getSamsungStoreUri(appPackageName);
										StoreHelper.openStoreLink(context, url, "http://www.samsungapps.com/topApps/search.as?q=PDF");
									} else {
										StoreHelper.openStoreLink(context, "market://details?id=com.adobe.reader",
												"https://play.google.com/store/apps/details?id=com.adobe.reader");
									}
								}
							}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					alertDialog.create().show();
				} catch (ActivityNotFoundException e2) {
					Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
				}
			}
			// Reached after both the start and the fallback, so the event is logged in every case
			// with the URI string.
			EventTracker.trackEvent("PDF", data.toString(), null);
		}
	}

	/**
	 * Falls back to openUsingAdobe on ActivityNotFoundException, which leads to the fixed package
	 * or its store dialog.
	 */
	void openUsingGenericViewer(Context context, Uri uri) {

		if (context != null || uri != null) {
			Intent pdfIntent = getDataAndTypePDFIntent(uri);
			try {
				context.startActivity(pdfIntent);
			} catch (ActivityNotFoundException e) {
				openUsingAdobe(context, uri);
			}
		}
	}

	private Intent getBasePDFIntent(Uri data) {
		Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
		pdfIntent.setDataAndType(data, "application/pdf");
		pdfIntent.addCategory(Intent.CATEGORY_DEFAULT);
		return pdfIntent;
	}

	private Intent getDataAndTypePDFIntent(Uri data) {
		Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
		pdfIntent.setDataAndType(data, "application/pdf");
		pdfIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		pdfIntent.addCategory(Intent.CATEGORY_DEFAULT);
		return pdfIntent;
	}

	/**
	 * Swallows IOException after printing it, so closing one stream in createProviderFile never
	 * stops the other from being closed.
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
	 * True when the folder under getFilesDir exists or is created; runIntent goes no further when
	 * it is false.
	 */
	private boolean createActivityFolder(Context context) {
		File folder = new File(context.getFilesDir() + File.separator + "Pdf37944");
		return folder.exists() || folder.mkdirs();
	}

	/**
	 * Deletes any old copy and copies the asset afresh; true after a full copy, false after an
	 * IOException, which can leave partial bytes in outputFile.
	 */
	private boolean createProviderFile(Context context, String assetName, File outputFile) {
		if (outputFile.exists()) {
			outputFile.delete();
		}

		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
			// assetName is the asset path, and the same string is used as the output file name.
			inputStream = context.getAssets().open(assetName);
			outputStream = new FileOutputStream(outputFile);
			// Example: a 2100-byte asset is written as 1024, 1024 and 52 bytes, and the loop ends
			// on -1.
			byte[] buffer = new byte[1024];
			int read;

			while ((read = inputStream.read(buffer)) > 0) {
				outputStream.write(buffer, 0, read);
			}

			return true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(inputStream);
			close(outputStream);
		}

		return false;
	}

	/**
	 * An empty resource string means nothing is done. getUriForFile throws
	 * IllegalArgumentException unless this authority names a provider whose paths include
	 * outputFile.
	 */
	public void runIntent(Context context) {

		String pdfName = context.getApplicationContext().getResources().getString(
				R.string.Pdf37944_pdf);
		if (!pdfName.isEmpty() && createActivityFolder(context)) {
			// The copy is placed directly in getFilesDir under the resource name and is replaced
			// on each run.
			File outputFile = new File(context.getFilesDir(), pdfName);
			if (createProviderFile(context, pdfName, outputFile)) {
				Uri uri = FileProvider.getUriForFile(context, "com.mivorio.dev380672.app439200", outputFile);
				if (isPDFReaderInstalled(context, uri)) openUsingGenericViewer(context, uri);
				else openUsingAdobe(context, uri);
			}
		}
	}
}
