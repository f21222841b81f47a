/*
 * Renders an HTML string in an off-screen WebView and, once the page has loaded, submits it to the
 * Android print service as a titled job. print starts the load, and the page-finished callback
 * calls doPrint. doPrint wraps the WebView's own print adapter so the WebView is destroyed when
 * the job finishes, or immediately if no print service is available.
 */
package com.elderen.tradeagent.core.helpers;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.elderen.tradeagent.R;

public class PrintHelper {

    /**
     * Printing waits for the page-finished callback, so the adapter is created from loaded
     * content. The HTML is loaded as UTF-8 text with no base URL.
     */
    public static void print(final Context context, final String title, String html) {
        final WebView webView = new WebView(context);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                doPrint(context, webView, title);
            }
        });
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    private static void doPrint(Context context, WebView webView, String jobName) {
        PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
        if (printManager != null) {
            // Delegates to the WebView's adapter and releases the WebView once printing finishes
            PrintDocumentAdapter printDocumentAdapter = new PrintDocumentAdapter() {
                // Created once, when the wrapper is built inside doPrint, after the page has
                // finished loading.
                private final PrintDocumentAdapter mWrappedInstance = webView.createPrintDocumentAdapter();

                @Override
                public void onStart() {
                    mWrappedInstance.onStart();
                }

                @Override
                public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
                    mWrappedInstance.onLayout(oldAttributes, newAttributes, cancellationSignal, callback, extras);
                }

                @Override
                public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
                    mWrappedInstance.onWrite(pages, destination, cancellationSignal, callback);
                }

                @Override
                public void onFinish() {
                    mWrappedInstance.onFinish();
                    webView.destroy();
                }
            };
            // Null attributes leave page size and other settings to the print service defaults.
            printManager.print(jobName, printDocumentAdapter, null);
        } else {
            // Without a print service nothing is printed and the user only sees this message. The
            // WebView is destroyed right away on this path.
            Toast.makeText(context, context.getString(R.string.msg_print_failure), Toast.LENGTH_LONG).show();
            webView.destroy();
        }
    }

}
