/*
 * Supplies fall-detection tuning values from a lazily created singleton that reads its parsed XML
 * settings through the inherited SettingsManageable lookups. Most getters take a scale, clamp it
 * to 0..9 with reScale, and use the result twice: as the index passed to the indexed
 * getIntFromJdomParser overload, and to pick a per-scale fallback from a ten-entry local array.
 * There are three families of keys: top-level keys, keys under algoFall2020 and keys under
 * algoFall2021, and every fallback in the last two is -1. Values are read as ints and widened to
 * double or long where the return type asks for it.
 */
package com.miverel.esafemepro.models;

import android.content.Context;

import com.miverel.esafemepro.utils.SettingsManageable;

public class ScalesParameters extends SettingsManageable {
    /**
     * The shared instance; it is created on the first getInstance call and is never reset in this
     * class.
     */
    private static ScalesParameters scalesParameters = null;

    /**
     * Private so that instances come only through getInstance.
     */
    private ScalesParameters() {
    }

    /**
     * Synchronized on the class, so two threads making the first call at once cannot create two
     * instances.
     */
    public synchronized static ScalesParameters getInstance() {
        if (scalesParameters == null) {
            scalesParameters = new ScalesParameters();
        }
        return scalesParameters;
    }

    /**
     * Returns the same shared instance as the no-argument form.
     */
    public synchronized static ScalesParameters getInstance(Context context) {
        if (scalesParameters == null) {
            scalesParameters = new ScalesParameters();
        }
        return scalesParameters;
    }

    /**
     * Root-level string key with an empty-string fallback; it does not depend on the scale.
     */
    public String getAlgoFall() {
        return getStringFromJdomParser(new String[]{"algoFall"}, "");
    }

    /**
     * The fallback is 100 at every scale, so scale 4 passes index 4 and fallback 100.
     */
    public int getSamplesBuffer(int algoFallScale) {
        int[] defaultSamplesBuffer = {100, 100, 100, 100, 100, 100, 100, 100, 100, 100};
        // Clamping must come before the array is indexed: scale 10 becomes 9 and scale -1 becomes
        // 0, so the lookup never leaves the ten-entry array.
        algoFallScale = reScale(algoFallScale);
        return getIntFromJdomParser(new String[]{"samplesBuffer"}, algoFallScale, defaultSamplesBuffer[algoFallScale]);
    }

    /**
     * Tests each level in turn, so a null parser or a missing root gives false instead of
     * throwing. Callers can use it to tell a stored samplesBuffer apart from the fallback of 100.
     */
    public boolean isSamplesBufferExist() {
        return jdomParser != null && jdomParser.getRootElement() != null && jdomParser.getRootElement().getChild("samplesBuffer") != null;
    }

    /**
     * Gives priority to energyThresholdFastest and uses energyThreshold only when the first lookup
     * returns -1.
     */
    public double getEnergyThreshold(int algoFallScale) {
        int[] defaultEnergyThresholds = {70, 85, 100, 115, 120, 126, 132, 138, 144, 150};
        algoFallScale = reScale(algoFallScale);
        // -1 is the fallback passed here, so a result of -1 is taken to mean that no fastest value
        // applies at this scale.
        int energyThresholdFastest = getIntFromJdomParser(new String[]{"energyThresholdFastest"}, algoFallScale, -1);
        if (energyThresholdFastest == -1) {
            // Fallbacks rise with the scale: scale 0 gives 70, scale 2 gives 100 and scale 9 gives
            // 150.
            return getIntFromJdomParser(new String[]{"energyThreshold"}, algoFallScale, defaultEnergyThresholds[algoFallScale]);
        } else {
            return energyThresholdFastest;
        }
    }

