/*
 * Downloads dive logs from a device in two phases driven by manager callbacks. A start method
 * requests a log count, onLogCountReceived sets the index range, and each header reply triggers
 * the request for the next index. Once lastIndex is passed, the listener receives the headers that
 * were kept. The caller then passes one of those headers to startLogDownload, which streams
 * samples into the matching CooTwoLogData until the expected count arrives. A periodic
 * checkTimeout abandons a stalled sample download, and close saves every log that has samples and
 * detaches from the manager.
 */
package com.galrelin.nitroxbuddy.device;

import android.content.Context;
import android.util.Log;

import com.galrelin.common.bluebuddy.codec.DiveData;
import com.galrelin.common.bluebuddy.codec.Sample;
import com.galrelin.common.bluebuddy.codec.Triple;
import com.galrelin.common.bluebuddy.communication.cootwo.CooTwoCommunicationManager;
import com.galrelin.common.util.Clock;
import com.galrelin.nitroxbuddy.R;
import com.galrelin.nitroxbuddy.device.values.CooTwoLogData;
import com.galrelin.nitroxbuddy.log.NitroxBuddyLog;
import com.galrelin.nitroxbuddy.log.LogManager;

import java.util.ArrayList;
import java.util.List;

public class CooTwoLogDownloader implements CooTwoCommunicationManager.DownloadListener {

    private CooTwoCommunicationManager manager;

    /**
     * Phase codes are compared only for equality and are not numbered in phase order; only
     * isDownloading and close read the state.
     */
    private int state;
    private final static int IDLE = 0;
    private final static int REQUEST_LOG_COUNT = 1;
    private final static int REQUEST_LOG_HEADER = 2;
    private final static int REQUEST_LOG_SAMPLES = 6;
    private final static int LOG_SAMPLES_RECEIVED = 5;
    private final static int FINISH = 7;
    private final static int FINISHED = 8;

    /**
     * Date bounds used to filter headers; null means unbounded, and startDownloadAll clears both.
     */
    private Clock endBoundary;
    private Clock startBoundary;

    /**
     * Index of the most recently requested header; it starts one below the first index so that the
     * increment in requestNextLog lands on it.
     */
    private int currentIndex;
    private int logCount;
    /**
     * Last header index to request, inclusive.
     */
    private int lastIndex;
    private int headerCount;
    private CooTwoLogData currentLog;
    private int expectedSamples;
    /**
     * Compared against expectedSamples with ==, so a download finishes exactly on the expected
     * count.
     */
    private int receivedSamples;
    /**
     * Set by the first accepted sample and never cleared afterwards.
     */
    private boolean sampleReceived;
    /**
     * Set by startLogDownload and by every sample, and cleared by every checkTimeout; a download
     * survives a check only if a sample arrived since the previous one.
     */
    private boolean sampleInProgress;

    /**
     * Logs whose headers passed the filter; their samples are added later through
     * startLogDownload.
     */
    private List<CooTwoLogData> downloadedLogs;

    private Listener downloadListener;

    public CooTwoLogDownloader(CooTwoCommunicationManager manager) {
        this.manager = manager;
        // The registration made here is removed only in close.
        this.manager.registerDownloadListener(this);
        this.downloadedLogs = new ArrayList<>();
        this.sampleReceived = false;
        this.state = IDLE;
    }

    private void requestNextLog() {
        // For example, a count reply with second 5 and third 7 sets currentIndex to 4, so headers
        // 5, 6 and 7 are requested and the step to 8 ends the walk.
        currentIndex++;
        if (currentIndex > lastIndex) {
            notifyLogsDownloaded();
        } else {
            // headerCount counts requested headers, not kept logs.
            headerCount++;
            if (downloadListener != null) {
                downloadListener.onProgress(currentIndex, headerCount, logCount);
            }
            manager.requestLogHeader(currentIndex);
        }
    }

    private void notifyLogsDownloaded() {
        // With no listener set, the header array is not built and the state stays unchanged.
        if (downloadListener != null) {
            DiveData[] logs = new DiveData[downloadedLogs.size()];
            for (int i = 0; i < logs.length; i++) {
                logs[i] = downloadedLogs.get(i).getHeader();
            }
            state = LOG_SAMPLES_RECEIVED;
            if (downloadListener != null) {
                downloadListener.onLogsDownloaded(logs);
            }
        }
    }

    /**
     * Clearing currentLog makes onLogSampleReceived ignore later samples.
     */
    private void finishLogDownload() {
        Log.d("CooTwoLogDownloader", "finishLogDownload");
        currentLog = null;
        state = FINISH;
        sampleInProgress = false;
    }

    public void startDownloadAll() {
        // Each start replaces the list, so logs kept by an earlier run are lost unless close
        // already saved them.
        downloadedLogs = new ArrayList<>();
        state = REQUEST_LOG_COUNT;
        startBoundary = null;
        endBoundary = null;
        manager.requestLogCount();
    }

    public void close(Context context) {
        // Only the first call does any work; it also nulls manager, after which startLogDownload
        // returns at once.
        if (state == FINISHED) return;
        manager.unregisterDownloadListener(this);
        for (CooTwoLogData data : downloadedLogs) {
            // Each log with samples is converted, titled, passed to deleteLog and then updateLog,
            // and its header time becomes the device's last log timestamp.
            if (data.getSampleCount() != 0) {
                NitroxBuddyLog result = NitroxBuddyLog.createFromLogData(data, manager);
                result.setTitle(manager.getString(R.string.lbl_placeholder_lognam_dl));
                if (LogManager.getInstance() != null) {
                    LogManager.getInstance().deleteLog(result);
                    LogManager.getInstance().updateLog(context, result);
                }
                CooTwoCommunicationManager.getInstance().setCurrentDeviceLastLogTimestamp(data.getHeader().dateTime);
            }
        }
        manager = null;
        if (LogManager.getInstance() != null) {
            LogManager.getInstance().setContext(context);
        }
        state = FINISHED;
    }

