/*
 * Turns accelerometer samples into fall alerts: start attaches the detector to a new
 * Accelerometer, and each accepted sample is stored in 101-slot ring buffers.
 * onAccelerometerChanged keeps a 100-sample moving mean per axis and a 15-sample moving mean of an
 * energy value. A high mean energy opens a timed window, and if the dot product of the current
 * mean vector with the one 99 samples earlier falls below a threshold inside that window, every
 * listener is told. The settings' scale selects the entry used from each constant table, and stop
 * releases the accelerometer.
 */
package com.miverel.pti.algofall;

import android.content.Context;
import android.util.Log;

import com.miverel.pti.PtiDetector;
import com.miverel.pti.common.AccSample;
import com.miverel.pti.common.Accelerometer;
import com.miverel.pti.common.AccelerometerListener;

public class AlgoFallDetector extends PtiDetector<AlgoFallSettings, AlgoFallListener> implements AccelerometerListener {

    private static final String TAG = AlgoFallDetector.class.getSimpleName();

    private Context context;
    private Accelerometer accelerometer;

    /**
     * One slot more than the 100-sample window, so the current sample and the one 100 samples back
     * are both held.
     */
    private final int TAB_SIZE = 101;
    private float[] accX = new float[TAB_SIZE];
    private float[] accY = new float[TAB_SIZE];
    private float[] accZ = new float[TAB_SIZE];
    private double[] energyAcc = new double[TAB_SIZE];
    private float[] meanAccX = new float[TAB_SIZE];
    private float[] meanAccY = new float[TAB_SIZE];
    private float[] meanAccZ = new float[TAB_SIZE];
    private double[] meanEnergyAcc = new double[TAB_SIZE];
    private double pscalar;
    /**
     * Set by whichever energy threshold triggered most recently.
     */
    public int pscalarThreshold= 0;
    private float sumMeanAccX, sumMeanAccY, sumMeanAccZ;
    private double sumMeanEnergyAcc;

    /**
     * iMeanN and iMeanEnergy count samples since each mean was last rebuilt from its block sum.
     */
    private int index =0, iMeanN = 0, iMeanEnergy = 0;
    /**
     * Accepted samples since start or the last detection; every window and threshold test waits on
     * it.
     */
    private long numeroEch = 0;
    /**
     * 0 idle, 1 after the first energy threshold, 2 after the second; compteurDebutDeChute holds
     * that trigger's timestamp.
     */
    private int debutDeChute = 0;
    private long compteurDebutDeChute = 0;

    private long lastTimestampSamplingMs = 0;

    public AlgoFallDetector(Context context) {
        this.context = context;
    }

    /**
     * Returns false for invalid settings or a failed accelerometer start; a running detector with
     * equal settings is left untouched, otherwise it is stopped and restarted.
     */
    public boolean start(AlgoFallSettings settings) {

        // Settings are invalid
        if (!settings.areValid()) {
            return false;
        }

        // Already running
        if (isRunning) {

            // Same settings
            if (settings.equals(this.settings)) {
                return true;
            }

            // Not same settings
            else {
                // The old accelerometer must be released before a new one replaces it.
                stop();
            }
        }

        // Not running
        this.settings = settings;
        this.accelerometer = new Accelerometer();
        if (accelerometer.startListen(context, 1, 1, 0.5)) {
            accelerometer.addListener(this);
            Log.i(TAG, "Algo fall detection is started (scale=" + this.settings.getScale() + "/sampling=" + this.settings.getSampling() + ")");
            isRunning = true;
        } else {
            return false;
        }

        return true;
    }

    /**
     * Safe to call when not running, since the accelerometer is null-checked; it always returns
     * true.
     */
    public boolean stop() {
        Log.i(TAG, "Algo fall detection is stopped");

        if (accelerometer != null) {
            accelerometer.stopListen();
            accelerometer.removeListener(this);
            accelerometer = null;
        }

        isRunning = false;

        return true;
    }

    // ##############
    // Implementation of AccelerometerListener

