/*
 * Holds the look and alert behaviour of one pushed alarm: text, colors, size and style for a title
 * and a message, text and colors for two buttons, colors for mute and map buttons, and volume,
 * sound, duration and four on/off effect flags. Two constructors read the same optional keys, one
 * from a string map and one from a JSON object. Missing keys and numbers that fail to parse keep
 * the field defaults. A present "alarm" value other than "0" switches the volume, sound and effect
 * defaults to their alert settings. Instances are written to a Parcel and rebuilt in one fixed
 * field order, and they sort by id.
 */
package com.miverel.esafemepro.models;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields start at defaults that both parsing constructors keep for any key that is absent or
 * cannot be parsed. metadata, id, date and indoor are never read from input; they change only
 * through setters or the Parcel constructor.
 */
public class PushAlarm implements Parcelable, Comparable<PushAlarm> {
    private String titleText = "";
    private int titleColor = Color.WHITE;
    /**
     * The title is white on orange by default, while the message below uses the reverse, orange on
     * white.
     */
    private int titleBackground = ORANGE;
    private float titleSize = 16f;
    private int titleStyle = Typeface.NORMAL;
    private String messageText = "";
    private int messageColor = ORANGE;
    private int messageBackground = Color.WHITE;
    private float messageSize = 16f;
    private int messageStyle = Typeface.NORMAL;
    private String buttonAckText = "";
    private int buttonAckColor = Color.WHITE;
    private int buttonAckBackground = ORANGE;
    private String buttonNackText = "";
    private int buttonNackColor = Color.WHITE;
    private int buttonNackBackground = ORANGE;
    /**
     * duration starts at 0. volume starts at 100, but the parsing constructors assign volume on
     * every path except an explicit "volume" value that fails to parse, so 100 survives only in
     * that case or when built with the no-arg constructor.
     */
    private int duration = 0;
    private int volume = 100;
    /**
     * sound stays -1 only when a "sound" key is present but not numeric; every other parsing path
     * stores the result of RawSoundFiles.get.
     */
    private int sound = -1;
    private boolean vibrator = false;
    private boolean flashCamera = false;
    private boolean flashScreen = false;
    private boolean buttonMute = false;
    private int buttonMuteBackground = ORANGE;
    private int buttonMuteIconColor = Color.WHITE;
    private int buttonMapBackground = ORANGE;
    private int buttonMapIconColor = Color.WHITE;
    private String metadata = "";
    /**
     * id stays -1 until setId or the Parcel constructor assigns it; compareTo orders by this
     * value.
     */
    private int id = -1;
    private long date = 0;
    private boolean indoor = false;
    /**
     * identification has no initializer, so it holds 0 unless an "identification" value parses or
     * a setter assigns it.
     */
    private long identification;

    /**
     * Opaque orange in ARGB form: alpha 0xff, red 0xff, green 0x80, blue 0x00. Being static, it is
     * ready before any instance field initializer above reads it.
     */
    private final static int ORANGE = 0xffff8000;

    /**
     * Leaves every field at its declared default, for callers that fill the object through
     * setters.
     */
    public PushAlarm() {
    }

