/*
 * Dumps raw memory from a cootwo device and hands it to an email app as an attached binary file.
 * The user picks a page multiplier in the spinner, and the button starts startDiagnosticData.
 * onLogDataReceived then collects 16-byte chunks into dumpPages and posts progress through
 * handler. Once the requested byte count is reached, emailDump joins the chunks behind a
 * three-byte marker, writes a temp file and opens an ACTION_SEND chooser. diagnosticState gates
 * the flow: 0 before any dump, 1 while collecting and 2 once emailDump has run. The download
 * listener is registered only between onResume and onPause.
 */
package com.galrelin.nitroxbuddy.fragments;

import android.Manifest;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.galrelin.common.bluebuddy.codec.DiveData;
import com.galrelin.common.bluebuddy.codec.Sample;
import com.galrelin.common.bluebuddy.codec.Triple;
import com.galrelin.common.bluebuddy.communication.cootwo.CooTwoCommunicationManager;
import com.galrelin.common.util.ActivityHelper;
import com.galrelin.common.util.PermissionChecker;
import com.galrelin.nitroxbuddy.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;

public class CooTwoDiagnosticFragment extends Fragment implements CooTwoCommunicationManager.DownloadListener {

    private View rootView;

    private TextView progressLabel;
    private ProgressBar progressBar;
    private Button getDataButton;
    private Spinner pageCountSpinner;

    /**
     * Spinner value, one of 16, 32, 64, 128, 256, 512 or 1024. A dump asks for four times this
     * many pages, and each page is counted as 256 bytes.
     */
    private int selectedPageMultiplier;
    /**
     * Chunks in arrival order. emailDump copies 16 bytes from each, so every stored chunk must
     * hold at least 16 bytes.
     */
    private ArrayList<byte[]> dumpPages;

    /**
     * 0 = no dump started, 1 = collecting chunks, 2 = emailDump reached. onLogDataReceived stores
     * data only in state 1, and onPause takes the cancel path only in state 1.
     */
    private int diagnosticState;

    /**
     * Created in onCreateView, so it posts to the thread that built the views. The download
     * callbacks change views only through it.
     */
    private Handler handler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        rootView = inflater.inflate(R.layout.fragment_diagnostic_cootwo, container, false);

        getDataButton = (Button) rootView.findViewById(R.id.btn_getData);
        pageCountSpinner = (Spinner) rootView.findViewById(R.id.spnr_pageCount);
        progressLabel = (TextView) rootView.findViewById(R.id.lbl_progress);
        progressBar = (ProgressBar) rootView.findViewById(R.id.pgb_progress);

