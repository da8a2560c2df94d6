/*
 * Exercises the settings menu, the media list screen in its three modes and the MP3 file list on a
 * simulated device. Sounds are real files written under a relative sdcard path and registered with
 * the media provider through the content resolver, so the list screens find them by query as they
 * would on a device. Helpers open a list with a menu_index extra, tap a row to open its item menu
 * and pick an item, then read the resulting dialog or toast. The menu helper points the version
 * query at a StoreServer and waits for that query before returning, so the update button has data
 * behind it.
 */
package com.elrotec.android.bell365hybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.elrotec.android.bell365hybrid.media.DownloadMediaPlayer;
import com.pelvolix.android.bellsori_firstlove09.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings menu, the media lists and the MP3 file list. */
@RunWith(RobolectricTestRunner.class)
public class MediaListsTest {

  /**
   * A relative path, so the files land under the test's working directory; the MP3 modes list what
   * is found here.
   */
  static final String MP3_DIR = "sdcard/bell365/media/audio/mp3";

  @Before
  public void setUp() throws Exception {
    AppHost.startDevice();
  }

  /**
   * Writes a playable MP3 body so previews can start; mkdirs comes first because the sdcard
   * folders do not exist in a fresh run.
   */
  private static File writeSound(String dir, String name) throws Exception {
    File file = new File(dir, name);
    file.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(StoreServer.silentMp3(10));
    }
    return file;
  }

  /** A sound on the device, known to its media provider. */
  private static String addMedia(String title, File file, String flag) {
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.TITLE, title);
    values.put(MediaStore.MediaColumns.DATA, file.getPath());
    values.put(MediaStore.MediaColumns.SIZE, 4170);
    values.put(flag, 1);
    return AppHost.app().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values).toString();
  }

  /**
   * menu_index picks the list mode, 1 ringtones, 2 notification sounds, 3 MP3 files; idling for
   * 200 ms lets the list load before rows are counted.
   */
  private static <T extends Activity> T openList(Class<T> type, int menuIndex) throws Exception {
    T list = AppHost.launch(new Intent(AppHost.app(), type).putExtra("menu_index", menuIndex));
    AppHost.idleFor(200);
    return list;
  }

  private static ListView listView(Activity list) {
    return (ListView) list.findViewById(R.id.media_file_list);
  }

  /** Taps a row and picks an item of its menu. */
  private static void pick(Activity list, int row, int item) {
    ListView view = listView(list);
    // The row view is built from the adapter and clicked instead of looked up on screen; the click
    // opens an alert whose items are the row's menu.
    view.getAdapter().getView(row, null, view).performClick();
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    // Idling runs whatever the chosen item posted, so its dialog or toast is in place when the
    // caller reads it.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static String dialogMessage() {
    return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
  }

  private static void confirm() {
    AppHost.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
  }

  /**
   * Depth-first search for the first plain Button under a view; CheckBox is a Button subclass, so
   * it is excluded and the push check box never matches.
   */
  private static Button findButton(View view) {
    if (view instanceof Button && !(view instanceof CheckBox)) {
      return (Button) view;
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      Button found = findButton(((ViewGroup) view).getChildAt(i));
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  /** Opens the settings menu from the main screen, with the store answering the version query. */
  private static MediaFileManageMenuActivity openMenu(Bell365HybridMain main, StoreServer server, String answer)
      throws Exception {
    server.on("/version", answer);
    AppHost.routeAQueryThroughProxy();
    // The count is taken before the click so the wait below only passes on the query this menu
    // sends, not on earlier ones.
    int asked = server.requests("/version").size();
    main.findViewById(R.id.media_setting_btn).performClick();
    MediaFileManageMenuActivity menu = (MediaFileManageMenuActivity) AppHost.startNextActivity();
    AppHost.waitFor("the version query", () -> server.requests("/version").size() > asked);
    // The sleep and idle give the answer time to come back and be posted to the menu before the
    // test reads it.
    Thread.sleep(300);
    AppHost.idleFor(100);
    return menu;
  }

  @Test
  public void settingsMenuOpensListsSavesPushAndGoesHome() throws Exception {
    Bell365HybridMain main = Bell365HybridMainTest.startMain();
    StoreServer server = new StoreServer();
    MediaFileManageMenuActivity menu = openMenu(main, server,
        "{\"title\":\"새 버전\",\"comment\":\"업데이트하세요\",\"link_url\":\"market://details?id=x\"}");
    assertEquals("1.0", ((TextView) menu.findViewById(R.id.current_version_name)).getText().toString());
    assertEquals("GOOGLE", ((TextView) menu.findViewById(R.id.current_market_name)).getText().toString());

    int[] rows = {R.id.bell_setting_menu, R.id.noti_setting_menu, R.id.mp3_setting_menu};
    // The three rows open the same list screen with menu_index 1, 2 and 3 in row order.
    for (int i = 0; i < rows.length; i++) {
      menu.findViewById(rows[i]).performClick();
      Intent list = shadowOf(AppHost.app()).getNextStartedActivity();
      assertEquals(MediaFileManageActivity.class.getName(), list.getComponent().getClassName());
      assertEquals(i + 1, list.getIntExtra("menu_index", 0));
    }

    CheckBox push = (CheckBox) menu.findViewById(R.id.checkbox_push);
    assertTrue(push.isChecked());
    // Unchecking the box stores false under the push key in the app's private preferences; reading
    // with a default of true means a missing key also fails the check.
    push.performClick();
    assertFalse(AppHost.app().getSharedPreferences(AppHost.string(R.string.key_pref_name), Context.MODE_PRIVATE)
        .getBoolean(AppHost.string(R.string.key_push_yn), true));

    // The menu's only plain button opens the recent-update dialog.
    findButton(menu.getWindow().getDecorView()).performClick();
    assertEquals(AppHost.string(R.string.label_recent_update_info), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    assertEquals("업데이트하세요", dialogMessage());
    confirm();
    assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    assertEquals("market://details?id=x", shadowOf(AppHost.app()).getNextStartedActivity().getDataString());

    // Home starts the main screen with is_load_home and finishes the menu; delivering that intent
    // to the main screen's controller must bring back MAIN_URL, which is why another page is
    // loaded first.
    menu.findViewById(R.id.btn_home).performClick();
    Intent home = shadowOf(AppHost.app()).getNextStartedActivity();
    assertTrue(home.getBooleanExtra("is_load_home", false));
    assertTrue(menu.isFinishing());
    Bell365HybridMainTest.webView(main).loadUrl("http://app.example/elsewhere");
    AppHost.controllers.get(0).newIntent(home);
    assertEquals(Bell365HybridMainTest.MAIN_URL, AppHost.lastLoadedUrl(Bell365HybridMainTest.webView(main)));
    server.close();
  }

  @Test
  public void updateDialogWithoutANoticeOnlyCloses() throws Exception {
    StoreServer server = new StoreServer();
    MediaFileManageMenuActivity menu = openMenu(Bell365HybridMainTest.startMain(), server,
        "{\"title\":\"N\",\"comment\":\"업데이트하세요\",\"link_url\":\"market://details?id=x\"}");
    findButton(menu.getWindow().getDecorView()).performClick();
    confirm();
    assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
    server.close();
  }

  @Test
  public void ringtoneListPreviewsSetsShowsAndDeletes() throws Exception {
    File ring = writeSound("sdcard/music", "ring.mp3");
    String ringUri = addMedia("벨A", ring, MediaStore.Audio.Media.IS_RINGTONE);
    addMedia("알림B", writeSound("sdcard/music", "noti.mp3"), MediaStore.Audio.Media.IS_NOTIFICATION);
    Activity list = openList(MediaFileManageActivity.class, 1);
    assertEquals("벨소리", ((TextView) list.findViewById(R.id.title_media_file_manage)).getText().toString());
    assertEquals(1, listView(list).getAdapter().getCount());

    // A row's menu items are, in order: preview, set, info, delete.
    pick(list, 0, 0);
    assertEquals(AppHost.string(R.string.labal_preview_play_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    assertTrue(DownloadMediaPlayer.getInstance().getMediaPlayer().isPlaying());
    AppHost.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE); // close
    // After closing the preview the player must already be released and cleared, so preSeek has
    // nothing to reach and getMediaPlayer gives null.
    DownloadMediaPlayer.getInstance().preSeek(); // no released player is left to reach
    assertNull(DownloadMediaPlayer.getInstance().getMediaPlayer());

    pick(list, 0, 1);
    assertEquals(AppHost.string(R.string.message_setting_success), dialogMessage());
    // Setting stores the row's content URI as the device's default ringtone.
    assertEquals(ringUri, RingtoneManager.getActualDefaultRingtoneUri(AppHost.app(), RingtoneManager.TYPE_RINGTONE).toString());

    pick(list, 0, 2);
    // Only the start of the date is checked because it comes from the insert time.
    assertTrue(dialogMessage(), dialogMessage().startsWith("제목: 벨A\n크기: 4k\n날짜: 20"));

    pick(list, 0, 3);
    assertEquals(AppHost.string(R.string.message_delete_confirm, "벨A"), dialogMessage());
    confirm();
    assertEquals(AppHost.string(R.string.message_deleted, "벨A"), dialogMessage());
    // Deleting removes both the provider row, where mediaColumn gives -1, and the file, and the
    // list refreshes to no rows.
    assertEquals(-1, SchemeHandlersTest.mediaColumn("벨A", "_id"));
    assertFalse(ring.exists());
    assertEquals(0, listView(list).getAdapter().getCount());
  }

  @Test
  public void emptyListsMissingFilesAndRowsWithoutMediaId() throws Exception {
    Activity empty = openList(MediaFileManageActivity.class, 2);
    // With no notification sounds the empty view shows, with a message naming the list.
    assertEquals(View.VISIBLE, empty.findViewById(R.id.media_file_no_have).getVisibility());
    assertEquals(AppHost.string(R.string.message_no_have_media_info, "알림음"),
        ((TextView) empty.findViewById(R.id.media_file_no_have)).getText().toString());

    // The row points at a file never written: preview reports it missing, and delete ends in a
    // toast instead of a deleted row.
    addMedia("사라진벨", new File("sdcard/music/gone.mp3"), MediaStore.Audio.Media.IS_RINGTONE);
    Activity list = openList(MediaFileManageActivity.class, 1);
    pick(list, 0, 0);
    assertEquals(AppHost.string(R.string.message_file_not_found), dialogMessage());
    pick(list, 0, 3);
    confirm();
    assertEquals(AppHost.string(R.string.message_not_delete_media_file), ShadowToast.getTextOfLatestToast());

    // In MP3 mode the list comes from the files in MP3_DIR with no provider rows, and delete
    // removes the file itself.
    File song = writeSound(MP3_DIR, "노래.mp3");
    Activity mp3s = openList(MediaFileManageActivity.class, 3);
    assertEquals(1, listView(mp3s).getAdapter().getCount());
    pick(mp3s, 0, 3);
    confirm();
    assertFalse(song.exists());
    assertEquals(0, listView(mp3s).getAdapter().getCount());
  }

  @Test
  public void mp3FileListPreviewsShowsAndDeletes() throws Exception {
    File song = writeSound(MP3_DIR, "노래.mp3");
    // This screen's menu has three items, preview, info and delete, and it confirms a delete with
    // a toast.
    Activity list = openList(Mp3FileManageActivity.class, 0);
    assertEquals(1, listView(list).getAdapter().getCount());

    pick(list, 0, 0);
    assertTrue(DownloadMediaPlayer.getInstance().getMediaPlayer().isPlaying());
    pick(list, 0, 1);
    assertTrue(dialogMessage(), dialogMessage().startsWith("제목: 노래.mp3\n크기: 4k"));
    pick(list, 0, 2);
    confirm();
    assertEquals(AppHost.string(R.string.message_deleted, "노래.mp3"), ShadowToast.getTextOfLatestToast());
    assertFalse(song.exists());
    assertEquals(0, listView(list).getAdapter().getCount());
  }
}
