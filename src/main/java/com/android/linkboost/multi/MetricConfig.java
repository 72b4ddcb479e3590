/*
 * Four groups of measurement parameters, each a plain holder whose setters only assign. Nesting
 * gives one object per group in the JSON. Nothing here checks ranges, units or the relations
 * between fields. A group stays null until its setter is called, and an unset number stays 0.
 */
package com.android.linkboost.multi;

/** Measurement parameters handed to the core as JSON (MetricNativeBridge.setMetricConfig). */
public class MetricConfig {
    /**
     * Null until setLinkQualityParams is called; the same holds for the other three groups.
     */
    public LinkQualityParams linkQualityParams;
    public TimingParams timingParams;
    public ScoreParams scoreParams;
    public IntervalParams intervalParams;

    public void setLinkQualityParams(LinkQualityParams p) { linkQualityParams = p; }
    public void setTimingParams(TimingParams p) { timingParams = p; }
    public void setScoreParams(ScoreParams p) { scoreParams = p; }
    public void setIntervalParams(IntervalParams p) { intervalParams = p; }

    public static class LinkQualityParams {
        public long jitter;
        public long rtt;
        /**
         * loss is the only float in this group, so fractions survive; the other three fields are
         * whole numbers.
         */
        public float loss;
        public long quickRtt;

        public void setJitter(long jitter) { this.jitter = jitter; }
        public void setRtt(long rtt) { this.rtt = rtt; }
        public void setLoss(float loss) { this.loss = loss; }
        public void setQuickRtt(long quickRtt) { this.quickRtt = quickRtt; }
    }

    public static class TimingParams {
        public long quickTime;
        public long time;
        public long stableTime;
        public long recoverTime;
        public long sampleInterval;
        /**
         * minSamples is a whole-number count and ratio a float; neither is checked against the
         * time fields.
         */
        public long minSamples;
        public float ratio;

        public void setQuickTime(long quickTime) { this.quickTime = quickTime; }
        public void setTime(long time) { this.time = time; }
        public void setStableTime(long stableTime) { this.stableTime = stableTime; }
        public void setRecoverTime(long recoverTime) { this.recoverTime = recoverTime; }
        public void setSampleInterval(long sampleInterval) { this.sampleInterval = sampleInterval; }
        public void setMinSamples(long minSamples) { this.minSamples = minSamples; }
        public void setRatio(float ratio) { this.ratio = ratio; }
    }

    public static class ScoreParams {
        public long rttWeight;
        public long jitterWeight;
        public long lossWeight;
        /**
         * scoreFactor is a float, while the weights and scoreThreshold are longs, so only the
         * factor can hold a fraction.
         */
        public float scoreFactor;
        public long scoreThreshold;

        public void setRttWeight(long rttWeight) { this.rttWeight = rttWeight; }
        public void setJitterWeight(long jitterWeight) { this.jitterWeight = jitterWeight; }
        public void setLossWeight(long lossWeight) { this.lossWeight = lossWeight; }
        public void setScoreFactor(float scoreFactor) { this.scoreFactor = scoreFactor; }
        public void setScoreThreshold(long scoreThreshold) { this.scoreThreshold = scoreThreshold; }
    }

    /**
     * The three intervals are stored independently; nothing here requires minInterval <= interval
     * <= maxInterval.
     */
    public static class IntervalParams {
        public long minInterval;
        public long interval;
        public long maxInterval;

        public void setMinInterval(long minInterval) { this.minInterval = minInterval; }
        public void setInterval(long interval) { this.interval = interval; }
        public void setMaxInterval(long maxInterval) { this.maxInterval = maxInterval; }
    }
}