        progressLabel.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);

        getDataButton.setOnClickListener(getDataClickListener);
        pageCountSpinner.setOnItemSelectedListener(pageCountSelectedListener);
        // Stays disabled until onItemSelected stores a multiplier, so a click never starts a dump
        // with the field's default of 0.
        getDataButton.setEnabled(false);

        // Seven options of 2^(i+4) for i = 0..6, giving 16, 32, 64, 128, 256, 512 and 1024.
        Integer[] pageMultipliers = new Integer[7];
        for (int i=0; i<pageMultipliers.length; i++)
            pageMultipliers[i] = (int) Math.pow(2, i+4);

        ArrayAdapter<Integer> pageCountAdapter = new ArrayAdapter<Integer>(getActivity(), android.R.layout.simple_spinner_dropdown_item, pageMultipliers);
        pageCountSpinner.setAdapter(pageCountAdapter);
        pageCountSpinner.setEnabled(true);

        handler = new Handler();
        diagnosticState = 0;
        return rootView;
    }

    /**
     * Start a memory dump from the cootwo.
     */
    private View.OnClickListener getDataClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Check that we have write permission on the local disk
            if (PermissionChecker.ensurePermission(getActivity(), R.string.dialog_rationale_disk_access_export, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) {

                /**
                 * Begin the dump.
                 */
		int numberPages = selectedPageMultiplier * 4;
                // A fresh list for each dump, so chunks from an earlier run are not mixed into the
                // new file.
                dumpPages = new ArrayList<byte[]>();
                diagnosticState = 1;
                // Requests numberPages pages starting at address 0.
                CooTwoCommunicationManager.getInstance().startDiagnosticData(0x0000, numberPages);
                getDataButton.setEnabled(false);
                pageCountSpinner.setEnabled(false);
                progressLabel.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                progressLabel.setText(R.string.initializing);
                // The maximum is measured in bytes. With multiplier 16 it is 64 pages * 256 =
                // 16384, which is reached after 1024 chunks of 16 bytes.
                progressBar.setMax(numberPages * 256);
                progressBar.setProgress(0);

                // A screen timeout or a rotation would pause the fragment, and onPause treats a
                // pause during collection as a cancel. onPause also undoes both settings.
                ActivityHelper.keepScreenOn(getActivity());

                ActivityHelper.lockOrientation(getActivity());

            }

        }

    };

    /**
     * This listens to the data page selection control.
     */
    private AdapterView.OnItemSelectedListener pageCountSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int position, long id) {

            getDataButton.setEnabled(true);
            // The adapter holds Integer items, and the cast unboxes the chosen one.
            selectedPageMultiplier = (int)pageCountSpinner.getAdapter().getItem(position);

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            getDataButton.setEnabled(false);
        }

    };



    /**
     * Put this fragment in a state where it's actively responding to data callbacks.
     */
    @Override
    public void onResume() {

        super.onResume();

        // Paired with the unregister in onPause, so download callbacks reach this fragment only
        // while it is resumed.
        CooTwoCommunicationManager.getInstance().registerDownloadListener(this);

    }

    /**
     * Stop actively responding to data callbacks.
     * If a dump operation is currently underway, cancel it.
     */
    @Override
    public void onPause() {

        super.onPause();

        CooTwoCommunicationManager.getInstance().unregisterDownloadListener(this);

        ActivityHelper.clearKeepScreenOn(getActivity());
        ActivityHelper.unlockOrientation(getActivity());

        // If the download was still in progress, cancel it
        if(diagnosticState == 1) {

            // A dump that is still collecting when the fragment pauses gets a toast and a
            // requestSampleStatus call to the device. The controls are then re-enabled.
            ActivityHelper.showToast(getActivity(), R.string.toast_error_diagnostic_cancel);
            CooTwoCommunicationManager.getInstance().requestSampleStatus();
            getDataButton.setEnabled(true);
            pageCountSpinner.setEnabled(true);

        }

    }


    ////////////////////////////////////////////////////////////////////////////////////////
    // DownloadListener implementation
    /////////////////////////////////////////////////////////////////////////////////////////
    
    @Override
    public void onLogHeaderReceived(DiveData header) {

        // Unused

    }
    
    @Override
    public void onLogCountReceived(Triple count) {

        // Unused

    }
    
    @Override
    public void onLogSampleReceived(Sample sample) {

        // Unused.

    }
    
    @Override
    public void onLogDataReceived(byte[] raw_data, int size) {

        /**
         * Add page to the diagnostic data pack.
         * End the capture when we have the requested number of pages.
         */
        if(diagnosticState == 1) {

            // Each chunk counts as 16 bytes, whatever the size argument says.
            dumpPages.add(raw_data);
            final int bytesReceived = dumpPages.size() * 16;

            // The target is multiplier * 4 pages * 256 bytes. Below the target only progress is
            // posted. At or above it, completion and the email are posted.
            if(bytesReceived < (selectedPageMultiplier * 4 * 256)) {

                // Update progress
                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        progressBar.setProgress(bytesReceived);
                        // Shown with one decimal, so 8192 bytes reads "8.0 kB".
                        float kb_sent = ((float)bytesReceived)/1024.0f;
                        progressLabel.setText(String.format("%.1f kB", kb_sent));

                    }

                });

            } else {

                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        progressBar.setProgress(bytesReceived);
                        progressLabel.setText(R.string.lbl_diagnostic_complete);

                        // Done.  Email the result.
                        emailDump();

                    }

                });

            }

        }

    }

    private void emailDump() {

        // Set first, so that later onLogDataReceived calls no longer append chunks or post
        // updates.
        diagnosticState = 2;
        // Three marker bytes, then 16 bytes per chunk. For example, 1024 chunks give 3 + 16384 =
        // 16387 bytes.
        int numBytes = 3 + (dumpPages.size()*16);
        byte[] dumpBuffer = new byte[numBytes];
        byte[] emailMarker = "coo".getBytes();
        System.arraycopy(emailMarker, 0, dumpBuffer, 0, 3);
        for(int i=0; i<dumpPages.size(); i++)
            System.arraycopy(dumpPages.get(i), 0, dumpBuffer, 3+(i*16), 16);

        try {

            // Write to an attachable file
            File diagnosticDataFile = File.createTempFile("cootwo".replace(' ', '_') + "_dump_" + DateFormat.format("yyyy-MM-dd_HH.mm.ss", new Date()), ".bin", getActivity().getExternalCacheDir());
            // The file name is "cootwo_dump_" plus a timestamp, with a .bin suffix, in the app's
            // external cache directory.
            OutputStream os = new FileOutputStream(diagnosticDataFile);
            os.write(dumpBuffer);
            os.close();

            // Compose and fire email app intent
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("text/html");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"customer.service@support.example"});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "cootwo Memory Dump " + new Date().toString());
            // The file goes out as a file Uri in EXTRA_STREAM, and the chooser lists apps that
            // accept the type set above.
            emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(diagnosticDataFile));

            // Trigger email
            startActivity(Intent.createChooser(emailIntent, getString(R.string.title_send_email)));
            ActivityHelper.showToast(getActivity(), R.string.toast_diagnostic_complete);

        } catch(IOException e) {

            // Failure to create or write the file ends with this toast. diagnosticState stays 2.
            ActivityHelper.showToast(getActivity(), R.string.toast_diagnostic_error_tempfile);

        }
        // The controls come back after both success and an IOException, so another dump can be
        // started.
        getDataButton.setEnabled(true);
        pageCountSpinner.setEnabled(true);

    }
    
}
