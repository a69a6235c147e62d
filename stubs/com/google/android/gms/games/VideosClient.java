package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.video.CaptureState;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Stand-in for the video capture client (not served here): it answers as a device without capture. */
public class VideosClient {
    public Task<Boolean> isCaptureSupported() {
        return Tasks.forResult(false);
    }

    public Task<CaptureState> getCaptureState() {
        return Tasks.forResult(new CaptureState(false, false));
    }

    public Task<Intent> getCaptureOverlayIntent() {
        return Tasks.forException(new ApiException(new Status(9000, "video capture is not supported")));
    }
}