    @Override
    public void onAccelerometerChanged(AccSample accRaw, AccSample accFilt, AccSample cc, AccSample residual) {
        final long currentTimestampMs = accRaw.getTimestamp();

        // Ignore if not 'sampling' period elapsed
        if ((currentTimestampMs - lastTimestampSamplingMs) < settings.getSampling()) {
            return;
        }
        lastTimestampSamplingMs = currentTimestampMs;

        // Wraps the write position; with TAB_SIZE 101, index 101 becomes 0.
        index = index % TAB_SIZE;
        int indexM1 = (index + TAB_SIZE - 1) % TAB_SIZE;
        // Offsets wrap forward: with index 5, the window start 100 back is slot 6 and the gap slot
        // 99 back is slot 7.
        int indexMN = (index + TAB_SIZE - N[settings.getScale()] ) % TAB_SIZE;
        int indexGap = (index + TAB_SIZE - GAP_VECTOR[settings.getScale()] ) % TAB_SIZE ;
        int indexNEnergy = (index + TAB_SIZE - N_ENERGY[settings.getScale()]) % TAB_SIZE;

        accX[index] = accRaw.getX();
        accY[index] = accRaw.getY();
        accZ[index] = accRaw.getZ();


        // Calculs d'énergie et la moyenne glissante de l'énergie
        if (numeroEch == 0) {
            meanAccX[0] = 0;
            meanAccY[0] = 0;
            meanAccZ[0] = 0;
            sumMeanAccX = accX[0];
            sumMeanAccY = accY[0];
            sumMeanAccZ = accZ[0];
            // Energy is the squared gap between the vector magnitude and 9.81; a magnitude of
            // 19.81 gives 100.
            energyAcc[0] = Math.pow(Math.sqrt(accX[0]*accX[0]+ accY[0]*accY[0] + accZ[0]*accZ[0]) - 9.81,2);
            meanEnergyAcc[0] = energyAcc[0];
            sumMeanEnergyAcc = meanEnergyAcc[0];
            pscalar = 0;
        } else {
            energyAcc[index] = Math.pow(Math.sqrt(accX[index]*accX[index]+ accY[index]*accY[index]+ accZ[index]*accZ[index]) - 9.81,2);

            sumMeanAccX = sumMeanAccX + accX[index] ;
            sumMeanAccY = sumMeanAccY + accY[index] ;
            sumMeanAccZ = sumMeanAccZ + accZ[index] ;

            // Until 100 samples have arrived, the means stay zero and the sums only accumulate.
            if (numeroEch >= N[settings.getScale()]) {
                // Every N samples the mean is rebuilt from the block sum, limiting the drift the
                // incremental update can build up.
                if (iMeanN >= N[settings.getScale()]) {
                    iMeanN = 0;
                    meanAccX[index] = sumMeanAccX / N[settings.getScale()];
                    meanAccY[index] = sumMeanAccY / N[settings.getScale()];
                    meanAccZ[index] = sumMeanAccZ / N[settings.getScale()];
                    sumMeanAccX = 0;
                    sumMeanAccY = 0;
                    sumMeanAccZ = 0;
                } else {
                    // Sliding update: adds the newest sample's share and drops the one leaving the
                    // window.
                    meanAccX[index] = meanAccX[indexM1] + (accX[index]- accX[indexMN])/ N[settings.getScale()];
                    meanAccY[index] = meanAccY[indexM1] + (accY[index]- accY[indexMN])/ N[settings.getScale()];
                    meanAccZ[index] = meanAccZ[indexM1] + (accZ[index]- accZ[indexMN])/ N[settings.getScale()];
                }
                // Scalar product of the current mean and the mean GAP_VECTOR samples earlier
                pscalar = scalarProduct(meanAccX[index], meanAccY[index], meanAccZ[index], meanAccX[indexGap], meanAccY[indexGap], meanAccZ[indexGap]);
            } else {
                meanAccX[index] = 0;
                meanAccY[index] = 0;
                meanAccZ[index] = 0;
                pscalar = 0;
            }

            sumMeanEnergyAcc = sumMeanEnergyAcc + energyAcc[index];

            // The energy mean follows the same warm-up, rebuild and sliding steps over 15 samples.
            if (numeroEch >= N_ENERGY[settings.getScale()] ) {
                if (iMeanEnergy >= N_ENERGY[settings.getScale()]) {
                    iMeanEnergy = 0;
                    meanEnergyAcc[index] = sumMeanEnergyAcc / N_ENERGY[settings.getScale()] ;
                    sumMeanEnergyAcc = 0;
                } else {
                    meanEnergyAcc[index] = meanEnergyAcc[indexM1] + (energyAcc[index]- energyAcc[indexNEnergy]) / N_ENERGY[settings.getScale()];
                }
            } else {
                meanEnergyAcc[index] = 0;
            }
        }


        // début de chute : seuil de l'énergie1 ou seuil de l'énergie2
        if (numeroEch > N[settings.getScale()] + GAP_VECTOR[settings.getScale()] &&  meanEnergyAcc[index] > ENERGY_THRESHOLD1[settings.getScale()] && debutDeChute != 2) {
            // The second threshold is higher, so state 2 is never demoted to 1 while it lasts.
            debutDeChute = 1;
            compteurDebutDeChute = currentTimestampMs;
            pscalarThreshold = PSCALAR_THRESHOLD1[settings.getScale()];
        }

        // Re-triggering restarts the delay window and selects the stricter, higher pscalar
        // threshold.
        if (numeroEch > N[settings.getScale()] + GAP_VECTOR[settings.getScale()] &&  meanEnergyAcc[index] > ENERGY_THRESHOLD2[settings.getScale()]) {
            debutDeChute = 2;
            compteurDebutDeChute = currentTimestampMs;
            pscalarThreshold = PSCALAR_THRESHOLD2[settings.getScale()];
        }

        // détection du seuil du pscalar dans le délai DELAY
        if (numeroEch > N[settings.getScale()] + GAP_VECTOR[settings.getScale()] && debutDeChute > 0 && currentTimestampMs - compteurDebutDeChute < DELAY[settings.getScale()] ) {
            // For scale 0 with mean energy 70, state 1 sets the threshold to 25, so a pscalar of
            // 20 within 3000 ms is reported as a fall.
            if (pscalar < pscalarThreshold) {
                // Resetting the count restarts the warm-up, so no new alert can fire for about 200
                // samples.
                numeroEch = 0;
                synchronized (this.listeners) {
                    for (AlgoFallListener iterateListener : listeners) {
                        iterateListener.onAlgoFallDetected();
                    }
                }
            }
        }
        else {
            // Idle state is restored once the window expires or during warm-up.
            debutDeChute = 0;
        }

        index++;
        iMeanN++;
        iMeanEnergy++;
        // Capping the count keeps it from growing without bound.
        if (numeroEch < 100000000) numeroEch ++;
    }

