/*
 * Dialog that downloads one MP3 to path_mp3_repo/<title's base name>.mp3, resumes a partial file
 * and reports completion to the caller's Handler. The file on disk sets downloadInitState (0 none,
 * 1 partial, 2 complete, 3 larger than expected); the constructor starts a download for 0, 1 and 3
 * and reports success at once for 2. startMp3Download runs a worker thread that streams 2048-byte
 * chunks into the file and posts progress and results back through networkHandler on the UI
 * thread. The stop, close and Back controls clear downloadFlag, which the worker checks after each
 * chunk, and downloadRun makes an older worker quit before writing once a newer one begins.
 */
package com.elrotec.android.bell365hybrid;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elrotec.android.bell365hybrid.data.Mp3Info;
import com.elrotec.android.bell365hybrid.media.mp3.CurrentDownloadMp3State;
import com.elrotec.android.bell365hybrid.media.mp3.DownloadMp3InitState;
import com.elrotec.android.ui.DefaultProgressDialog;
import com.pelvolix.android.bellsori_firstlove09.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadMp3Popup extends Dialog implements
    DownloadMp3InitState, CurrentDownloadMp3State {
  private final static String TAG = "[DownloadMp3Popup]";
  private Bell365HybridMain context = null;
  private Handler callback = null;
  private Mp3Info mp3Info = null;
  private int curPosition = 0;
  private String mp3FileLocalFullPath = "";
  private ProgressBar downloadProgressBar = null;
  private TextView downloadSizeTextView = null;
  private TextView downloadPercentTextView = null;
  private TextView downloadStateTextView = null;
  private ImageButton downloadButton = null;
  private ImageButton downloadStopButton = null;
  // 0 : 파일 없음, 1 : 진행중, 2 : 다운로드 완료, 3 : 잘못된 파일
  private int downloadInitState = 0;
  // 100 : 다운로드 중, 200 : 대기
  private int downloadingState = 200;
  private int totalBytes = 0;
  private int downloadBytes = 0;
  /**
   * Written from the UI thread and read by the worker after each chunk, so clearing it ends the
   * loop once the current read returns.
   */
  private boolean downloadFlag = false; // false : 중지, true : 진행중
  // Each start counts up; a worker whose number is no longer the latest stops before writing.
  private volatile int downloadRun = 0;

  public DownloadMp3Popup(Bell365HybridMain context, Mp3Info mp3Info,
      Handler callback) {
    super(context, R.style.Bell365DownloadDialog);
    this.context = context;
    this.mp3Info = mp3Info;
    this.callback = callback;
    setTitle(R.string.label_mp3_download_dialog_title);
    setContentView(R.layout.dialog_mp3_download_popup);
    // toFileName keeps only the last path segment of the title, so Song/Part 1 becomes Part 1.mp3
    // and a null title becomes null.mp3.
    this.mp3FileLocalFullPath = context.getString(R.string.path_mp3_repo) + "/"
        + toFileName(mp3Info.getTitle()) + ".mp3";
    File f = new File(this.mp3FileLocalFullPath);
    setDownloadState(mp3Info, f);
    bindUiEvent();
    
    // 파일 다운로드 상태에 따른 분기 로직
    if (this.downloadInitState == 0
        || this.downloadInitState == 1
        || this.downloadInitState == 3) {
      // bindUiEvent shows the resume button for a partial file, but the download restarts here at
      // once, so the stop button replaces it.
      showStopButton();
      startMp3Download();
    } else {
      downloadSuccessProcess();
    }
  }

  private void bindUiEvent() {
    TextView title = (TextView) findViewById(R.id.mp3_title);
    title.setText(mp3Info.getTitle());
    this.downloadProgressBar = (ProgressBar) findViewById(R.id.mp3_download_progressbar);
    this.downloadProgressBar.setProgress(this.curPosition);
    // Progress is counted in bytes, with the expected file size as the maximum and the existing
    // file length as the starting value.
    this.downloadProgressBar.setMax(mp3Info.getFileSize());
    this.downloadProgressBar
        .setProgress((int) getDownloadStartPosition(this.mp3FileLocalFullPath));
    this.downloadSizeTextView = (TextView) findViewById(R.id.mp3_download_size);
    this.downloadSizeTextView
        .setText(getDownloadStartPosition(this.mp3FileLocalFullPath) + "/"
            + mp3Info.getFileSize());
    this.downloadPercentTextView = (TextView) findViewById(R.id.mp3_download_percent);
    // Whole-number percent of the existing length; 512000 of 2048000 bytes gives 25%.
    int percent = (int) (100 * (getDownloadStartPosition(this.mp3FileLocalFullPath) / (double) mp3Info
        .getFileSize()));
    this.downloadPercentTextView.setText(percent + "%");
    this.downloadStateTextView = (TextView) findViewById(R.id.mp3_download_state_message);
    this.downloadButton = (ImageButton) findViewById(R.id.btn_download);

    // 중지 후 다시 재생 버튼 클릭 시
    this.downloadButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        // Tapping is blocked for one second so a quick double tap cannot start two workers; a
        // second start would still make the first one quit through downloadRun.
        v.setClickable(false);
        downloadFlag = true;
        showStopButton();
        File f = new File(mp3FileLocalFullPath);
        // Reading the file on disk again makes a resume after a stop state 1, which requests the
        // remaining range and appends to the file.
        setDownloadState(mp3Info, f);
        startMp3Download();
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
          @Override
          public void run() {
            v.setClickable(true);
          }
        }, 1000);
      }
    });

    // 다운로드 중에 중지 버튼 클릭 시
    this.downloadStopButton = (ImageButton) findViewById(R.id.btn_download_stop);
    this.downloadStopButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        v.setClickable(false);
        downloadFlag = false;
        showDownloadButton();
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
          @Override
          public void run() {
            v.setClickable(true);
          }
        }, 1000);
      }
    });
    
    ImageButton btnClose = (ImageButton) findViewById(R.id.btn_close);
    btnClose.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Clearing the flag before dismissing lets a running worker leave its loop after the
        // current chunk.
        downloadFlag = false;
        dismiss();
      }
    });

    switch (this.downloadInitState) {
      case 0:
      case 3:
        this.downloadStateTextView
            .setText(R.string.message_mp3_download_start);
        showStopButton();
        break;

      case 1:
        this.downloadStateTextView
            .setText(R.string.message_mp3_resume_downloading);
        showDownloadButton();
        break;

      case 2:
        this.downloadStateTextView
            .setText(R.string.message_mp3_download_success);
        hideDownloadNStopButton();
        break;

      default:
        break;

    }
    
    this.setOnDismissListener(new OnDismissListener() {

      @Override
      public void onDismiss(DialogInterface dialog)
      {
      }
    });
  }

  /**
   * Records the saved path, hands the Mp3Info to the caller as a received_succeeded message and
   * closes the dialog 3000 ms later.
   */
  private void downloadSuccessProcess() {
    mp3Info.setSavedFilePath(mp3FileLocalFullPath);
    Message msg = this.callback.obtainMessage(R.id.received_succeeded);
    msg.obj = mp3Info;
    msg.sendToTarget();
    new Handler().postDelayed(new Runnable() {
      public void run() {
        dismiss();
      }
    }, 3000);
  }

  private static String toFileName(String title) {
    return new File(String.valueOf(title)).getName();
  }

  /**
   * Returns the current length of the file at mp3FileLocalFullPath, or 0 when it does not exist.
   */
  private long getDownloadStartPosition(String downloadedFilePath) {
    long startPosition = 0;
    File existFile = new File(mp3FileLocalFullPath);
    if (existFile.exists()) {
      startPosition = existFile.length();
    }
    return startPosition;
  }

  /**
   * Created with the dialog on the UI thread; the worker uses it only to post runnables that touch
   * views.
   */
  Handler networkHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
      }
    }
  };

  private void hideDownloadNStopButton() {
    downloadingState = 200;
    this.downloadButton.setVisibility(View.GONE);
    this.downloadStopButton.setVisibility(View.GONE);
  }

  private boolean isAppendMp3File(String mp3FilePath, int totalBytes_) {
    File existFile = new File(mp3FileLocalFullPath);
    if (existFile.length() < totalBytes_) {
      return true;
    }
    return false;
  }

  /**
   * With an expected size of 1000, a length of 400 gives 1, 1000 gives 2, 1200 gives 3 and 0 gives
   * 0. An empty file with an expected size of 0 counts as complete, because the equality test
   * comes before the fallback.
   */
  private void setDownloadState(Mp3Info mp3Info, File existFile) {
    if (existFile.length() > 0
        && existFile.length() < mp3Info.getFileSize()) {
      this.downloadInitState = 1; // 진행중
    } else if (existFile.length() == mp3Info.getFileSize()) {
      this.downloadInitState = 2;
    } else if (existFile.length() > mp3Info.getFileSize()) {
      this.downloadInitState = 3;
    } else {
      this.downloadInitState = 0;
    }
  }

  private void showDownloadButton() {
    downloadingState = 200;
    this.downloadStopButton.setVisibility(View.GONE);
    this.downloadButton.setVisibility(View.VISIBLE); // 재다운로드 버튼
  }

  private void showStopButton() {
    downloadingState = 100;
    this.downloadButton.setVisibility(View.GONE);
    this.downloadStopButton.setVisibility(View.VISIBLE); // 중지 버튼
  }

  private void startMp3Download() {
    // A missing file is created empty; a failure here is only printed, and opening the output
    // stream later raises it as an IOException.
    final File f = new File(mp3FileLocalFullPath);
    if (!f.exists()) {
      try {
        f.createNewFile();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    downloadFlag = true;
    // The pre-increment gives this worker a new generation number; an older worker sees
    // downloadRun change and stops.
    final int thisRun = ++downloadRun;

    (new Thread(new Runnable() {
      @Override
      public void run() {
        // Each worker has its own streams and buffer, so a stopped one still blocked in a read
        // cannot write or close a newer one's.
        FileOutputStream fos = null;
        BufferedInputStream bis = null;
        byte[] buffer = new byte[2048];
        HttpURLConnection urlCon;
        try {
          URL url = new URL(mp3Info.getDownloadUrl());
          // openConnection does not contact the server, so failures here come from the URL or the
          // connection setup; they show a toast and dismiss the dialog on the UI thread.
          urlCon = (HttpURLConnection) url.openConnection();
        } catch (IOException innerE) {
          downloadFlag = false;
          networkHandler.post(new Runnable() {
            @Override
            public void run() {
              Toast.makeText(context, R.string.message_mp3_download_fail,
                  Toast.LENGTH_SHORT).show();
              dismiss();
            }
          });
          return;
        }
        long startPosition = 0;
        // State 2 needs no download; states 0 and 3 start from byte 0, and state 1 resumes from
        // the current file length.
        switch (downloadInitState) {
          case 2:
            return;
          case 0:
          case 3:
            startPosition = 0;
            break;
          case 1:
            startPosition = f.length(); // No Redownload
            break;
          default:
            startPosition = 0;
            break;
        }

        if (startPosition > 0) { // 이어받기: 받은 위치부터 요청
          // The Range header must be set before getContentLength, which connects. For example, 400
          // bytes on disk requests bytes=400-, and the reported length is then the remainder.
          urlCon.setRequestProperty("Range", "bytes=" + startPosition + "-");
          totalBytes = urlCon.getContentLength();
        } else {
          totalBytes = urlCon.getContentLength();
        }

        try {
          // A server that ignores Range answers 200 with the whole file, which then replaces the
          // partial one instead of being appended to it.
          if (startPosition > 0 && urlCon.getResponseCode() == HttpURLConnection.HTTP_OK) {
            startPosition = 0;
          }
          switch (downloadInitState) {
            case 2:
              return;
            case 1:
              // Appends only if the server honoured the range; otherwise the partial file is
              // overwritten from the start, as for states 0 and 3.
              fos = new FileOutputStream(f, startPosition > 0);
              break;
            case 0:
            case 3:
              fos = new FileOutputStream(f, false);
              break;
            default:
              break;
          }
          bis = new BufferedInputStream(urlCon.getInputStream());

          downloadingState = 100;
          // Counting from the resume offset keeps the progress bar and the size text measured
          // against the whole file.
          downloadBytes = (int) startPosition;
          int nRead;
          // Each pass reads one chunk. The loop ends at end of stream, when a newer run has
          // started, or after a write once downloadFlag is cleared.
          do {
            nRead = bis.read(buffer);
            if (nRead == -1 || thisRun != downloadRun) {
              break;
            } else {
              fos.write(buffer, 0, nRead);
              downloadBytes += nRead;
              // Views are changed only on the UI thread; the posted code reads downloadBytes when
              // it runs, so it may show a later count.
              networkHandler.post(new Runnable() {
                @Override
                public void run() {
                  downloadProgressBar.setProgress(downloadBytes);
                  int percent = (int) (100 * (downloadProgressBar
                      .getProgress() / (double) mp3Info.getFileSize()));
                  downloadPercentTextView.setText(percent + "%");
                  downloadSizeTextView.setText(downloadBytes + "/"
                      + mp3Info.getFileSize());
                }
              });
            }
          } while (downloadFlag);

        } catch (IOException innerE) {
          // Any read or write error clears the flag, shows the failure toast and closes the
          // dialog.
          networkHandler.post(new Runnable() {
            @Override
            public void run() {
              downloadFlag = false;
              Toast.makeText(context, R.string.message_mp3_download_fail,
                  Toast.LENGTH_SHORT).show();
              dismiss();
            }
          });
          return;
        } finally {
          // Streams are closed on every exit from the try, including the state 2 return, where
          // neither was opened.
          if (bis != null) {
            try {
              bis.close();
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
          if (fos != null) {
            try {
              fos.close();
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
        }

        // A newer download has taken over; it reports for both.
        if (thisRun != downloadRun) {
          return;
        }
        // A cleared flag means the user stopped, so the resume button comes back; reaching end of
        // stream with the flag still set counts as finished, whatever the byte count.
        if (!downloadFlag) {
          networkHandler.post(new Runnable() {
            @Override
            public void run() {
              Toast.makeText(context, R.string.message_mp3_download_stop,
                  Toast.LENGTH_SHORT).show();
              showDownloadButton();
            }
          });
        } else { // 완벽히 다운로드 된 경우
          networkHandler.post(new Runnable() {
            @Override
            public void run() {
              // Switches the popup to its completed state, with the success text and both buttons
              // hidden, and then sends the success report.
              downloadInitState = 2;
              downloadStateTextView
                  .setText(R.string.message_mp3_download_success);
              hideDownloadNStopButton();
              downloadSuccessProcess();
            }
          });
        }
      }
    })).start();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back on key down only clears downloadFlag and consumes the key, so the dialog stays open; a
    // running worker then stops and brings back the resume button.
    switch (event.getAction()) {
      case KeyEvent.ACTION_DOWN:
        switch (keyCode) {
          case KeyEvent.KEYCODE_BACK:
            this.downloadFlag = false;
            return true;
          default:
            return super.onKeyDown(keyCode, event);
        }
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Closes the shared DefaultProgressDialog once this popup starts showing.
    DefaultProgressDialog.getInstance().closeDialog();
  }
}
