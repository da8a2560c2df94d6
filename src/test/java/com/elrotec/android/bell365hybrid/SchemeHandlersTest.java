/*
 * Drives the app's link handlers end to end under Robolectric. Each test scripts the store's
 * answers on a local StoreServer, then taps a bell365, market or http link in the main WebView or
 * launches one as the main screen's link. It then waits for the outcome on dialogs, toasts, files
 * under the sdcard folders, media provider rows and the default sound settings. setUp builds the
 * server before starting the main activity, and tearDown closes it so its proxy properties do not
 * outlive the test. The last tests call the factory and Bell365Mp3Info directly to pin down the
 * parsing and ordering rules the handlers rest on.
 */
package com.elrotec.android.bell365hybrid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.TextView;

import com.elrotec.android.bell365hybrid.handler.BellDownloadUrlLoadingHandler;
import com.elrotec.android.bell365hybrid.handler.BellPreviewPlayUrlLoadingHandler;
import com.elrotec.android.bell365hybrid.handler.MarketUrlLoadingHandler;
import com.elrotec.android.bell365hybrid.handler.Mp3DownloadUrlLoadingHandler;
import com.elrotec.android.bell365hybrid.handler.Mp3PreviewPlayUrlLoadingHandler;
import com.elrotec.android.bell365hybrid.handler.Mp3UrlLoadingHandler;
import com.elrotec.android.bell365hybrid.handler.NotiDownloadUrlLoadingHandler;
import com.elrotec.android.bell365hybrid.handler.NotiPreviewPlayUrlLoadingHandler;
import com.elrotec.android.bell365hybrid.handler.TstorePurcharseUrlLoadingHandler;
import com.elrotec.android.bell365hybrid.handler.UrlLoadingHandler;
import com.elrotec.android.bell365hybrid.handler.UrlLoadingHandlerFactory;
import com.elrotec.android.bell365hybrid.media.DownloadMediaPlayer;
import com.elrotec.android.bell365hybrid.media.mp3.Bell365Mp3Info;
import com.pelvolix.android.bellsori_firstlove09.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The app's link schemes, tapped in the main WebView or given as the main screen's link. */
@RunWith(RobolectricTestRunner.class)
public class SchemeHandlersTest {

  /**
   * Forty frames of 417 bytes make 16680 bytes, which is why the mp3 query answers below give
   * 16680 as their third field.
   */
  static final byte[] MP3 = StoreServer.silentMp3(40);
  static final String RETURN = "&return_url=http%3A%2F%2Fapp.example%2Fdone%3Fa%3D1";
  /**
   * Relative paths, so File resolves them against the JVM's working directory; the tests read the
   * saved files through them.
   */
  static final String BELL_DIR = "sdcard/bell365/media/audio/bell";
  static final String MP3_DIR = "sdcard/bell365/media/audio/mp3";

  private StoreServer server;
  private Bell365HybridMain main;
  private WebView web;

  @Before
  public void setUp() throws Exception {
    AppHost.startDevice();
    server = new StoreServer();
    server.file("/sound/7.mp3", MP3);
    // The server, with its proxy properties set, exists before the main activity starts, so every
    // http request the activity makes goes to it.
    main = Bell365HybridMainTest.startMain();
    web = Bell365HybridMainTest.webView(main);
  }

  @After
  public void tearDown() {
    server.close();
  }

  private void waitForPreviewPlaying() throws InterruptedException {
    // The preview dialog alone does not prove playback, so this also requires the shared
    // DownloadMediaPlayer to hold a player that reports it is playing.
    AppHost.waitFor("the preview playing", () -> {
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      return dialog != null && dialog.isShowing()
          && AppHost.string(R.string.labal_preview_play_title).equals(shadowOf(dialog).getTitle())
          && DownloadMediaPlayer.getInstance().getMediaPlayer() != null
          && DownloadMediaPlayer.getInstance().getMediaPlayer().isPlaying();
    });
  }