    // Algo variables declaration
    private static final int N[]={100,100,100,100,100,100,100,100,100,100}; // mean window for acceleration
    /**
     * Every table has ten entries, one per scale value from 0 to 9 that areValid allows.
     */
    private static final int N_ENERGY[]={15,15,15,15,15,15,15,15,15,15}; // mean window for energy
    private static final int GAP_VECTOR[]={99,99,99,99,99,99,99,99,99,99}; // gap between the vectors
    private static final int ENERGY_THRESHOLD1[]= {60,70, 75, 80, 81, 82, 83, 84, 85, 85};
    private static final int ENERGY_THRESHOLD2[]= {80,85,90,95,100,100,100,102,105,105};
    private static final int DELAY[] = {3000,2500,2500,2500, 2500, 2500, 2500, 2500,2500,2000};  // wait time of pscalar change
    private static final int PSCALAR_THRESHOLD1[]= {25,25,20, 17, 15, 12, 5, 0, -5, -10};
    private static final int PSCALAR_THRESHOLD2[]= {45,42,40,37,35,35,35,30,25,25};

    /**
     * Plain three-component dot product, widened to double.
     */
    private double scalarProduct(float Ax, float Ay, float Az, float Bx, float By, float Bz) {

        /* definition of scalar vector*/
        return Ax * Bx + Ay * By + Az * Bz;
    }
}