    /**
     * Reads each optional key from a flat string map, calling get twice per key. A null value
     * counts as missing. Any field whose key is absent keeps its initializer value.
     */
    public PushAlarm(@NonNull Map<String, String> data) throws NullPointerException {
        // Title
        if (data.get("title") != null) this.titleText = data.get("title");
        if (data.get("title_color") != null) {
            try {
                // Colors arrive as hex RGB without alpha. Subtracting 0x01000000 from the parsed
                // value sets the top byte to 0xff and gives an opaque ARGB int. Example: "ff0000"
                // parses to 0x00ff0000 = 16711680; minus 16777216 that is -65536 = 0xffff0000,
                // opaque red. An eight-digit value above 0x7fffffff fails parseInt, and the
                // default color stays.
                this.titleColor = Integer.parseInt(data.get("title_color"), 16) - 0x01000000;
            } catch (NumberFormatException ignored) {
            }
        }
        if (data.get("title_background") != null) {
            try {
                this.titleBackground = Integer.parseInt(data.get("title_background"), 16) - 0x01000000;
            } catch (NumberFormatException ignored) {
            }
        }
        if (data.get("title_size") != null) {
            try {
                // The size is stored as parsed, with no range check.
                this.titleSize = Float.parseFloat(data.get("title_size"));
            } catch (NumberFormatException ignored) {
            }
        }
        // getStyle matches the name exactly, so an unknown or differently cased name gives
        // Typeface.NORMAL.
        if (data.get("title_style") != null) this.titleStyle = getStyle(data.get("title_style"));
        // Message
        if (data.get("message") != null) this.messageText = data.get("message");
        // Message colors and size follow the same parsing rules as the title.
        if (data.get("message_color") != null) {
            try {
                this.messageColor = Integer.parseInt(data.get("message_color"), 16) - 0x01000000;
            } catch (NumberFormatException ignored) {
            }
        }
        if (data.get("message_background") != null) {
            try {
                this.messageBackground = Integer.parseInt(data.get("message_background"), 16) - 0x01000000;
            } catch (NumberFormatException ignored) {
            }
        }
        if (data.get("message_size") != null) {
            try {
                this.messageSize = Float.parseFloat(data.get("message_size"));
            } catch (NumberFormatException ignored) {
            }
        }
        if (data.get("message_style") != null)
            this.messageStyle = getStyle(data.get("message_style"));
        // ButtonAck
        if (data.get("button_ack") != null) this.buttonAckText = data.get("button_ack");
        // Ack button text and colors are read like the title; a missing "button_ack" leaves the
        // text at its empty default.
        if (data.get("button_ack_color") != null) {
            try {
                this.buttonAckColor = Integer.parseInt(data.get("button_ack_color"), 16) - 0x01000000;
            } catch (NumberFormatException ignored) {
            }
        }
        if (data.get("button_ack_background") != null) {
            try {
                this.buttonAckBackground = Integer.parseInt(data.get("button_ack_background"), 16) - 0x01000000;
            } catch (NumberFormatException ignored) {
            }
        }
        // ButtonNack
        if (data.get("button_nack") != null) this.buttonNackText = data.get("button_nack");
        // The nack button uses the same keys with "nack", the same hex conversion and the same
        // orange-and-white defaults.
        if (data.get("button_nack_color") != null) {
            try {
                this.buttonNackColor = Integer.parseInt(data.get("button_nack_color"), 16) - 0x01000000;
            } catch (NumberFormatException ignored) {
            }
        }
        if (data.get("button_nack_background") != null) {
            try {
                this.buttonNackBackground = Integer.parseInt(data.get("button_nack_background"), 16) - 0x01000000;
            } catch (NumberFormatException ignored) {
            }
        }
        // Alarm
        boolean isAlarm = false;
        // Any present value other than exactly "0" marks the push as an alarm, and a missing key
        // means it is not one. The flag is never stored; it only supplies defaults for volume,
        // sound and the four effect flags below.
        if (data.get("alarm") != null) {
            isAlarm = !data.get("alarm").equals("0");
        }
        // Duration
        if (data.get("duration") != null) {
            try {
                // Duration is a plain decimal integer; a value that fails to parse leaves it at 0.
                this.duration = Integer.parseInt(data.get("duration"));
            } catch (NumberFormatException ignored) {
            }
        }
        // Volume
        if (data.get("volume") != null) {
            // Volume is chosen in this order: an explicit "volume" number, then "volume_max" ("1"
            // gives 100, anything else -1), then 100 for an alarm and -1 otherwise. Example: with
            // no volume keys, alarm "1" gives 100 and alarm "0" gives -1. An unparseable "volume"
            // skips all the fallbacks and leaves the initial 100.
            try {
                this.volume = Integer.parseInt(data.get("volume"));
            } catch (NumberFormatException ignored) {
            }
        } else if (data.get("volume_max") != null) {
            if (data.get("volume_max").equals("1")) this.volume = 100;
            else this.volume = -1;
        } else if (isAlarm) {
            this.volume = 100;
        } else {
            this.volume = -1;
        }
        // Sound
        if (data.get("sound") != null) {
            try {
                // "sound" is a decimal index passed to RawSoundFiles.get, and the field holds
                // whatever that returns. A non-numeric value skips the call and leaves sound at
                // -1.
                this.sound = RawSoundFiles.get(Integer.parseInt(data.get("sound")));
            } catch (NumberFormatException ignored) {
            }
        } else {
            // Without a "sound" key, an alarm takes its index from the prealarm sound setting of
            // the LoneWorkerParameters singleton, and any other push passes -1. In both cases the
            // field is set from RawSoundFiles.get.
            int soundIndex = isAlarm ? LoneWorkerParameters.getInstance().getPrealarmSound() : -1;
            this.sound = RawSoundFiles.get(soundIndex);
        }
        // Vibrator
        if (data.get("vibrator") != null) {
            // Each effect flag is on for any present value other than exactly "0" and otherwise
            // copies the alarm flag. So an alarm with no effect keys ends with vibrator,
            // flashCamera, flashScreen and buttonMute all true, and a non-alarm with none has all
            // four false.
            this.vibrator = !data.get("vibrator").equals("0");
        } else {
            this.vibrator = isAlarm;
        }
        // FlashCamera
        if (data.get("flash_camera") != null) {
            this.flashCamera = !data.get("flash_camera").equals("0");
        } else {
            this.flashCamera = isAlarm;
        }
        // FlashScreen
        if (data.get("flash_screen") != null) {
            this.flashScreen = !data.get("flash_screen").equals("0");
        } else {
            this.flashScreen = isAlarm;
        }
        // ButtonMute
        if (data.get("button_mute") != null) {
            this.buttonMute = !data.get("button_mute").equals("0");
        } else {
            this.buttonMute = isAlarm;
        }
        // Mute and map button colors are parsed whether or not buttonMute is on, and use the same
        // hex RGB conversion as the title.
        if (data.get("button_mute_background") != null) {
            try {
                this.buttonMuteBackground = Integer.parseInt(data.get("button_mute_background"), 16) - 0x01000000;
            } catch (NumberFormatException ignored) {
            }
        }
        if (data.get("button_mute_icon_color") != null) {
            try {
                this.buttonMuteIconColor = Integer.parseInt(data.get("button_mute_icon_color"), 16) - 0x01000000;
            } catch (NumberFormatException ignored) {
            }
        }
        if (data.get("button_map_background") != null) {
            try {
                this.buttonMapBackground = Integer.parseInt(data.get("button_map_background"), 16) - 0x01000000;
            } catch (NumberFormatException ignored) {
            }
        }
        if (data.get("button_map_icon_color") != null) {
            try {
                this.buttonMapIconColor = Integer.parseInt(data.get("button_map_icon_color"), 16) - 0x01000000;
            } catch (NumberFormatException ignored) {
            }
        }
        if (data.get("identification") != null) {
            try {
                // Parsed as a signed decimal long; a missing or non-numeric value leaves
                // identification at 0.
                identification = Long.parseLong(data.get("identification"));
            } catch (NumberFormatException ignored) {
            }
        }
    }

