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

public class Pdf37894 {

	
	/**
	 * Closes a stream, printing and swallowing any IOException, so cleanup in a finally block
	 * never throws over the method's own result. A null argument is ignored.
	 */
	private void close(Closeable io) {
      if (io == null) return;

      try {
         io.close();
      }
      catch (IOException e) {
         e.printStackTrace();
      }
   }

	/**
	 * Create this class's folder in the application files directory.
	 * 
	 * @param context
	 *                Context containing the current application info.
	 * 
	 * @return Boolean specifying wether the folder was created or exists
	 * in the files directory.
	 */
	private boolean createActivityFolder(Context context) {
		File saveDir = new File(
				context.getFilesDir() + File.separator + "Pdf37894");
		
		// exists is checked first because mkdirs returns false for a folder that already exists,
		// which would otherwise read as a failure.
		return saveDir.exists() || saveDir.mkdirs();
	}
	
	/**
	 * Copies the asset into the file shared through the FileProvider.
	 * 
       * @param context
       *                 Context containing the current application info.
       * @param fileName
	 *                 Filename that will be written.
       * @param providerFile
	 *                 File disk where the file was created.
	 *
	 * @return Boolean specifying wether the file was created in the
	 * application folder.
	 */
	private boolean createProviderFile(Context context, String fileName, File providerFile) {
		// An existing copy is deleted first so each run starts from the asset's current contents.
		// The result of delete is not checked; the FileOutputStream below truncates any leftover
		// file anyway.
		if (providerFile.exists()) {
			providerFile.delete();
		}
		
		InputStream is = null;
		OutputStream os = null;
		
		try {
			is = context.getAssets().open(fileName);
			os = new FileOutputStream(providerFile);
			
			byte[] buffer = new byte[1024];
			int length;
			
			// The loop stops when read returns 0 or -1. Each write copies only the bytes actually
			// read, so a final partial chunk of, say, 300 of 1024 bytes is written without stale
			// buffer bytes.
			while ((length = is.read(buffer)) > 0) {
				os.write(buffer, 0, length);
			}
			
			// Returning from inside try still runs the finally block, so both streams are closed
			// before the caller gets true.
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		} 
		finally {
		    // Both streams are closed even when opening the asset or creating the output file
		    // failed, because close ignores nulls. The input is closed before the output.
		    close(is);
		    close(os);
		}
		
		return false;
	}
	
    /**
     * Return the intent used to check if there is a PDF
     * app installed.
     * 
     * @param uri Uri for the local file
     *
     * @returns Basic intent, without flags, to open a PDF file. 
     */
    private Intent getBasePDFIntent(Uri uri) { 
        Intent pdfIntent = new Intent(Intent.ACTION_VIEW); 
        pdfIntent.setDataAndType(uri, "application/pdf"); 
        pdfIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        return pdfIntent;
    }

    /**
     * Return the intent used to open a PDF file using the generic
     * intent-filter PDF program.
     * 
     * @param uri Uri for the local file
     *
     * @returns Basic intent, with flags, to open a PDF file. 
     */
    private Intent getDataAndTypePDFIntent(Uri uri) { 
        Intent pdfIntent = new Intent(Intent.ACTION_VIEW); 
        pdfIntent.setDataAndType(uri, "application/pdf"); 
        
        // Allow any PDF app to access the PDF file.
        pdfIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        
        pdfIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        return pdfIntent;
    }
    
    /**
     * Check if a pdf reader is installed.
     * 
     * @param context
     *                 Context containing the current application info.
     * @param uri Uri for the local file
     *
     * @returns boolean - 
     * true if there is at least one PDF reader, 
     * false otherwise. 
     */
    boolean isPDFReaderInstalled(Context context, Uri uri) { 
        if (context != null) {
            Intent pdfIntent = getBasePDFIntent(uri);
            PackageManager packageManager = context.getPackageManager();
            // MATCH_DEFAULT_ONLY limits results to activities declaring CATEGORY_DEFAULT, the same
            // set an implicit startActivity can reach. One or more matches gives true.
            List<ResolveInfo> resInfoList = packageManager.queryIntentActivities(pdfIntent, PackageManager.MATCH_DEFAULT_ONLY);
            if (resInfoList != null && !resInfoList.isEmpty()){        
                // at least one activity is available
                return true;
                 
            } 
        }
        return false;
    }
    
