package com.caltavia.ttplugins.core.common;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Appends each event written to a file in the app's files folder, one JSON object a line:
 * {"event": name, "source": source, "params": params}.
 */
public class TTPEventsFileHandler {
    private static final String TAG = "TTPEventsFileHandler";
    public static final String FILE_NAME = "ttp_events.jsonl";

    private static TTPEventsFileHandler sInstance;

    private final File mFile;

    private TTPEventsFileHandler(File file) {
        mFile = file;
    }

    /**
     * Called by TTPServiceManager at the start.
     */
    public static synchronized void init(Context context) {
        sInstance = new TTPEventsFileHandler(new File(context.getFilesDir(), FILE_NAME));
    }

    public static synchronized TTPEventsFileHandler getInstance() {
        return sInstance;
    }

    public synchronized void writeEvent(String eventName, String source, JSONObject params) {
        try (FileWriter writer = new FileWriter(mFile, true)) {
            JSONObject line = new JSONObject()
                    .put("event", eventName)
                    .put("source", source)
                    .put("params", params);
            writer.write(line + "\n");
        } catch (IOException | JSONException e) {
            Log.e(TAG, "writeEvent failed: " + e.getMessage());
        }
    }
}
