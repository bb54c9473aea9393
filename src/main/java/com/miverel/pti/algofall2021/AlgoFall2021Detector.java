package com.miverel.pti.algofall2021;

import android.content.Context;
import android.util.Log;

import com.miverel.pti.PtiDetector;
import com.miverel.pti.common.AccLowPassFilter100;
import com.miverel.pti.common.AccSample;
import com.miverel.pti.common.Accelerometer;
import com.miverel.pti.common.AccelerometerListener;
import com.miverel.pti.common.RotatingBufferIndex;

import java.util.Arrays;

public class AlgoFall2021Detector extends PtiDetector<AlgoFall2021Settings, AlgoFall2021Listener> implements AccelerometerListener {

    private static final String TAG = AlgoFall2021Detector.class.getSimpleName();

    private Accelerometer accelerometer;
    private Context context;
    private RotatingBufferIndex sampleIndex; // Management rotating buffer
    private AccSample[] dynamicSamples; // Buffer of dynamic samples
    private double[] diffSamples; // Buffer of difference between max. and min. samples coordinates on x, y or z
    private double[] diffDynamicSamples; // Buffer of dynamic samples max coordinate difference
    private double[] pscalar; // Buffer of pscalar
    private boolean freeFallDetected; // Free fall detection flag (true if sample < Th FreeFall)
    private Long freeFallStartTimestamp; // Date when first free fall sample is received
    private Long freeFallStopTimestamp; // Date when free fall is stopped
    private Long freeFallDuration; // Duration of free fall
    double maxDiff; // Maximum difference of coordinates
    double maxDynDiff; // Maximum dynamic differences of coordinates
    double dynDiffSum;
    private boolean mMaxDiffFound;
    private boolean levelDetected; // Level detection flag (sumDiff > th && maxDiffDtc)
    private boolean pscalarDetected; // Rotation detection flag (pscalar < th)
    private Long immobilityStartTimestamp;

    private int stateMachine; // State machine for fall detection management
    private static final int SM_RESET_FALL_DETECTOR = 1; // First state, init variable and time & ffDtc=false
    private static final int SM_FREEFALL = 2; // Check free fall
    private static final int SM_LEVEL_PSCALAR = 3; // second state, only check rotation to level
    private static final int SM_IMMOBILITY = 4;

    private int countFirstIndexes = 0;

    public AlgoFall2021Detector(Context context) {
        super();
        this.context = context;
        sampleIndex = new RotatingBufferIndex();
    }

    /***
     * Initialize preDetection Algo & start detection
     * @param algoFall2021Settings : configuration & settings of algo
     * @return true = started else false
     */
    public boolean start(AlgoFall2021Settings algoFall2021Settings) {
        // Check params
        if (!algoFall2021Settings.areValid())
            return false; // Error

        // Check if the detection is already running
        if (isRunning) {
            if (algoFall2021Settings.equals(settings))
                return true; // No error, no change from user point of view
            else
                stop(); // Continue & config changed
        }

        Log.i(TAG, "Algo fall 2021 detection is started");

        // Assign settings
        settings = algoFall2021Settings;
        // Initialize circular buffer index of settings.getSamplesBuffer() samples
        sampleIndex.setBufferSize(settings.getSamplesBuffer());
        // Start to 0
        sampleIndex.setCurrent(0);
        // Count of received samples until buffers are filled
        countFirstIndexes = 0;
        // no free fall
        freeFallDetected = false;

        // Initialize pre-calculation buffers
        dynamicSamples = new AccSample[settings.getSamplesBuffer()];
        diffSamples = new double[settings.getSamplesBuffer()];
        diffDynamicSamples = new double[settings.getSamplesBuffer()];
        pscalar = new double[settings.getSamplesBuffer()];
        Arrays.fill(diffDynamicSamples, 0);
        Arrays.fill(diffSamples, 0);
        Arrays.fill(pscalar, 100);

        for (int i = 0; i < settings.getSamplesBuffer(); i++) {
            dynamicSamples[i] = new AccSample();
        }

        // state machine initialization
        stateMachine = SM_RESET_FALL_DETECTOR;

        // Create accelerometer manager
        accelerometer = new Accelerometer();
        boolean startListenResult = accelerometer.startListen(context,
                0, settings.getSamplesBuffer(),
                new AccLowPassFilter100(0.2), new AccLowPassFilter100(0.001));
        if (!startListenResult) {
            return false;
        }
        accelerometer.addListener(this);

        // Enable detection loop
        isRunning = true;
        return true;
    }

