/*
 * Detects a fall from accelerometer samples with a four-state machine that advances once per
 * onAccelerometerChanged call: a short free fall, then within set delays an impact spike plus a
 * change in orientation, then optionally a period of stillness. start() sizes ring buffers from
 * the settings, resets the state and registers with a new Accelerometer, and stop() unregisters
 * it. Each call writes the sample's derived values into the ring slot at sampleIndex, runs the
 * state machine, sends a log line to every listener and then moves the index on. Every completed
 * alert path calls onAlgoFall2020Detected on all listeners and returns the machine to reset.
 */
package com.miverel.pti.algofall2020;

import android.content.Context;
import android.util.Log;

import com.miverel.pti.PtiDetector;
import com.miverel.pti.common.AccSample;
import com.miverel.pti.common.Accelerometer;
import com.miverel.pti.common.AccelerometerListener;
import com.miverel.pti.common.RotatingBufferIndex;

import java.util.Arrays;

public class AlgoFall2020Detector extends PtiDetector<AlgoFall2020Settings, AlgoFall2020Listener> implements AccelerometerListener {

    private final static String TAG = AlgoFall2020Detector.class.getSimpleName();

    private Accelerometer accelerometer;

    /**
     * States of stateMachine; the reset state clears per-attempt values and drops straight into
     * free-fall checking on the same sample.
     */
    private final static int SM_RESET_FALL_DETECTOR = 1;
    private final static int SM_FREEFALL = 2;
    private final static int SM_LEVEL_PSCALAR = 3;
    private final static int SM_IMMOBILITY = 4;

    private Context context;
    private int stateMachine;

    private Long immobilityStartTimestamp;
    /**
     * Counts warm-up samples; detection begins only after samplesBuffer samples have been stored.
     */
    private int countFirstIndexes = 0;
    private Long freeFallStartTimestamp;
    private Long freeFallStopTimestamp;
    private Long freeFallDuration;
    private boolean freeFallDetected;

    /**
     * Ring buffers of samplesBuffer slots, all indexed by sampleIndex, holding per-sample copies
     * of the dynamic sample, the axis spread of the sample and of the dynamic sample, and the
     * scalar product.
     */
    private AccSample[] dynamicSamples;
    private double[] diffSamples;
    private double[] diffDynamicSamples;
    private double[] pscalar;

    private boolean levelDetected;
    /**
     * Set once a raw-spread spike and a dynamic-spread spike fall within five samples of each
     * other during the level check.
     */
    private boolean mMaxDiffFound;
    private boolean pscalarDetected;


    private RotatingBufferIndex sampleIndex =  new RotatingBufferIndex();

    double maxDiff = 0.0;
    double maxDynDiff = 0.0;
    /**
     * Running sum of dynamic spreads since free fall ended, compared with sumThreshold.
     */
    double dynDiffSum = 0.0;


    public AlgoFall2020Detector(Context context) {
        super();
        this.context = context;
    }

    /**
     * Returns false for invalid settings or when the accelerometer fails to start, leaving
     * isRunning false. Returns true at once when already running with equal settings, and
     * otherwise stops and reinitialises every buffer and the state.
     */
    public boolean start(AlgoFall2020Settings settings) {
        if(!settings.areValid())
            return false;
        if(isRunning) {
            if(settings.equals(this.settings)) {
                return true;
            }
            stop();
        }
        Log.i(TAG, "Algo fall 2020 detection is started");
        this.settings = settings;
        sampleIndex.setBufferSize(this.settings.getSamplesBuffer());
        sampleIndex.setCurrent(0);
        countFirstIndexes = 0;
        freeFallDetected = false;
        dynamicSamples = new AccSample[settings.getSamplesBuffer()];
        diffSamples = new double[settings.getSamplesBuffer()];
        diffDynamicSamples = new double[settings.getSamplesBuffer()];
        pscalar = new double[settings.getSamplesBuffer()];
        Arrays.fill(diffDynamicSamples, 0);
        Arrays.fill(diffSamples, 0);
        // Placeholder scalar product for slots not yet computed, the same value warm-up samples
        // store.
        Arrays.fill(pscalar, 100);

        for (int i = 0; i < settings.getSamplesBuffer(); i++)
            dynamicSamples[i]= new AccSample();
        stateMachine = SM_RESET_FALL_DETECTOR;
        accelerometer = new Accelerometer();
        // The listener is added only after listening succeeds, so a failed start leaves no
        // registration behind.
        if(accelerometer.startListen(context, 0, this.settings.getSamplesBuffer(), 0.2)) {
            accelerometer.addListener(this);
            isRunning = true;
            return true;
        }
        return false;
    }

    @Override
    public boolean stop() {
        Log.i(TAG, "Algo fall 2020 detection is stopped");
        // The null check lets stop run when never started or already stopped; it then only logs
        // and clears isRunning.
        if(accelerometer != null) {
            accelerometer.stopListen();
            accelerometer.removeListener(this);
            accelerometer = null;
        }
        isRunning = false;
        return true;
    }

