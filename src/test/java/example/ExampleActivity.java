/*
 * Shows a MediaCapture as the Activity's content and opens it with a config that records and
 * streams at once, then starts it in onCreate. In onDestroy it stops the capture, prints the name
 * of the file just recorded and closes it. The callback prints each status code with its name and
 * ignores all data.
 */
package example;

import android.app.Activity;
import android.os.Bundle;

import java.nio.ByteBuffer;

import veg.mediacapture.sdk.MediaCapture;
import veg.mediacapture.sdk.MediaCaptureCallback;
import veg.mediacapture.sdk.MediaCaptureConfig;

/**
 * What an app does with the SDK: a MediaCapture on screen that records the camera into the
 * app's files folder and publishes it to the RTMP url in the intent's "url" extra.
 */
public class ExampleActivity extends Activity {
    MediaCapture capture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        capture = new MediaCapture(this, null);
        setContentView(capture);

        MediaCaptureConfig config = new MediaCaptureConfig();
        config.setRecording(true);
        config.setUseMainRecording(true);
        config.setRecordPath(getFilesDir().getPath());
        config.setStreaming(true);
        // getStringExtra gives null when the intent has no "url" extra, so the streaming url can
        // be null.
        config.setUrl(getIntent().getStringExtra("url"));

        capture.Open(config, new MediaCaptureCallback() {
            @Override
            public int OnCaptureStatus(int code) {
                System.out.println("status " + code + " " + MediaCapture.CaptureNotifyCodes.forValue(code));
                return 0;
            }

            @Override
            public int OnCaptureReceiveData(ByteBuffer bb, int flags, int len, long pts) {
                return 0;
            }
        });
        capture.Start();
    }

    @Override
    protected void onDestroy() {
        // Stop runs before the stopped-file name is read, and Close runs last, before the
        // Activity's own teardown.
        capture.Stop();
        System.out.println("recorded " + capture.getPropString(
                MediaCapture.PlayerRecordStat.forType(MediaCapture.PlayerRecordStat.PP_RECORD_STAT_FILE_NAME_STOPPED)));
        capture.Close();
        super.onDestroy();
    }
}
