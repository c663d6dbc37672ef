// Stand-in for the FFmpeg-Android library (com.github.hiteshsondhi88.libffmpeg.FFmpeg): the
// library unpacks an Android-only ffmpeg binary; here the same arguments go to Debian's ffmpeg
// (system property ffmpeg.binary, default /usr/bin/ffmpeg). One command at a time; callbacks
// arrive on the main thread.
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {

    private static FFmpeg sInstance;

    private final String mBinary = System.getProperty("ffmpeg.binary", "/usr/bin/ffmpeg");
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private volatile Process mProcess;

    private FFmpeg() {
    }

    public static synchronized FFmpeg getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FFmpeg();
        }
        return sInstance;
    }

    /**
     * Checks that ffmpeg can run; there is nothing to unpack. Callers pass a null handler.
     */
    public void loadBinary(FFmpegLoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        if (!new File(mBinary).canExecute()) {
            throw new FFmpegNotSupportedException("ffmpeg not found at " + mBinary);
        }
    }

    /**
     * Runs ffmpeg with cmd on a background thread. Each output line is reported as progress; the
     * whole output goes to onSuccess (exit 0) or onFailure.
     */
    public void execute(String[] cmd, final FFmpegExecuteResponseHandler handler) throws FFmpegCommandAlreadyRunningException {
        if (isFFmpegCommandRunning()) {
            throw new FFmpegCommandAlreadyRunningException("FFmpeg command is already running");
        }
        List<String> command = new ArrayList<>();
        command.add(mBinary);
        command.addAll(Arrays.asList(cmd));

        handler.onStart();
        final Process process;
        try {
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
        } catch (IOException e) {
            handler.onFailure(e.getMessage());
            handler.onFinish();
            return;
        }
        mProcess = process;
        new Thread(new Runnable() {
            @Override
            public void run() {
                StringBuilder output = new StringBuilder();
                int exitCode;
                try {
                    // No input: an overwrite question is answered "no".
                    process.getOutputStream().close();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        output.append(line).append('\n');
                        final String progress = line;
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                handler.onProgress(progress);
                            }
                        });
                    }
                    exitCode = process.waitFor();
                } catch (IOException | InterruptedException e) {
                    output.append(e.getMessage());
                    exitCode = -1;
                }
                finished(process);
                final boolean success = exitCode == 0;
                final String message = output.toString();
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            handler.onSuccess(message);
                        } else {
                            handler.onFailure(message);
                        }
                        handler.onFinish();
                    }
                });
            }
        }).start();
    }

    public boolean isFFmpegCommandRunning() {
        Process process = mProcess;
        return process != null && process.isAlive();
    }

    // A kill followed by a new execute may already have replaced mProcess.
    private synchronized void finished(Process process) {
        if (mProcess == process) {
            mProcess = null;
        }
    }

    public synchronized boolean killRunningProcesses() {
        Process process = mProcess;
        if (process != null) {
            process.destroy();
            mProcess = null;
            return true;
        }
        return false;
    }
}