    @Override
    /**
     * Stop detection.
     */
    public boolean stop() {
        Log.i(TAG, "Algo fall 2021 detection is stopped");

        if (accelerometer != null) {
            accelerometer.stopListen();
            accelerometer.removeListener(this);
            accelerometer = null;
        }

        // Disable detection loop
        isRunning = false;
        return true;
    }

    @Override
    /**
     * Called on each accelerometer sample; detection starts once the buffers are filled.
     * @param currentSample : current sample with timestamp
     * @param realSample : real sample
     * @param staticSample : static sample, without dyn. acceleration
     * @param dynamicSample : sample of dyn. acceleration without grav. acceleration
     */
    public void onAccelerometerChanged(AccSample currentSample, AccSample realSample, AccSample staticSample, AccSample dynamicSample) {

        long timestamp = currentSample.getTimestamp(); // timestamp en ms

        // Store dynamic sample
        dynamicSamples[sampleIndex.current()].setTimestamp(timestamp);
        dynamicSamples[sampleIndex.current()].setX(dynamicSample.getX());
        dynamicSamples[sampleIndex.current()].setY(dynamicSample.getY());
        dynamicSamples[sampleIndex.current()].setZ(dynamicSample.getZ());
        double localMax = Math.max(realSample.getX(), Math.max(realSample.getY(), realSample.getZ()));
        double localMin = Math.min(realSample.getX(), Math.min(realSample.getY(), realSample.getZ()));
        double localDiff = localMax - localMin;
        diffSamples[sampleIndex.current()] = Math.abs(localDiff);

        double localDynamicMax = Math.max(dynamicSamples[sampleIndex.current()].getX(), Math.max(dynamicSamples[sampleIndex.current()].getY(), dynamicSamples[sampleIndex.current()].getZ()));
        double localDynamicMin = Math.min(dynamicSamples[sampleIndex.current()].getX(), Math.min(dynamicSamples[sampleIndex.current()].getY(), dynamicSamples[sampleIndex.current()].getZ()));
        double localDynamicDiff = localDynamicMax - localDynamicMin;
        diffDynamicSamples[sampleIndex.current()] = Math.abs(localDynamicDiff);

        // If no enought samples exit to wait for
        if (countFirstIndexes < settings.getSamplesBuffer()) {
            countFirstIndexes++;
            pscalar[sampleIndex.current()] = 100; // Force rotating detection to false to init values
            sampleIndex.increment();
            return;
        }

        // Scalar product between the current static sample and a previous one
        pscalar[sampleIndex.current()] = (staticSample.getX() * accelerometer.getCcSampleShifted(-1 * settings.getPscalarInterval()).getX() +
                staticSample.getY() * accelerometer.getCcSampleShifted(-1 * settings.getPscalarInterval()).getY() +
                staticSample.getZ() * accelerometer.getCcSampleShifted(-1 * settings.getPscalarInterval()).getZ());

        // Fall detection state machine
        switch (stateMachine) {
            case SM_RESET_FALL_DETECTOR: // Reset context & go to next step in any case
                stateMachine = SM_FREEFALL; // Automatic step change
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
            case SM_FREEFALL: // Check free fall

                // Check freeFall
                if (diffSamples[sampleIndex.current()] < settings.getFreeFallThreshold() &&
                        Math.abs(realSample.getX()) < settings.getFreeFallThreshold() &&
                        Math.abs(realSample.getY()) < settings.getFreeFallThreshold() &&
                        Math.abs(realSample.getZ()) < settings.getFreeFallThreshold()) {

                    // First free fall sample ?
                    if (!freeFallDetected) {
                        freeFallStartTimestamp = timestamp; // Free fall starts here
                    } else { // Following free fall sample
                        // Duration > freefall max duration ?
                        if (timestamp - freeFallStartTimestamp >= settings.getFreeFallMaxDuration()) {
                            // Free fall lasted longer than the max duration
                            // Inform listeners of fall detection
                            synchronized (listeners) {
                                for (AlgoFall2021Listener listener : listeners) {
                                    listener.onAlgoFall2021Detected();
                                }
                            }
                            stateMachine = SM_RESET_FALL_DETECTOR;
                        }
                    }

                    freeFallDetected = true;
                    freeFallDuration = timestamp - freeFallStartTimestamp;
                } else { // Not a free fall sample

                    // End of a free fall sequence: duration > fall min duration
                    if (freeFallDetected && freeFallDuration >= settings.getFreeFallMinDuration()) {
                        // End dates can be detected for pscalar check only
                        freeFallStopTimestamp = timestamp;
                        stateMachine = SM_LEVEL_PSCALAR;
                    } else // Re-initialize variables
                        stateMachine = SM_RESET_FALL_DETECTOR;
                }
                break;

            case SM_LEVEL_PSCALAR: // Check levelling/rotating step

                if (timestamp - freeFallStopTimestamp < settings.getMaxDelayForCheckLevel()) {
                    dynDiffSum += diffDynamicSamples[sampleIndex.current()];

                    if (!mMaxDiffFound && diffSamples[sampleIndex.current()] > settings.getMaxDiffThreshold()) {
                        for (int index = 0; index < 5; index++) { // look for max in previous 5 samples
                            if (diffDynamicSamples[sampleIndex.shiftedIndex(-index)] > settings.getMaxDynDiffThreshold()) {
                                mMaxDiffFound = true;
                                break;
                            }
                        }
                    }
                    if (!mMaxDiffFound && diffDynamicSamples[sampleIndex.current()] > settings.getMaxDynDiffThreshold()) {
                        for (int index = 0; index < 5; index++) {  // look for max in previous 5 samples
                            if (diffSamples[sampleIndex.shiftedIndex(-index)] > settings.getMaxDiffThreshold()) {
                                mMaxDiffFound = true;
                                break;
                            }
                        }
                    }

                    if (mMaxDiffFound && dynDiffSum > settings.getSumThreshold()) {
                        levelDetected = true;
                    }
                }

                if (pscalar[sampleIndex.current()] < settings.getPscalarThreshold() &&
                        timestamp - freeFallStopTimestamp > settings.getMinDelayBeforeCheckRotation()) {
                    pscalarDetected = true;
                }

                if (timestamp - freeFallStopTimestamp >= settings.getPscalarTimeout()) {
                    stateMachine = SM_RESET_FALL_DETECTOR;
                } else {
                    if (levelDetected && pscalarDetected) {
                        if (settings.getImmobilityMinDuration() != 0) {
                            // Goto to check immobility
                            immobilityStartTimestamp = timestamp;
                            stateMachine = SM_IMMOBILITY;
                        } else {
                            // No check on immobility
                            // Inform listeners of fall detection
                            synchronized (listeners) {
                                for (AlgoFall2021Listener listener : listeners) {
                                    listener.onAlgoFall2021Detected();
                                }
                            }
                            stateMachine = SM_RESET_FALL_DETECTOR;
                        }
                    }
                }
                break;

            case SM_IMMOBILITY:

                // Check immobility condition: |dynamic sample| < settings.getImmobilityThreshold()
                if (Math.abs(dynamicSamples[sampleIndex.current()].getX()) < settings.getImmobilityThreshold() &&
                        Math.abs(dynamicSamples[sampleIndex.current()].getY()) < settings.getImmobilityThreshold() &&
                        Math.abs(dynamicSamples[sampleIndex.current()].getZ()) < settings.getImmobilityThreshold()) {
                    // Start of a new immobility sequence
                    if (immobilityStartTimestamp == 0) {
                        immobilityStartTimestamp = timestamp;
                    }
                } else {
                    // End of current immobility sequence, because not immobile enough
                    // Reset sequence date
                    immobilityStartTimestamp = 0L;
                }

                // Check immobility duration
                if (immobilityStartTimestamp != 0 &&
                        timestamp - immobilityStartTimestamp >= settings.getImmobilityMinDuration()) {
                    // Inform listeners of fall detection
                    synchronized (listeners) {
                        for (AlgoFall2021Listener listener : listeners) {
                            listener.onAlgoFall2021Detected();
                        }
                    }

                    stateMachine = SM_RESET_FALL_DETECTOR;
                }
                break;
        }

        // If sequence is too long (in progress or stopped), re-initialize all fall detection parameters
        if ((freeFallStopTimestamp != 0 && timestamp - freeFallStopTimestamp > settings.getFallDetectionTimeout())) {
            stateMachine = SM_RESET_FALL_DETECTOR;
        }

        // Log all
        synchronized (listeners) {
            for (AlgoFall2021Listener listener : listeners) {
                listener.onAlgoFall2021Log(timestamp + ";" + currentSample.getX() + ";" + currentSample.getY() + ";" + currentSample.getZ()
                        + ";" + diffSamples[sampleIndex.current()] + ";" + diffDynamicSamples[sampleIndex.current()]
                        + ";" + pscalar[sampleIndex.current()] + "\r\n");
            }
        }

        // Increment circular buffer index
        sampleIndex.increment();
    }
}