    /**
     * The fallback is 99 at every scale, and the result stays an int.
     */
    public int getPscalarInterval(int algoFallScale) {
        int[] defaultPscalarIntervals = {99, 99, 99, 99, 99, 99, 99, 99, 99, 99};
        algoFallScale = reScale(algoFallScale);
        return getIntFromJdomParser(new String[]{"pscalarInterval"}, algoFallScale, defaultPscalarIntervals[algoFallScale]);
    }

    /**
     * Fallbacks step down as the scale rises: scales 0 to 1 give 20, scales 2 to 5 give 15, scales
     * 6 to 7 give 12 and scales 8 to 9 give 10. The result is returned as a double.
     */
    public double getPscalarThreshold(int algoFallScale) {
        int[] defaultPscalarThresholds = {20, 20, 15, 15, 15, 15, 12, 12, 10, 10};
        algoFallScale = reScale(algoFallScale);
        return getIntFromJdomParser(new String[]{"pscalarThreshold"}, algoFallScale, defaultPscalarThresholds[algoFallScale]);
    }

    /**
     * The fallback is 980 at every scale.
     */
    public int getPscalarTimeout(int algoFallScale) {
        int[] defaultPscalarTimeout = {980, 980, 980, 980, 980, 980, 980, 980, 980, 980};
        algoFallScale = reScale(algoFallScale);
        return getIntFromJdomParser(new String[]{"pscalarTimeout"}, algoFallScale, defaultPscalarTimeout[algoFallScale]);
    }

    /**
     * The fallback is 6 at every scale, widened to 6.0.
     */
    public double getFreeFallThreshold(int algoFallScale) {
        int[] defaultFreeFallThresholds = {6, 6, 6, 6, 6, 6, 6, 6, 6, 6};
        algoFallScale = reScale(algoFallScale);
        return getIntFromJdomParser(new String[]{"freeFallThreshold"}, algoFallScale, defaultFreeFallThresholds[algoFallScale]);
    }

    /**
     * The fallback is 800 at every scale and is returned as a double, while the pscalar timeout
     * getter returns an int.
     */
    public double getFreeFallTimeout(int algoFallScale) {
        int[] defaultFreeFallTimeouts = {800, 800, 800, 800, 800, 800, 800, 800, 800, 800};
        algoFallScale = reScale(algoFallScale);
        return getIntFromJdomParser(new String[]{"freeFallTimeout"}, algoFallScale, defaultFreeFallTimeouts[algoFallScale]);
    }

    /**
     * Fallbacks step up by 15: scales 0 to 1 give 15, scales 2 to 5 give 30 and scales 6 to 9 give
     * 45, widened to long.
     */
    public long getFreeFallMinDuration(int algoFallScale) {
        int[] defaultFreeFallMinDurations = {15, 15, 30, 30, 30, 30, 45, 45, 45, 45};
        algoFallScale = reScale(algoFallScale);
        return getIntFromJdomParser(new String[]{"freeFallMinDuration"}, algoFallScale, defaultFreeFallMinDurations[algoFallScale]);
    }

    /**
     * The fallback is 0 at every scale.
     */
    public int getMinDelayBeforeCheckRotation(int algoFallScale) {
        int[] defaultMinDelayBeforeCheckRotations = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        algoFallScale = reScale(algoFallScale);
        return getIntFromJdomParser(new String[]{"minDelayBeforeCheckRotation"}, algoFallScale, defaultMinDelayBeforeCheckRotations[algoFallScale]);
    }

    /**
     * The fallback is 1000 up to scale 7 and 1500 at scales 8 and 9; for example, scale 12 clamps
     * to 9 and gives 1500.
     */
    public int getFallDetectionTimeout(int algoFallScale) {
        int[] defaultFallDetectionTimeouts = {1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1500, 1500};
        algoFallScale = reScale(algoFallScale);
        return getIntFromJdomParser(new String[]{"fallDetectionTimeout"}, algoFallScale, defaultFallDetectionTimeouts[algoFallScale]);
    }

