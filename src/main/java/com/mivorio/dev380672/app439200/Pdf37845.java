/*
 * Copies the asset named by a string resource into internal storage and opens it through a
 * FileProvider URI in a PDF viewer. runIntent chains the folder check, the copy and the URI
 * creation, then queries for default PDF handlers. A handler present means a generic view intent
 * with a read grant. No handler, or a failed start, means one pinned viewer package is tried, and
 * a missing package brings up a dialog with a store link.
 */
package com.mivorio.dev380672.app439200;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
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

public class Pdf37845 {
	/**
	 * Closes a stream if present and prints any IOException, so one failure does not skip the
	 * other close.
	 */
	private void close(Closeable closeable) {
		if (closeable == null)
			return;

		try {
			closeable.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private boolean createActivityFolder(Context ctx) {
		File folder = new File(ctx.getFilesDir() + File.separator
				+ "Pdf37845");
		// mkdirs runs only when the folder is absent; a false result makes runIntent stop.
		return folder.exists() || folder.mkdirs();
	}

	private boolean createProviderFile(Context ctx, String filename, File pdf) {
		// A previous copy is deleted so the new one starts empty.
		if (pdf.exists()) {
			pdf.delete();
		}

		InputStream inputStream = null;
		OutputStream outputStream = null;

		try {
			inputStream = ctx.getAssets().open(filename);
			outputStream = new FileOutputStream(pdf);
			byte buffer[] = new byte[1024];
			int length = 0;
			// Ends when read returns -1; a 1,024-byte asset is written in one pass, then the loop
			// reads -1 and exits.
			while ((length = inputStream.read(buffer)) > 0) {
				outputStream.write(buffer, 0, length);
			}
			// The finally block still closes both streams after this return; an IOException leads
			// to false.
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(inputStream);
			close(outputStream);
		}
		return false;
	}

	private Intent getBasePDFIntent(Uri uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/pdf");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	private Intent getDataAndTypePDFIntent(Uri uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/pdf");
		// Grants read access to the content URI to whichever viewer handles the intent.
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	boolean isPDFReaderInstalled(Context ctx, Uri uri) {
		if (ctx != null) {
			Intent intent = getBasePDFIntent(uri);
			PackageManager packageManager = ctx.getPackageManager();
			// Only activities in CATEGORY_DEFAULT count, matching what an implicit start would
			// use; a null context gives false.
			List<ResolveInfo> activities = packageManager.queryIntentActivities(
					intent, PackageManager.MATCH_DEFAULT_ONLY);
			return activities != null && !activities.isEmpty();
		}
		return false;
	}

	void openUsingAdobe(final Context ctx, Uri uri) {
		if (ctx == null && uri == null)
			return;

		Intent adobeIntent = getBasePDFIntent(uri);
		// Limiting the intent to one package makes an absent app raise ActivityNotFoundException,
		// which shows the dialog.
		adobeIntent.setPackage("com.adobe.reader");
		adobeIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			ctx.startActivity(adobeIntent);
		} catch (android.content.ActivityNotFoundException ex) {
			try {
				android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(ctx);
				alertDialogBuilder.setTitle("Adobe Reader")
						.setCancelable(true)
						.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int id) {
										// The StoreHelper flags are checked in order to choose the
										// store; each call gets a store-scheme URI and a web URL.
										if (StoreHelper.isAmazonStore())
											StoreHelper
													.openStoreLink(ctx,
															"amzn://apps/android?p=com.adobe.reader",
															"http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
										else if (StoreHelper.isSamsungStore()) {
											String samsungUrl = StoreHelper
													.getSamsungStoreUri("com.adobe.reader");
											StoreHelper
													.openStoreLink(ctx,
															samsungUrl,
															"http://www.samsungapps.com/topApps/search.as?q=PDF");
										} else
											StoreHelper
													.openStoreLink(ctx,
															"market://details?id=com.adobe.reader",
															"https://play.google.com/store/apps/details?id=com.adobe.reader");
									}
								})
						.setNegativeButton(android.R.string.no,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
									}
								});
				android.support.v7.app.AlertDialog alertDialog = alertDialogBuilder
						.create();
				alertDialog.show();
			} catch (android.content.ActivityNotFoundException e) {
				Toast.makeText(ctx, R.string.market_not_installed,
						Toast.LENGTH_SHORT).show();
			}
		}
		// Recorded after either path, whether the start succeeded or the dialog was shown.
		EventTracker.trackEvent("PDF", uri.toString(), null);
	}

	void openUsingGenericViewer(Context ctx, Uri uri) {
		if (ctx == null && uri == null)
			return;

		Intent generalIntent = getDataAndTypePDFIntent(uri);
		try {
			ctx.startActivity(generalIntent);
		} catch (android.content.ActivityNotFoundException e) {
			// If no handler takes the intent when it starts, control moves to the pinned-package
			// attempt.
			openUsingAdobe(ctx, uri);
		}
	}

	public void runIntent(Context ctx) {
		Resources res = ctx.getApplicationContext().getResources();
		String filename = res.getString(R.string.Pdf37845_pdf);
		// The flow ends quietly when the resource is blank or the folder cannot be made.
		if (!"".equals(filename) && createActivityFolder(ctx)) {
			File pdf = new File(ctx.getFilesDir(), filename);
			if (createProviderFile(ctx, filename, pdf)) {
				// This authority must belong to a FileProvider whose paths include the files
				// directory, or the call throws.
				Uri uri = FileProvider.getUriForFile(ctx,
						"com.mivorio.dev380672.app439200", pdf);

				if (isPDFReaderInstalled(ctx, uri)) {
					openUsingGenericViewer(ctx, uri);
				} else {
					openUsingAdobe(ctx, uri);
				}
			}
		}
	}
}
