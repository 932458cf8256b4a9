/*
 * Builds a receipt screen in code that imports one document, from a share intent or the system
 * picker, into a single local draft, previews it and submits it for the pending purchase order.
 * Every blocking step goes through work, which marks the screen busy, runs the task on one shared
 * background thread and posts the resulting message back to the main thread before redrawing.
 * currentOrder decides from the license's saved response whether a pending order exists, and
 * render, submit and import all rely on it. The screen closes at once when
 * VariantHooks.externalPayments() is false.
 */
package com.draretra.frytally;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/** Receipt screen: imports one shared or picked document, previews it locally and submits it for the pending order. */
public final class ReceiptActivity extends Activity {
  /**
   * Request code matched in onActivityResult for the picker result.
   */
  private static final int PICK = 41;
  private static final int INK = 0xff083c40, MUTED = 0xff526d70, TEAL = 0xff117d79;
  /**
   * Static, so jobs from every instance of this screen, including a recreated one, run one at a
   * time in submission order.
   */
  private static final ExecutorService JOBS = Executors.newSingleThreadExecutor();
  private final Handler main = new Handler(Looper.getMainLooper());
  private LinearLayout body; private LicenseManager license; private ReceiptStorage storage;
  /**
   * busy blocks new work and disables every button; closed, set in onDestroy, stops posted results
   * from redrawing.
   */
  private ReceiptStorage.Draft draft; private Bitmap preview; private String note = ""; private boolean busy, closed;
  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    if (!VariantHooks.externalPayments()) { finish(); return; }
    license = new LicenseManager(this); storage = new ReceiptStorage(this); setTitle("EchoTally receipt");
    ScrollView scroll = new ScrollView(this); body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
    body.setPadding(dp(18), dp(18), dp(18), dp(24)); scroll.addView(body); setContentView(scroll);
    Intent intent = getIntent();
    // The state check keeps a recreated screen, such as after rotation, from importing the same
    // share twice; reload runs before the import.
    work(() -> { reload(); if (state == null && Intent.ACTION_SEND.equals(intent.getAction())) importIntent(intent, false); });
  }
  @Override protected void onNewIntent(Intent intent) {
    // setIntent makes later getIntent calls see the newest share.
    super.onNewIntent(intent); setIntent(intent);
    if (!closed) {
      // A share arriving during a job is dropped with a toast, not queued.
      if (busy) { Toast.makeText(this, "The current receipt is being processed. It was not replaced.", Toast.LENGTH_LONG).show(); return; }
      if (Intent.ACTION_SEND.equals(intent.getAction())) work(() -> importIntent(intent, false));
    }
  }
  private int dp(int value){ return Math.round(value * getResources().getDisplayMetrics().density); }
  private void text(String value,int size,int color){TextView text=new TextView(this);text.setText(value);text.setTextSize(size);text.setTextColor(color);text.setPadding(0,dp(7),0,dp(7));body.addView(text);}
  /**
   * Buttons are built disabled while busy; the layout values are full width and wrapped height.
   */
  private void button(String label, Runnable action, boolean enabled) { Button button=new Button(this);button.setText(label);button.setAllCaps(false);button.setMinHeight(dp(52));button.setEnabled(enabled&&!busy);button.setOnClickListener(view -> action.run());body.addView(button,new LinearLayout.LayoutParams(-1,-2)); }
  private interface Work { void run() throws Exception; }
  /**
   * Ignored while busy or closed. IllegalArgumentException and IllegalStateException messages are
   * shown verbatim, so thrown messages are user-facing text; an empty result clears the note, and
   * busy is reset even after close.
   */
  private void work(Work task) { if (busy || closed) return; busy = true; render(); JOBS.execute(() -> { String result=""; try { task.run(); } catch(ActivationClient.ApiError e){ result=e.code.equals("receipt_final")?"The first receipt for this order is already fixed. Keep the saved copy and contact the owner if it was incorrect.":e.getMessage(); } catch(IllegalArgumentException|IllegalStateException e){ result=e.getMessage(); } catch(SecurityException e){ result="Receipt read permission was unavailable. Share or choose the document again; existing drafts are retained."; } catch(Exception e){ result="Receipt could not be processed. Check its format, size or connection. Your saved draft and current access are retained."; } String finalResult=result; main.post(() -> { busy=false; if(closed)return; note=finalResult; render(); }); }); }
  /**
   * Recreating LicenseManager rereads its saved state; the preview is rebuilt from the stored
   * draft or cleared.
   */
  private void reload() throws Exception { license=new LicenseManager(this);draft=storage.load();preview=null;if(draft!=null)preview=storage.preview(draft); }
  /**
   * Returns the order id only when the license is pending, is not a recovery request, has a valid
   * id, and its saved response is a purchase with status pending and the same order_id; otherwise,
   * including on any parse error, it returns an empty string.
   */
  private String currentOrder() { try { return license.pending()&&!license.recoveryRequest()&&ReceiptRules.order(license.orderId())&&!license.response().isEmpty()&&"purchase".equals(new JSONObject(license.response()).getString("kind"))&&"pending".equals(new JSONObject(license.response()).getString("status"))&&license.orderId().equals(new JSONObject(license.response()).getString("order_id"))?license.orderId():""; } catch (Exception ignored) { return ""; } }
  /**
   * A saved draft blocks any import. A share takes EXTRA_STREAM and its declared type, a pick
   * takes the data URI and the resolver's type; clip data, when present, must be exactly one item
   * with that URI. gesture is true only when the grant flag is set and the permission check
   * confirms it. The draft is bound to currentOrder(), which may be empty.
   */
  private void importIntent(Intent intent,boolean picker) throws Exception { if(storage.load()!=null)throw new IllegalStateException("A receipt draft is already saved. Discard it before attaching another."); if(!picker&&!Intent.ACTION_SEND.equals(intent.getAction()))throw new IllegalArgumentException("Share one receipt document, not a text link or multiple files.");Object streamValue=picker?intent.getData():intent.getParcelableExtra(Intent.EXTRA_STREAM);if(!(streamValue instanceof Uri))throw new IllegalArgumentException("Choose one receipt document.");Uri uri=(Uri)streamValue;ClipData clip=intent.getClipData();int count=clip==null?1:clip.getItemCount();if(clip!=null&&(count!=1||clip.getItemAt(0).getUri()==null||!uri.equals(clip.getItemAt(0).getUri())))throw new IllegalArgumentException("Share one receipt document only.");String declaredType=picker?getContentResolver().getType(uri):intent.getType();boolean gesture=(intent.getFlags()&Intent.FLAG_GRANT_READ_URI_PERMISSION)!=0&&checkUriPermission(uri,android.os.Process.myPid(),android.os.Process.myUid(),Intent.FLAG_GRANT_READ_URI_PERMISSION)==PackageManager.PERMISSION_GRANTED;ReceiptRules.source(uri.toString(),declaredType,count,gesture,getPackageName());storage.importUri(this,uri,declaredType,currentOrder());reload(); }
  /**
   * Option 0 limits images to JPEG and PNG through EXTRA_MIME_TYPES; a missing picker only sets
   * the note.
   */
  private void choose(){new AlertDialog.Builder(this).setTitle("Attach receipt").setItems(new String[]{"JPEG or PNG image","PDF document"},(dialog,option)->{Intent pick=new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);if(option==0){pick.setType("image/*");pick.putExtra(Intent.EXTRA_MIME_TYPES,new String[]{"image/jpeg","image/png"});}else pick.setType("application/pdf");try{startActivityForResult(pick,PICK);}catch(ActivityNotFoundException e){note="No document picker is available. Share one receipt from your bank or Files app instead.";render();}}).setNegativeButton("Cancel",null).show();}
  /**
   * Cancelled or unrelated results are ignored.
   */
  @Override protected void onActivityResult(int request,int result,Intent intent){super.onActivityResult(request,result,intent);if(request==PICK&&result==RESULT_OK&&intent!=null)work(()->importIntent(intent,true));}
  /**
   * The order is recomputed inside the job. The draft is discarded only after the server echoes
   * receipt_submitted with the same MIME type and SHA-256 hash; otherwise the exception leaves the
   * draft in place for a retry.
   */
  private void submit(){work(()->{String order=currentOrder();if(order.isEmpty())throw new IllegalStateException("No pending purchase order. Create an order in EchoTally before submitting; your receipt stays on this phone.");ReceiptStorage.Draft prepared=storage.prepare(order);JSONObject server=VariantHooks.receipt(new ActivationClient("https://license-api.example"),order,license.authorization(),prepared.mime,prepared.bytes);if(!server.optBoolean("receipt_submitted")||!prepared.mime.equals(server.optString("receipt_mime"))||!prepared.hash.equals(server.optString("receipt_sha256")))throw new IllegalStateException("Receipt confirmation did not match. Retry the exact saved receipt; nothing was replaced.");license.record(server);storage.discard();reload();});}
  /**
   * Uses the raw order id, not currentOrder, so status can still be checked after the order leaves
   * pending; the draft goes only when the status confirms this order, MIME type and hash.
   */
  private void check(){work(()->{String order=license.orderId();if(!ReceiptRules.order(order))throw new IllegalStateException("No confirmed order to check. The receipt stays on this phone.");JSONObject status=new ActivationClient("https://license-api.example").status(order,license.authorization());license.record(status);ReceiptStorage.Draft saved=storage.load();if(saved!=null&&order.equals(saved.order)&&status.optBoolean("receipt_submitted")&&saved.mime.equals(status.optString("receipt_mime"))&&saved.hash.equals(status.optString("receipt_sha256")))storage.discard();reload();});}
  /**
   * frozen is read when the dialog opens and only picks the warning text; the discard itself runs
   * as background work.
   */
  private void discard(){boolean frozen=draft!=null&&storage.journal.frozen(draft.order);new AlertDialog.Builder(this).setTitle("Discard local receipt?").setMessage(frozen?"This receipt may already have been uploaded. Discard removes its local copy; a different receipt cannot replace the first receipt for this order. It does not cancel the order.":"This removes only the local receipt draft. It does not cancel an order or change your counters.").setNegativeButton("Keep",null).setPositiveButton("Discard",(dialog,choice)->work(()->{storage.discard();reload();})).show();}
  /**
   * Rebuilds the whole view each call and returns before onCreate sets body. A JSON error clears
   * order, which disables submit; submit also needs an unsubmitted pending order and a draft bound
   * to it or to no order, while the status button needs only a valid order id.
   */
  private void render(){if(body==null)return;body.removeAllViews();text("Receipt preview",26,INK);text("Review this file and the order below. Sharing or choosing a file does not upload it or create an order.",15,MUTED);String order=currentOrder();boolean alreadySubmitted=false;try{if(!order.isEmpty()){JSONObject current=new JSONObject(license.response());text("Order "+current.getString("order_reference")+"\n"+TierQuote.name(current.getInt("counters"))+" · "+current.getInt("counters")+" counters\nAmount due: PHP "+current.getInt("amount_php"),18,INK);alreadySubmitted=current.optBoolean("receipt_submitted");}else{text("No pending purchase order. Create a purchase order from EchoTally's plan screen, then return to attach or share its receipt. A shared draft stays on this phone; no order is created automatically.",16,MUTED);}}catch(JSONException ignored){text("Check the saved order details in EchoTally before submitting.",16,MUTED);order="";}if(alreadySubmitted)text("Receipt submitted · pending owner bank review. Only the owner can approve a verified payment.",17,TEAL);if(busy)text("Processing receipt…",16,TEAL);if(!note.isEmpty())text(note,15,MUTED);if(draft!=null){text("application/pdf".equals(draft.mime)?"PDF receipt · "+draft.pages+" page"+(draft.pages==1?"":"s")+" · first page preview":"JPEG image receipt · metadata removed",16,INK);if(!draft.order.isEmpty()&&!draft.order.equals(order))text("This draft is bound to another order and cannot be submitted for the current one.",15,MUTED);if(preview!=null){ImageView image=new ImageView(this);image.setImageBitmap(preview);image.setAdjustViewBounds(true);image.setContentDescription("application/pdf".equals(draft.mime)?"Receipt PDF first page":"Receipt image preview");body.addView(image,new LinearLayout.LayoutParams(-1,dp(320)));}button(storage.journal.frozen(draft.order)?"Retry exact saved receipt":"Submit receipt",this::submit,!alreadySubmitted&&!order.isEmpty()&&(order.equals(draft.order)||draft.order.isEmpty()));button("Discard local receipt",this::discard,true);}else button("Attach receipt",this::choose,!alreadySubmitted);button("Check order status",this::check,ReceiptRules.order(license.orderId()));button("Back",()->finish(),true);}
  /**
   * closed is set before teardown so results posted later skip render.
   */
  @Override protected void onDestroy(){closed=true;super.onDestroy();}
}
