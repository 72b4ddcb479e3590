/*
 * Receives acceleration events, the best probe address, metric output and a numeric status with
 * its reason, one method for each kind.
 */
package BrileRa;

public interface AccNotifyService {
    public void notifyBestProbeAddr(BestProbeAddrEvent event);
    public void notifyDisableAcc(DisableAccEvent event);
    public void notifyEnableAcc(EnableAccEvent event);
    public void notifyMetricOutput(MetricOutput output);
    public void notifyStatus(long status, String reason);
}
