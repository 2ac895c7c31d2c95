/*
 * Copies a PDF asset, named by a string resource, into internal storage and opens it in another
 * app. runIntent drives the flow: it checks the name and a subfolder, copies the asset, wraps the
 * copy in a FileProvider content URI, then picks a viewer. A generic view intent is tried when
 * some default activity handles PDFs. Otherwise, or if that launch fails, an intent pinned to one
 * reader package is tried, and if that fails a dialog offers a store link.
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

public class Pdf37612 {

	/**
	 * Logs rather than rethrows a close failure, so the finally block of the copy still reaches
	 * the second close.
	 */
	private void close(Closeable closeable) {
		if (closeable == null) return;
		try {
			closeable.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private boolean createActivityFolder(Context context) {
		File file = new File(context.getFilesDir() + File.separator + "Pdf37612");
		// mkdirs returns false for a folder that already exists, so exists is checked first to
		// treat that case as success.
		return file.exists() || file.mkdirs();
	}

	private boolean createProviderFile(Context context, String fileName, File file) {
		if (file.exists()) {
			file.delete();
		}
		boolean result = false;
		InputStream in = null;
		OutputStream out = null;
		try {
			in = context.getAssets().open(fileName);
			out = new FileOutputStream(file);
			byte[] buffer = new byte[1024];
			int read;
			// read gives -1 at end of stream, so a 2500-byte asset is copied as 1024, 1024 and 452
			// bytes before the loop ends.
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
			// Reached only after every chunk is written, so an IOException part way leaves false
			// and runIntent stops.
			result = true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(in);
			close(out);
		}
		return result;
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
		// setFlags leaves only the read grant, so the chosen viewer can open the content URI
		// without other access.
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	boolean isPDFReaderInstalled(Context context, Uri uri) {
		boolean result = false;
		if (context != null) {
			Intent intent = getBasePDFIntent(uri);
			PackageManager manager = context.getPackageManager();
			// MATCH_DEFAULT_ONLY keeps only activities with CATEGORY_DEFAULT, the ones an implicit
			// startActivity could pick; an empty list means false.
			List<ResolveInfo> list = manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			if (list != null) {
				result = !list.isEmpty();
			}
		}
		return result;
	}

	void openUsingAdobe(final Context context, final Uri uri) {
		if (null == context && null == uri) return;

		Intent intent = getBasePDFIntent(uri);
		String packageName = "com.adobe.reader";
		// With a fixed package, startActivity throws ActivityNotFoundException when that one app
		// is absent, which leads to the dialog below.
		intent.setPackage(packageName);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			try {
				AlertDialog.Builder adobeDialog = new AlertDialog.Builder(context);
				adobeDialog.setTitle("Adobe Reader").setCancelable(true).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// The first store check that holds picks the links; the last branch runs
						// when neither of the first two holds.
						if (StoreHelper.isAmazonStore()) {
							//amazon
							StoreHelper.openStoreLink(context, "amzn://apps/android?p=com.adobe.reader",
							"http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
						} else if (StoreHelper.isSamsungStore()) {
							//samsung
							String schemeAs = StoreHelper.getSamsungStoreUri("com.adobe.reader");
							StoreHelper.openStoreLink(context, schemeAs, "http://www.samsungapps.com/topApps/search.as?q=PDF");
						} else {
							//google play
							StoreHelper.openStoreLink(context, "market://details?id=com.adobe.reader",
							"https://play.google.com/store/apps/details?id=com.adobe.reader");
						}
					}
				}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				adobeDialog.create().show();
			} catch (ActivityNotFoundException e1) {
				// Shown when building or showing the dialog throws this exception.
				Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
			}
		}
		// Runs on every path through the method once the first check is passed, whether the
		// launch, the dialog or the toast happened.
		EventTracker.trackEvent("PDF", uri.toString(), null);
	}

	void openUsingGenericViewer(Context context, Uri uri) {
		if (null == context && null == uri) return;
		Intent intent = getDataAndTypePDFIntent(uri);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// A failed generic launch falls back to the pinned reader and, if that also fails, its
			// store dialog.
			openUsingAdobe(context, uri);
		}
	}

	public void runIntent(Context context) {
		String pdfName = context.getApplicationContext().getResources().getString(R.string.Pdf37612_pdf);
		// An empty name or a folder that can't be made ends the flow with nothing shown.
		if ("".equals(pdfName) || !createActivityFolder(context)) return;
		final File file = new File(context.getFilesDir(), pdfName);
		if (!createProviderFile(context, pdfName, file)) return;
		// getUriForFile throws unless this authority matches a FileProvider and the file lies
		// under a path that provider exposes.
		Uri uri = FileProvider.getUriForFile(context, "com.mivorio.dev380672.app439200", file);
		if (isPDFReaderInstalled(context, uri)) {
			openUsingGenericViewer(context, uri);
		} else {
			openUsingAdobe(context, uri);
		}
	}
}
