/*
 * Shares receipt documents into ReceiptActivity the way a bank app would, and checks what it
 * shows. JPEG and PNG images are both reported as JPEG with metadata removed. A small two-page PDF
 * reports its page count and previews its first page. A MIME type that does not match the bytes,
 * or a share carrying two streams, is refused. The last test submits a receipt against a pending
 * order created through ActivationClient.
 */
package com.draretra.frytally;

import static com.draretra.frytally.Screens.shows;
import static com.draretra.frytally.Screens.tap;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.draretra.frytally.start.Phone;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceiptTest {
    /**
     * A minimal PDF whose page tree lists two page objects with a count of 2, giving the page
     * count the test expects.
     */
    private static final String PDF = "%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
            + "2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 /MediaBox [0 0 612 792] >> endobj\n"
            + "3 0 obj << /Type /Page /Parent 2 0 R >> endobj\n"
            + "4 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] >> endobj\ntrailer << /Root 1 0 R >>\n%%EOF\n";

    /**
     * Runs before every test, so each one starts from the same prepared phone.
     */
    @Before
    public void phone() throws Exception {
        Phone.prepare();
    }

    private static byte[] image(Bitmap.CompressFormat format) {
        // A 300 by 400 solid-colour bitmap, compressed at quality 90, gives a real image in either
        // format.
        Bitmap receipt = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        receipt.eraseColor(0xff3366aa);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        receipt.compress(format, 90, bytes);
        return bytes.toByteArray();
    }

    /** Shares one document from a bank app, with read access granted, as the system does. */
    private static ReceiptActivity share(String type, byte[] bytes, int streams) {
        Application app = RuntimeEnvironment.getApplication();
        Uri uri = Uri.parse("content://com.example.bank.documents/receipt");
        // The content resolver serves the bytes for this URI, and the read grant below mirrors
        // what the system gives a share target.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        Intent send = new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ClipData clip = ClipData.newRawUri("receipt", uri);
        // Only the count matters: any value above 1 adds a second URI to the clip data.
        if (streams > 1) clip.addItem(new ClipData.Item(Uri.parse("content://com.example.bank.documents/other")));
        send.setClipData(clip);
        app.grantUriPermission(app.getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ReceiptActivity activity = Robolectric.buildActivity(ReceiptActivity.class, send).setup().get();
        // Settling for 2000 ms gives the activity time to read and process the document before the
        // screen is checked.
        Phone.settle(2000);
        return activity;
    }

    @Test
    public void aSharedJpegIsPreviewedAndDiscarded() throws Exception {
        ReceiptActivity receipt = share("image/jpeg", image(Bitmap.CompressFormat.JPEG), 1);
        shows(receipt, "JPEG image receipt · metadata removed");
        shows(receipt, "[Receipt image preview]");
        // The second tap confirms the discard, which returns the screen to Attach receipt.
        tap(receipt, "Discard local receipt", "Discard");
        shows(receipt, "Attach receipt");
    }

    @Test
    public void aSharedPngIsSavedAsAJpegDraft() throws Exception {
        ReceiptActivity receipt = share("image/png", image(Bitmap.CompressFormat.PNG), 1);
        // A PNG is re-encoded, so it is reported as a JPEG draft too.
        shows(receipt, "JPEG image receipt · metadata removed");
    }

    @Test
    public void aSharedPdfCountsItsPagesAndPreviewsTheFirst() throws Exception {
        ReceiptActivity receipt = share("application/pdf", PDF.getBytes(StandardCharsets.ISO_8859_1), 1);
        shows(receipt, "PDF receipt · 2 pages · first page preview");
        shows(receipt, "[Receipt PDF first page]");
    }

    @Test
    public void aTypeThatDoesNotMatchItsBytesOrTwoStreamsAreRefused() throws Exception {
        // The type claims JPEG, but the bytes are a PDF, so processing fails.
        ReceiptActivity mismatch = share("image/jpeg", PDF.getBytes(StandardCharsets.ISO_8859_1), 1);
        shows(mismatch, "Receipt could not be processed.");
        ReceiptActivity two = share("image/jpeg", image(Bitmap.CompressFormat.JPEG), 2);
        shows(two, "Share one receipt document only.");
    }

    @Test
    public void aReceiptIsSubmittedForThePendingOrder() throws Exception {
        LicenseManager license = new LicenseManager(RuntimeEnvironment.getApplication());
        // Submitting needs an existing pending order, so one is created through the client first.
        license.record(new ActivationClient("https://license-api.example").create(license.prepare("purchase", 3)));
        ReceiptActivity receipt = share("image/jpeg", image(Bitmap.CompressFormat.JPEG), 1);
        tap(receipt, "Submit receipt");
        shows(receipt, "Receipt submitted · pending owner bank review.");
        tap(receipt, "Check order status");
        // After the status check the draft is gone and the screen offers Attach receipt again.
        shows(receipt, "Attach receipt");
    }
}
