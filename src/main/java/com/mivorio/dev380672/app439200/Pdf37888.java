/*
 * Copies a PDF from the app's assets into internal storage and hands it to a viewer as a
 * FileProvider content URI with read access. runIntent controls the order: the name check and
 * folder check come first, then the copy, then the URI, then a PackageManager query. With a
 * matching viewer the generic intent is tried, and its failure falls back to a fixed reader
 * package. Without that package, the user is offered a store page via a dialog. The class keeps no
 * state between calls.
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

@SuppressWarnings("unused")
public class Pdf37888
{
    /**
     * Skips null and prints, instead of rethrowing, any IOException, so the finally block in
     * createProviderFile can always reach its second close.
     */
    private void close(final Closeable c)
    {
        if (c == null)
        {
            return;
        }
        try
        {
            c.close();
        } catch (final IOException ex)
        {
            ex.printStackTrace();
        }
    }

    private boolean createActivityFolder(final Context context)
    {
        // True if the class-named subfolder of getFilesDir exists or mkdirs creates it. runIntent
        // only continues on true.
        final File dir = new File(context.getFilesDir() + File.separator + "Pdf37888");
        if ((dir.exists()) || (dir.mkdirs()))
        {
            return true;
        }
        return false;
    }

    private boolean createProviderFile(final Context context, final String fileName, final File file)
    {
        if (file.exists())
        {
            // Clears any earlier copy. The delete result is not checked, and opening a
            // FileOutputStream truncates an existing file regardless.
            file.delete();
        }

        boolean result = false;

        InputStream in = null;
        OutputStream out = null;
        try
        {
            in = context.getAssets().open(fileName);
            out = new FileOutputStream(file);

            // Reads up to 1024 bytes at a time and writes exactly the count read. A 2048-byte
            // asset takes two full reads, then read returns -1.
            final byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) > 0)
            {
                out.write(buffer, 0, read);
            }
            // Only set once the whole asset is written. An IOException, such as an asset that does
            // not exist, keeps the result false.
            result = true;
        }
        catch (final IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Always runs, and each stream is closed separately. out is null if the asset open
            // failed.
            close(in);
            close(out);
        }
        return result;
    }

    private Intent getBasePDFIntent(final Uri targetUri)
    {
        final Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
        pdfIntent.setDataAndType(targetUri, "application/pdf");
        pdfIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return pdfIntent;
    }

    private Intent getDataAndTypePDFIntent(final Uri targetUri)
    {
        final Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
        pdfIntent.setDataAndType(targetUri, "application/pdf");
        // The read grant replaces any other flags and lets the chosen viewer read the private file
        // through its content URI.
        pdfIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        pdfIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return pdfIntent;
    }

    /**
     * Asks PackageManager for activities matching ACTION_VIEW, application/pdf and
     * CATEGORY_DEFAULT, and returns true on at least one. A null context yields false.
     */
    boolean isPDFReaderInstalled(final Context context, final Uri targetUri)
    {
        boolean result = false;
        if (context != null)
        {
            // Tell the system to list the packages that can handle PDFs
            final Intent pdfIntent = getBasePDFIntent(targetUri);
            final PackageManager packageManager = context.getPackageManager();
            final List<ResolveInfo> resInfo = packageManager.queryIntentActivities(pdfIntent, PackageManager.MATCH_DEFAULT_ONLY);
            if ((resInfo != null) && (!resInfo.isEmpty()))
            {
                result = true;
            }
        }
        return result;
    }

    void openUsingAdobe(final Context context, final Uri targetUri)
    {
        // Returns early only when both arguments are null.
        if (context == null && targetUri == null)
        {
            return;
        }
        final Intent adobeIntent = getBasePDFIntent(targetUri); //This is the adobe reader intent
        adobeIntent.setPackage("com.adobe.reader"); //Make sure it is Adobe Reader that opens
        adobeIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try
        {
            context.startActivity(adobeIntent);
        }
        catch (final ActivityNotFoundException e)
        {
            try
            {
                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                builder.setTitle("Adobe Reader").setCancelable(true)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
				{
				    @Override
				    public void onClick(final DialogInterface dialog, final int which)
				    {
							if (StoreHelper.isAmazonStore())
							{
								StoreHelper.openStoreLink(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
							}
							else
							{
								if (StoreHelper.isSamsungStore())
								{
									String url = StoreHelper.getSamsungStoreUri("com.adobe.reader");
									StoreHelper.openStoreLink(context, url, "http://www.samsungapps.com/topApps/search.as?q=PDF");
								}
								else
								{
									StoreHelper.openStoreLink(context,"market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
								}
							}
				    }
				}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
				{
				    @Override
				    public void onClick(final DialogInterface dialog, final int which)
				    {
				        // cancel dismisses the dialog. setCancelable(true) lets the back key do
				        // the same.
				        dialog.cancel();
				    }
				});
                builder.create().show();
            }
            catch (final ActivityNotFoundException e2)
            {
                Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }
        }
        EventTracker.trackEvent("PDF", targetUri.toString(), null);
    }

    void openUsingGenericViewer(final Context context, final Uri targetUri)
    {
        if (context == null && targetUri == null)
        {
            return;
        }
        // Any installed viewer may take the intent. ActivityNotFoundException sends the URI to the
        // fixed-package path instead.
        final Intent pdfIntent = getDataAndTypePDFIntent(targetUri);
        try
        {
            context.startActivity(pdfIntent);
        }
        catch (final ActivityNotFoundException e)
        {
            openUsingAdobe(context, targetUri);
        }
    }

    public void runIntent(final Context context)
    {
        // The resource string is used both as the asset name and as the output file name. An empty
        // string ends the call at once.
        final String fileName = context.getApplicationContext().getResources().getString(R.string.Pdf37888_pdf);
        if ((!"".equals(fileName)) && (createActivityFolder(context)))
        {
            final File file = new File(context.getFilesDir(), fileName);
            if (createProviderFile(context, fileName, file))
            {
                // getUriForFile requires this authority to match a FileProvider declared for the
                // app, and it throws IllegalArgumentException when the file is outside that
                // provider's paths.
                final Uri targetUri = FileProvider.getUriForFile(context, "com.mivorio.dev380672.app439200", file);
                if (isPDFReaderInstalled(context, targetUri))
                {
				openUsingGenericViewer(context, targetUri);
                }
                else
                {
                    openUsingAdobe(context, targetUri);
                }
            }
        }
    }
}