    /**
     * The fallback is 5 at every scale, widened to double.
     */
    public double getImmobilityThreshold(int algoFallScale) {
        int[] defaultImmobilityThresholds = {5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
        algoFallScale = reScale(algoFallScale);
        return getIntFromJdomParser(new String[]{"immobilityThreshold"}, algoFallScale, defaultImmobilityThresholds[algoFallScale]);
    }

    /**
     * The fallback is 0 up to scale 7 and 200 at scales 8 and 9, returned as long.
     */
    public long getImmobilityMinDuration(int algoFallScale) {
        int[] defaultImmobilityMinDurations = {0, 0, 0, 0, 0, 0, 0, 0, 200, 200};
        algoFallScale = reScale(algoFallScale);
        return getIntFromJdomParser(new String[]{"immobilityMinDuration"}, algoFallScale, defaultImmobilityMinDurations[algoFallScale]);
    }

    /**
     * Fallbacks rise by 3 per step from 15 at scale 0 to 39 at scale 8, then reach 40 at scale 9;
     * for example, scale 3 gives 24.
     */
    public double getEnergyShakeSosThreshold(int algoFallScale) {
        int[] defaultEnergyShakeSosThresholds = {15, 18, 21, 24, 27, 30, 33, 36, 39, 40};
        algoFallScale = reScale(algoFallScale);
        return getIntFromJdomParser(new String[]{"energyShakeSosThreshold"}, algoFallScale, defaultEnergyShakeSosThresholds[algoFallScale]);
    }

    /**
     * Not indexed by scale: it uses the plain overload with a root-level key and a fallback of 1.
     */
    public int getSamplingPeriodUs() {
        return getIntFromJdomParser(new String[]{"samplingPeriodUs"}, 1);
    }

    /**
     * The algoFall2020 getters read two-level paths under algoFall2020 and pass -1 as the fallback
     * at every scale, so a result of -1 means the indexed lookup produced only the fallback.
     */
    public int getAlgoFall2020SamplesBuffer(int algoFallScale) {
        int[] defaultSamplesBuffer = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        algoFallScale = reScale(algoFallScale);
        return getIntFromJdomParser(new String[]{"algoFall2020", "samplesBuffer"}, algoFallScale, defaultSamplesBuffer[algoFallScale]);
    }

    /**
     * Read as an int and widened, so the fallback comes back as -1.0.
     */
    public double getAlgoFall2020SumThreshold(int algoFall2020Scale) {
        int[] defaultSumThreshold = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        algoFall2020Scale = reScale(algoFall2020Scale);
        return getIntFromJdomParser(new String[]{"algoFall2020", "sumThreshold"}, algoFall2020Scale, defaultSumThreshold[algoFall2020Scale]);
    }

    public int getAlgoFall2020PscalarInterval(int algoFall2020Scale) {
        int[] defaultPscalarInterval = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        algoFall2020Scale = reScale(algoFall2020Scale);
        return getIntFromJdomParser(new String[]{"algoFall2020", "pscalarInterval"}, algoFall2020Scale, defaultPscalarInterval[algoFall2020Scale]);
    }

    public double getAlgoFall2020PscalarThreshold(int algoFall2020Scale) {
        int[] defaultPscalarThreshold = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        algoFall2020Scale = reScale(algoFall2020Scale);
        return getIntFromJdomParser(new String[]{"algoFall2020", "pscalarThreshold"}, algoFall2020Scale, defaultPscalarThreshold[algoFall2020Scale]);
    }

    public double getAlgoFall2020FreeFallThreshold(int algoFall2020Scale) {
        int[] defaultFreeFallThreshold = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        algoFall2020Scale = reScale(algoFall2020Scale);
        return getIntFromJdomParser(new String[]{"algoFall2020", "freeFallThreshold"}, algoFall2020Scale, defaultFreeFallThreshold[algoFall2020Scale]);
    }

    /**
     * This maximum duration is returned as an int, while the matching minimum duration getter
     * returns a long.
     */
    public int getAlgoFall2020FreeFallMaxDuration(int algoFall2020Scale) {
        int[] defaultFreeFallMaxDuration = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        algoFall2020Scale = reScale(algoFall2020Scale);
        return getIntFromJdomParser(new String[]{"algoFall2020", "freeFallMaxDuration"}, algoFall2020Scale, defaultFreeFallMaxDuration[algoFall2020Scale]);
    }

    public long getAlgoFall2020FreeFallMinDuration(int algoFall2020Scale) {
        int[] defaultFreeFallMinDuration = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        algoFall2020Scale = reScale(algoFall2020Scale);
        return getIntFromJdomParser(new String[]{"algoFall2020", "freeFallMinDuration"}, algoFall2020Scale, defaultFreeFallMinDuration[algoFall2020Scale]);
    }

    /**
     * Same key name as the top-level minDelayBeforeCheckRotation, but the nested path keeps the
     * two values separate, and the fallbacks differ (0 at top level, -1 here).
     */
    public int getAlgoFall2020MinDelayBeforeCheckRotation(int algoFall2020Scale) {
        int[] defaultMinDelayBeforeCheckRotation = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        algoFall2020Scale = reScale(algoFall2020Scale);
        return getIntFromJdomParser(new String[]{"algoFall2020", "minDelayBeforeCheckRotation"}, algoFall2020Scale, defaultMinDelayBeforeCheckRotation[algoFall2020Scale]);
    }

    public int getAlgoFall2020PscalarTimeout(int algoFall2020Scale) {
        int[] defaultPscalarTimeout = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        algoFall2020Scale = reScale(algoFall2020Scale);
        return getIntFromJdomParser(new String[]{"algoFall2020", "pscalarTimeout"}, algoFall2020Scale, defaultPscalarTimeout[algoFall2020Scale]);
    }

    public int getAlgoFall2020FallDetectionTimeout(int algoFall2020Scale) {
        int[] defaultFallDetectionTimeout = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        algoFall2020Scale = reScale(algoFall2020Scale);
        return getIntFromJdomParser(new String[]{"algoFall2020", "fallDetectionTimeout"}, algoFall2020Scale, defaultFallDetectionTimeout[algoFall2020Scale]);
    }

    public double getAlgoFall2020ImmobilityThreshold(int algoFall2020Scale) {
        int[] defaultImmobilityThreshold = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        algoFall2020Scale = reScale(algoFall2020Scale);
        return getIntFromJdomParser(new String[]{"algoFall2020", "immobilityThreshold"}, algoFall2020Scale, defaultImmobilityThreshold[algoFall2020Scale]);
    }

    public long getAlgoFall2020ImmobilityMinDuration(int algoFall2020Scale) {
        int[] defaultImmobilityMinDuration = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        algoFall2020Scale = reScale(algoFall2020Scale);
        return getIntFromJdomParser(new String[]{"algoFall2020", "immobilityMinDuration"}, algoFall2020Scale, defaultImmobilityMinDuration[algoFall2020Scale]);
    }

    /**
     * Exists only under algoFall2020 and algoFall2021; there is no top-level counterpart.
     */
    public int getAlgoFall2020MaxDelayForCheckLevel(int algoFall2020Scale) {
        int[] defaultMaxDelayForCheckLevel = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        algoFall2020Scale = reScale(algoFall2020Scale);
        return getIntFromJdomParser(new String[]{"algoFall2020", "maxDelayForCheckLevel"}, algoFall2020Scale, defaultMaxDelayForCheckLevel[algoFall2020Scale]);
    }

    /**
     * The two difference thresholds, plain and dynamic, come from separate keys and share the -1
     * fallback.
     */
    public double getAlgoFall2020MaxDiffThreshold(int algoFall2020Scale) {
        int[] defaultMaxDiffThreshold = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        algoFall2020Scale = reScale(algoFall2020Scale);
        return getIntFromJdomParser(new String[]{"algoFall2020", "maxDiffThreshold"}, algoFall2020Scale, defaultMaxDiffThreshold[algoFall2020Scale]);
    }

    public double getAlgoFall2020MaxDynDiffThreshold(int algoFall2020Scale) {
        int[] defaultMaxDynDiffThreshold = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        algoFall2020Scale = reScale(algoFall2020Scale);
        return getIntFromJdomParser(new String[]{"algoFall2020", "maxDynDiffThreshold"}, algoFall2020Scale, defaultMaxDynDiffThreshold[algoFall2020Scale]);
    }

    /**
     * Delegates a presence test for the algoFall2021 root-level path. Callers can use it to decide
     * whether to read the algoFall2021 getters below.
     */
    public boolean isAlgoFall2021() {
        return isRootElementFromJdomParser(new String[]{"algoFall2021"});
    }

    /**
     * The algoFall2021 getters mirror the algoFall2020 family key for key, with the same clamped
     * scale and -1 fallbacks, differing only in the parent element.
     */
    public int getAlgoFall2021SamplesBuffer(int algoFall2021Scale) {
        int[] defaultSamplesBuffer = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        algoFall2021Scale = reScale(algoFall2021Scale);
        return getIntFromJdomParser(new String[]{"algoFall2021", "samplesBuffer"}, algoFall2021Scale, defaultSamplesBuffer[algoFall2021Scale]);
    }

    /**
     * Widened to double like its algoFall2020 counterpart, so the fallback comes back as -1.0.
     */
    public double getAlgoFall2021SumThreshold(int algoFall2021Scale) {
        int[] defaultSumThreshold = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        algoFall2021Scale = reScale(algoFall2021Scale);
        return getIntFromJdomParser(new String[]{"algoFall2021", "sumThreshold"}, algoFall2021Scale, defaultSumThreshold[algoFall2021Scale]);
    }

    public int getAlgoFall2021PscalarInterval(int algoFall2021Scale) {
        int[] defaultPscalarInterval = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        algoFall2021Scale = reScale(algoFall2021Scale);
        return getIntFromJdomParser(new String[]{"algoFall2021", "pscalarInterval"}, algoFall2021Scale, defaultPscalarInterval[algoFall2021Scale]);
    }

    public double getAlgoFall2021PscalarThreshold(int algoFall2021Scale) {
        int[] defaultPscalarThreshold = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        algoFall2021Scale = reScale(algoFall2021Scale);
        return getIntFromJdomParser(new String[]{"algoFall2021", "pscalarThreshold"}, algoFall2021Scale, defaultPscalarThreshold[algoFall2021Scale]);
    }

    public double getAlgoFall2021FreeFallThreshold(int algoFall2021Scale) {
        int[] defaultFreeFallThreshold = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        algoFall2021Scale = reScale(algoFall2021Scale);
        return getIntFromJdomParser(new String[]{"algoFall2021", "freeFallThreshold"}, algoFall2021Scale, defaultFreeFallThreshold[algoFall2021Scale]);
    }

    public int getAlgoFall2021FreeFallMaxDuration(int algoFall2021Scale) {
        int[] defaultFreeFallMaxDuration = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        algoFall2021Scale = reScale(algoFall2021Scale);
        return getIntFromJdomParser(new String[]{"algoFall2021", "freeFallMaxDuration"}, algoFall2021Scale, defaultFreeFallMaxDuration[algoFall2021Scale]);
    }

    /**
     * Returned as long, matching the top-level and algoFall2020 minimum-duration getters.
     */
    public long getAlgoFall2021FreeFallMinDuration(int algoFall2021Scale) {
        int[] defaultFreeFallMinDuration = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        algoFall2021Scale = reScale(algoFall2021Scale);
        return getIntFromJdomParser(new String[]{"algoFall2021", "freeFallMinDuration"}, algoFall2021Scale, defaultFreeFallMinDuration[algoFall2021Scale]);
    }

    public int getAlgoFall2021MinDelayBeforeCheckRotation(int algoFall2021Scale) {
        int[] defaultMinDelayBeforeCheckRotation = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        algoFall2021Scale = reScale(algoFall2021Scale);
        return getIntFromJdomParser(new String[]{"algoFall2021", "minDelayBeforeCheckRotation"}, algoFall2021Scale, defaultMinDelayBeforeCheckRotation[algoFall2021Scale]);
    }

    public int getAlgoFall2021PscalarTimeout(int algoFall2021Scale) {
        int[] defaultPscalarTimeout = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        algoFall2021Scale = reScale(algoFall2021Scale);
        return getIntFromJdomParser(new String[]{"algoFall2021", "pscalarTimeout"}, algoFall2021Scale, defaultPscalarTimeout[algoFall2021Scale]);
    }

    public int getAlgoFall2021FallDetectionTimeout(int algoFall2021Scale) {
        int[] defaultFallDetectionTimeout = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        algoFall2021Scale = reScale(algoFall2021Scale);
        return getIntFromJdomParser(new String[]{"algoFall2021", "fallDetectionTimeout"}, algoFall2021Scale, defaultFallDetectionTimeout[algoFall2021Scale]);
    }

    public double getAlgoFall2021ImmobilityThreshold(int algoFall2021Scale) {
        int[] defaultImmobilityThreshold = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        algoFall2021Scale = reScale(algoFall2021Scale);
        return getIntFromJdomParser(new String[]{"algoFall2021", "immobilityThreshold"}, algoFall2021Scale, defaultImmobilityThreshold[algoFall2021Scale]);
    }

    /**
     * Returned as long with a -1 fallback, unlike the top-level fallback of 0 or 200.
     */
    public long getAlgoFall2021ImmobilityMinDuration(int algoFall2021Scale) {
        int[] defaultImmobilityMinDuration = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        algoFall2021Scale = reScale(algoFall2021Scale);
        return getIntFromJdomParser(new String[]{"algoFall2021", "immobilityMinDuration"}, algoFall2021Scale, defaultImmobilityMinDuration[algoFall2021Scale]);
    }

    public int getAlgoFall2021MaxDelayForCheckLevel(int algoFall2021Scale) {
        int[] defaultMaxDelayForCheckLevel = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        algoFall2021Scale = reScale(algoFall2021Scale);
        return getIntFromJdomParser(new String[]{"algoFall2021", "maxDelayForCheckLevel"}, algoFall2021Scale, defaultMaxDelayForCheckLevel[algoFall2021Scale]);
    }

    public double getAlgoFall2021MaxDiffThreshold(int algoFall2021Scale) {
        int[] defaultMaxDiffThreshold = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        algoFall2021Scale = reScale(algoFall2021Scale);
        return getIntFromJdomParser(new String[]{"algoFall2021", "maxDiffThreshold"}, algoFall2021Scale, defaultMaxDiffThreshold[algoFall2021Scale]);
    }

    public double getAlgoFall2021MaxDynDiffThreshold(int algoFall2021Scale) {
        int[] defaultMaxDynDiffThreshold = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        algoFall2021Scale = reScale(algoFall2021Scale);
        return getIntFromJdomParser(new String[]{"algoFall2021", "maxDynDiffThreshold"}, algoFall2021Scale, defaultMaxDynDiffThreshold[algoFall2021Scale]);
    }

    /**
     * Clamps any int into 0..9, the index range of every ten-entry fallback array; for example, -3
     * becomes 0, 15 becomes 9 and 6 stays 6.
     */
    private int reScale(int scale) {
        if (scale < 0) {
            scale = 0;
        } else if (scale > 9) {
            scale = 9;
        }
        return scale;
    }
}
