/*
 * Keeps one receipt draft in app-private files: the bytes in a file named by their SHA-256 hex,
 * plus a JSON metadata file holding version, MIME type, digest, order and page count. importUri
 * reads a picked document, validates PDFs by page count and images by signature and dimensions,
 * re-encodes images as JPEG under 1 MiB and hands the result to save. load recomputes size, type
 * and digest on every read. prepare attaches an order id and freezes the draft's identity in a
 * ReceiptJournal backed by private SharedPreferences. save refuses while a draft loads, so discard
 * must run before another receipt is saved.
 */
package com.draretra.frytally;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.AtomicFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

/** Durable, verified local receipt draft. Images are re-encoded as JPEG before
 * saving, and the MIME type and hash are bound to the order in the journal. */
public final class ReceiptStorage {
    /**
     * Immutable snapshot of one draft; order is empty until prepare binds it, and bytes is the
     * stored array itself.
     */
    public static final class Draft {
        public final String mime;
        public final String hash;
        public final String order;
        public final int pages;
        public final byte[] bytes;
        Draft(String mime, String hash, String order, int pages, byte[] bytes) {
            this.mime = mime;
            this.hash = hash;
            this.order = order;
            this.pages = pages;
            this.bytes = bytes;
        }
    }

    private final File directory;
    private final AtomicFile metadata;
    public final ReceiptJournal journal;
    /**
     * Static, so every ReceiptStorage instance in the process serializes access to the same
     * directory and metadata.
     */
    private static final Object LOCK = new Object();

    public ReceiptStorage(Context context) {
        // The directory is only created lazily by create() before a write.
        directory = new File(context.getFilesDir(), "receipt-drafts-v1");
        metadata = new AtomicFile(new File(directory, "draft.json"));
        // Journal keys take the form "order." plus the order id, so each order has one binding
        // entry.
        SharedPreferences prefs = context.getSharedPreferences("receipt-upload-bindings-v1", Context.MODE_PRIVATE);
        journal = new ReceiptJournal(new ReceiptJournal.Store() {
            @Override
            public String get(String key) {
                // A missing key yields the empty string, which ReceiptJournal reads as "nothing
                // frozen yet".
                return prefs.getString(key, "");
            }

            @Override
            public void put(String key, String value) {
                // commit() writes synchronously and reports failure; throwing here stops freeze,
                // so prepare does not return a draft whose binding was not stored.
                if (!prefs.edit().putString(key, value).commit()) {
                    throw new IllegalStateException("Receipt retry binding could not be saved. Nothing was uploaded.");
                }
            }
        });
    }

