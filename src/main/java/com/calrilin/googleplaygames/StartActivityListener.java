package com.calrilin.googleplaygames;

import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.unity3d.player.UnityPlayer;

/**
 * Starts a completed task's intent for a result on the current activity; a failed task starts
 * nothing.
 */
class StartActivityListener implements OnCompleteListener<Intent>
{
    private final int m_RequestCode;

    StartActivityListener(int requestCode)
    {
        m_RequestCode = requestCode;
    }

    @Override
    public void onComplete(@NonNull Task<Intent> task)
    {
        // A failed task has no result intent, and getResult would throw.
        if (!task.isSuccessful())
            return;

        // The result comes back to that activity's onActivityResult with this request code.
        UnityPlayer.currentActivity.startActivityForResult(task.getResult(), m_RequestCode);
    }
}
