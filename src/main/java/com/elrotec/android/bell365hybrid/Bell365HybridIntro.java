/*
 * Launch screen that shows the app version and market name, waits 1.5 seconds, then asks a server
 * whether an update should be offered before handing over to Bell365HybridMain. After the wait it
 * checks storage, shows a progress dialog and sends a JSON request whose User-Agent carries the
 * encrypted device id and phone number. The reply reaches receiveVersionQuery, which either moves
 * on or shows an update dialog whose buttons and cancel go through onClick and onCancel. Each path
 * ends in moveBell365Main. A push-launched start also logs the push at once, in parallel with the
 * wait.
 */
package com.elrotec.android.bell365hybrid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.elrotec.android.bell365hybrid.media.BellDownloader;
import com.elrotec.android.bell365hybrid.net.http.Bell365UserAgent;
import com.elrotec.android.ui.CircleProgressDialog;
import com.elrotec.android.util.AndroidUtil;
import com.elrotec.android.util.ExternalStorageUtils;
import com.pelvolix.android.bellsori_firstlove09.R;

import org.json.JSONObject;

public class Bell365HybridIntro extends Activity implements DialogInterface.OnClickListener,
    DialogInterface.OnCancelListener {
  private static final String TAG = "[Bell365HybridIntro]";
  /**
   * Delay in milliseconds before the storage check and the version query, as passed to
   * postDelayed.
   */
  private final int WAIT_TIME = 1500;
  
  private String versionQueryUrl;
  private String updateUrl;

  private void bindUiEvent() {
    // set version name
    ((TextView) findViewById(R.id.label_market_version)).setText("v" + AndroidUtil.getPackageVersion(this));
    // set market name
    ((TextView) findViewById(R.id.market_name)).setText(Bell365HybridApp.CURRENT_MARKET);
  }

  private void initBellDownloader() {
    BellDownloader.getInstance().setContext(this);
    BellDownloader.getInstance().initContentPath();
  }

  /**
   * AQuery calls this by method name, so its name and its (String, JSONObject, AjaxStatus)
   * signature must stay as they are; the push log reply is ignored.
   */
  public void connectedPushLogResult(String url, JSONObject json, AjaxStatus status) {

  }

  public int getIntroWaitTime() {
    return WAIT_TIME;
  }

  /**
   * Back or a tap outside a dialog ends on the main screen too, as its buttons do.
   */
  @Override
  public void onCancel(DialogInterface dialog) {
    this.moveBell365Main();
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
    // Confirm starts the main screen and finishes this one before opening the trimmed update link,
    // so the link's viewer opens on top of the main screen; any other button just moves on.
    if (which == DialogInterface.BUTTON_POSITIVE) {
      this.moveBell365Main();
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl.trim())));
    } else {
      this.moveBell365Main();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_intro);
    bindUiEvent();
    versionQueryUrl = getString(R.string.url_copy_version_query);
    new Handler().postDelayed(new Runnable() {
      public void run() {
        // Left with Back during the wait: nothing more runs for this screen.
        if (isFinishing()) {
          return;
        }
        initBellDownloader();
        // Asks for 100 * 1024 = 102400 bytes; without them no query is sent, and the storage
        // dialog leads to the main screen instead.
        if (ExternalStorageUtils.isAvaliableDownloadFile(100 * 1024)) {
          CircleProgressDialog.getInstance().show(Bell365HybridIntro.this);
          AQuery aq = new AQuery(Bell365HybridIntro.this);
          AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
          // AQuery holds this activity only weakly and calls receiveVersionQuery by reflection, so
          // that method must keep its public name and signature.
          cb.url(versionQueryUrl).type(JSONObject.class).weakHandler(Bell365HybridIntro.this, "receiveVersionQuery");
          Bell365HybridApp app = (Bell365HybridApp) getApplication();
          
          // HTTP header 정보 세팅
          String mdn = "";
          String uuid = "";
          try
          {
            // Any failure, including a null PhoneInfo, leaves both values empty: mdn is set only
            // after uuid succeeds, and the catch clears uuid.
            uuid = app.getPhoneInfo().getEncryptedDeviceId(true);
            mdn = app.getPhoneInfo().getEncryptedPhoneNumber(true);
          } catch (Exception e)
          {
            uuid = "";
          }
          
          // With release 9 and model M1 the base string is Mozilla/5.0 (Linux; U; Android 9;
          // ko-kr; );M1; and it is passed with the market, the Y flag, the app version, uuid and
          // mdn.
          cb.header("User-Agent", Bell365UserAgent.getUserAgent("Mozilla/5.0 (Linux; U; Android " + Build.VERSION.RELEASE + "; ko-kr; );" + Build.MODEL + ";"
            , Bell365HybridApp.CURRENT_MARKET, "Y", AndroidUtil.getPackageVersion(Bell365HybridIntro.this), uuid, mdn));
          aq.ajax(cb);
        } else {
          showNotEnoughStorageDialog();
        }
      }
    }, getIntroWaitTime());

    // This is sent immediately, not after the wait; the push id defaults to 0 when the extra is
    // absent and is formatted into the log URL.
    if (getIntent().getBooleanExtra(getString(R.string.key_is_connected_push_url), false)) {
      // 푸시 연결 로그
      int pushId = getIntent().getIntExtra(getString(R.string.key_push_id), 0);
      new AQuery(this).ajax(
          String.format(getString(R.string.url_connected_push_log), pushId),
          JSONObject.class, this, "connectedPushLogResult");
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * A null json, or a missing key that makes getString throw, leads straight to the main screen.
   * The dialog appears only when title, comment and link_url are each non-blank and not N in any
   * case; for example, a title of n skips it.
   */
  public void receiveVersionQuery(String url, JSONObject json, AjaxStatus status) {
    CircleProgressDialog.getInstance().closeDialog();
    if (json == null) {
      this.moveBell365Main();
    } else {
      try {
        String title = json.getString("title");
        String comment = json.getString("comment");
        updateUrl = json.getString("link_url");

        if (title == null || title.equalsIgnoreCase("N") || title.trim().equals("")) {
          this.moveBell365Main();
        } else if (comment == null || comment.equalsIgnoreCase("N") || comment.trim().equals("")) {
          this.moveBell365Main();
        } else if (updateUrl == null || updateUrl.equalsIgnoreCase("N") || updateUrl.trim().equals("")) {
          this.moveBell365Main();
        } else {
          showAppUpdateDialog(updateUrl, title, comment);
        }
      } catch (Exception e) {
        this.moveBell365Main();
      }
    }
  }

  /**
   * Forwards the launching intent's data only for push-connected starts, then finishes so that
   * Back from the main screen does not return here.
   */
  private void moveBell365Main() {
    Intent intent = new Intent(this, Bell365HybridMain.class);
    if (getIntent().getBooleanExtra(getString(R.string.key_is_connected_push_url), false)) {
      // 푸시 연결 로그
      intent.setData(getIntent().getData());
    }
    startActivity(intent);
    this.finish();
  }

  private AlertDialog showAppUpdateDialog(String linkUrl, String title, String comment) {
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
    alertDialogBuilder.setTitle(title);
    alertDialogBuilder.setMessage(comment);
    alertDialogBuilder.setPositiveButton(R.string.label_now_update, this);
    alertDialogBuilder.setNegativeButton(R.string.label_cancel, this);
    alertDialogBuilder.setOnCancelListener(this);
    return alertDialogBuilder.show();
  }

  /**
   * Confirm goes to the main screen; Back or a tap outside also does, through onCancel.
   */
  private AlertDialog showNotEnoughStorageDialog() {
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
    alertDialogBuilder.setTitle(R.string.label_notification);
    alertDialogBuilder.setMessage(R.string.message_not_enough_storage);
    alertDialogBuilder.setPositiveButton(R.string.label_confirm, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        moveBell365Main();
        dialog.dismiss();
      }
    });
    alertDialogBuilder.setOnCancelListener(this);
    return alertDialogBuilder.show();
  }

}
