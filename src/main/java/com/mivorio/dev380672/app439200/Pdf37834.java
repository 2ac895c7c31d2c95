/*
 * Takes a PDF shipped in the assets, copies it into internal storage and opens it with an outside
 * viewer. runIntent runs the steps in order: asset name from a string resource, per-class folder
 * check, copy into the files directory, FileProvider content URI, then viewer choice. When
 * PackageManager lists a default PDF handler, openUsingGenericViewer starts it; otherwise, or if
 * starting fails, openUsingAdobe aims at one reader package and falls back to a dialog pointing at
 * a store.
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

public class Pdf37834 {

	/**
	 * Succeeds if the folder is present or mkdirs makes it; on false runIntent copies nothing.
	 */
	private boolean createActivityFolder(Context context) {

		File folder = new File(context.getFilesDir() + File.separator + "Pdf37834");

		boolean success = true;

		if (!folder.exists()) {
			success = folder.mkdirs();
		}

		return success;
	}

	/**
	 * Writes the asset at filePath into pdfFile; returns false when any IOException occurs, for
	 * instance if the asset cannot be opened.
	 */
	private boolean createProviderFile(Context context, String filePath, File pdfFile) {

		// Delete file if exists
		if (pdfFile.exists()) {
			// Deleting first means the copy always comes fresh from the asset.
			pdfFile.delete();
		}

		boolean success = true;

		InputStream pdfStream = null;
		OutputStream pdfOutputStream = null;

		try {

			pdfStream = context.getAssets().open(filePath);

			pdfOutputStream = new FileOutputStream(pdfFile);

			byte[] buffer = new byte[1024];
			int length;
			// The loop ends when read returns -1; a 1,500-byte asset copies as 1024 then 476
			// bytes.
			while ((length = pdfStream.read(buffer)) > 0) {
				pdfOutputStream.write(buffer, 0, length);
			}

		}
		catch (IOException e) {
			e.printStackTrace();
			success = false;
		}
		finally {
			// Because close catches its own IOException, the output stream is closed even if
			// closing the input fails.
			close(pdfStream);
			close(pdfOutputStream);
		}

		return success;
	}

	/**
	 * A null argument is skipped, covering a stream that never opened.
	 */
	private void close(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	private Intent getBasePDFIntent(Uri uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/pdf");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	/**
	 * FLAG_GRANT_READ_URI_PERMISSION lets the viewer read the content URI; setFlags replaces
	 * rather than adds flags.
	 */
	private Intent getDataAndTypePDFIntent(Uri uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/pdf");
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	/**
	 * Matching needs no grant flag, so the base intent is used; null context or no matching
	 * activity gives false.
	 */
	boolean isPDFReaderInstalled(final Context context, final Uri uri) {

		if (context != null) {

			Intent intent = getBasePDFIntent(uri);
			PackageManager pm = context.getPackageManager();

			List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

			if (list != null && !list.isEmpty()) {
				return true;
			}

		}

		return false;
	}

	void openUsingAdobe(final Context context, final Uri uri) {

		if (context == null && uri == null) {
			return;
		}

		// With the package fixed, a missing reader raises ActivityNotFoundException and the dialog
		// is shown instead.
		Intent adobeIntent = getBasePDFIntent(uri);
		adobeIntent.setPackage("com.adobe.reader");
		adobeIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		try {

			context.startActivity(adobeIntent);

		}
		catch (ActivityNotFoundException e) {

			try {

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
				// Yes opens a store link selected by StoreHelper's checks; No just cancels.
				builder.setTitle("Adobe Reader").setCancelable(true)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if (StoreHelper.isAmazonStore()) {
									StoreHelper.openStoreLink(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
								} else if (StoreHelper.isSamsungStore()) {
									String url = StoreHelper.getSamsungStoreUri("com.adobe.reader");
									StoreHelper.openStoreLink(context, url, "http://www.samsungapps.com/topApps/search.as?q=PDF");
								} else {
									StoreHelper.openStoreLink(context, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
								}
							}
						})
						.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.cancel();
							}
						});
				builder.create().show();

			} catch (ActivityNotFoundException ex) {
				Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
			}
		}

		EventTracker.trackEvent("PDF", uri.toString(), null);
	}

	void openUsingGenericViewer(final Context context, final Uri uri) {

		if (context == null && uri == null) {
			return;
		}

		Intent genericViewerIntent = getDataAndTypePDFIntent(uri);

		try {

			// A failed launch is retried through the single-package path.
			context.startActivity(genericViewerIntent);

		}
		catch (ActivityNotFoundException e) {

			openUsingAdobe(context, uri);
		}

	}

	public void runIntent(final Context context) {

		String pdfFileName = context.getApplicationContext().getResources().getString(R.string.Pdf37834_pdf);

		if ("".equals(pdfFileName)) return;
		boolean folderCreated = createActivityFolder(context);

		if (folderCreated) {
			File pdfFile = new File(context.getFilesDir(), pdfFileName);
			boolean created = createProviderFile(context, pdfFileName, pdfFile);

			if (created) {

				// Must match the authority of the app's declared FileProvider.
				Uri uri = FileProvider.getUriForFile(context, "com.mivorio.dev380672.app439200", pdfFile);

				if (isPDFReaderInstalled(context, uri)) {

					openUsingGenericViewer(context, uri);

				} else {

					openUsingAdobe(context, uri);

				}

			}

		}

	}

}
