package com.miverel.pti.algofall2018;

import android.content.Context;
import android.util.Log;

import com.miverel.pti.PtiDetector;
import com.miverel.pti.common.AccSample;
import com.miverel.pti.common.Accelerometer;
import com.miverel.pti.common.AccelerometerListener;
import com.miverel.pti.common.RotatingBufferIndex;

import java.util.Arrays;

/**
 * This class aims to acquire data from accelerometer and detect user's device falls only. If a fall
 * is detected, the client application is notified via {@link AlgoFall2018Listener}.
 *
 * This detector adds a processing to detect the user immobility just after the fall.
 */

public class AlgoFall2018Detector extends PtiDetector<AlgoFall2018Settings, AlgoFall2018Listener>
        implements AccelerometerListener {

    private final static String TAG = AlgoFall2018Detector.class.getSimpleName();

    private final static int SM_RESET_FALL_DETECTOR = 1;
    private final static int SM_FREEFALL = 2;
    private final static int SM_PSCALAR = 3;
    private final static int SM_IMMOBILITY = 4;

    private Context context;
    private Accelerometer accelerometer;

    // variables used to check if a free fall is detected
    private int stateMachine;
    private boolean freeFallDetected;
    private long fallStartedTimestamp;

    // variables used to check if the free fall duration is sufficient
    private long freeFallStartTimestamp;
    private long freeFallLastTimestamp;

    // variables used to check the absolute value of acc vector just before to fall
    private RotatingBufferIndex sampleIndex = new RotatingBufferIndex();
    private double[] pscalar;
    private int oldStateMachine;

    // variables used to check the acc vector during user's immobility. If no deviation is
    // detected from current position over a short period after the fall is detected, we assume that the user
    // is motionless and after immobilityMinDuration an alert is sent
    private Long immobilityStartTimestamp;

    public AlgoFall2018Detector(Context context) {
        this.context = context;
    }

    /**
     * Starts the detector.
     *
     * @param settings sensing settings
     * @return true if and only if the detector is started successfully. It generally fails if the
     * argument is not valid or if the accelerometer sensor is not available.
     */
    public boolean start(AlgoFall2018Settings settings) {

        if (!settings.areValid()) {
            return false;
        }

        if (isRunning) {
            if (settings.equals(this.settings)) {
                // Detector is already running. Keep running...
                return true;
            } else {
                stop();
                // Continue: Start detector with new settings.
            }
        }

        this.settings = settings;

        // init sample buffer
        sampleIndex.setBufferSize(settings.getSamplesBuffer());
        sampleIndex.setCurrent(0);
        pscalar = new double[settings.getSamplesBuffer()];
        Arrays.fill(pscalar, 100);

        // init counter and state machine
        stateMachine = SM_RESET_FALL_DETECTOR;
        freeFallDetected = false;
        freeFallLastTimestamp = 0;

        // start accelerometer
        accelerometer = new Accelerometer();
        if (!accelerometer.startListen(context, settings.getSamplingPeriodUs(), settings.getSamplesBuffer(), 0.5)) {
            return false;
        }
        accelerometer.addListener(this);

        Log.i(TAG, "Algo fall 2018 detection is started (energyThreshold=" + this.settings.getEnergyThreshold() + "/pscalarThreshold=" + this.settings.getPscalarThreshold() + "/samplingPeriodUs=" + this.settings.getSamplingPeriodUs() +")");

        isRunning = true;
        return true;
    }


    /**
     * Stops the detector
     *
     * @return Always true
     */
    @Override
    public boolean stop() {

        Log.i(TAG, "Algo fall 2018 detection is stopped");

        if (accelerometer != null) {
            accelerometer.stopListen();
            accelerometer.removeListener(this);
            accelerometer = null;
        }

        isRunning = false;
        return true;
    }


    /**
     * Accelerometer callback at each new sample :
     * - Detect a free fall on each axis. A free fall is detected when the absolute value
     * of the acceleration on every axis stays below a given threshold during a given duration.
     * - Detect fall : a fall is detected when an impact follows the free fall, then a rotation
     * is checked. Detection is restarted if a timeout occurs.
     * - Detect immobility just after the fall.
     *
     * @param rawAcc    raw acceleration
     * @param freeFallAcc  acceleration used to detect free fall
     * @param pscalarAcc  acceleration used to pscalar algo
     * @param energyAcc  acceleration used to detect impact
     */

    @Override
    public void onAccelerometerChanged(AccSample rawAcc, AccSample freeFallAcc, AccSample pscalarAcc, AccSample energyAcc) {

        final long timestamp = rawAcc.getTimestamp();
        final double energy = Math.pow(energyAcc.getX(), 2) + Math.pow(energyAcc.getY(), 2) + Math.pow(energyAcc.getZ(), 2);

        // Pscalar algo
        pscalar[sampleIndex.current()] = (pscalarAcc.getX() * accelerometer.getCcSampleShifted(settings.getPscalarInterval() * -1).getX())
                + (pscalarAcc.getY() * accelerometer.getCcSampleShifted(settings.getPscalarInterval() * -1).getY())
                + (pscalarAcc.getZ() * accelerometer.getCcSampleShifted(settings.getPscalarInterval() * -1).getZ());

        switch (stateMachine) {

            case SM_RESET_FALL_DETECTOR:
                stateMachine = SM_FREEFALL;
                freeFallDetected = false;
                fallStartedTimestamp = 0;
                freeFallStartTimestamp = 0;
                freeFallLastTimestamp = 0;
                immobilityStartTimestamp = 0L;

            case SM_FREEFALL: // Check that the free fall duration is over the threshold asked and for each axis that the absolute value of the acceleration is below a maximum threshold.

                if ((Math.abs(freeFallAcc.getX()) < settings.getFreeFallThreshold()) &&
                        (Math.abs(freeFallAcc.getY()) < settings.getFreeFallThreshold()) &&
                        (Math.abs(freeFallAcc.getZ()) < settings.getFreeFallThreshold())) {
                    // free fall is detected at this sample

                    if (freeFallStartTimestamp == 0) {
                        // free fall is detected at this sample but it didn't last enough
                        freeFallStartTimestamp = timestamp;
                    }
                } else {
                    // no more free-fall at this sample
                    freeFallStartTimestamp = 0;
                }

                if ((freeFallStartTimestamp != 0) &&
                        ((timestamp - freeFallStartTimestamp) >= settings.getFreeFallMinDuration())) {
                    // free fall is detected because it lasted enough
                    freeFallDetected = true;
                    freeFallLastTimestamp = timestamp;
                }

                if (freeFallDetected && (energy >= settings.getEnergyThreshold())) {
                    // a fall is detected because a free fall have been detected and an impact is detected
                    fallStartedTimestamp = timestamp;
                    stateMachine = SM_PSCALAR;
                } else {
                    // check if all the conditions were not met in the allowed time gap.
                    // this is done by checking at each sample that too much time has not
                    // passed since the last free fall.
                    if ((freeFallLastTimestamp != 0) && ((timestamp - freeFallLastTimestamp) > settings.getFreeFallTimeout())) {
                        // conditions of detection were not met in the allowed time gap
                        stateMachine = SM_RESET_FALL_DETECTOR;
                    }
                }
                break;

            case SM_PSCALAR:

                if (pscalar[sampleIndex.current()] < settings.getPscalarThreshold()
                        && (timestamp - fallStartedTimestamp) > settings.getMinDelayBeforeCheckRotation()) {
                    // scalar product is below threshold => impact + rotation
                    if (settings.getImmobilityMinDuration() != 0L) {
                        // if immobility feature is enabled, record timestamp when user becomes immobile
                        immobilityStartTimestamp = timestamp;

                        stateMachine = SM_IMMOBILITY;

                    } else {
                        // fall is detected
                        synchronized (listeners) {
                            for (AlgoFall2018Listener l : listeners) {
                                l.onAlgoFall2018Detected();
                            }
                        }
                        // fall is detected so reset state machine

                        stateMachine = SM_RESET_FALL_DETECTOR;
                    }
                } else {
                    if ((timestamp - fallStartedTimestamp) >= settings.getPscalarTimeout()) {
                        // no rotation detected within pscalarTimeout
                        stateMachine = SM_RESET_FALL_DETECTOR;
                    }
                }
                break;

            case SM_IMMOBILITY:

                //detect energy drop just after the fall
                if (energy < settings.getImmobilityThreshold()) {
                    // immobility is detected at this sample

                    if (immobilityStartTimestamp == 0) {

                        // immobility is detected at this sample but it didn't last enough
                        immobilityStartTimestamp = timestamp;
                    }
                } else {
                    // no more immobility at this sample
                    immobilityStartTimestamp = 0L;
                }

                if ((immobilityStartTimestamp != 0) &&
                        ((timestamp - immobilityStartTimestamp) >= settings.getImmobilityMinDuration())) {
                    // immobility is detected because it lasted enough

                    // fall is detected
                    synchronized (listeners) {
                        for (AlgoFall2018Listener l : listeners) {
                            l.onAlgoFall2018Detected();
                        }
                    }
                    // fall is detected so reset state machine

                    stateMachine = SM_RESET_FALL_DETECTOR;
                }
                break;
        }

        // check if the fall detection must be timed out and restarted
        if (fallStartedTimestamp != 0) {
            if ((timestamp - fallStartedTimestamp) > settings.getFallDetectionTimeout()) {
                stateMachine = SM_RESET_FALL_DETECTOR;
            }
        }

        synchronized (listeners) {

            for (AlgoFall2018Listener l : listeners) {
                l.onAlgoFall2018Log(timestamp + ";" +
                        rawAcc.getX() + ";" + rawAcc.getY() + ";" + rawAcc.getZ() + ";" +
                        freeFallAcc.getX() + ";" + freeFallAcc.getY() + ";" + freeFallAcc.getZ() + ";" +
                        pscalarAcc.getX() + ";" + pscalarAcc.getY() + ";" + pscalarAcc.getZ() + ";" +
                        energyAcc.getX() + ";" + energyAcc.getY() + ";" + energyAcc.getZ() + ";" + energy + ";" +
                        pscalar[sampleIndex.current()] + "\r\n");
            }
        }

        // increments circular buffer index
        sampleIndex.increment();
    }

}
