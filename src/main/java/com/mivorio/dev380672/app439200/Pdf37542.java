/*
 * Copies a PDF asset, named by a string resource, into the app's files directory and opens it in
 * an outside viewer through a FileProvider URI. runIntent runs the steps in order: it checks the
 * name and folder, copies the bytes and builds the URI. It then asks the package manager whether
 * any default activity views PDFs, choosing the granted generic intent or the single-package
 * intent. A failed single-package launch shows a dialog that can open a store link.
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

public class Pdf37542  {

	private boolean createActivityFolder(Context context){
		File folder = new File(context.getFilesDir() + File.separator + "Pdf37542");
		// Returns true if the folder is present or mkdirs succeeds; a false result stops runIntent
		// before copying.
		return folder.exists() ? true : folder.mkdirs();
	}

	private boolean createProviderFile(Context context, String PDFName,  File outFile){
		if(outFile.exists()){
			outFile.delete();
		}
		InputStream inStream = null;
		OutputStream outStream = null;
		try {
			inStream = context.getAssets().open(PDFName);	
			outStream = new FileOutputStream(outFile);
			int read;
			byte[] buffer = new byte[1024];
			// The loop ends when read returns -1; each pass writes only the count read, so 2500
			// bytes are copied as 1024, 1024, then 452.
			while ((read = inStream.read(buffer)) > 0) {		 
				outStream.write(buffer, 0, read);
			}

		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally{
			// Both closes run whether the copy succeeded or threw; a stream never opened is still
			// null and close returns early.
			close(inStream);
			close(outStream);
		}
		return true;
	}

	private Intent getBasePDFIntent(Uri localFileUri){
		Intent pdfViewIntent = new Intent(Intent.ACTION_VIEW);
		pdfViewIntent.setDataAndType(localFileUri, "application/pdf");
		pdfViewIntent.addCategory(Intent.CATEGORY_DEFAULT);
		return pdfViewIntent;
	}

	private Intent getDataAndTypePDFIntent(Uri localFileUri){
		Intent pdfViewIntent = new Intent(Intent.ACTION_VIEW);
		pdfViewIntent.setDataAndType(localFileUri, "application/pdf");
		// Granting read access lets the receiving viewer open the content URI served by the
		// provider.
		pdfViewIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		pdfViewIntent.addCategory(Intent.CATEGORY_DEFAULT);
		return pdfViewIntent;
	}

	boolean isPDFReaderInstalled(Context currentActivity, Uri localFileUri) {
		boolean installed = false;
		if(currentActivity != null){
			final Intent intent = getBasePDFIntent(localFileUri);			
			PackageManager packageManager = currentActivity.getPackageManager();			
			// MATCH_DEFAULT_ONLY limits results to activities with CATEGORY_DEFAULT, matching what
			// an implicit startActivity would resolve; with a null context the result stays false.
			List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			installed = (list != null) && !list.isEmpty();			
		}
		return installed;
	}

	void openUsingAdobe(final Context context,final Uri contentUri) {
		if((context != null) || (contentUri != null)){
			final Intent intent = getBasePDFIntent(contentUri);
			// Narrowing to one package means startActivity throws ActivityNotFoundException when
			// it is missing, leading to the dialog.
			intent.setPackage("com.adobe.reader");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			try {
				context.startActivity(intent);
			} catch (ActivityNotFoundException exception) {
				try {
					final android.support.v7.app.AlertDialog.Builder adobeReaderAlert = new android.support.v7.app.AlertDialog.Builder(context);
					adobeReaderAlert.setTitle("Adobe Reader")
					.setCancelable(true)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// The store is chosen by the StoreHelper checks, and each call hands
							// openStoreLink an app-scheme link followed by a web link.
							if(StoreHelper.isAmazonStore()){
								StoreHelper.openStoreLink(context,"amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
							}else if (StoreHelper.isSamsungStore()) {
								String uri = StoreHelper.getSamsungStoreUri("com.adobe.reader");
								StoreHelper.openStoreLink(context,uri,"http://www.samsungapps.com/topApps/search.as?q=PDF");
							}else{
								StoreHelper.openStoreLink(context,"market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
							} 
						}
					})
					.setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
							dialog.cancel();
						}
					});
					adobeReaderAlert.create().show();
				} catch (ActivityNotFoundException e2) {
					Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
				}
			}
			// Reached after both the launch path and the dialog path, so the URI string is tracked
			// in either case.
			EventTracker.trackEvent("PDF", contentUri.toString(),null);
		}
	}

	void openUsingGenericViewer(final Context context,final Uri contentUri) {
		if((context != null) || (contentUri != null)){			
			final Intent pdfViewIntent = getDataAndTypePDFIntent(contentUri);
			try {				
				context.startActivity(pdfViewIntent);
			} catch (ActivityNotFoundException ex) {				
				// If the granted view intent has no handler, the package-targeted launch is tried
				// next.
				openUsingAdobe(context,contentUri);				
			}			
		}
	}

	public void runIntent(Context context){		
		String pdfName = context.getApplicationContext().getResources().getString(R.string.Pdf37542_pdf);
		if("".equals(pdfName) || !createActivityFolder(context))return;
		File localFile = new File(context.getFilesDir(), pdfName);
		if(!createProviderFile(context,pdfName,localFile))return;

		// The authority string must equal a FileProvider declared for the app; getUriForFile
		// throws IllegalArgumentException when the file is outside its configured paths.
		Uri contentUri = FileProvider.getUriForFile(context,"com.mivorio.dev380672.app439200",localFile);

		if(isPDFReaderInstalled(context,contentUri)){
			openUsingGenericViewer(context,contentUri);
		}else{
			openUsingAdobe(context,contentUri);
		}
	}

	private void close(Closeable closeable) {

		if (closeable == null)
			return;
		try {
			closeable.close();
		} catch (IOException e) {
			// The exception is printed and dropped, so an error closing the input stream still
			// lets the output stream be closed.
			e.printStackTrace();
		}
	}
}