    /**
     * Called when there is data from a log header
     */
    @Override
    public void onLogHeaderReceived(DiveData logInfo) {

        // Headers with a false flag are skipped, but the next index is requested either way so the
        // walk always reaches lastIndex.
        if (logInfo.flag) {
            // endBoundary is the inclusive upper limit and startBoundary the exclusive lower
            // limit, so a log is kept when startBoundary < dateTime <= endBoundary.
            boolean isBeforeEnd = endBoundary == null || logInfo.dateTime.compareTo(endBoundary) <= 0;
            boolean isAfterStart = startBoundary == null || logInfo.dateTime.compareTo(startBoundary) > 0;

            boolean hasSamples = logInfo.sampleCount > 0;
            boolean isNewLog = LogManager.getInstance().findLogId(logInfo, CooTwoCommunicationManager.getInstance().getAddress()) < 0;
            boolean isDive = logInfo.logType == 1;
            // A header is kept only if it is in range, has samples, is unknown to LogManager for
            // this device address and has logType 1. currentLog is cleared right away, so samples
            // arriving during the header phase are ignored.
            if (isBeforeEnd && isAfterStart && hasSamples && isNewLog && isDive) {
                currentLog = new CooTwoLogData();
                currentLog.setHeader(logInfo);
                currentLog.setSource(CooTwoCommunicationManager.getInstance().getAddress());
                currentLog.setSourceType(CooTwoCommunicationManager.getInstance().getDeviceType());
                currentLog.setSourceName(CooTwoCommunicationManager.getInstance().getDeviceName());
                downloadedLogs.add(currentLog);
                currentLog = null;
            }

            requestNextLog();
        } else {
            requestNextLog();
        }
    }

    @Override
    public void onLogDataReceived(byte[] data, int packetSize) {
    }

    @Override
    public void onLogCountReceived(Triple logCount) {
        // A zero count reports null rather than an empty array and requests no headers.
        if (logCount.first == 0) {
            if (downloadListener != null) {
                downloadListener.onLogsDownloaded(null);
            }
        } else {
            currentIndex = logCount.second - 1;
            lastIndex = logCount.third;
            headerCount = 0;
            this.logCount = logCount.first;

            requestNextLog();
            state = REQUEST_LOG_HEADER;
        }
    }

    @Override
    public void onLogSampleReceived(Sample sample) {
        Log.d("CooTwoLogDownloader", "onLogSampleRead");
        if (currentLog != null) {
            sampleReceived = true;
            sampleInProgress = true;
            currentLog.addSample(sample);
            receivedSamples++;
            Log.d("CooTwoLogDownloader", "onLogSampleRead: " + receivedSamples + "/" + expectedSamples);
            if (receivedSamples == expectedSamples) {
                CooTwoLogData log = currentLog;
                finishLogDownload();
                state = LOG_SAMPLES_RECEIVED;
                if (downloadListener != null) {
                    downloadListener.onLogDownloaded(log);
                }
            }
        }
    }

    public void startDownloadBetween(Clock start, Clock end) {
        downloadedLogs = new ArrayList<>();
        state = REQUEST_LOG_COUNT;
        this.startBoundary = start;
        this.endBoundary = end;
        manager.requestLogCountSince(start);
    }

    public void startDownloadSince(Clock start) {
        downloadedLogs = new ArrayList<>();
        state = REQUEST_LOG_COUNT;
        this.startBoundary = start;
        this.endBoundary = null;
        manager.requestLogCountSince(start);
    }

    public void setListener(Listener listener) {
        downloadListener = listener;
    }
    public void startLogDownload(DiveData log) {
        // Headers are matched with equals, and only the first match is used; a header with no
        // match does nothing.
        if (manager == null || downloadedLogs == null || log == null) return;
        for (CooTwoLogData data : downloadedLogs) {
            if (data.getHeader().equals(log)) {
                state = REQUEST_LOG_SAMPLES;
                sampleInProgress = true;
                currentLog = data;
                receivedSamples = 0;
                expectedSamples = log.sampleCount;
                // A header with no samples completes immediately with onLogDownloaded(null), and
                // no request is sent.
                if (receivedSamples < expectedSamples) {
                    manager.startLogDownload(log.logNumber);
                } else {
                    currentLog = null;
                    sampleInProgress = false;
                    state = LOG_SAMPLES_RECEIVED;
                    if (downloadListener != null) {
                        downloadListener.onLogDownloaded(null);
                    }
                }
                break;
            }
        }
    }

    public boolean getSampleReceived() {
        return this.sampleReceived;
    }

    public boolean isDownloading() {
        return state == REQUEST_LOG_SAMPLES;
    }

    /**
     * Two calls with no sample between them end the download; after that, isDownloading is false
     * and the listener gets no callback.
     */
    public void checkTimeout() {
        Log.d("CooTwoLogDownloader", "logTimeoutCheck");
        if (isDownloading() && !sampleInProgress) {
            Log.d("CooTwoLogDownloader", "logTimeoutCheck: Timed out");
            finishLogDownload();
        }
        sampleInProgress = false;
    }

    /**
     * onProgress fires before each header request, onLogsDownloaded passes the kept headers or
     * null when the device has none, and onLogDownloaded passes a filled log or null for a header
     * without samples.
     */
    public interface Listener {
        void onProgress(int logIndex, int headerCount, int logCount);

        void onLogsDownloaded(DiveData[] logs);

        void onLogDownloaded(CooTwoLogData log);
    }


}
