/*
 * Parses a JSON snapshot of multipath traffic, turns each usable path sample into a PathDetail and
 * hands the list, together with the session totals, to NetworkCallbackDispatcher. Each path's
 * source IP is mapped to a network type and an interface name through the NetworkStateMonitor
 * instance. Any exception during parsing or conversion is logged, and that snapshot is dropped.
 */
package com.android.linkboost.multi;

import com.android.linkboost.multi.log.MpAccLog;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

public class DataProcessor {

    public final Gson gson;

    public DataProcessor() {
        gson = new Gson();
    }

    /**
     * interval is the sampling period that per-path byte counts are divided by. Because the
     * division is on long values, an interval of 0 throws ArithmeticException, which the catch
     * below logs, and nothing is dispatched.
     */
    public void processJson(final String jsonData, int interval) {
        try {
            DataSimple dataSimple = gson.fromJson(jsonData, DataSimple.class);
            // Gson returns null for empty input; that case, and a missing PathSamples object, end
            // the call without dispatching.
            if (dataSimple == null) {
                return;
            }
            HashMap<Integer, DataSimple.PathSimple> pathSamples = dataSimple.getPathSamples();
            if (pathSamples == null) {
                return;
            }
            ArrayList<PathDetail> pathDetails = new ArrayList<>();
            pathSamples.forEach((key, pathSample) -> {
                // Samples with path id 0 or state -2 are left out of the list, but the session
                // totals dispatched below still include them.
                if(pathSample.getPathId() == 0 || pathSample.getState() == -2) return;
                PathDetail pathDetail = new PathDetail();
                pathDetail.setRTT(pathSample.getRtt());
                // The loss value is rounded by ConvertUtils.roundToTwoDecimals and then multiplied
                // by 100.
                pathDetail.setLost(ConvertUtils.roundToTwoDecimals(pathSample.getLost()) * 100.0F);
                // Integer division turns the byte counts into a per-interval rate: 3000 received
                // bytes with an interval of 3 gives 1000, and 3001 also gives 1000.
                pathDetail.setRxBytes(pathSample.getRxBytes() / interval);
                pathDetail.setTxBytes(pathSample.getTxBytes() / interval);
                pathDetail.setRxPackets(pathSample.getRxPackets());
                pathDetail.setTxPackets(pathSample.getTxPackets());
                pathDetail.setTotalRxBytes(pathSample.getTotalRxBytes());
                pathDetail.setTotalTxBytes(pathSample.getTotalTxBytes());
                // A sample without a Src address throws here. The exception is caught below, so
                // the whole snapshot is dropped, not just that path.
                int type =
                        NetworkStateMonitor.peekInstance().getNetworkTypeByIp(pathSample.getSrc().getIp());
                pathDetail.setType(type);
                pathDetail.setIfName(NetworkStateMonitor.peekInstance().getNetworkIfName(type));
                pathDetails.add(pathDetail);
            });
            // The dispatch happens even when every sample was filtered out, so listeners can
            // receive an empty path list.
            NetworkCallbackDispatcher.dispatchPathDetails(dataSimple.getTotalRxBytes(), dataSimple.getTotalTxBytes(), pathDetails);
        } catch (Exception e) {
            // Only the message is logged, which can be null for some exceptions.
            MpAccLog.e("DataProcessor", e.getMessage());
            e.printStackTrace();
        }
    }
}
