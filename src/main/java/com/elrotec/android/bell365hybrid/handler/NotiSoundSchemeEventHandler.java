/*
 * Shows a confirmation dialog for a notification sound and, once the user confirms, runs a billing
 * request on a background thread. It reports progress to the caller's Handler through messages.
 * The popup method picks one of three billing URL templates from the service path and stores the
 * result in the singleton's billUrlPath field. Confirming builds a NotiSoundInfo, posts it as
 * request_noti_sound_bill, then starts a thread whose requestBilling call posts received_succeeded
 * with the response body, or received_failed. The fields are written on the calling thread and
 * read by the worker, so each new popup replaces the values the next confirmation will use.
 */
package com.elrotec.android.bell365hybrid.handler;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elrotec.android.bell365hybrid.data.NotiSoundData;
import com.elrotec.android.bell365hybrid.data.NotiSoundInfo;
import com.elrotec.android.bell365hybrid.service.NotiSoundServicePath;
import com.elrotec.android.net.AndroidHttpClient;
import com.elrotec.android.net.Base64Encoder;
import com.elrotec.android.ui.DefaultProgressDialog;
import com.elrotec.android.util.AndroidUtil;
import com.pelvolix.android.bellsori_firstlove09.R;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class NotiSoundSchemeEventHandler {

    protected static final String TAG = "[NotiSoundDownloadOnClickListener]";
    /**
     * Created eagerly when the class loads, so getInstance never returns null and every caller
     * shares the same billUrlPath and notiSoundInfo.
     */
    private static NotiSoundSchemeEventHandler notiSoundSchemeEventHandler = new NotiSoundSchemeEventHandler();
    private NotiSoundInfo notiSoundInfo = null;
    /**
     * Holds the URL built by the latest showNotiSoundDownloadPopup that matched a service path;
     * the billing thread reads it when it runs.
     */
    private String billUrlPath = "";

    private NotiSoundSchemeEventHandler() {

    }

    public static NotiSoundSchemeEventHandler getInstance() {
        return notiSoundSchemeEventHandler;
    }
    
    /**
     * Runs on the worker thread and always returns -1; the outcome reaches the caller only through
     * messages on callback. If an exception is thrown before a message is sent, the stack trace is
     * printed and no message is posted.
     */
    private int requestBilling(Context context, Handler callback, NotiSoundInfo notiSoundInfo, String billUrlPath, String memberIndex) {
        try {
            // Becomes the HTTP client's user-agent string, for example
            // "Android;appflag=y;app_version=1.0;ctn=<phone number>", with only the version
            // URL-encoded.
            StringBuffer sb = new StringBuffer();
            sb.append("Android");
            sb.append(";appflag=y");
            sb.append(";app_version=" + URLEncoder.encode(AndroidUtil.getPackageVersion(context)));
            sb.append(";ctn=" + AndroidUtil.getPhoneNum(context));

            URI url = new URI(billUrlPath.trim());
            HttpGet request = new HttpGet(url);
            request.setHeader("Content-Type", "text/html ; charset=UTF-8");
            AndroidHttpClient m_agent = AndroidHttpClient.newInstance(sb.toString());

            HttpResponse response = m_agent.execute(request);

            // Only an exact 200 counts as success; any other status sends received_failed with no
            // payload.
            if (response.getStatusLine().getStatusCode() == 200) {
                HttpEntity entity = response.getEntity();

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                entity.writeTo(baos);
                baos.flush();
                baos.close();
                Message message = Message.obtain(callback, R.id.received_succeeded);
                // The whole response body is decoded with the platform default charset and passed
                // as a String in message.obj.
                message.obj = baos.toString();
                message.sendToTarget();
            } else {
                HttpEntity entity = response.getEntity();
                // The error body is read in full and then dropped, so only the message code
                // reaches the handler.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                entity.writeTo(baos);
                baos.flush();
                baos.close();
                Message.obtain(callback, R.id.received_failed).sendToTarget();
            }


        } catch (Exception e) {

            e.printStackTrace();
        }
        return -1;
    }
    
    public NotiSoundInfo getNotiSoundInfo() {
        return notiSoundInfo;
    }

    public void setNotiSoundInfo(NotiSoundInfo notiSoundInfo) {
        this.notiSoundInfo = notiSoundInfo;
    }

    /**
     * Builds the dialog from R.layout.dialog_setting_confirm. The servicePath must match one of
     * the three NotiSoundServicePath values, or else only a toast is shown and no dialog appears.
     */
    public void showNotiSoundDownloadPopup(final Context context, final Handler callback, final NotiSoundData notiSoundData,
            String servicePath, final String memberIndex) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_setting_confirm, null);

        // 타이틀 데이터 처리
        TextView titleTextView = (TextView) layout.findViewById(R.id.setting_title);
        
        titleTextView.setFocusable(true);
        titleTextView.setSelected(true);
        
        titleTextView.setText(notiSoundData.getName());
        
        

        // 가격정보 데이터 처리
        TextView priceTextView = (TextView) layout.findViewById(R.id.setting_price);
        // The price is shown with a "원" suffix appended, for example 300 becomes "300원".
        priceTextView.setText(notiSoundData.getPrice() + "원");
        LinearLayout priceArea = (LinearLayout) layout.findViewById(R.id.setting_price_area);

        // 잔여횟수 정보 데이터 처리
        TextView remainCountTextView = (TextView) layout.findViewById(R.id.setting_remain_count);
        remainCountTextView.setText(notiSoundData.getRemainCount());
        
        // 과금 API 호출 URL 생산
        String itemId = notiSoundData.getItemId();
        // SERVICE_MENU is compared case-sensitively, while the other two paths ignore case.
        if(servicePath.equals(NotiSoundServicePath.SERVICE_MENU)){
            this.billUrlPath = String.format(context.getString(R.string.url_noti_sound_bill_api_for_menu), itemId, memberIndex);
        } else if(servicePath.equalsIgnoreCase(NotiSoundServicePath.MY_ARCHIVE)){
            // Uses the archive template, which takes the same two arguments as the menu template:
            // itemId, then memberIndex.
            this.billUrlPath = String.format(context.getString(R.string.url_noti_sound_bill_api_for_archive), itemId, memberIndex);
            // 내 보관함에서 호출시 가격 정보는 보여줄 필요가 없다.
            priceArea.setVisibility(View.GONE);
        } else if(servicePath.equalsIgnoreCase(NotiSoundServicePath.SMS_CALLBACK)){
            try {
                // The gift id arrives Base64-encoded and is decoded to bytes, then to a String in
                // the default charset. Any decode or format failure is caught just below.
                String giftId = new String(Base64Encoder.decode(notiSoundData.getGiftId()));
                this.billUrlPath = String.format(context.getString(R.string.url_noti_sound_bill_api_for_sms), itemId, memberIndex, giftId );
            } catch (Exception e) {
                // On failure the handler gets received_failed, but the method carries on and still
                // hides the price and shows the dialog.
                callback.sendEmptyMessage(R.id.received_failed);
            }
            // SMS를 통해 호출시 가격 정보는 보여줄 필요가 없다.
            priceArea.setVisibility(View.GONE);
        } else {
            // An unrecognised service path stops here, before any dialog is built, and billUrlPath
            // keeps its previous value.
            Toast.makeText(context, R.string.message_invalid_service_path, Toast.LENGTH_SHORT).show();
            return ;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(layout);
        
        builder.setPositiveButton(R.string.label_confirm, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The shared progress dialog is shown before any work starts; nothing in this
                // class dismisses it.
                DefaultProgressDialog.getInstance().show(context);
                // Each confirmation replaces the shared notiSoundInfo with a fresh one fixed to
                // RingtoneManager.TYPE_NOTIFICATION.
                notiSoundInfo = new NotiSoundInfo();
                notiSoundInfo.setNotiSoundData(notiSoundData);
                notiSoundInfo.setSettingType(RingtoneManager.TYPE_NOTIFICATION);
                
                // The message is queued before the worker thread starts, so the handler receives
                // the request notice ahead of the billing result.
                Message message = Message.obtain(callback, R.id.request_noti_sound_bill);
                message.obj = notiSoundInfo;
                message.sendToTarget();
                
                Thread proc = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The worker reads the singleton's billUrlPath and notiSoundInfo when it runs,
                    // not values captured at click time.
                    requestBilling(context, callback, notiSoundInfo, billUrlPath, memberIndex);
                    }
                });
                proc.start();
            }
        });
        // Cancel has no action of its own; the AlertDialog closes itself, so nothing is billed and
        // no message is sent.
        builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setTitle(R.string.label_setting_dialog);
        dialog.show();
    }
}
