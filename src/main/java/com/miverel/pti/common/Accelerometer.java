package com.miverel.pti.common;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Accelerometer detector
 *
 * Monitor the accelerometer sensor, filter its samples and notify the listeners
 * with the raw, noise filtered, cc filtered and residual samples.
 */
public class Accelerometer implements SensorEventListener {

    private static final String TAG = Accelerometer.class.getSimpleName();

    // List of accelerometer listeners
    private final List<AccelerometerListener> listeners = new ArrayList<>();
    // Context of the package
    private Context context;

    // Filters
    private AccLowPassFilter noiseFilter;
    private AccLowPassFilter ccFilter;

    // Index of the rotating sample buffer
    private final RotatingBufferIndex sampleIndex = new RotatingBufferIndex();

    //Filtered samples
    private AccSample[] filteredSamples;
    private AccSample[] ccSamples;
    
    private int countFirstIndexes = 0;

    /**
     * Number of samples
     */
    private int numberOfSamples;

    /**
     * Adds a listener to this Accelerometer. The listener will be notified
     * each time a filtered accelerometer sample becomes available once
     * listening has been started.
     *
     * @param listener
     *            The listener that will be notified.
     */
    public final void addListener(AccelerometerListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Removes a listener from this Accelerometer. The listener will no longer
     * be notified of new accelerometer samples.
     *
     * @param listener
     *            The AccelerometerListener to remove.
     */
    public final void removeListener(AccelerometerListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public AccSample getCcSampleShifted(int index) {
        return ccSamples[sampleIndex.shiftedIndex(index)];
    }

    /**
     * Start an acceleration listener on android sensor TYPE_ACCELEROMETER.
     *
     * @param context
     *            The context to access the SensorManager.
     * @param samplingPeriod
     *            The period in microseconds at which changes to the
     *            acceleration vector are generated.
     * @param numberOfSam samples for low pass filter
     * @param freq cutoff frequency
     * @return returns true if the sensor is supported and successfully enabled
     *         then notify the listener with onAccelerometerChanged event.
     **/
    public boolean startListen(Context context, int samplingPeriod, int numberOfSam, double freq) {
        this.context = context;
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (sensor != null) {
                // initialize samples for low pass filter
                filteredSamples = new AccSample[numberOfSam];
                ccSamples = new AccSample[numberOfSam];
                for ( int i = 0 ; i < numberOfSam ; i++) {
                   filteredSamples[i] = new AccSample();
                   ccSamples[i] = new AccSample();
                }
                countFirstIndexes = 0;

                // initializes rotating buffers for low pass filter
                sampleIndex.setBufferSize(numberOfSam);
                sampleIndex.setCurrent(0);

                // store input parameters
                numberOfSamples = numberOfSam;

                // initializes filters depending on given parameters
                noiseFilter = new AccLowPassFilter( freq);
                ccFilter = new AccLowPassFilter( 0.001);

                Log.i(TAG, "Start listen for accelerometer");
                sensorManager.registerListener(this, sensor, samplingPeriod);
                return true;
            }
        }
        Log.i(TAG, "Error in starting listen for accelerometer !");
        return false;
    }

    /**
     * Start an acceleration listener on android sensor TYPE_ACCELEROMETER.
     *
     * @param context
     *            The context to access the SensorManager.
     * @param samplingPeriod
     *            The period in microseconds at which changes to the
     *            acceleration vector are generated.
     * @param numberOfSam samples for low pass filter
     * @param uin_noiseFilter  low pass filter for noise
     * @param uin_ccFilter low pass filter for cc
     * @return returns true if the sensor is supported and successfully enabled
     *         then notify the listener with onAccelerometerChanged event.
     **/
    public boolean startListen(Context context, int samplingPeriod, int numberOfSam, AccLowPassFilter uin_noiseFilter, AccLowPassFilter uin_ccFilter) {
        this.context = context;
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (sensor != null) {
                // initialize samples for low pass filter
                filteredSamples = new AccSample[numberOfSam];
                ccSamples = new AccSample[numberOfSam];
                for ( int i = 0 ; i < numberOfSam ; i++) {
                   filteredSamples[i] = new AccSample();
                   ccSamples[i] = new AccSample();
                }
                countFirstIndexes = 0;

                // initializes rotating buffers for low pass filter
                sampleIndex.setBufferSize(numberOfSam);
                sampleIndex.setCurrent(0);

                // store input parameters
                numberOfSamples = numberOfSam;

                // initializes filters depending on given parameters
                noiseFilter = uin_noiseFilter;
                ccFilter = uin_ccFilter;

                Log.i(TAG, "Start listen for accelerometer");
                sensorManager.registerListener(this, sensor, samplingPeriod);
                return true;
            }
        }
        Log.i(TAG, "Error in starting listen for accelerometer !");
        return false;
    }

    /**
     * Stop acceleration listener.
     */
    public void stopListen() {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            Log.i(TAG, "Stop listen for accelerometer");
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // only listen to accelerometer events
        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER)
            return;

        // retrieve acceleration sample components
        float accX = event.values[0];
        float accY = event.values[1];
        float accZ = event.values[2];

        // convert the event time stamp from nanoseconds to milliseconds
        long timestamp = event.timestamp / 1000000;

        // create the acceleration sample
        AccSample accSample = new AccSample(accX, accY, accZ, timestamp);

        // low pass filter samples
        noiseFilter.setNewSamples( accSample, filteredSamples[sampleIndex.current()]);

        float fAccX = filteredSamples[sampleIndex.current()].getX();
        float fAccY = filteredSamples[sampleIndex.current()].getY();
        float fAccZ = filteredSamples[sampleIndex.current()].getZ();

        // store filtered data
        AccSample fAccSample = new AccSample(fAccX, fAccY, fAccZ, timestamp);

        // apply cc filter on acceleration sample
        ccFilter.setNewSamples( accSample, ccSamples[sampleIndex.current()]);

        float ccAccX = ccSamples[sampleIndex.current()].getX();
        float ccAccY = ccSamples[sampleIndex.current()].getY();
        float ccAccZ = ccSamples[sampleIndex.current()].getZ();

        // store cc data
        AccSample ccAccSample = new AccSample(ccAccX, ccAccY, ccAccZ, timestamp);

        // compute new 3D values of residual data
        AccSample residualSample = new AccSample(fAccX-ccAccX, fAccY-ccAccY, fAccZ-ccAccZ, timestamp);

        // Skip the first values in the low pass filter
        if ( countFirstIndexes < numberOfSamples) {
           countFirstIndexes++;
        } else {
            // notify filtered accelerometer samples following
            synchronized (listeners) {
                for (AccelerometerListener listener : listeners) {
                    listener.onAccelerometerChanged( accSample, fAccSample, ccAccSample, residualSample);
                }
            }
        }

        // increment rotating buffer index
        sampleIndex.increment();
    }

}