  /** A column of the media provider's row with that title; -1 when there is no such row. */
  static int mediaColumn(String title, String column) {
    // The try closes the cursor on every path; moveToFirst fails when no row has that exact title,
    // and the -1 lets tests assert absence, as the refused download does.
    try (Cursor row = AppHost.app().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
        "title=?", new String[] {title}, null)) {
      return row.moveToFirst() ? row.getInt(row.getColumnIndexOrThrow(column)) : -1;
    }
  }

  private static String defaultUri(int type) {
    // Compared with rowUri: a provider row with _id 3 gives the content URI followed by "/3".
    return RingtoneManager.getActualDefaultRingtoneUri(AppHost.app(), type).toString();
  }

  private static String rowUri(String title) {
    return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + mediaColumn(title, "_id");
  }

  private static String titleTag(File file) throws Exception {
    // Reads the title from the file's own tag, so the tests check what the app wrote into the MP3
    // and not only its file name.
    return AudioFileIO.read(file).getTag().getFirst(FieldKey.TITLE);
  }

  private void waitForSettingSuccess() throws InterruptedException {
    // The latest alert dialog may be an earlier one, so the message is compared; tests that wait
    // twice reset the shadow in between.
    AppHost.waitFor("the setting success dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
        && AppHost.string(R.string.message_setting_success).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
  }

  @Test
  public void bellPreviewQueriesChecksAndPlays() throws Exception {
    // The bell query answer is two pipe-separated fields, the sound's URL and then its title.
    server.on("/bell/query", "http://app.example/sound/7.mp3|첫사랑");
    assertTrue(Bell365HybridMainTest.tap(main, "bell365://bell_preview_play/7"));
    waitForPreviewPlaying();
    // The app sends the id as bell_id, and the first request for the sound is a HEAD, a check made
    // before playing.
    assertEquals("bell_id=7", server.requests("/bell/query").get(0).query);
    assertEquals("HEAD", server.requests("/sound/7.mp3").get(0).method);
  }

  @Test
  public void notiPreviewQueriesChecksAndPlays() throws Exception {
    server.on("/noti/query", "http://app.example/sound/7.mp3|알림");
    assertTrue(Bell365HybridMainTest.tap(main, "bell365://noti_preview_play/9"));
    waitForPreviewPlaying();
    assertEquals("smsbell_id=9", server.requests("/noti/query").get(0).query);
  }

  @Test
  public void mp3PreviewDecryptsTheUrlAndPlays() throws Exception {
    // Five pipe-separated fields: the third is the byte count, the last the sound's URL encrypted
    // with the app's key.
    server.on("/mp3/query", "노래|가수|16680|song.mp3|" + StoreServer.encrypt("http://app.example/sound/7.mp3"));
    assertTrue(Bell365HybridMainTest.tap(main, "bell365://mp3_preview_play?bell_id=5"));
    waitForPreviewPlaying();
    assertEquals("bell_id=5&type=P", server.requests("/mp3/query").get(0).query);
  }

  private static boolean loadingClosed() {
    Dialog loading = ShadowDialog.getLatestDialog();
    // True only while the newest dialog is still the dismissed progress dialog, so a preview
    // dialog opened afterwards makes it false.
    return loading instanceof android.app.ProgressDialog && !loading.isShowing();
  }

  @Test
  public void previewFailuresCloseTheLoadingDialogAndPlayNothing() throws Exception {
    // A 404 for the lookup itself.
    server.on("/bell/query", request -> new StoreServer.Response(404, new byte[0]));
    Bell365HybridMainTest.tap(main, "bell365://bell_preview_play/8");
    AppHost.waitFor("the failed lookup", () -> loadingClosed());

    // A preview link with no bell_id.
    Bell365HybridMainTest.tap(main, "bell365://mp3_preview_play");
    AppHost.waitFor("the link without an id", () -> loadingClosed());

    // the sound is there for HEAD but its download fails
    server.on("/sound/broken.mp3", request -> new StoreServer.Response(request.method.equals("HEAD") ? 200 : 500, new byte[0]));
    server.on("/bell/query", "http://app.example/sound/broken.mp3|깨짐");
    Bell365HybridMainTest.tap(main, "bell365://bell_preview_play/3");
    // Two requests mean the HEAD and then the failed GET.
    AppHost.waitFor("the failed download", () -> server.requests("/sound/broken.mp3").size() == 2 && loadingClosed());
    // The pause and idle give a late preview dialog the time to appear, so the assertion would
    // catch it.
    Thread.sleep(300);
    AppHost.idleFor(100);
    assertTrue("no preview dialog after the loading one", loadingClosed());
  }

  @Test
  public void previewOfAnUnknownUrlShowsNotFound() throws Exception {
    // No route serves gone.mp3, so the server answers 404, HEAD included, and the app shows the
    // not-found toast.
    server.on("/bell/query", "http://app.example/sound/gone.mp3|없음");
    Bell365HybridMainTest.tap(main, "bell365://bell_preview_play/8");
    AppHost.waitFor("the not-found toast", () -> AppHost.string(R.string.message_not_found_url).equals(ShadowToast.getTextOfLatestToast()));
  }

  @Test
  public void bellDownloadFromALinkSavesTagsAndSetsTheRingtone() throws Exception {
    AppHost.app().getSharedPreferences("first_connect_yn", Context.MODE_PRIVATE).edit()
        .putBoolean("first_connect_yn", true).commit();
    server.on("/bell/query", "http://app.example/sound/7.mp3|첫사랑");
    // Launches a new main activity with the link as its intent data instead of tapping; sec=16
    // leads to the (앞부분) suffix, as the sec test below shows.
    Bell365HybridMain linked = AppHost.launch(new Intent(Intent.ACTION_VIEW,
        Uri.parse("bell365://bell_download?bell_id=7&sec=16&tgs_id=g1" + RETURN)));
    waitForSettingSuccess();

    // The saved file name is the title from the answer plus the suffix chosen from sec.
    File saved = new File(BELL_DIR, "첫사랑(앞부분).mp3");
    assertEquals("첫사랑(앞부분)", titleTag(saved));
    assertEquals(1, mediaColumn("첫사랑(앞부분)", MediaStore.Audio.Media.IS_RINGTONE));
    assertEquals(rowUri("첫사랑(앞부분)"), defaultUri(RingtoneManager.TYPE_RINGTONE));
    // The return_url is loaded in the linked activity's own WebView, not in the one from setUp.
    assertEquals("http://app.example/done?a=1", AppHost.lastLoadedUrl(Bell365HybridMainTest.webView(linked)));
  }

  @Test
  public void notiDownloadSavesAndSetsTheNotificationSound() throws Exception {
    server.on("/noti/query", "http://app.example/sound/7.mp3|문자왔어요");
    // The noti link carries a path segment before its query and names the sound with smsbell_id.
    assertTrue(Bell365HybridMainTest.tap(main, "bell365://noti_download/service_menu?smsbell_id=9&tgs_id=g1" + RETURN));
    waitForSettingSuccess();

    assertEquals("문자왔어요", titleTag(new File("sdcard/bell365/media/audio/notification/문자왔어요.mp3")));
    assertEquals(1, mediaColumn("문자왔어요", MediaStore.Audio.Media.IS_NOTIFICATION));
    assertEquals(rowUri("문자왔어요"), defaultUri(RingtoneManager.TYPE_NOTIFICATION));
    assertEquals("http://app.example/done?a=1", AppHost.lastLoadedUrl(web));
  }

  @Test
  public void mp3DownloadStopsResumesWithRangeAndRegistersMusic() throws Exception {
    List<ShadowMediaPlayer> players = new ArrayList<>();
    // Records every MediaPlayer the app creates, so the end of the test can count them and check
    // their state.
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    File song = new File(MP3_DIR, "노래.mp3");
    // The size field equals MP3.length, the byte count the finished file is expected to reach.
    server.on("/mp3/query", "노래|가수|" + MP3.length + "|song.mp3|" + StoreServer.encrypt("http://app.example/sound/song.mp3"));
    // A 40 ms pause per 1 KiB piece stretches the 16680 bytes over 17 pieces, about 680 ms,
    // leaving time to press stop midway.
    server.file("/sound/song.mp3", MP3, 40);
    assertTrue(Bell365HybridMainTest.tap(main, "bell365://mp3_download?bell_id=5" + RETURN));
    AppHost.waitFor("the download under way", () -> ShadowDialog.getLatestDialog() instanceof DownloadMp3Popup
        && song.length() > 0);
    Dialog popup = ShadowDialog.getLatestDialog();

    popup.findViewById(R.id.btn_download_stop).performClick();
    AppHost.waitFor("the stop", () -> AppHost.string(R.string.message_mp3_download_stop).equals(ShadowToast.getTextOfLatestToast()));
    long partial = song.length();
    // Strictly between empty and complete, so the stop really interrupted the transfer.
    assertTrue(partial > 0 && partial < MP3.length);

    popup.findViewById(R.id.btn_download).performClick();
    AppHost.waitFor("the whole file", () -> song.length() == MP3.length && mediaColumn("노래", "_id") > 0);
    // The second request for the song is the resumed one; asking from byte partial gets a 206 with
    // the rest.
    StoreServer.Request resume = server.requests("/sound/song.mp3").get(1);
    assertEquals("bytes=" + partial + "-", resume.header("Range"));
    // Byte for byte equal, so the resumed part was appended exactly at the stopping point.
    assertArrayEquals(MP3, Files.readAllBytes(song.toPath()));
    assertEquals(1, mediaColumn("노래", MediaStore.Audio.Media.IS_MUSIC));
    // Gives the popup time to close itself after success.
    AppHost.idleFor(3000);
    assertFalse(popup.isShowing());
    // registering the song let go of its player and of the provider's cursors
    assertEquals(1, players.size());
    // END is the state a released player reaches.
    assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    for (Cursor cursor : MediaStoreStandIn.cursors) {
      assertTrue(cursor.isClosed());
    }
  }

  @Test
  public void stopThenDownloadAgainAtOnceWritesTheFileOnce() throws Exception {
    File song = new File(MP3_DIR, "다시.mp3");
    // Ten frames are 4170 bytes; at 300 ms per piece the five pieces take about 1.5 s, so the
    // first worker is still mid-transfer when the second starts.
    byte[] mp3 = StoreServer.silentMp3(10);
    server.on("/mp3/query", "다시|가수|" + mp3.length + "|song.mp3|" + StoreServer.encrypt("http://app.example/sound/song.mp3"));
    server.file("/sound/song.mp3", mp3, 300);
    Bell365HybridMainTest.tap(main, "bell365://mp3_download?bell_id=5" + RETURN);
    AppHost.waitFor("the download under way", () -> ShadowDialog.getLatestDialog() instanceof DownloadMp3Popup
        && song.length() > 0);
    Dialog popup = ShadowDialog.getLatestDialog();
    // the stopped worker is still waiting for its next piece when the download starts again
    popup.findViewById(R.id.btn_download_stop).performClick();
    popup.findViewById(R.id.btn_download).performClick();
    // Two requests: the stopped download and the restarted one.
    AppHost.waitFor("the registered song", () -> server.requests("/sound/song.mp3").size() == 2
        && mediaColumn("다시", "_id") > 0);
    Thread.sleep(1500); // whatever either worker still had to write
    AppHost.idleFor(100);
    // Any duplicated or interleaved write from the two workers would make the file differ from the
    // original.
    assertArrayEquals(mp3, Files.readAllBytes(song.toPath()));
  }

  @Test
  public void mp3InfoWithItsContextCanBeSerialized() throws Exception {
    server.on("/mp3/query", "노래|가수|16680|song.mp3|" + StoreServer.encrypt("http://app.example/sound/7.mp3"));
    // Built with the activity as context; writeObject throws NotSerializableException if anything
    // it holds cannot be serialized.
    Object info = Bell365Mp3Info.getInstance().getMusicMp3MediaFullPath(main, "5", "D");
    new java.io.ObjectOutputStream(new java.io.ByteArrayOutputStream()).writeObject(info);
  }

  @Test
  public void refusedMp3DownloadFailsAndRegistersNothing() throws Exception {
    // The song's URL has no route, so the download gets a 404.
    server.on("/mp3/query", "없는곡|가수|" + MP3.length + "|x.mp3|" + StoreServer.encrypt("http://app.example/sound/gone.mp3"));
    Bell365HybridMainTest.tap(main, "bell365://mp3_download?bell_id=9" + RETURN);
    AppHost.waitFor("the failure", () -> AppHost.string(R.string.message_mp3_download_fail).equals(ShadowToast.getTextOfLatestToast()));
    Dialog popup = ShadowDialog.getLatestDialog();
    Thread.sleep(500);
    // Time for the popup to close after the failure.
    AppHost.idleFor(3000);
    assertFalse(popup.isShowing());
    TextView state = popup.findViewById(R.id.mp3_download_state_message);
    // The popup's state line must not claim success.
    assertFalse(AppHost.string(R.string.message_mp3_download_success).equals(state.getText().toString()));
    assertEquals(-1, mediaColumn("없는곡", "_id"));
  }

  @Test
  public void marketAndMp3LinksGoToView() throws Exception {
    assertTrue(Bell365HybridMainTest.tap(main, "market://details?id=com.example"));
    // The market link starts an activity carrying the same URL.
    assertEquals("market://details?id=com.example", shadowOf(AppHost.app()).getNextStartedActivity().getDataString());
    // An http link ending in .mp3 goes to a viewer with type audio/mp3 rather than being loaded in
    // the WebView.
    assertTrue(Bell365HybridMainTest.tap(main, "http://app.example/song.mp3"));
    Intent play = shadowOf(AppHost.app()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, play.getAction());
    assertEquals("audio/mp3", play.getType());
  }

  // --- the rules the handlers rest on ---

  @Test
  public void factoryPicksHandlersInOrder() {
    // Each row pairs a link with the handler class the factory must choose; null means no handler
    // claims the link.
    Object[][] cases = {
        {"bell365://bell_download?bell_id=1", BellDownloadUrlLoadingHandler.class},
        {"bell365://noti_download/my_archive?smsbell_id=1", NotiDownloadUrlLoadingHandler.class},
        {"bell365://bell_preview_play/1.mp3", BellPreviewPlayUrlLoadingHandler.class},
        {"bell365://noti_preview_play/1", NotiPreviewPlayUrlLoadingHandler.class},
        {"market://details?id=x", MarketUrlLoadingHandler.class},
        {"bell365://tstore_recharge?bill_code=1", TstorePurcharseUrlLoadingHandler.class},
        {"bell365://mp3_preview_play?bell_id=1", Mp3PreviewPlayUrlLoadingHandler.class},
        {"bell365://mp3_download?bell_id=1", Mp3DownloadUrlLoadingHandler.class},
        {"http://app.example/a.mp3", Mp3UrlLoadingHandler.class},
        {"http://app.example/a.html", null}};
    for (Object[] c : cases) {
      UrlLoadingHandler handler = UrlLoadingHandlerFactory.getInstance().getSchemeHandler(main, (String) c[0]);
      // The link is the assertion message, so a failure names the row.
      assertEquals((String) c[0], c[1], handler == null ? null : handler.getClass());
    }
  }

  @Test
  public void bellTitleSuffixFollowsSecFromQueryOrPath() throws Exception {
    // The title ends with the raw query, so the file name shows which bell_id the app sent.
    server.on("/bell/query", request -> StoreServer.text("http://app.example/sound/7.mp3|벨" + request.query));
    // sec=18 leads to the (뒷부분) suffix.
    Bell365HybridMainTest.tap(main, "bell365://bell_download?bell_id=7&sec=18" + RETURN);
    waitForSettingSuccess();
    assertTrue(new File(BELL_DIR, "벨bell_id=7(뒷부분).mp3").exists());

    // Otherwise the wait below would match the first success dialog.
    ShadowAlertDialog.reset();
    // The path form 8_16 is sent as bell_id=8, with 16 taken as sec.
    Bell365HybridMainTest.tap(main, "bell365://bell_download/8_16");
    waitForSettingSuccess();
    assertTrue(new File(BELL_DIR, "벨bell_id=8(앞부분).mp3").exists());
  }

  @Test
  public void refusedOrEscapingDownloadsFailWithTheFailureToast() throws Exception {
    server.on("/bell/query", "http://app.example/sound/gone.mp3|없음");
    Bell365HybridMainTest.tap(main, "bell365://bell_download?bell_id=1" + RETURN);
    AppHost.waitFor("the bell failure", () -> AppHost.string(R.string.message_bell_download_n_set_fail).equals(ShadowToast.getTextOfLatestToast()));

    // Cleared so the next wait cannot match the previous failure toast.
    ShadowToast.reset();
    // The title climbs two folders: BELL_DIR plus ../../escaped would be
    // sdcard/bell365/media/escaped.mp3, the file asserted absent below.
    server.on("/bell/query", "http://app.example/sound/7.mp3|../../escaped");
    Bell365HybridMainTest.tap(main, "bell365://bell_download?bell_id=2" + RETURN);
    AppHost.waitFor("the refused title", () -> AppHost.string(R.string.message_bell_download_n_set_fail).equals(ShadowToast.getTextOfLatestToast()));
    assertFalse(new File("sdcard/bell365/media/escaped.mp3").exists());

    server.on("/noti/query", "http://app.example/sound/gone.mp3|없음");
    Bell365HybridMainTest.tap(main, "bell365://noti_download/service_menu?smsbell_id=3" + RETURN);
    AppHost.waitFor("the noti failure", () -> AppHost.string(R.string.message_noti_sound_download_n_set_fail).equals(ShadowToast.getTextOfLatestToast()));
  }

  @Test
  public void completeMp3IsNotDownloadedAgain() throws Exception {
    // A complete file already on disk whose size equals the answer's size field.
    new File(MP3_DIR).mkdirs();
    try (FileOutputStream out = new FileOutputStream(new File(MP3_DIR, "다운완료.mp3"))) {
      out.write(MP3);
    }
    server.on("/mp3/query", "다운완료|가수|" + MP3.length + "|x.mp3|" + StoreServer.encrypt("http://app.example/sound/7.mp3"));
    Bell365HybridMainTest.tap(main, "bell365://mp3_download?bell_id=6" + RETURN);
    AppHost.waitFor("the registered song", () -> mediaColumn("다운완료", "_id") > 0);
    // The app registered the existing file without requesting the sound at all.
    assertTrue(server.requests("/sound/7.mp3").isEmpty());
  }

  @Test
  public void shortOrMalformedServerAnswersGiveNull() throws Exception {
    // The bell answer lacks its title field, and the mp3 answer's last field, the encrypted URL,
    // is empty; both lookups must give null.
    String[][] answers = {{"/bell/query", "http://app.example/sound/7.mp3"}, {"/mp3/query", "a|b|c|d|"}};
    for (String[] answer : answers) {
      server.on(answer[0], answer[1]);
      Object info = answer[0].startsWith("/bell")
          ? Bell365Mp3Info.getInstance().getRingtoneMp3MediaFullPath(main, "1", 1)
          : Bell365Mp3Info.getInstance().getMusicMp3MediaFullPath(main, "1", "P");
      assertNull(Arrays.toString(answer), info);
    }
  }
}
