/*
 * Shows a switch that starts and stops the TencentVpnUtils connection, and shows per-path traffic
 * labels while it runs. When the view is created, the fragment takes the activity-scoped
 * OrganizationViewModel, gates the switch on the organisation name, initialises the VPN from the
 * device info, registers a state listener and schedules an automatic start 3 seconds later. A
 * start first asks prepare for a consent intent, and the outcome goes through onActivityResult
 * with request code 0. Listener callbacks then restore the switch and fill the labels. The
 * isRunning flag is shared by the click handler, the start path and all listener callbacks.
 */
package com.dorsara.player.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import cn.renridex.tencent_vpn.TencentVpnUtils;

import com.android.linkboost.multi.PathDetail;
import com.blankj.utilcode.util.SPStaticUtils;
import com.dorsara.player.R;
import com.dorsara.player.viewmodels.OrganizationViewModel;

import java.util.ArrayList;
import java.util.Locale;

public class TvuFragment extends Fragment {
    private final String TAG = "TvuFragment";
    private AppCompatImageView mSwitchTvu;
    private LinearLayout mTvuStatus;
    private TextView net1Tv,net2Tv,net3Tv,net4Tv;
    private Context context;
    private ProgressBar loadingBar;
    private OrganizationViewModel organizationViewModel;
    /**
     * Starts true, so a click during the 3-second delay before the automatic start takes the stop
     * branch. startVpn sets it true before any result is known.
     */
    private boolean isRunning = true;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Held in a field so that removeCallbacks in onDestroyView is given the same Runnable instance
     * that postDelayed queued.
     */
    private final Runnable delayedStart = this::startVpn;
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_tvu, container, false);
        mTvuStatus = contentView.findViewById(R.id.tvu_status);
        net1Tv = contentView.findViewById(R.id.net1Tv);
        net2Tv = contentView.findViewById(R.id.net2Tv);
        net3Tv = contentView.findViewById(R.id.net3Tv);
        net4Tv = contentView.findViewById(R.id.net4Tv);
        loadingBar = contentView.findViewById(R.id.loadingBar);
        System.out.println("onCreateView");
        mSwitchTvu = contentView.findViewById(R.id.switch_tvu);//切换按钮
        mSwitchTvu.setOnClickListener(view -> {
            // The stop branch changes the icon at once and does not wait for a listener callback.
            // The start branch leaves the icon to onAccSuccess or onAccFail.
            if (!isRunning){
                startVpn();
            }else {
                isRunning = false;
                speedViewReset();
                TencentVpnUtils.Companion.stop();
                mSwitchTvu.setImageResource(R.drawable.juhe_off);
            }

        });
        return contentView;
    }

    private void startVpn() {
        // The spinner stays visible and the switch stays hidden until onAccSuccess, onAccFail or a
        // denied consent restores them.
        loadingBar.setVisibility(View.VISIBLE);
        mSwitchTvu.setVisibility(View.INVISIBLE);
        isRunning = true;
        Intent intent = TencentVpnUtils.Companion.prepare(getActivity());
        // A null intent means no consent screen is needed, so the result path is called directly
        // with RESULT_OK. Request code 0 must match the check in onActivityResult.
        if (intent == null) {
            this.onActivityResult(0, Activity.RESULT_OK, null);
        } else {
            this.startActivityForResult(intent, 0);
        }
    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.e(TAG, "onViewCreated");
        // The ViewModel is scoped to the activity, so its org_name and deviceInfo are shared with
        // other fragments of that activity.
        organizationViewModel = new ViewModelProvider(requireActivity()).get(OrganizationViewModel.class);
        // subscribe must run after onCreateView because it uses mSwitchTvu and the view lifecycle
        // owner.
        subscribe();
        // The deviceInfo observer also calls init when it delivers a value, so init can run twice
        // with the same device info.
        if (!TextUtils.isEmpty(organizationViewModel.deviceInfo.getValue())){
            TencentVpnUtils.Companion.init(context,organizationViewModel.deviceInfo.getValue());
        }
        TencentVpnUtils.Companion.registerListener(vpnStateListener);
        handler.postDelayed(delayedStart,3000);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e(TAG, "onStop");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops a start that is still pending so it cannot touch the views after they are gone.
        handler.removeCallbacks(delayedStart);
        TencentVpnUtils.Companion.unregisterListener(vpnStateListener);
        Log.e(TAG, "onDestroyView");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.e(TAG, "onDetach");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The VPN is stopped only when the fragment itself is destroyed, not when its view is. It
        // can keep running after its listener is removed.
        TencentVpnUtils.Companion.stop();
        Log.e(TAG, "onDestroy");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode == 0) {
            // A denied consent resets the UI the same way onAccFail does. On RESULT_OK the spinner
            // stays until a listener callback arrives.
            if (resultCode != Activity.RESULT_OK) {
                isRunning = false;
                speedViewReset();
                loadingBar.setVisibility(View.GONE);
                mSwitchTvu.setVisibility(View.VISIBLE);
                mSwitchTvu.setImageResource(R.drawable.juhe_off);
            } else {
                TencentVpnUtils.Companion.start(context);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Each callback posts its view updates to the UI thread with runOnUiThread. onAccSuccess sets
     * isRunning before that post, outside the UI runnable.
     */
    private final TencentVpnUtils.VpnStateListener vpnStateListener = new TencentVpnUtils.VpnStateListener() {
        @Override
        public void onAccSuccess(ArrayList<String> apps, String ip, int port) {
            isRunning = true;
            requireActivity().runOnUiThread(() -> {
                loadingBar.setVisibility(View.GONE);
                mSwitchTvu.setVisibility(View.VISIBLE);
                mSwitchTvu.setImageResource(R.drawable.juhe_on);
            });
        }

        @Override
        public void onAccDataUpdate(long bytesRead, long bytesWritten, ArrayList<PathDetail> pathDetails) {
            requireActivity().runOnUiThread(() -> {
                // A null list clears the labels and leaves the previous text in them.
                if (pathDetails == null) {
                    speedViewReset();
                    return;
                }
                //过滤出名称非空的Path
                pathDetails.removeIf(pathDetail -> TextUtils.isEmpty(TencentVpnUtils.Companion.getNetName(pathDetail.type)));
                if (pathDetails.size() > 0) {
                    mTvuStatus.setVisibility(View.VISIBLE);
                    // Label visibility follows the path count from 1 to 4. With more than four
                    // paths no branch runs, and the loop still writes only the first four labels.
                    if (pathDetails.size() == 1){
                        net1Tv.setVisibility(View.VISIBLE);
                        net2Tv.setVisibility(View.INVISIBLE);
                        net3Tv.setVisibility(View.INVISIBLE);
                        net4Tv.setVisibility(View.INVISIBLE);
                    }else if (pathDetails.size() == 2){
                        net1Tv.setVisibility(View.VISIBLE);
                        net2Tv.setVisibility(View.VISIBLE);
                        net3Tv.setVisibility(View.INVISIBLE);
                        net4Tv.setVisibility(View.INVISIBLE);
                    }else if (pathDetails.size() == 3){
                        net1Tv.setVisibility(View.VISIBLE);
                        net2Tv.setVisibility(View.VISIBLE);
                        net3Tv.setVisibility(View.VISIBLE);
                        net4Tv.setVisibility(View.INVISIBLE);
                    }else if (pathDetails.size() == 4){
                        net1Tv.setVisibility(View.VISIBLE);
                        net2Tv.setVisibility(View.VISIBLE);
                        net3Tv.setVisibility(View.VISIBLE);
                        net4Tv.setVisibility(View.VISIBLE);
                    }
                    for (int i = 0; i < pathDetails.size(); i++) {
                        PathDetail path = pathDetails.get(i);
                        String netName = TencentVpnUtils.Companion.getNetName(path.type);
                        if (!TextUtils.isEmpty(netName)) {
                            // The label shows combined bytes × 8 / 1000 using integer division.
                            // For example, tx 1500 and rx 500 give 2000 × 8 / 1000 = 16, shown as
                            // "name:16".
                            String text = String.format(Locale.getDefault(), "%s:%d", netName, (path.getTxBytes() + path.getRxBytes()) * 8 / 1000);
                            if (i == 0) {
                                net1Tv.setText(text);
                            }else if (i == 1) {
                                net2Tv.setText(text);
                            }else if (i == 2) {
                                net3Tv.setText(text);
                            }else if (i == 3) {
                                net4Tv.setText(text);
                            }
                        }
                    }
                } else {
                    speedViewReset();
                }
            });
        }

        @Override
        public void onAccFail(ArrayList<String> apps, int errorCode) {
            requireActivity().runOnUiThread(() -> {
                isRunning = false;
                speedViewReset();
                loadingBar.setVisibility(View.GONE);
                mSwitchTvu.setVisibility(View.VISIBLE);
                mSwitchTvu.setImageResource(R.drawable.juhe_off);
                // This callback also sets the switch enabled again.
                mSwitchTvu.setEnabled(true);
            });

        }
    };

    /**
     * Hides the container and all four labels but keeps their text, so old values reappear when
     * they are shown again.
     */
    private void speedViewReset() {
        mTvuStatus.setVisibility(View.INVISIBLE);
        net1Tv.setVisibility(View.INVISIBLE);
        net2Tv.setVisibility(View.INVISIBLE);
        net3Tv.setVisibility(View.INVISIBLE);
        net4Tv.setVisibility(View.INVISIBLE);

    }

    private void subscribe() {

        // The first enabled state comes from the stored "org_name" preference. A disabled switch
        // is drawn at 50% alpha.
        boolean status = !TextUtils.isEmpty(SPStaticUtils.getString("org_name"));
        Log.e("VPN", "subscribe status=" + status);
        mSwitchTvu.setEnabled(status);
        mSwitchTvu.setAlpha(status?1:0.5F);

        // Both observers are bound to the view lifecycle, so they are removed with the view. Any
        // later org_name value replaces the preference-based state.
        organizationViewModel.org_name.observe(getViewLifecycleOwner(), name -> {
            boolean status2 = !TextUtils.isEmpty(name);
            mSwitchTvu.setEnabled(status2);
            mSwitchTvu.setAlpha(status2?1:0.5F);
        });

        organizationViewModel.deviceInfo.observe(getViewLifecycleOwner(), info -> {
            if (!TextUtils.isEmpty(info)){
                TencentVpnUtils.Companion.init(context,info);
            }
        });

    }
}