    /**
     * Mirrors the map constructor key for key, with the same defaults, precedence and fallbacks,
     * so a change to one should be made to both. isNull treats a missing key and a JSON null alike
     * as absent, and each value is read through getString before the same string parsing.
     * JSONException is declared and passes to the caller.
     */
    public PushAlarm(@NonNull JSONObject data) throws JSONException {
        // Title
        if (!data.isNull("title")) this.titleText = data.getString("title");
        if (!data.isNull("title_color")) {
            try {
                // Same conversion as the map constructor: parsed hex RGB minus 0x01000000 gives
                // opaque ARGB.
                this.titleColor = Integer.parseInt(data.getString("title_color"), 16) - 0x01000000;
            } catch (NumberFormatException ignored) {
            }
        }
        if (!data.isNull("title_background")) {
            try {
                this.titleBackground = Integer.parseInt(data.getString("title_background"), 16) - 0x01000000;
            } catch (NumberFormatException ignored) {
            }
        }
        if (!data.isNull("title_size")) {
            try {
                this.titleSize = Float.parseFloat(data.getString("title_size"));
            } catch (NumberFormatException ignored) {
            }
        }
        if (!data.isNull("title_style")) this.titleStyle = getStyle(data.getString("title_style"));
        // Message
        if (!data.isNull("message")) this.messageText = data.getString("message");
        if (!data.isNull("message_color")) {
            try {
                this.messageColor = Integer.parseInt(data.getString("message_color"), 16) - 0x01000000;
            } catch (NumberFormatException ignored) {
            }
        }
        if (!data.isNull("message_background")) {
            try {
                this.messageBackground = Integer.parseInt(data.getString("message_background"), 16) - 0x01000000;
            } catch (NumberFormatException ignored) {
            }
        }
        if (!data.isNull("message_size")) {
            try {
                this.messageSize = Float.parseFloat(data.getString("message_size"));
            } catch (NumberFormatException ignored) {
            }
        }
        if (!data.isNull("message_style"))
            this.messageStyle = getStyle(data.getString("message_style"));
        // ButtonAck
        if (!data.isNull("button_ack")) this.buttonAckText = data.getString("button_ack");
        if (!data.isNull("button_ack_color")) {
            try {
                this.buttonAckColor = Integer.parseInt(data.getString("button_ack_color"), 16) - 0x01000000;
            } catch (NumberFormatException ignored) {
            }
        }
        if (!data.isNull("button_ack_background")) {
            try {
                this.buttonAckBackground = Integer.parseInt(data.getString("button_ack_background"), 16) - 0x01000000;
            } catch (NumberFormatException ignored) {
            }
        }
        // ButtonNack
        if (!data.isNull("button_nack")) this.buttonNackText = data.getString("button_nack");
        if (!data.isNull("button_nack_color")) {
            try {
                this.buttonNackColor = Integer.parseInt(data.getString("button_nack_color"), 16) - 0x01000000;
            } catch (NumberFormatException ignored) {
            }
        }
        if (!data.isNull("button_nack_background")) {
            try {
                this.buttonNackBackground = Integer.parseInt(data.getString("button_nack_background"), 16) - 0x01000000;
            } catch (NumberFormatException ignored) {
            }
        }
        // Alarm
        boolean isAlarm = false;
        if (!data.isNull("alarm")) {
            // Any present value other than "0" makes this an alarm, which drives the defaults
            // below exactly as in the map constructor.
            isAlarm = !data.getString("alarm").equals("0");
        }
        // Duration
        if (!data.isNull("duration")) {
            try {
                this.duration = Integer.parseInt(data.getString("duration"));
            } catch (NumberFormatException ignored) {
            }
        }
        // Volume
        if (!data.isNull("volume")) {
            // Same precedence as before: explicit volume, then volume_max, then 100 for an alarm
            // or -1. An unparseable "volume" again leaves the initial 100.
            try {
                this.volume = Integer.parseInt(data.getString("volume"));
            } catch (NumberFormatException ignored) {
            }
        } else if (!data.isNull("volume_max")) {
            if (data.getString("volume_max").equals("1")) this.volume = 100;
            else this.volume = -1;
        } else if (isAlarm) {
            this.volume = 100;
        } else {
            this.volume = -1;
        }
        // Sound
        if (!data.isNull("sound")) {
            try {
                // A non-numeric "sound" leaves -1; a numeric one stores the result of
                // RawSoundFiles.get for that index.
                this.sound = RawSoundFiles.get(Integer.parseInt(data.getString("sound")));
            } catch (NumberFormatException ignored) {
            }
        } else {
            // With no "sound" key, alarms use the prealarm sound index from LoneWorkerParameters,
            // and everything else passes -1.
            int soundIndex = isAlarm ? LoneWorkerParameters.getInstance().getPrealarmSound() : -1;
            this.sound = RawSoundFiles.get(soundIndex);
        }
        // Vibrator
        if (!data.isNull("vibrator")) {
            // Effect flags use the same "not exactly "0"" test, falling back to the alarm flag.
            this.vibrator = !data.getString("vibrator").equals("0");
        } else {
            this.vibrator = isAlarm;
        }
        // FlashCamera
        if (!data.isNull("flash_camera")) {
            this.flashCamera = !data.getString("flash_camera").equals("0");
        } else {
            this.flashCamera = isAlarm;
        }
        // FlashScreen
        if (!data.isNull("flash_screen")) {
            this.flashScreen = !data.getString("flash_screen").equals("0");
        } else {
            this.flashScreen = isAlarm;
        }
        // ButtonMute
        if (!data.isNull("button_mute")) {
            this.buttonMute = !data.getString("button_mute").equals("0");
        } else {
            this.buttonMute = isAlarm;
        }
        if (!data.isNull("button_mute_background")) {
            try {
                this.buttonMuteBackground = Integer.parseInt(data.getString("button_mute_background"), 16) - 0x01000000;
            } catch (NumberFormatException ignored) {
            }
        }
        if (!data.isNull("button_mute_icon_color")) {
            try {
                this.buttonMuteIconColor = Integer.parseInt(data.getString("button_mute_icon_color"), 16) - 0x01000000;
            } catch (NumberFormatException ignored) {
            }
        }
        if (!data.isNull("button_map_background")) {
            try {
                this.buttonMapBackground = Integer.parseInt(data.getString("button_map_background"), 16) - 0x01000000;
            } catch (NumberFormatException ignored) {
            }
        }
        if (!data.isNull("button_map_icon_color")) {
            try {
                this.buttonMapIconColor = Integer.parseInt(data.getString("button_map_icon_color"), 16) - 0x01000000;
            } catch (NumberFormatException ignored) {
            }
        }
        if (!data.isNull("identification")) {
            try {
                // identification keeps 0 when this parse fails.
                identification = Long.parseLong(data.getString("identification"));
            } catch (NumberFormatException ignored) {
            }
        }
    }

