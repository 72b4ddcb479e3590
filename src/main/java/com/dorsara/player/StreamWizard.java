/*
 * An activity that creates or edits one saved stream entry. onCreate binds the form, attaches
 * item-selected listeners that copy each spinner choice into a field, and fills the form from a
 * Stream when the launching intent carries an "id" extra. The URI field's scheme decides which
 * protocol-specific rows are shown, and it is re-checked on every edit. onSaveClick validates the
 * form, copies the fields into the Stream, calls save() on it, and returns the stream's id as the
 * activity result.
 */
package com.dorsara.player;

import android.app.UiModeManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dorsara.libsldp.SldpPlayer;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public final class StreamWizard extends AppCompatActivity {

    /**
     * Set in onCreate before bindControls reads it. When true, the SRT hint and IP list views are
     * never bound and stay null, and the text fields get no focus listener.
     */
    boolean mRunOnTV;

    TextView mNameEdit;
    TextView mUriEdit;
    View mHttpSourceTypeWrapper;
    View mModeWrapper;
    Spinner mModeSpinner;
    View mSldpOffsetWrapper;
    Spinner mOffsetSpinner;
    Spinner mBuferingSpinner;
    Spinner mTypeSpinner;
    View mSteadyWrapper;
    Spinner mSteadySpinner;
    View mBitrateWrapper;
    TextView mBitrate;
    View mSrtModeWrapper;
    Spinner mSrtModeSpinner;
    TextView mSrtModeHint;
    TextView mIpList;
    View mPassphraseWrapper;
    TextView mPassphraseEdit;
    View mPbkeylenWrapper;
    Spinner mPbkeylenSpinner;
    View mLatencyWrapper;
    Spinner mLatencySpinner;
    View mMaxbwWrapper;
    TextView mMaxbwEdit;
    View mStreamidWrapper;
    TextView mStreamidEdit;

    ImageView mUnsupportedIcon;

    /**
     * Parallel to mOffsetArray: label index i means mOffsetArray[i] seconds. For example, "5 sec."
     * at index 2 gives 5, which onSaveClick stores as 5000.
     */
    private final String mOffsetLabels[] = {
            "None", "2 sec.", "5 sec.", "10 sec."
    };

    private final int mOffsetArray[] = {0, 2, 5, 10};

    /**
     * Parallel to mBufferingArray, whose values are milliseconds and are stored without
     * conversion.
     */
    private final String mBufferingLabels[] = {
            "0.5 sec.", "1 sec.", "1.5 sec.", "2 sec.", "3 sec."
    };

    private final int mBufferingArray[] = {500, 1000, 1500, 2000, 3000};

    private final String mTypeLabels[] = {
            "Auto",
            "HLS",
            "DASH",
            "Progressive media",
    };

    /**
     * onCreate restores the type spinner by using the stored type code as the position, so each
     * code must equal its index here.
     */
    private final int mTypeArray[] = {
            0,                      // auto
            1,                      // HLS
            2,                      // DASH
            3                       // progressive media
    };

    /**
     * A position in the key-length spinner maps to a length here. The default of 16 matches the
     * value migrate assigns when pbkeylen is 0.
     */
    private static final int[] mPbkeylenArray = { 16, 24, 32};
    private int mPbkeylen = 16;

    /**
     * These three fields start at 0 and change only through the selection listeners below.
     */
    private int mBufferingValue;
    private int mOffsetValue;
    private int mTypeValue;
    /**
     * Default of 2000 ms is the first entry of mLatencyArray.
     */
    private int mLatency = 2000;

    /**
     * Ordered from 2000 ms down to 0. A latency spinner position indexes this array, and onCreate
     * finds the position by matching the stored latency.
     */
    private final int mLatencyArray[] = {2000, 1500, 1000, 500, 0};

    /**
     * 0 caller, 1 listener, 2 rendezvous. showSupportedOptions reads this to decide whether the
     * hint and IP list are shown.
     */
    private int mSrtMode = 0;
    private final String mSrtModeLabels[] = {"Caller", "Listener", "Rendezvous"};
    private final int mSrtModeArray[] = {0, 1, 2};

    /**
     * Maps a mode spinner position to a MODE. Save stores mMode.ordinal(), and onCreate passes
     * that number back as the spinner position, so the index and the ordinal must agree for each
     * entry.
     */
    protected static final SldpPlayer.MODE[] mModeArray = new SldpPlayer.MODE[]{
            SldpPlayer.MODE.AUDIO_VIDEO,
            SldpPlayer.MODE.VIDEO_ONLY,
            SldpPlayer.MODE.AUDIO_ONLY};

    protected SldpPlayer.MODE mMode = SldpPlayer.MODE.AUDIO_VIDEO;

    /**
     * Null for a new entry until the first save. When editing, it is loaded in onCreate.
     */
    private Stream mStream;

    private static final String TAG = "ConnectionWizard";

    private Toast mToast;

    /**
     * Cancels the previous toast so a new message replaces it at once instead of waiting behind
     * it.
     */
    protected void showToast(String msg) {
        if (mToast != null) mToast.cancel();
        mToast = Toast.makeText(StreamWizard.this, msg, Toast.LENGTH_LONG);
        mToast.show();
    }

    /**
     * On any validation failure the method shows a toast and returns before saving. SRT checks can
     * fail after mStream's name and uri were already overwritten in memory.
     */
    public void onSaveClick(View view) {
        String name = mNameEdit.getText().toString();
        String uri = mUriEdit.getText().toString();

        if (uri.isEmpty()) {
            showToast(getString(R.string.no_url));
            return;
        }

        // A null uri in the result marks a parse failure, and its error text is shown to the user.
        SettingsUtils.UriResult uriResult = SettingsUtils.parseUrl(this, uri);

        if (uriResult.uri == null) {
            showToast(uriResult.error);
            return;
        }

        if (!uriResult.isSrt()) {
            mPassphraseEdit.setText("");
        }
        // An empty name falls back to the host parsed from the URL and is also written back into
        // the name field.
        if (name.isEmpty()) {
            mNameEdit.setText(uriResult.host);
            name = mNameEdit.getText().toString();
        }
        // When the URL carried both a username and a password, the field is replaced with the uri
        // produced by parseUrl.
        if (null != uriResult.username && null != uriResult.password) {
            mUriEdit.setText(uriResult.uri);
        }

        // A Stream is created only on the first save. Later saves update the same object.
        if (mStream == null) {
            mStream = new Stream(name, uriResult.uri);
        } else {
            mStream.name = name;
            mStream.uri = uriResult.uri;
        }

        if (uriResult.isSldp()) {
            // Position 0 of the steady spinner means off, and any other position means on.
            mStream.steady_enabled = 0 != mSteadySpinner.getSelectedItemPosition();
        } else {
            mStream.steady_enabled = false;
        }

        // SRT fields are written only for SRT URLs. Other schemes leave whatever SRT values the
        // stream already held.
        if (uriResult.isSrt()) {
            mStream.srt_mode = mSrtMode;

            String passphrase = mPassphraseEdit.getText().toString();
            if (!passphrase.isEmpty()) {
                // An accepted passphrase has 10 to 79 characters inclusive: 9 or 80 characters are
                // rejected. An empty field clears the stored passphrase.
                if (passphrase.length() < 10) {
                    showToast(getString(R.string.passphrase_too_short));
                    return;
                } else if (passphrase.length() > 79) {
                    showToast(getString(R.string.passphrase_too_long));
                    return;
                } else {
                    mStream.passphrase = passphrase;
                }
            } else {
                mStream.passphrase = null;
            }

            mStream.pbkeylen = mPbkeylen;

            String streamid = mStreamidEdit.getText().toString();
            if (!streamid.isEmpty()) {
                // A stream id longer than 512 characters is rejected. An empty field stores null.
                if (streamid.length() > 512) {
                    showToast(getString(R.string.streamid_too_long));
                    return;
                } else {
                    mStream.streamid = streamid;
                }
            } else {
                mStream.streamid = null;
            }

            mStream.latency = mLatency;

            // Non-numeric input or a value of 0 or less leaves the stream's previous maxbw
            // unchanged.
            try {
                int maxbw = Integer.parseInt(mMaxbwEdit.getText().toString());
                if (maxbw > 0) {
                    mStream.maxbw = maxbw;
                }
            } catch (NumberFormatException error) {
            }
        }

        // The field is in kbps. For example, "2500" becomes 2500 and then 2500000 after the
        // multiplication below. Empty or non-numeric input gives 0.
        try {
            mStream.bitrate = Integer.parseInt(mBitrate.getText().toString());
        } catch (NumberFormatException error) {
            mStream.bitrate = 0;
        }

        mStream.bitrate *= 1000;
        mStream.offset = mOffsetValue * 1000;
        mStream.buffering = mBufferingValue;
        mStream.type = mTypeValue;
        // HTTP URLs always store AUDIO_VIDEO, whatever the hidden mode spinner holds. Other
        // schemes store the selected mode's ordinal.
        mStream.mode = (uriResult.isHttp() ? SldpPlayer.MODE.AUDIO_VIDEO : mMode).ordinal();
        mStream.save();

        // The caller receives the saved stream's id under the "id" extra with RESULT_OK.
        Bundle bundle = new Bundle();
        bundle.putLong("id", mStream.getId());

        Intent returnIntent = new Intent();
        returnIntent.putExtras(bundle);

        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * No-op base listener, so each anonymous subclass below only overrides onItemSelected.
     */
    static class OnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Hides the soft keyboard for a view when that view loses focus.
     */
    View.OnFocusChangeListener mFosusListener = (view, hasFocus) -> {
        if (!hasFocus) {
            hideKeyboard(view);
        }
    };

    private final AdapterView.OnItemSelectedListener mOffsetSelectListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            mOffsetValue = mOffsetArray[position];
        }
    };

    private final AdapterView.OnItemSelectedListener mBufferingSelectListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            mBufferingValue = mBufferingArray[position];
        }
    };

    private final AdapterView.OnItemSelectedListener mTypeSelectListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            mTypeValue = mTypeArray[position];
        }
    };

    private final AdapterView.OnItemSelectedListener mSteadySelectListener = new OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The warning icon shows only when steady is on and the loaded stream is flagged
            // steady_unsupported. A new stream (mStream null) never shows it.
            boolean unsupported = (position > 0) && ((mStream != null) && mStream.steady_unsupported);
            mUnsupportedIcon.setVisibility(unsupported ? View.VISIBLE : View.INVISIBLE);
        }
    };

    private final AdapterView.OnItemSelectedListener mPbkeylenSelectListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            mPbkeylen = mPbkeylenArray[position];
        }
    };

    private final AdapterView.OnItemSelectedListener mLatencySelectListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            mLatency = mLatencyArray[position];
        }
    };

    private final AdapterView.OnItemSelectedListener mModeSelectListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            mMode = mModeArray[position];
        }
    };

    private final AdapterView.OnItemSelectedListener mSrtModeSelectListener = new OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            mSrtMode = mSrtModeArray[position];
            // Re-runs the visibility logic with the SRT scheme so the hint and IP list follow the
            // new mode.
            showSupportedOptions("srt");
        }
    };

    private final TextWatcher mUriChangeListener = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        // Recomputes the visible rows from the trimmed URI's scheme after each edit. A
        // NullPointerException is swallowed, which leaves the rows as they were.
        public void afterTextChanged(Editable s) {
            try {
                showSupportedOptions(Uri.parse(s.toString().trim()).getScheme());
            } catch (NullPointerException error) {
            }
        }
    };

    /**
     * Fills the spinner from a string-array resource. The overload below takes labels from a Java
     * array, and both end in setSpinner.
     */
    private void setupSpinner(Spinner spinner, int resource, AdapterView.OnItemSelectedListener listener) {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, resource, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setSpinner(spinner, adapter, listener);
    }

    private void setupSpinner(Spinner spinner, String labels[], AdapterView.OnItemSelectedListener listener) {
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setSpinner(spinner, adapter, listener);
    }

    /**
     * Attaches the adapter, the selection listener and the keyboard-hiding focus listener.
     */
    private void setSpinner(Spinner spinner, ArrayAdapter<CharSequence> adapter, AdapterView.OnItemSelectedListener listener) {
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(listener);
        spinner.setOnFocusChangeListener(mFosusListener);
    }

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        mRunOnTV = uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;

        setContentView(R.layout.wizard);
        // Must run after setContentView, because it looks views up in that layout, and after
        // mRunOnTV is set, because it reads that flag.
        bindControls();

        // Needs bindControls first. On TV mIpList is null and nothing happens.
        fillIpList();

        mNameEdit.setSelected(true);
        if (!mRunOnTV) {
            mNameEdit.setOnFocusChangeListener(mFosusListener);
            mUriEdit.setOnFocusChangeListener(mFosusListener);
        }

        setupSpinner(mModeSpinner, R.array.mode_entries, mModeSelectListener);
        setupSpinner(mOffsetSpinner, mOffsetLabels, mOffsetSelectListener);
        setupSpinner(mBuferingSpinner, mBufferingLabels, mBufferingSelectListener);
        setupSpinner(mTypeSpinner, mTypeLabels, mTypeSelectListener);

        // The steady spinner gets no adapter here, only its listeners.
        mSteadySpinner.setOnFocusChangeListener(mFosusListener);
        mSteadySpinner.setOnItemSelectedListener(mSteadySelectListener);

        // Shows its toast without showToast but still stores it in mToast, so a later showToast
        // cancels it.
        mUnsupportedIcon.setOnClickListener((view) -> {
            mToast = Toast.makeText(view.getContext(), R.string.steady_unsupported, Toast.LENGTH_LONG);
            mToast.show();
        });

        if (!mRunOnTV) {
            mPassphraseEdit.setOnFocusChangeListener(mFosusListener);
            mMaxbwEdit.setOnFocusChangeListener(mFosusListener);
            mStreamidEdit.setOnFocusChangeListener(mFosusListener);
        }

        setupSpinner(mSrtModeSpinner, mSrtModeLabels, mSrtModeSelectListener);
        setupSpinner(mPbkeylenSpinner, R.array.pbkeylen_entries, mPbkeylenSelectListener);
        setupSpinner(mLatencySpinner, R.array.latency_entries, mLatencySelectListener);

        // -1 means no id was passed, so the form starts for a new stream.
        long edit_stream_id = getIntent().getLongExtra("id", -1L);

        mUnsupportedIcon.setVisibility(View.INVISIBLE);

        if (edit_stream_id != -1L) {
            mStream = Stream.findById(Stream.class, edit_stream_id);

            // Fills in defaults for zero-valued fields before they are shown in the form.
            migrate(mStream);

            mNameEdit.setText(mStream.name);
            mUriEdit.setText(mStream.uri);
            // The stored mode and type numbers are used directly as spinner positions.
            mModeSpinner.setSelection(mStream.mode);
            mTypeSpinner.setSelection(mStream.type);
            // Each loop finds the position whose value matches the stored one. If nothing matches,
            // that spinner keeps its default position.
            int i = 0;
            for (int offset : mOffsetArray) {
                if (mStream.offset == offset * 1000) {
                    mOffsetSpinner.setSelection(i);
                    break;
                }
                ++i;
            }
            i = 0;
            for (int buffering : mBufferingArray) {
                if (mStream.buffering == buffering) {
                    mBuferingSpinner.setSelection(i);
                    break;
                }
                ++i;
            }
            // Shown in kbps, for example 2500000 becomes "2500". A bitrate of 0 leaves the field
            // empty.
            if (mStream.bitrate > 0) {
                mBitrate.setText(Integer.toString(mStream.bitrate / 1000));
            }
            mSteadySpinner.setSelection(mStream.steady_enabled ? 1 : 0);
            if (mStream.steady_unsupported) {
                if (mStream.steady_enabled)
                    mUnsupportedIcon.setVisibility(View.VISIBLE);
            }

            mSrtModeSpinner.setSelection(mStream.srt_mode);

            i = 0;
            for (int size : mPbkeylenArray) {
                if (mStream.pbkeylen == size) {
                    mPbkeylenSpinner.setSelection(i);
                    break;
                }
                ++i;
            }

            i = 0;
            for (int latency : mLatencyArray) {
                if (mStream.latency == latency) {
                    mLatencySpinner.setSelection(i);
                    break;
                }
                ++i;
            }

            if (null != mStream.passphrase) {
                mPassphraseEdit.setText(mStream.passphrase);
            }
            if (mStream.maxbw > 0) {
                mMaxbwEdit.setText(Integer.toString(mStream.maxbw));
            }
            if (null != mStream.streamid) {
                mStreamidEdit.setText(mStream.streamid);
            }

            // Shows the rows for the saved URI's scheme. The text watcher is not attached yet, so
            // the setText calls above do not trigger it.
            showSupportedOptions(Uri.parse(mStream.uri).getScheme());
        } else {
            // A new stream defaults buffering to the 1000 ms entry, which is index 1. An empty
            // scheme hides every protocol-specific row.
            int i = 0;
            for (int buffering : mBufferingArray) {
                if (buffering == 1000) {
                    mBuferingSpinner.setSelection(i);
                    break;
                }
                ++i;
            }
            showSupportedOptions("");
        }

        // Attached last, so only user edits to the URI trigger the visibility updates.
        mUriEdit.addTextChangedListener(mUriChangeListener);
    }

    /**
     * Enumerates addresses on a background thread and posts the text to the UI thread, since only
     * the UI thread may touch mIpList. A SocketException leaves the list text unchanged.
     */
    private void fillIpList() {
        if (mIpList != null) {
            new Thread(() -> {
                try {
                    Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

                    List<String> hosts = new ArrayList<>();

                    for (NetworkInterface netInterface : Collections.list(interfaces)) {
                        // Loopback interfaces are skipped. Each address of every other interface
                        // is logged and added by host name.
                        if (!netInterface.isLoopback()) {
                            for (InetAddress address : Collections.list(netInterface.getInetAddresses())) {
                                Log.d(TAG, netInterface.getDisplayName() + " : " + address.getHostAddress());
                                hosts.add(address.getHostName());
                            }
                        }
                    }

                    runOnUiThread(() -> {
                        StringBuilder builder = new StringBuilder();
                        for (String host : hosts) {
                            builder.append(host).append("\n");
                        }
                        // Removes the trailing newline. With no addresses, an empty string is
                        // formatted in.
                        if (builder.length() > 0) {
                            builder.setLength(builder.length() - 1);
                        }
                        mIpList.setText(String.format(getString(R.string.ip_addresses), builder.toString()));
                    });

                } catch (SocketException ignored) {}
            }).start();
        }
    }

    private void bindControls() {
        mNameEdit = findViewById(R.id.conn_name);
        mUriEdit = findViewById(R.id.conn_uri);
        mModeSpinner = findViewById(R.id.mode_spinner);
        mOffsetSpinner = findViewById(R.id.sldp_offset_spinner);
        mBuferingSpinner = findViewById(R.id.buffering_spinner);
        mSteadySpinner = findViewById(R.id.steady_spinner);
        mTypeSpinner = findViewById(R.id.http_source_type_spinner);
        mBitrate = findViewById(R.id.preferred_bitrate);
        mPassphraseEdit = findViewById(R.id.conn_passphrase);
        mPbkeylenSpinner = findViewById(R.id.pbkeylen_spinner);
        mLatencySpinner = findViewById(R.id.latency_spinner);
        mMaxbwEdit = findViewById(R.id.conn_maxbw);
        mStreamidEdit = findViewById(R.id.conn_streamid);
        mUnsupportedIcon = findViewById(R.id.steadyUnsupportedIcon);

        mSrtModeWrapper = findViewById(R.id.srt_mode_wrapper);
        mSrtModeSpinner = findViewById(R.id.srt_mode_spinner);

        mPassphraseWrapper = findViewById(R.id.passphrase_wrapper);
        mPbkeylenWrapper = findViewById(R.id.pbkeylen);
        mLatencyWrapper = findViewById(R.id.latency);

        mMaxbwWrapper = findViewById(R.id.maxbw_wrapper);
        mStreamidWrapper = findViewById(R.id.streamid_wrapper);
        mHttpSourceTypeWrapper = findViewById(R.id.http_source_type);
        mSldpOffsetWrapper = findViewById(R.id.sldp_offset);
        mSteadyWrapper = findViewById(R.id.steady);
        mBitrateWrapper = findViewById(R.id.bitrate);
        mModeWrapper = findViewById(R.id.mode_wrapper);

        // Off TV only. On TV these views stay null, which showSupportedOptions and fillIpList both
        // check.
        if (!mRunOnTV) {
            mSrtModeHint = findViewById(R.id.srt_mode_hint);
            mIpList = findViewById(R.id.ip_list);
        }

        findViewById(R.id.save_button).setOnClickListener(this::onSaveClick);
    }

    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Treats 0 as unset for older records. For example, buffering 0 becomes 1000 and pbkeylen 0
     * becomes 16, while non-zero values are kept.
     */
    static void migrate(Stream stream) {
        if (stream.buffering == 0) {
            stream.buffering = 1000;
        }
        if (stream.pbkeylen == 0) {
            stream.pbkeylen = 16;
        }
    }

    /**
     * SRT shows its six rows, HTTP shows the source type, and SLDP shows bitrate, offset and
     * steady. The mode row appears for RTMP, SRT or SLDP. Any other or empty scheme hides all of
     * these.
     */
    private void showSupportedOptions(String scheme) {
        boolean srt = SettingsUtils.UriResult.isSrt(scheme);
        boolean sldp = SettingsUtils.UriResult.isSldp(scheme);
        boolean http = SettingsUtils.UriResult.isHttp(scheme);
        boolean rtmp = SettingsUtils.UriResult.isRtmp(scheme);

        mSrtModeWrapper.setVisibility(srt ? View.VISIBLE : View.GONE);
        mPassphraseWrapper.setVisibility(srt ? View.VISIBLE : View.GONE);
        mPbkeylenWrapper.setVisibility(srt ? View.VISIBLE : View.GONE);
        mLatencyWrapper.setVisibility(srt ? View.VISIBLE : View.GONE);
        mMaxbwWrapper.setVisibility(srt ? View.VISIBLE : View.GONE);
        mStreamidWrapper.setVisibility(srt ? View.VISIBLE : View.GONE);

        mHttpSourceTypeWrapper.setVisibility(http ? View.VISIBLE : View.GONE);

        mBitrateWrapper.setVisibility(sldp ? View.VISIBLE : View.GONE);
        mSldpOffsetWrapper.setVisibility(sldp ? View.VISIBLE : View.GONE);
        mSteadyWrapper.setVisibility(sldp ? View.VISIBLE : View.GONE);

        mModeWrapper.setVisibility(rtmp || srt || sldp ? View.VISIBLE : View.GONE);

        // Both views exist only off TV. With SRT, listener mode shows the hint and IP list,
        // rendezvous shows only the IP list, and caller hides both.
        if (mSrtModeHint != null && mIpList != null) {
            if (srt) {
                switch (mSrtMode) {
                    case 1:
                        mSrtModeHint.setVisibility(View.VISIBLE);
                        mIpList.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        mSrtModeHint.setVisibility(View.GONE);
                        mIpList.setVisibility(View.VISIBLE);
                        break;
                    default:
                        mSrtModeHint.setVisibility(View.GONE);
                        mIpList.setVisibility(View.GONE);
                }
            } else {
                mSrtModeHint.setVisibility(View.GONE);
                mIpList.setVisibility(View.GONE);
            }
        }
    }

}
