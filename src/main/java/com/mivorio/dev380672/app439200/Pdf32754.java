/*
 * Copies one PDF from the app's assets into internal storage and opens it in a viewer through a
 * content URI. runIntent reads the asset name from the Pdf32754_pdf string, makes sure a folder
 * under getFilesDir exists, copies the asset, wraps the copy with FileProvider and then picks a
 * viewer. When the package manager reports any default PDF handler, openUsingGenericViewer starts
 * it and falls back to openUsingAdobe if the launch fails. Otherwise openUsingAdobe targets one
 * reader package directly and, if it is missing, offers a store link in a dialog. No state is kept
 * between calls, so each run copies the file again.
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

public class Pdf32754 {

    /**
     * Prints and swallows any IOException so that the finally block in createProviderFile can
     * still close the second stream; null is skipped because a stream may never have been opened.
     */
    private void close(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the Pdf32754 folder under the files directory exists already or mkdirs
     * creates it, and false when creation fails, which makes runIntent stop.
     */
    private boolean createActivityFolder(Context context) {
        File dir = new File(context.getFilesDir() + File.separator + "Pdf32754");
        if (dir.exists()) return true;
        //Make sure the path directory exists.
        if (!dir.mkdirs()) {
            // Make it, check if it worked
            return false;
        }
        return true;
    }

    /**
     * Copies the asset named sourceFile into destFile byte for byte and returns true only after
     * the whole stream is written; an IOException, such as a missing asset or an unwritable
     * target, is printed and gives false.
     */
    private boolean createProviderFile(Context context, String sourceFile, File destFile) {
        // Any earlier copy is removed before writing; the delete result is not checked.
        if (destFile.exists()) {
            destFile.delete();
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            // open files
            in = context.getAssets().open(sourceFile);
            out = new FileOutputStream(destFile);
            // write the output file
            byte[] bufferBytes = new byte[1024];
            int read;
            // With a 3000-byte asset the loop reads 1024, 1024 and 952 bytes, then read returns -1
            // and the loop stops; writing only the read count keeps leftover buffer bytes out of
            // the final chunk.
            while ((read = in.read(bufferBytes)) > 0) {
                out.write(bufferBytes, 0, read);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Both streams are closed whether the copy succeeded or not; close accepts null when
            // opening failed early.
            close(in);
            close(out);
        }
        return false;
    }

    /**
     * Plain view intent used for the handler query and the targeted-package launch; it has no
     * permission flag of its own, and openUsingAdobe adds one.
     */
    private Intent getBasePDFIntent(Uri data) {
        final Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        intent.setDataAndType(data, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Adds FLAG_GRANT_READ_URI_PERMISSION so the resolved viewer can read the FileProvider content
     * URI; setFlags overwrites any flags already set rather than adding.
     */
    private Intent getDataAndTypePDFIntent(Uri data) {
        final Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        intent.setDataAndType(data, "application/pdf");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * True when at least one activity takes a default-category view of a PDF at this URI;
     * MATCH_DEFAULT_ONLY keeps only activities declaring CATEGORY_DEFAULT, the ones startActivity
     * can choose. A null context or a null or empty result gives false.
     */
    boolean isPDFReaderInstalled(Context context, Uri data) {
        if (context != null) {
            final Intent intent = getBasePDFIntent(data);
            final PackageManager manager = context.getPackageManager();

            final List<ResolveInfo> list = manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (list != null) {
                if (!list.isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tries one named reader package, granting it read access to the URI; if no such activity
     * exists, a dialog's positive button leads the user to that package's store page. The URI
     * string is then passed to EventTracker.
     */
    void openUsingAdobe(final Context context, Uri data) {
        if ((context != null) || (data != null)) {
            final Intent intent = getBasePDFIntent(data);
            intent.setPackage("com.adobe.reader");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                try {
                    final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                    builder.setTitle("Adobe Reader")
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                // StoreHelper decides which store applies; every branch hands
                                // openStoreLink a store-specific URI and a web address used as the
                                // backup.
                                public void onClick(DialogInterface dialog, int id) {
                                    // open marketplace with the app
                                    if (StoreHelper.isAmazonStore()) {
                                        String url = "amzn://apps/android?p=com.adobe.reader";
                                        String urlbackup = "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader";
                                        StoreHelper.openStoreLink(context, url, urlbackup);
                                    } else if (StoreHelper.isSamsungStore()) {
                                        String url = StoreHelper.getSamsungStoreUri("com.adobe.reader");
                                        String urlbackup = "http://www.samsungapps.com/topApps/search.as?q=PDF";
                                        StoreHelper.openStoreLink(context, url, urlbackup);
                                    } else {
                                        String url = "market://details?id=com.adobe.reader";
                                        String urlbackup = "https://play.google.com/store/apps/details?id=com.adobe.reader";
                                        StoreHelper.openStoreLink(context, url, urlbackup);
                                    }
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                // Declining only closes the dialog; the PDF stays unopened.
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    builder.create().show();
                } catch (ActivityNotFoundException exe) {
                    Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
                }
            }
            EventTracker.trackEvent("PDF", data.toString(), null);
        }
    }

    /**
     * Launches whichever default viewer resolves the grant-flagged intent; if none is found at
     * launch, openUsingAdobe takes over so the user still reaches the targeted reader or the store
     * prompt.
     */
    void openUsingGenericViewer(Context context, Uri data) {
        if ((context != null) || (data != null)) {
            final Intent intent = getDataAndTypePDFIntent(data);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                openUsingAdobe(context, data);
            }
        }
    }

    /**
     * Performs the steps in order and returns silently at the first failure, so the caller learns
     * nothing about the outcome. The asset is copied straight into getFilesDir under its own name,
     * and FileProvider.getUriForFile requires the authority to match a provider declared for this
     * app whose paths include that directory, otherwise it throws IllegalArgumentException.
     */
    public void runIntent(Context context) {
        String pdfName = context.getApplicationContext().getResources().getString(R.string.Pdf32754_pdf);
        // An empty resource string means there is nothing to open.
        if (pdfName.isEmpty()) {
            return;
        }
        // make sure the folder used for the provider exists
        if (!this.createActivityFolder(context)) {
            return;
        }
        // create the file we'll share using the provider
        File file = new File(context.getFilesDir(), pdfName);

        // Copy file from asset into internal folder
        if (!this.createProviderFile(context, pdfName, file)) {
            return;
        }

        // Get a content URI for the copied file
        Uri uri = FileProvider.getUriForFile(
                context,
                "com.mivorio.dev380672.app439200",
                file);

        // The check uses the same content URI the viewer will get; false skips the generic launch
        // and goes directly to the targeted package and its store prompt.
        if (this.isPDFReaderInstalled(context, uri)) {
            this.openUsingGenericViewer(context, uri);
        } else {
            this.openUsingAdobe(context, uri);
        }
    }
}