    public String getTitleText() {
        return titleText;
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }

    public int getTitleColor() {
        return titleColor;
    }

    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
    }

    public int getTitleBackground() {
        return titleBackground;
    }

    public void setTitleBackground(int titleBackground) {
        this.titleBackground = titleBackground;
    }

    public float getTitleSize() {
        return titleSize;
    }

    public void setTitleSize(float titleSize) {
        this.titleSize = titleSize;
    }

    public int getTitleStyle() {
        return titleStyle;
    }

    public void setTitleStyle(int titleStyle) {
        this.titleStyle = titleStyle;
    }

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public int getMessageColor() {
        return messageColor;
    }

    public void setMessageColor(int messageColor) {
        this.messageColor = messageColor;
    }

    public int getMessageBackground() {
        return messageBackground;
    }

    public void setMessageBackground(int messageBackground) {
        this.messageBackground = messageBackground;
    }

    public float getMessageSize() {
        return messageSize;
    }

    public void setMessageSize(float messageSize) {
        this.messageSize = messageSize;
    }

    public int getMessageStyle() {
        return messageStyle;
    }

    public void setMessageStyle(int messageStyle) {
        this.messageStyle = messageStyle;
    }

    public String getButtonAckText() {
        return buttonAckText;
    }

    public void setButtonAckText(String buttonAckText) {
        this.buttonAckText = buttonAckText;
    }

    public int getButtonAckColor() {
        return buttonAckColor;
    }

    public void setButtonAckColor(int buttonAckColor) {
        this.buttonAckColor = buttonAckColor;
    }

    public int getButtonAckBackground() {
        return buttonAckBackground;
    }

    public void setButtonAckBackground(int buttonAckBackground) {
        this.buttonAckBackground = buttonAckBackground;
    }

    public String getButtonNackText() {
        return buttonNackText;
    }

    public void setButtonNackText(String buttonNackText) {
        this.buttonNackText = buttonNackText;
    }

    public int getButtonNackColor() {
        return buttonNackColor;
    }

    public void setButtonNackColor(int buttonNackColor) {
        this.buttonNackColor = buttonNackColor;
    }

    public int getButtonNackBackground() {
        return buttonNackBackground;
    }

    public void setButtonNackBackground(int buttonNackBackground) {
        this.buttonNackBackground = buttonNackBackground;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Holds 100 or -1 from the fallbacks, or any number an explicit "volume" value or setVolume
     * gave; nothing here clamps it.
     */
    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    /**
     * Returns the value RawSoundFiles.get produced during parsing, -1 in the cases noted at the
     * field, or what setSound or the Parcel set.
     */
    public int getSound() {
        return sound;
    }

    public void setSound(int sound) {
        this.sound = sound;
    }

    public boolean isVibrator() {
        return vibrator;
    }

    public void setVibrator(boolean vibrator) {
        this.vibrator = vibrator;
    }

    public boolean isFlashCamera() {
        return flashCamera;
    }

    public void setFlashCamera(boolean flashCamera) {
        this.flashCamera = flashCamera;
    }

    public boolean isFlashScreen() {
        return flashScreen;
    }

    public void setFlashScreen(boolean flashScreen) {
        this.flashScreen = flashScreen;
    }

    public boolean isButtonMute() {
        return buttonMute;
    }

    public void setButtonMute(boolean buttonMute) {
        this.buttonMute = buttonMute;
    }

    public int getButtonMuteBackground() {
        return buttonMuteBackground;
    }

    public void setButtonMuteBackground(int buttonMuteBackground) {
        this.buttonMuteBackground = buttonMuteBackground;
    }

    public int getButtonMuteIconColor() {
        return buttonMuteIconColor;
    }

    public void setButtonMuteIconColor(int buttonMuteIconColor) {
        this.buttonMuteIconColor = buttonMuteIconColor;
    }

    public int getButtonMapBackground() {
        return buttonMapBackground;
    }

    public void setButtonMapBackground(int buttonMapBackground) {
        this.buttonMapBackground = buttonMapBackground;
    }

    public int getButtonMapIconColor() {
        return buttonMapIconColor;
    }

    public void setButtonMapIconColor(int buttonMapIconColor) {
        this.buttonMapIconColor = buttonMapIconColor;
    }

    /**
     * Never filled from map or JSON input; only setMetadata or a Parcel round trip changes it from
     * its empty default.
     */
    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    public int getId() {
        return id;
    }

    /**
     * Changing id changes where this alarm falls in any ordering built on compareTo.
     */
    public void setId(int id) {
        this.id = id;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public boolean isIndoor() {
        return indoor;
    }

    public void setIndoor(boolean indoor) {
        this.indoor = indoor;
    }

    public long getIdentification() {
        return identification;
    }

    public void setIdentification(long identification) {
        this.identification = identification;
    }

    /**
     * Returns 0: the parcel written below holds only strings and primitives, with no file
     * descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes every field in one fixed order that the Parcel constructor reads back one for one.
     * Adding, removing or reordering a write without the same change there shifts every later
     * value. Each boolean is written as one byte, 1 or 0.
     */
    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(this.titleText);
        dest.writeInt(this.titleColor);
        dest.writeInt(this.titleBackground);
        dest.writeFloat(this.titleSize);
        dest.writeInt(this.titleStyle);
        dest.writeString(this.messageText);
        dest.writeInt(this.messageColor);
        dest.writeInt(this.messageBackground);
        dest.writeFloat(this.messageSize);
        dest.writeInt(this.messageStyle);
        dest.writeString(this.buttonAckText);
        dest.writeInt(this.buttonAckColor);
        dest.writeInt(this.buttonAckBackground);
        dest.writeString(this.buttonNackText);
        dest.writeInt(this.buttonNackColor);
        dest.writeInt(this.buttonNackBackground);
        dest.writeInt(this.duration);
        dest.writeInt(this.volume);
        dest.writeInt(this.sound);
        dest.writeByte((byte) (this.vibrator ? 1 : 0));
        dest.writeByte((byte) (this.flashCamera ? 1 : 0));
        dest.writeByte((byte) (this.flashScreen ? 1 : 0));
        dest.writeByte((byte) (this.buttonMute ? 1 : 0));
        dest.writeInt(this.buttonMuteBackground);
        dest.writeInt(this.buttonMuteIconColor);
        dest.writeInt(this.buttonMapBackground);
        dest.writeInt(this.buttonMapIconColor);
        dest.writeString(this.metadata);
        dest.writeInt(this.id);
        dest.writeLong(this.date);
        dest.writeByte((byte) (this.indoor ? 1 : 0));
        dest.writeLong(this.identification);
    }

    /**
     * Reads the values in exactly the order writeToParcel wrote them. It assigns every instance
     * field, so no declared default survives a round trip.
     */
    protected PushAlarm(@NonNull Parcel in) {
        this.titleText = in.readString();
        this.titleColor = in.readInt();
        this.titleBackground = in.readInt();
        this.titleSize = in.readFloat();
        this.titleStyle = in.readInt();
        this.messageText = in.readString();
        this.messageColor = in.readInt();
        this.messageBackground = in.readInt();
        this.messageSize = in.readFloat();
        this.messageStyle = in.readInt();
        this.buttonAckText = in.readString();
        this.buttonAckColor = in.readInt();
        this.buttonAckBackground = in.readInt();
        this.buttonNackText = in.readString();
        this.buttonNackColor = in.readInt();
        this.buttonNackBackground = in.readInt();
        this.duration = in.readInt();
        this.volume = in.readInt();
        this.sound = in.readInt();
        // Any nonzero byte reads as true, matching the 1 or 0 written for each boolean.
        this.vibrator = in.readByte() != 0;
        this.flashCamera = in.readByte() != 0;
        this.flashScreen = in.readByte() != 0;
        this.buttonMute = in.readByte() != 0;
        this.buttonMuteBackground = in.readInt();
        this.buttonMuteIconColor = in.readInt();
        this.buttonMapBackground = in.readInt();
        this.buttonMapIconColor = in.readInt();
        this.metadata = in.readString();
        this.id = in.readInt();
        this.date = in.readLong();
        this.indoor = in.readByte() != 0;
        this.identification = in.readLong();
    }

    /**
     * Android finds this static field by the name CREATOR when it rebuilds instances from a
     * Parcel. createFromParcel delegates to the protected Parcel constructor, and newArray returns
     * an array of the requested size with every slot null.
     */
    public static final Creator<PushAlarm> CREATOR = new Creator<>() {
        @Override
        public PushAlarm createFromParcel(@NonNull Parcel in) {
            return new PushAlarm(in);
        }

        @Override
        public PushAlarm[] newArray(int size) {
            return new PushAlarm[size];
        }
    };

    @Override
    public int compareTo(@NonNull PushAlarm o) {
        // Orders by id alone, ascending, so an alarm still at -1 sorts before any with a
        // non-negative id, and two alarms with equal ids compare as 0 whatever else differs.
        // Integer.compare cannot overflow the way subtracting ids could, for example -1 against
        // Integer.MAX_VALUE.
        return Integer.compare(this.getId(), o.getId());
    }

    /**
     * Turns a style name into a Typeface constant in two steps: the name picks a code from 0 to 3,
     * or -1, and the second switch maps that code to BOLD, ITALIC, BOLD_ITALIC or NORMAL. Matching
     * is exact and case-sensitive. Example: "bold italic" gives 2, then BOLD_ITALIC, while "Bold"
     * gives -1, then NORMAL. Callers check for null first, because a switch on a null String
     * throws.
     */
    private int getStyle(@NonNull String name) {
        int style;
        switch (name) {
            case "normal":
                style = 3;
                break;
            case "italic":
                style = 1;
                break;
            case "bold italic":
                style = 2;
                break;
            case "bold":
                style = 0;
                break;
            default:
                style = -1;
                break;
        }
        // Code 3 shares the default branch, so both "normal" and any unmatched name, coded -1,
        // return Typeface.NORMAL.
        switch (style) {
            case 0:
                return Typeface.BOLD;
            case 1:
                return Typeface.ITALIC;
            case 2:
                return Typeface.BOLD_ITALIC;
            case 3:
            default:
                return Typeface.NORMAL;
        }
    }
}