    /**
     * Opens the specified PDF file using Adobe Reader.
     * 
     * If Adobe Reader is not installed, a dialog is shown,
     * offering to install it.
     * 
       * @param context
       *                 Context containing the current application info.
     * @param uri Uri for the local file
     */
    void openUsingAdobe(final Context context, Uri uri) {
         
        if (context == null && uri == null) 
            return;
        
        String appName = "Adobe Reader";
        String packageName = "com.adobe.reader";
            
        Intent pdfIntent = getBasePDFIntent(uri); 
        // Pinning the package means only that app can take the intent. If it is not installed,
        // startActivity throws ActivityNotFoundException and the install prompt is shown. The
        // read grant is added after it.
        pdfIntent.setPackage(packageName);
        pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {             
            context.startActivity(pdfIntent); 
        } catch (ActivityNotFoundException ex) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(appName)
                .setCancelable(true)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        
                        // The store link depends on the device type. Each call passes an app-store
                        // URI first and a web URL second.
                        if (StoreHelper.isAmazonStore()) {
                            StoreHelper.openStoreLink(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                        } else if (StoreHelper.isSamsungStore()) {
                            String samsungId = StoreHelper.getSamsungStoreUri("com.adobe.reader");
                            StoreHelper.openStoreLink(context, samsungId, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                        } else {
                            StoreHelper.openStoreLink(context, "market://details?id=com.adobe.reader","https://play.google.com/store/apps/details?id=com.adobe.reader");
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.create().show();

                
            } catch(ActivityNotFoundException e) {
                 Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }
        }
        
        
        // Tracking runs after every path through the method, whether the viewer opened, the prompt
        // was shown or the toast appeared.
        EventTracker.trackEvent("PDF", uri.toString(), null);
    }
    
       
    /**
     * Opens the specified PDF using a generic viewer.
     * 
     * @param context
     *                 Context containing the current application info.
     * @param uri Uri for the local file
     */
    void openUsingGenericViewer(Context context, Uri uri) {
        if (context == null && uri == null) 
            return;
         
        // This intent carries the read grant. If no activity accepts it, control falls through to
        // the pinned-package path.
        Intent pdfIntent = getDataAndTypePDFIntent(uri); 
         
        try {
            context.startActivity(pdfIntent); 
        } catch (ActivityNotFoundException ex) { 
            // If a generic pdf reading application was not found, fall back
            // to Adobe Reader or ask for its installation.
            openUsingAdobe(context, uri);
        }        
    }
    
	public void runIntent(Context context) {
		// The string resource names the asset to copy. The same name is used for the file in the
		// files directory.
		String resourceFile = context.getApplicationContext().getResources().getString(R.string.Pdf37894_pdf);
		// An empty resource name means no PDF is configured, and nothing happens.
		if (!resourceFile.isEmpty()) {
			if (createActivityFolder(context)) {
				File file = new File(context.getFilesDir(), resourceFile); 
				if (createProviderFile(context, resourceFile, file)) {
					// The authority must match the FileProvider authority declared for this
					// package, and the file must sit under a path that provider exposes, or
					// getUriForFile throws IllegalArgumentException.
					Uri uri = FileProvider.getUriForFile(context, "com.mivorio.dev380672.app439200", file);
				
					// When at least one PDF viewer matches, it gets the intent with the read
					// grant. Otherwise the flow goes straight to the pinned-package path.
					if (isPDFReaderInstalled(context, uri)) { 
						openUsingGenericViewer(context, uri);
					} else { 
						openUsingAdobe(context, uri);
					} 
 				}
			}
		}
	}
}