    /**
     * Creates the directory only when absent and reports a failed mkdirs as IOException.
     */
    private void create() throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Receipt could not be saved privately.");
        }
    }

    /**
     * The name is restricted to 64 lowercase hex characters, so the metadata's digest always maps
     * to a plain file directly inside the directory.
     */
    private File file(String hash) {
        if (!hash.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Invalid receipt draft.");
        }
        return new File(directory, hash + ".bin");
    }

    /**
     * Returns null when neither the metadata file nor its AtomicFile backup exists; openRead falls
     * back to the backup when one is present.
     */
    public Draft load() throws Exception {
        synchronized (LOCK) {
            if (!metadata.getBaseFile().exists()
                    && !new File(metadata.getBaseFile() + ".bak").exists()) {
                return null;
            }
            // Metadata is read with a 4096-byte cap before JSON parsing.
            JSONObject json = new JSONObject(new String(ReceiptRules.read(metadata.openRead(), 4096), StandardCharsets.UTF_8));
            String mime = json.getString("mime");
            String hash = json.getString("sha256");
            String order = json.getString("order");
            int pages = json.getInt("pages");
            // An empty order marks an unbound draft; anything else must be a valid order id, and
            // pages must lie in 1..10.
            if (json.getInt("v") != 1 || (!order.isEmpty() && !ReceiptRules.order(order)) || pages < 1 || pages > ReceiptRules.MAX_PAGES) {
                throw new IOException("Saved receipt metadata is invalid.");
            }
            // Content is read with the 1 MiB cap, then type, emptiness and digest are rechecked,
            // so a truncated or altered file is rejected instead of returned.
            byte[] bytes = ReceiptRules.read(new FileInputStream(file(hash)), ReceiptRules.UPLOAD_MAX);
            ReceiptRules.payload(mime, bytes);
            if (!ReceiptRules.hash(bytes).equals(hash)) {
                throw new IOException("Saved receipt did not pass its integrity check.");
            }
            return new Draft(mime, hash, order, pages, bytes);
        }
    }

    /**
     * AtomicFile writes to a new file and commits it in finishWrite; on any error failWrite
     * discards the partial write and the original exception is rethrown.
     */
    private void writeMetadata(Draft draft) throws Exception {
        byte[] json = new JSONObject()
                .put("v", 1).put("mime", draft.mime).put("sha256", draft.hash)
                .put("order", draft.order).put("pages", draft.pages)
                .toString().getBytes(StandardCharsets.UTF_8);
        FileOutputStream out = null;
        try {
            out = metadata.startWrite();
            out.write(json);
            metadata.finishWrite(out);
        } catch (Exception e) {
            if (out != null) {
                metadata.failWrite(out);
            }
            throw e;
        }
    }

    /**
     * Order may be empty to save an unbound draft; otherwise journal.check rejects it only if that
     * order already froze a different receipt, and nothing is written to the journal here.
     */
    public Draft save(String mime, byte[] bytes, int pages, String order) throws Exception {
        synchronized (LOCK) {
            // If the existing metadata is corrupt, load throws and this also blocks saving until
            // discard runs.
            if (load() != null) {
                throw new IllegalStateException("A receipt draft is already saved. Discard it before attaching another.");
            }
            ReceiptRules.payload(mime, bytes);
            if (pages < 1 || pages > ReceiptRules.MAX_PAGES || (!order.isEmpty() && !ReceiptRules.order(order))) {
                throw new IllegalArgumentException("Invalid receipt draft.");
            }
            String hash = ReceiptRules.hash(bytes);
            if (!order.isEmpty()) {
                journal.check(order, mime, hash);
            }
            create();
            // The content file is committed before the metadata, and identical bytes always map to
            // the same file name.
            AtomicFile content = new AtomicFile(file(hash));
            FileOutputStream out = null;
            try {
                out = content.startWrite();
                out.write(bytes);
                content.finishWrite(out);
            } catch (Exception e) {
                if (out != null) {
                    content.failWrite(out);
                }
                throw e;
            }
            Draft draft = new Draft(mime, hash, order, pages, bytes);
            writeMetadata(draft);
            return draft;
        }
    }

    /** Binds the saved draft to the given order and records its identity in
     * the journal. */
    public Draft prepare(String order) throws Exception {
        // Draft and journal updates happen under one lock, so two prepares cannot bind the same
        // draft differently.
        synchronized (LOCK) {
            Draft current = load();
            if (current == null) {
                throw new IllegalStateException("Attach a receipt first.");
            }
            // Rejects an invalid requested id or a draft already bound to a different order; an
            // unbound draft passes.
            ReceiptJournal.sameOrder(current.order, order);
            Draft next = current;
            // Only an unbound draft is rewritten, with the requested order recorded in metadata
            // before the journal is frozen.
            if (current.order.isEmpty()) {
                next = new Draft(current.mime, current.hash, order, current.pages, current.bytes);
                writeMetadata(next);
            }
            // freeze stores MIME type and digest the first time and accepts repeats of the same
            // identity, so calling prepare again with the same order succeeds.
            journal.freeze(order, next.mime, next.hash);
            return next;
        }
    }

    /**
     * Deletes the metadata, then content files whose names match a digest with an optional .bak or
     * .new suffix; other files in the directory are left, and a failed delete stops with
     * IOException.
     */
    public void discard() throws IOException {
        synchronized (LOCK) {
            metadata.delete();
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.getName().matches("[0-9a-f]{64}\\.bin(?:\\.bak|\\.new)?") && !file.delete()) {
                        throw new IOException("Local receipt copy could not be fully removed.");
                    }
                }
            }
        }
    }

    /**
     * PDFs are stored unchanged, so their read is capped at 1 MiB; images may be read up to 10 MiB
     * because they are re-encoded smaller before saving.
     */
    public Draft importUri(Context context, Uri uri, String mime, String order) throws Exception {
        byte[] source = ReceiptRules.read(context.getContentResolver().openInputStream(uri),
                "application/pdf".equals(mime) ? ReceiptRules.UPLOAD_MAX : ReceiptRules.IMAGE_SOURCE_MAX);
        if ("application/pdf".equals(mime)) {
            // pdf(..., false) validates every page and counts pages without rendering anything.
            return save(mime, source, pdf(source, false).pages, order);
        }
        // The byte signature must be JPEG or PNG, and then must agree with the declared type;
        // declaring image/png for JPEG bytes fails with the mismatch message.
        if (!jpeg(source) && !png(source)) {
            throw new IOException("The document is not a supported JPEG or PNG image.");
        }
        if (("image/jpeg".equals(mime) && !jpeg(source))
                || ("image/png".equals(mime) && !png(source))) {
            throw new IOException("Receipt format does not match its MIME type.");
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // With inJustDecodeBounds only the header is read to fill outWidth and outHeight, without
        // allocating pixels.
        BitmapFactory.decodeByteArray(source, 0, source.length, bounds);
        // Each side must be 1..20000 and the pixel count, computed in long, at most 40 million.
        if (bounds.outWidth < 1 || bounds.outHeight < 1 || bounds.outWidth > 20000
                || bounds.outHeight > 20000 || (long) bounds.outWidth * bounds.outHeight > 40_000_000L) {
            throw new IOException("Receipt image dimensions are too large or invalid.");
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // inSampleSize doubles until the longest side fits 1600; a 6000-pixel side gives 6000,
        // 3000, then 1500 at sample 4.
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 1600) {
            options.inSampleSize *= 2;
        }
        Bitmap decoded = BitmapFactory.decodeByteArray(source, 0, source.length, options);
        if (decoded == null) {
            throw new IOException("Receipt image could not be decoded.");
        }
        try {
            Matrix orientation = new Matrix();
            try {
                // EXIF orientation is read from the original bytes and mapped to a rotation or
                // mirror matrix; any other value leaves the identity matrix.
                switch (new ExifInterface(new ByteArrayInputStream(source)).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                        orientation.setScale(-1, 1);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        orientation.setRotate(180);
                        break;
                    case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                        orientation.setScale(1, -1);
                        break;
                    case ExifInterface.ORIENTATION_TRANSPOSE:
                        orientation.setRotate(90);
                        orientation.postScale(-1, 1);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        orientation.setRotate(90);
                        break;
                    case ExifInterface.ORIENTATION_TRANSVERSE:
                        orientation.setRotate(270);
                        orientation.postScale(-1, 1);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        orientation.setRotate(270);
                        break;
                    default:
                        break;
                }
            } catch (IOException ignored) {
                // Unreadable EXIF leaves the image unrotated.
            }
            // createBitmap may return the same object, so the old bitmap is recycled only when a
            // new one was made.
            if (!orientation.isIdentity()) {
                Bitmap oriented = Bitmap.createBitmap(decoded, 0, 0,
                        decoded.getWidth(), decoded.getHeight(), orientation, true);
                if (oriented != decoded) decoded.recycle();
                decoded = oriented;
            }
            // Three passes with longest-side limits 1600, 800 and 400; scale never exceeds 1, so
            // images are only shrunk.
            for (int limit = 1600; limit >= 400; limit /= 2) {
                float scale = Math.min(1, (float) limit / Math.max(decoded.getWidth(), decoded.getHeight()));
                Bitmap scaled = Bitmap.createScaledBitmap(decoded,
                        Math.max(1, Math.round(decoded.getWidth() * scale)),
                        Math.max(1, Math.round(decoded.getHeight() * scale)), true);
                Bitmap opaque = Bitmap.createBitmap(scaled.getWidth(), scaled.getHeight(), Bitmap.Config.ARGB_8888);
                // Drawing onto an opaque white canvas turns transparent PNG areas white, since
                // JPEG stores no alpha.
                new Canvas(opaque).drawColor(Color.WHITE);
                new Canvas(opaque).drawBitmap(scaled, 0, 0, null);
                // createScaledBitmap can return its source when the size is unchanged, which must
                // not be recycled here.
                if (scaled != decoded) scaled.recycle();
                try {
                    // Up to four qualities per size, twelve attempts in all; the first output that
                    // fits 1 MiB is saved as a one-page JPEG draft.
                    for (int quality : new int[]{85, 70, 55, 40}) {
                        LimitedOutput output = new LimitedOutput();
                        if (opaque.compress(Bitmap.CompressFormat.JPEG, quality, output) && !output.exceeded) {
                            return save("image/jpeg", output.toByteArray(), 1, order);
                        }
                    }
                } finally {
                    opaque.recycle();
                }
            }
            throw new IOException("Image could not be reduced below 1 MiB. Choose a smaller receipt.");
        } finally {
            decoded.recycle();
        }
    }

    private static boolean jpeg(byte[] b) {
        return b.length >= 3 && (b[0] & 255) == 255 && (b[1] & 255) == 216 && (b[2] & 255) == 255;
    }

    private static boolean png(byte[] b) {
        return b.length >= 8 && (b[0] & 255) == 137 && b[1] == 80 && b[2] == 78 && b[3] == 71
                && b[4] == 13 && b[5] == 10 && b[6] == 26 && b[7] == 10;
    }

    /**
     * Instead of growing past 1 MiB the buffer drops further writes and sets exceeded, so that
     * attempt is discarded.
     */
    private static final class LimitedOutput extends ByteArrayOutputStream {
        boolean exceeded;
        @Override public synchronized void write(int value) {
            if (count >= ReceiptRules.UPLOAD_MAX) { exceeded = true; return; }
            super.write(value);
        }
        @Override public synchronized void write(byte[] value, int offset, int length) {
            // With 1,048,000 bytes held, a 1000-byte write exceeds the remaining 576 and only sets
            // the flag.
            if (length > ReceiptRules.UPLOAD_MAX - count) { exceeded = true; return; }
            super.write(value, offset, length);
        }
    }

    private static final class Pdf {
        final int pages;
        final Bitmap preview;
        Pdf(int pages, Bitmap preview) { this.pages = pages; this.preview = preview; }
    }

    /**
     * After checking the "%PDF-" prefix, bytes are copied to a uniquely named temporary file so
     * PdfRenderer can open a read-only descriptor; the file is deleted in the finally block.
     */
    private Pdf pdf(byte[] bytes, boolean preview) throws Exception {
        if (bytes.length < 5 || bytes[0] != '%' || bytes[1] != 'P' || bytes[2] != 'D'
                || bytes[3] != 'F' || bytes[4] != '-') {
            throw new IOException("Document is not a PDF.");
        }
        create();
        File temporary = new File(directory, "pdf-" + UUID.randomUUID() + ".tmp");
        try {
            try (FileOutputStream out = new FileOutputStream(temporary)) {
                out.write(bytes);
            }
            try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(temporary, ParcelFileDescriptor.MODE_READ_ONLY);
                 PdfRenderer renderer = new PdfRenderer(descriptor)) {
                int pages = renderer.getPageCount();
                // Every page is opened to check that each side lies in 1..30000 before the count
                // is returned.
                if (pages < 1 || pages > ReceiptRules.MAX_PAGES) {
                    throw new IOException("PDF receipts must contain 1–10 pages.");
                }
                Bitmap safePreview = null;
                for (int i = 0; i < pages; i++) {
                    try (PdfRenderer.Page page = renderer.openPage(i)) {
                        if (page.getWidth() < 1 || page.getHeight() < 1 || page.getWidth() > 30000
                                || page.getHeight() > 30000) {
                            throw new IOException("PDF page dimensions are invalid.");
                        }
                        // Only the first page is rendered, scaled so its longest side is at most
                        // 1000 onto white; 2000×1000 gives scale 0.5 and 1000×500.
                        if (i == 0 && preview) {
                            float scale = Math.min(1, 1000f / Math.max(page.getWidth(), page.getHeight()));
                            safePreview = Bitmap.createBitmap(Math.max(1, Math.round(page.getWidth() * scale)),
                                    Math.max(1, Math.round(page.getHeight() * scale)),
                                    Bitmap.Config.ARGB_8888);
                            safePreview.eraseColor(Color.WHITE);
                            page.render(safePreview, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                        }
                    }
                }
                return new Pdf(pages, safePreview);
            }
        } finally {
            temporary.delete();
        }
    }

    /**
     * PDF drafts render their first page from the stored bytes, while images decode the stored
     * bytes directly.
     */
    public Bitmap preview(Draft draft) throws Exception {
        if ("application/pdf".equals(draft.mime)) {
            return pdf(draft.bytes, true).preview;
        }
        Bitmap image = BitmapFactory.decodeByteArray(draft.bytes, 0, draft.bytes.length);
        if (image == null) throw new IOException("Saved image could not be previewed.");
        return image;
    }
}