    @Override
    public void onAccelerometerChanged(AccSample originalSample, AccSample sample, AccSample pscalarSample, AccSample dynamicSample) {
        // All duration checks subtract these timestamps, so every duration in the settings is in
        // the timestamp unit.
        long currentSampleTimestamp = originalSample.getTimestamp();
        dynamicSamples[sampleIndex.current()].setTimestamp(currentSampleTimestamp);
        dynamicSamples[sampleIndex.current()].setX(dynamicSample.getX());
        dynamicSamples[sampleIndex.current()].setY(dynamicSample.getY());
        dynamicSamples[sampleIndex.current()].setZ(dynamicSample.getZ());
        // Difference between max and min axis.
        double diffVal = (java.lang.Math.max(sample.getX(), java.lang.Math.max(sample.getY(), sample.getZ())) - java.lang.Math.min(sample.getX(), java.lang.Math.min(sample.getY(), sample.getZ())));
        // For a sample (1, -2, 3) the spread is 3 - (-2) = 5.
        diffSamples[sampleIndex.current()] = java.lang.Math.abs(diffVal);
        // Difference between max and min axis.
        diffVal = (java.lang.Math.max(dynamicSamples[sampleIndex.current()].getX(), java.lang.Math.max(dynamicSamples[sampleIndex.current()].getY(), dynamicSamples[sampleIndex.current()].getZ())) - java.lang.Math.min(dynamicSamples[sampleIndex.current()].getX(), java.lang.Math.min(dynamicSamples[sampleIndex.current()].getY(), dynamicSamples[sampleIndex.current()].getZ())));
        diffDynamicSamples[sampleIndex.current()] = java.lang.Math.abs(diffVal);
        // Skip first settings.getSamplesBuffer() excitations (init buffers)
        if (countFirstIndexes < settings.getSamplesBuffer())
        {
            // Warm-up samples still fill the spread buffers and advance the index but run no state
            // logic and send no log line.
            countFirstIndexes++;
            pscalar[sampleIndex.current()] = 100;
            sampleIndex.increment();
            return;
        }
        // Scalar product of the current sample with the sample pscalarInterval samples earlier
        pscalar[sampleIndex.current()] = pscalarSample.getX() * accelerometer.getCcSampleShifted(settings.getPscalarInterval() * -1).getX() +
                                         pscalarSample.getY() * accelerometer.getCcSampleShifted(settings.getPscalarInterval() * -1).getY() +
                                         pscalarSample.getZ() * accelerometer.getCcSampleShifted(settings.getPscalarInterval() * -1).getZ();
        //noinspection EnhancedSwitchMigration
        switch (stateMachine) {
            case SM_RESET_FALL_DETECTOR:
                stateMachine = SM_FREEFALL;
                freeFallDetected = false;
                freeFallStartTimestamp = 0L;
                freeFallStopTimestamp = 0L;
                freeFallDuration = 0L;
                levelDetected = false;
                pscalarDetected = false;
                maxDiff = 0;
                maxDynDiff = 0;
                dynDiffSum = 0;
                mMaxDiffFound = false;
                immobilityStartTimestamp = 0L;
                // No break, need to process the current sample in free fall
            case SM_FREEFALL:
                // Free fall needs the spread and each axis magnitude all below freeFallThreshold;
                // with the default 5.0 the sample (1, -2, 3) has spread 5, which is not below 5.0,
                // so it ends free fall.
                if (diffSamples[sampleIndex.current()] < settings.getFreeFallThreshold()
                        && java.lang.Math.abs(sample.getX()) < settings.getFreeFallThreshold()
                        && java.lang.Math.abs(sample.getY()) < settings.getFreeFallThreshold()
                        && java.lang.Math.abs(sample.getZ()) < settings.getFreeFallThreshold())
                {
                    if (!freeFallDetected)
                        freeFallStartTimestamp = currentSampleTimestamp;
                    else if (currentSampleTimestamp - freeFallStartTimestamp >= settings.getFreeFallMaxDuration()) {
                        // A free fall lasting freeFallMaxDuration or more raises the alert by
                        // itself, without the impact and rotation checks.
                        synchronized (listeners) {
                            for (AlgoFall2020Listener listener : listeners)
                                listener.onAlgoFall2020Detected();
                        }
                        stateMachine = SM_RESET_FALL_DETECTOR;
                    }
                    freeFallDetected = true;
                    // Duration is measured up to the last in-band sample; a start at 1000 and an
                    // in-band sample at 1015 give 15.
                    freeFallDuration = currentSampleTimestamp - freeFallStartTimestamp;
                }
                else {
                    // With freeFallMinDuration 10, the duration 15 above passes and the first
                    // out-of-band timestamp becomes freeFallStopTimestamp. A shorter dip, or no
                    // free fall at all, resets.
                    if (freeFallDetected && freeFallDuration >= settings.getFreeFallMinDuration()) {
                        freeFallStopTimestamp = currentSampleTimestamp;
                        stateMachine = SM_LEVEL_PSCALAR;
                    }
                    else {
                        stateMachine = SM_RESET_FALL_DETECTOR;
                    }
                }
                break;
            case SM_LEVEL_PSCALAR:
                // Impact data is gathered only within maxDelayForCheckLevel after free fall ended.
                if (currentSampleTimestamp - freeFallStopTimestamp < settings.getMaxDelayForCheckLevel()) {
                    dynDiffSum += diffDynamicSamples[sampleIndex.current()];
                    // Each kind of spike looks back over the current and four previous slots for
                    // the other kind, so the two may occur in either order up to five samples
                    // apart.
                    if (!mMaxDiffFound && diffSamples[sampleIndex.current()] > settings.getMaxDiffThreshold()) {
                        for (int i = 0; i < 5; i++)
                            if (diffDynamicSamples[sampleIndex.shiftedIndex(i*(-1))] > settings.getMaxDynDiffThreshold()) {
                                mMaxDiffFound = true;
                                break;
                            }
                    }
                    if (!mMaxDiffFound && diffDynamicSamples[sampleIndex.current()] > settings.getMaxDynDiffThreshold()) {
                        for (int i = 0; i < 5; i++)
                            if (diffSamples[sampleIndex.shiftedIndex(i*(-1))] > settings.getMaxDiffThreshold()) {
                                mMaxDiffFound = true;
                                break;
                            }
                    }
                    // Once set, levelDetected stays set for the rest of this attempt, even after
                    // the level window closes.
                    if (mMaxDiffFound && dynDiffSum > settings.getSumThreshold())
                        levelDetected = true;
                }
                // Rotation counts once the scalar product drops below pscalarThreshold after
                // minDelayBeforeCheckRotation; it also stays set.
                if (pscalar[sampleIndex.current()] < settings.getPscalarThreshold() &&
                        currentSampleTimestamp - freeFallStopTimestamp > settings.getMinDelayBeforeCheckRotation())
                    pscalarDetected = true;
                // The timeout is checked first, so once pscalarTimeout has passed the attempt
                // resets even if both conditions just became true.
                if (currentSampleTimestamp - freeFallStopTimestamp >= settings.getPscalarTimeout())
                    stateMachine = SM_RESET_FALL_DETECTOR;
                else if (levelDetected && pscalarDetected)
                    if (settings.getImmobilityMinDuration() != 0) {
                        // Stillness timing starts at this sample, so entering the state counts as
                        // the start of immobility.
                        immobilityStartTimestamp = currentSampleTimestamp;
                        stateMachine = SM_IMMOBILITY;
                    }
                    else {
                        // An immobilityMinDuration of 0 skips the stillness state and alerts as
                        // soon as spike and rotation are both seen.
                        synchronized (listeners) {
                            for (AlgoFall2020Listener listener : listeners)
                                listener.onAlgoFall2020Detected();
                        }
                        stateMachine = SM_RESET_FALL_DETECTOR;
                    }
                break;
            case SM_IMMOBILITY:
                // Stillness needs every dynamic axis below immobilityThreshold; any moving sample
                // sets the start to 0, which marks no stillness in progress.
                if (java.lang.Math.abs(dynamicSamples[sampleIndex.current()].getX()) < settings.getImmobilityThreshold() &&
                        java.lang.Math.abs(dynamicSamples[sampleIndex.current()].getY()) < settings.getImmobilityThreshold() &&
                        java.lang.Math.abs(dynamicSamples[sampleIndex.current()].getZ()) < settings.getImmobilityThreshold()) {
                    if (immobilityStartTimestamp == 0)
                        immobilityStartTimestamp = currentSampleTimestamp;
                }
                else {
                    immobilityStartTimestamp = 0L;
                }
                // With the default 100, still samples running from 5000 reach the alert at 5100.
                if (immobilityStartTimestamp != 0 && (currentSampleTimestamp - immobilityStartTimestamp) >= settings.getImmobilityMinDuration()) {
                    synchronized (listeners) {
                        for (AlgoFall2020Listener listener : listeners)
                            listener.onAlgoFall2020Detected();
                    }
                    stateMachine = SM_RESET_FALL_DETECTOR;
                }
                break;
        }

        // Applies in every state once a free fall has completed, capping the whole post-fall
        // sequence at fallDetectionTimeout; the reset state sets freeFallStopTimestamp back to 0.
        if (freeFallStopTimestamp != 0 && currentSampleTimestamp - freeFallStopTimestamp > settings.getFallDetectionTimeout())
            stateMachine = SM_RESET_FALL_DETECTOR;

        // Log fields are timestamp, raw x, y, z, spread, dynamic spread and scalar product,
        // separated by semicolons and ended by CRLF.
        synchronized(listeners) {
            for(AlgoFall2020Listener listener : listeners)
                listener.onAlgoFall2020Log(originalSample.getTimestamp()+";"+originalSample.getX()+";"+originalSample.getY()+";"+originalSample.getZ()+";"+diffSamples[sampleIndex.current()]+";"+diffDynamicSamples[sampleIndex.current()]+";"+pscalar[sampleIndex.current()]+"\r\n");
        }
        // Advancing last keeps every read in this call on the same slot.
        sampleIndex.increment();
    }
}
