package fi.polar.remote.representation.protobuf;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.WireFormat;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class Types {
    public static final int TYPE_FIELD_NUMBER = 50000;
    public static final GeneratedMessageLite.GeneratedExtension<DescriptorProtos.FieldOptions, PbDataType> type = GeneratedMessageLite.newSingularGeneratedExtension(DescriptorProtos.FieldOptions.getDefaultInstance(), PbDataType.UNDEFINED, null, PbDataType.internalGetValueMap(), TYPE_FIELD_NUMBER, WireFormat.FieldType.ENUM, PbDataType.class);

    public enum PbSampleType implements Internal.EnumLite {
        SAMPLE_TYPE_HEART_RATE(1),
        SAMPLE_TYPE_RR_INTERVAL(16);
        
        public static final int SAMPLE_TYPE_HEART_RATE_VALUE = 1;
        public static final int SAMPLE_TYPE_RR_INTERVAL_VALUE = 16;
        private static final Internal.EnumLiteMap<PbSampleType> internalValueMap = new Internal.EnumLiteMap<PbSampleType>() {
            public PbSampleType findValueByNumber(int number) {
                return PbSampleType.forNumber(number);
            }
        };
        private final int value;

        private static final class PbSampleTypeVerifier implements Internal.EnumVerifier {
            static final Internal.EnumVerifier INSTANCE = new PbSampleTypeVerifier();

            private PbSampleTypeVerifier() {
            }

            public boolean isInRange(int number) {
                return PbSampleType.forNumber(number) != null;
            }
        }

        public final int getNumber() {
            return this.value;
        }

        @Deprecated
        public static PbSampleType valueOf(int value) {
            return forNumber(value);
        }

        public static PbSampleType forNumber(int value) {
            switch (value) {
                case SAMPLE_TYPE_HEART_RATE_VALUE:
                    return SAMPLE_TYPE_HEART_RATE;
                case SAMPLE_TYPE_RR_INTERVAL_VALUE:
                    return SAMPLE_TYPE_RR_INTERVAL;
                default:
                    return null;
            }
        }

        public static Internal.EnumLiteMap<PbSampleType> internalGetValueMap() {
            return internalValueMap;
        }

        public static Internal.EnumVerifier internalGetVerifier() {
            return PbSampleTypeVerifier.INSTANCE;
        }

        private PbSampleType(int value) {
            this.value = value;
        }
    }

    public enum PbDataType implements Internal.EnumLite {
        UNDEFINED(0),
        INHERITED(1),
        ENUM(2),
        MILLIS(3),
        SECOND(4),
        MINUTE(5),
        HOUR(6),
        HOURS(7),
        DAY(8),
        MONTH(9),
        YEAR(10),
        HEARTRATE(20),
        TIME_ZONE_OFFSET(66);
        
        public static final int DAY_VALUE = 8;
        public static final int ENUM_VALUE = 2;
        public static final int HEARTRATE_VALUE = 20;
        public static final int HOURS_VALUE = 7;
        public static final int HOUR_VALUE = 6;
        public static final int INHERITED_VALUE = 1;
        public static final int MILLIS_VALUE = 3;
        public static final int MINUTE_VALUE = 5;
        public static final int MONTH_VALUE = 9;
        public static final int SECOND_VALUE = 4;
        public static final int TIME_ZONE_OFFSET_VALUE = 66;
        public static final int UNDEFINED_VALUE = 0;
        public static final int YEAR_VALUE = 10;
        private static final Internal.EnumLiteMap<PbDataType> internalValueMap = new Internal.EnumLiteMap<PbDataType>() {
            public PbDataType findValueByNumber(int number) {
                return PbDataType.forNumber(number);
            }
        };
        private final int value;

        private static final class PbDataTypeVerifier implements Internal.EnumVerifier {
            static final Internal.EnumVerifier INSTANCE = new PbDataTypeVerifier();

            private PbDataTypeVerifier() {
            }

            public boolean isInRange(int number) {
                return PbDataType.forNumber(number) != null;
            }
        }

        public final int getNumber() {
            return this.value;
        }

        @Deprecated
        public static PbDataType valueOf(int value) {
            return forNumber(value);
        }

        public static PbDataType forNumber(int value) {
            switch (value) {
                case UNDEFINED_VALUE:
                    return UNDEFINED;
                case INHERITED_VALUE:
                    return INHERITED;
                case ENUM_VALUE:
                    return ENUM;
                case MILLIS_VALUE:
                    return MILLIS;
                case SECOND_VALUE:
                    return SECOND;
                case MINUTE_VALUE:
                    return MINUTE;
                case HOUR_VALUE:
                    return HOUR;
                case HOURS_VALUE:
                    return HOURS;
                case DAY_VALUE:
                    return DAY;
                case MONTH_VALUE:
                    return MONTH;
                case YEAR_VALUE:
                    return YEAR;
                case HEARTRATE_VALUE:
                    return HEARTRATE;
                case TIME_ZONE_OFFSET_VALUE:
                    return TIME_ZONE_OFFSET;
                default:
                    return null;
            }
        }

        public static Internal.EnumLiteMap<PbDataType> internalGetValueMap() {
            return internalValueMap;
        }

        public static Internal.EnumVerifier internalGetVerifier() {
            return PbDataTypeVerifier.INSTANCE;
        }

        private PbDataType(int value) {
            this.value = value;
        }
    }

    public interface PbTimeOrBuilder extends MessageLiteOrBuilder {
        int getHour();

        int getMillis();

        int getMinute();

        int getSeconds();

        boolean hasHour();

        boolean hasMillis();

        boolean hasMinute();

        boolean hasSeconds();
    }

    public static final class PbTime extends GeneratedMessageLite<PbTime, PbTime.Builder> implements PbTimeOrBuilder {
        public static final int HOUR_FIELD_NUMBER = 1;
        public static final int MILLIS_FIELD_NUMBER = 4;
        public static final int MINUTE_FIELD_NUMBER = 2;
        private static final PbTime DEFAULT_INSTANCE;
        private static volatile Parser<PbTime> PARSER;
        public static final int SECONDS_FIELD_NUMBER = 3;
        private int bitField0_;
        private int hour_;
        private int millis_;
        private int minute_;
        private byte memoizedIsInitialized;
        private int seconds_;

        public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<PbTime, Builder> implements PbTimeOrBuilder {
            private Builder() {
                super(PbTime.DEFAULT_INSTANCE);
            }

            public boolean hasHour() {
                return this.instance.hasHour();
            }

            public int getHour() {
                return this.instance.getHour();
            }

            public Builder setHour(int value) {
                copyOnWrite();
                this.instance.setHour(value);
                return this;
            }

            public Builder clearHour() {
                copyOnWrite();
                this.instance.clearHour();
                return this;
            }

            public boolean hasMinute() {
                return this.instance.hasMinute();
            }

            public int getMinute() {
                return this.instance.getMinute();
            }

            public Builder setMinute(int value) {
                copyOnWrite();
                this.instance.setMinute(value);
                return this;
            }

            public Builder clearMinute() {
                copyOnWrite();
                this.instance.clearMinute();
                return this;
            }

            public boolean hasSeconds() {
                return this.instance.hasSeconds();
            }

            public int getSeconds() {
                return this.instance.getSeconds();
            }

            public Builder setSeconds(int value) {
                copyOnWrite();
                this.instance.setSeconds(value);
                return this;
            }

            public Builder clearSeconds() {
                copyOnWrite();
                this.instance.clearSeconds();
                return this;
            }

            public boolean hasMillis() {
                return this.instance.hasMillis();
            }

            public int getMillis() {
                return this.instance.getMillis();
            }

            public Builder setMillis(int value) {
                copyOnWrite();
                this.instance.setMillis(value);
                return this;
            }

            public Builder clearMillis() {
                copyOnWrite();
                this.instance.clearMillis();
                return this;
            }
        }

        private PbTime() {
            this.memoizedIsInitialized = 2;
        }

        public boolean hasHour() {
            return (this.bitField0_ & 1) != 0;
        }

        public int getHour() {
            return this.hour_;
        }

        private void setHour(int value) {
            this.bitField0_ |= 1;
            this.hour_ = value;
        }

        private void clearHour() {
            this.bitField0_ &= -2;
            this.hour_ = 0;
        }

        public boolean hasMinute() {
            return (this.bitField0_ & 2) != 0;
        }

        public int getMinute() {
            return this.minute_;
        }

        private void setMinute(int value) {
            this.bitField0_ |= 2;
            this.minute_ = value;
        }

        private void clearMinute() {
            this.bitField0_ &= -3;
            this.minute_ = 0;
        }

        public boolean hasSeconds() {
            return (this.bitField0_ & 4) != 0;
        }

        public int getSeconds() {
            return this.seconds_;
        }

        private void setSeconds(int value) {
            this.bitField0_ |= 4;
            this.seconds_ = value;
        }

        private void clearSeconds() {
            this.bitField0_ &= -5;
            this.seconds_ = 0;
        }

        public boolean hasMillis() {
            return (this.bitField0_ & 8) != 0;
        }

        public int getMillis() {
            return this.millis_;
        }

        private void setMillis(int value) {
            this.bitField0_ |= 8;
            this.millis_ = value;
        }

        private void clearMillis() {
            this.bitField0_ &= -9;
            this.millis_ = 0;
        }

        public static PbTime parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data);
        }

        public static PbTime parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static PbTime parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data);
        }

        public static PbTime parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static PbTime parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data);
        }

        public static PbTime parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static PbTime parseFrom(InputStream input) throws IOException {
            return parseFrom(DEFAULT_INSTANCE, input);
        }

        public static PbTime parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static PbTime parseDelimitedFrom(InputStream input) throws IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static PbTime parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static PbTime parseFrom(CodedInputStream input) throws IOException {
            return parseFrom(DEFAULT_INSTANCE, input);
        }

        public static PbTime parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(PbTime prototype) {
            return DEFAULT_INSTANCE.createBuilder(prototype);
        }

        protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new PbTime();
                case NEW_BUILDER:
                    return new Builder();
                case BUILD_MESSAGE_INFO:
                    return newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0004\0\u0001\u0001\u0004\u0004\0\0\u0003\u0001\u150b\0\u0002\u150b\u0001\u0003\u150b\u0002\u0004\u100b\u0003", new Object[]{"bitField0_", "hour_", "minute_", "seconds_", "millis_"});
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    Parser<PbTime> parser = PARSER;
                    if (parser == null) {
                        synchronized (PbTime.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser = new DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                                PARSER = parser;
                            }
                        }
                    }
                    return parser;
                case GET_MEMOIZED_IS_INITIALIZED:
                    return Byte.valueOf(this.memoizedIsInitialized);
                case SET_MEMOIZED_IS_INITIALIZED:
                    this.memoizedIsInitialized = arg0 == null ? (byte) 0 : (byte) 1;
                    return null;
                default:
                    throw new UnsupportedOperationException();
            }
        }

        static {
            DEFAULT_INSTANCE = new PbTime();
            GeneratedMessageLite.registerDefaultInstance(PbTime.class, DEFAULT_INSTANCE);
        }

        public static PbTime getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<PbTime> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }

    public interface PbDateOrBuilder extends MessageLiteOrBuilder {
        int getDay();

        int getMonth();

        int getYear();

        boolean hasDay();

        boolean hasMonth();

        boolean hasYear();
    }

    public static final class PbDate extends GeneratedMessageLite<PbDate, PbDate.Builder> implements PbDateOrBuilder {
        public static final int DAY_FIELD_NUMBER = 3;
        public static final int MONTH_FIELD_NUMBER = 2;
        private static final PbDate DEFAULT_INSTANCE;
        private static volatile Parser<PbDate> PARSER;
        public static final int YEAR_FIELD_NUMBER = 1;
        private int bitField0_;
        private int day_;
        private int month_;
        private byte memoizedIsInitialized;
        private int year_;

        public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<PbDate, Builder> implements PbDateOrBuilder {
            private Builder() {
                super(PbDate.DEFAULT_INSTANCE);
            }

            public boolean hasYear() {
                return this.instance.hasYear();
            }

            public int getYear() {
                return this.instance.getYear();
            }

            public Builder setYear(int value) {
                copyOnWrite();
                this.instance.setYear(value);
                return this;
            }

            public Builder clearYear() {
                copyOnWrite();
                this.instance.clearYear();
                return this;
            }

            public boolean hasMonth() {
                return this.instance.hasMonth();
            }

            public int getMonth() {
                return this.instance.getMonth();
            }

            public Builder setMonth(int value) {
                copyOnWrite();
                this.instance.setMonth(value);
                return this;
            }

            public Builder clearMonth() {
                copyOnWrite();
                this.instance.clearMonth();
                return this;
            }

            public boolean hasDay() {
                return this.instance.hasDay();
            }

            public int getDay() {
                return this.instance.getDay();
            }

            public Builder setDay(int value) {
                copyOnWrite();
                this.instance.setDay(value);
                return this;
            }

            public Builder clearDay() {
                copyOnWrite();
                this.instance.clearDay();
                return this;
            }
        }

        private PbDate() {
            this.memoizedIsInitialized = 2;
        }

        public boolean hasYear() {
            return (this.bitField0_ & 1) != 0;
        }

        public int getYear() {
            return this.year_;
        }

        private void setYear(int value) {
            this.bitField0_ |= 1;
            this.year_ = value;
        }

        private void clearYear() {
            this.bitField0_ &= -2;
            this.year_ = 0;
        }

        public boolean hasMonth() {
            return (this.bitField0_ & 2) != 0;
        }

        public int getMonth() {
            return this.month_;
        }

        private void setMonth(int value) {
            this.bitField0_ |= 2;
            this.month_ = value;
        }

        private void clearMonth() {
            this.bitField0_ &= -3;
            this.month_ = 0;
        }

        public boolean hasDay() {
            return (this.bitField0_ & 4) != 0;
        }

        public int getDay() {
            return this.day_;
        }

        private void setDay(int value) {
            this.bitField0_ |= 4;
            this.day_ = value;
        }

        private void clearDay() {
            this.bitField0_ &= -5;
            this.day_ = 0;
        }

        public static PbDate parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data);
        }

        public static PbDate parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static PbDate parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data);
        }

        public static PbDate parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static PbDate parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data);
        }

        public static PbDate parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static PbDate parseFrom(InputStream input) throws IOException {
            return parseFrom(DEFAULT_INSTANCE, input);
        }

        public static PbDate parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static PbDate parseDelimitedFrom(InputStream input) throws IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static PbDate parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static PbDate parseFrom(CodedInputStream input) throws IOException {
            return parseFrom(DEFAULT_INSTANCE, input);
        }

        public static PbDate parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(PbDate prototype) {
            return DEFAULT_INSTANCE.createBuilder(prototype);
        }

        protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new PbDate();
                case NEW_BUILDER:
                    return new Builder();
                case BUILD_MESSAGE_INFO:
                    return newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0003\0\u0001\u0001\u0003\u0003\0\0\u0003\u0001\u150b\0\u0002\u150b\u0001\u0003\u150b\u0002", new Object[]{"bitField0_", "year_", "month_", "day_"});
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    Parser<PbDate> parser = PARSER;
                    if (parser == null) {
                        synchronized (PbDate.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser = new DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                                PARSER = parser;
                            }
                        }
                    }
                    return parser;
                case GET_MEMOIZED_IS_INITIALIZED:
                    return Byte.valueOf(this.memoizedIsInitialized);
                case SET_MEMOIZED_IS_INITIALIZED:
                    this.memoizedIsInitialized = arg0 == null ? (byte) 0 : (byte) 1;
                    return null;
                default:
                    throw new UnsupportedOperationException();
            }
        }

        static {
            DEFAULT_INSTANCE = new PbDate();
            GeneratedMessageLite.registerDefaultInstance(PbDate.class, DEFAULT_INSTANCE);
        }

        public static PbDate getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<PbDate> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }

    public interface PbDurationOrBuilder extends MessageLiteOrBuilder {
        int getHours();

        int getMillis();

        int getMinutes();

        int getSeconds();

        boolean hasHours();

        boolean hasMillis();

        boolean hasMinutes();

        boolean hasSeconds();
    }

    public static final class PbDuration extends GeneratedMessageLite<PbDuration, PbDuration.Builder> implements PbDurationOrBuilder {
        private static final PbDuration DEFAULT_INSTANCE;
        public static final int HOURS_FIELD_NUMBER = 1;
        public static final int MILLIS_FIELD_NUMBER = 4;
        public static final int MINUTES_FIELD_NUMBER = 2;
        private static volatile Parser<PbDuration> PARSER;
        public static final int SECONDS_FIELD_NUMBER = 3;
        private int bitField0_;
        private int hours_;
        private int millis_;
        private int minutes_;
        private int seconds_;

        public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<PbDuration, Builder> implements PbDurationOrBuilder {
            private Builder() {
                super(PbDuration.DEFAULT_INSTANCE);
            }

            public boolean hasHours() {
                return this.instance.hasHours();
            }

            public int getHours() {
                return this.instance.getHours();
            }

            public Builder setHours(int value) {
                copyOnWrite();
                this.instance.setHours(value);
                return this;
            }

            public Builder clearHours() {
                copyOnWrite();
                this.instance.clearHours();
                return this;
            }

            public boolean hasMinutes() {
                return this.instance.hasMinutes();
            }

            public int getMinutes() {
                return this.instance.getMinutes();
            }

            public Builder setMinutes(int value) {
                copyOnWrite();
                this.instance.setMinutes(value);
                return this;
            }

            public Builder clearMinutes() {
                copyOnWrite();
                this.instance.clearMinutes();
                return this;
            }

            public boolean hasSeconds() {
                return this.instance.hasSeconds();
            }

            public int getSeconds() {
                return this.instance.getSeconds();
            }

            public Builder setSeconds(int value) {
                copyOnWrite();
                this.instance.setSeconds(value);
                return this;
            }

            public Builder clearSeconds() {
                copyOnWrite();
                this.instance.clearSeconds();
                return this;
            }

            public boolean hasMillis() {
                return this.instance.hasMillis();
            }

            public int getMillis() {
                return this.instance.getMillis();
            }

            public Builder setMillis(int value) {
                copyOnWrite();
                this.instance.setMillis(value);
                return this;
            }

            public Builder clearMillis() {
                copyOnWrite();
                this.instance.clearMillis();
                return this;
            }
        }

        private PbDuration() {
        }

        public boolean hasHours() {
            return (this.bitField0_ & 1) != 0;
        }

        public int getHours() {
            return this.hours_;
        }

        private void setHours(int value) {
            this.bitField0_ |= 1;
            this.hours_ = value;
        }

        private void clearHours() {
            this.bitField0_ &= -2;
            this.hours_ = 0;
        }

        public boolean hasMinutes() {
            return (this.bitField0_ & 2) != 0;
        }

        public int getMinutes() {
            return this.minutes_;
        }

        private void setMinutes(int value) {
            this.bitField0_ |= 2;
            this.minutes_ = value;
        }

        private void clearMinutes() {
            this.bitField0_ &= -3;
            this.minutes_ = 0;
        }

        public boolean hasSeconds() {
            return (this.bitField0_ & 4) != 0;
        }

        public int getSeconds() {
            return this.seconds_;
        }

        private void setSeconds(int value) {
            this.bitField0_ |= 4;
            this.seconds_ = value;
        }

        private void clearSeconds() {
            this.bitField0_ &= -5;
            this.seconds_ = 0;
        }

        public boolean hasMillis() {
            return (this.bitField0_ & 8) != 0;
        }

        public int getMillis() {
            return this.millis_;
        }

        private void setMillis(int value) {
            this.bitField0_ |= 8;
            this.millis_ = value;
        }

        private void clearMillis() {
            this.bitField0_ &= -9;
            this.millis_ = 0;
        }

        public static PbDuration parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data);
        }

        public static PbDuration parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static PbDuration parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data);
        }

        public static PbDuration parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static PbDuration parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data);
        }

        public static PbDuration parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static PbDuration parseFrom(InputStream input) throws IOException {
            return parseFrom(DEFAULT_INSTANCE, input);
        }

        public static PbDuration parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static PbDuration parseDelimitedFrom(InputStream input) throws IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static PbDuration parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static PbDuration parseFrom(CodedInputStream input) throws IOException {
            return parseFrom(DEFAULT_INSTANCE, input);
        }

        public static PbDuration parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(PbDuration prototype) {
            return DEFAULT_INSTANCE.createBuilder(prototype);
        }

        protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new PbDuration();
                case NEW_BUILDER:
                    return new Builder();
                case BUILD_MESSAGE_INFO:
                    return newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0004\0\u0001\u0001\u0004\u0004\0\0\0\u0001\u100b\0\u0002\u100b\u0001\u0003\u100b\u0002\u0004\u100b\u0003", new Object[]{"bitField0_", "hours_", "minutes_", "seconds_", "millis_"});
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    Parser<PbDuration> parser = PARSER;
                    if (parser == null) {
                        synchronized (PbDuration.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser = new DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                                PARSER = parser;
                            }
                        }
                    }
                    return parser;
                case GET_MEMOIZED_IS_INITIALIZED:
                    return Byte.valueOf((byte) 1);
                case SET_MEMOIZED_IS_INITIALIZED:
                    return null;
                default:
                    throw new UnsupportedOperationException();
            }
        }

        static {
            DEFAULT_INSTANCE = new PbDuration();
            GeneratedMessageLite.registerDefaultInstance(PbDuration.class, DEFAULT_INSTANCE);
        }

        public static PbDuration getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<PbDuration> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }

    public interface PbSystemDateTimeOrBuilder extends MessageLiteOrBuilder {
        PbDate getDate();

        PbTime getTime();

        boolean getTrusted();

        boolean hasDate();

        boolean hasTime();

        boolean hasTrusted();
    }

    public static final class PbSystemDateTime extends GeneratedMessageLite<PbSystemDateTime, PbSystemDateTime.Builder> implements PbSystemDateTimeOrBuilder {
        public static final int DATE_FIELD_NUMBER = 1;
        private static final PbSystemDateTime DEFAULT_INSTANCE;
        private static volatile Parser<PbSystemDateTime> PARSER;
        public static final int TIME_FIELD_NUMBER = 2;
        public static final int TRUSTED_FIELD_NUMBER = 3;
        private int bitField0_;
        private PbDate date_;
        private byte memoizedIsInitialized;
        private PbTime time_;
        private boolean trusted_;

        public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<PbSystemDateTime, Builder> implements PbSystemDateTimeOrBuilder {
            private Builder() {
                super(PbSystemDateTime.DEFAULT_INSTANCE);
            }

            public boolean hasDate() {
                return this.instance.hasDate();
            }

            public PbDate getDate() {
                return this.instance.getDate();
            }

            public Builder setDate(PbDate value) {
                copyOnWrite();
                this.instance.setDate(value);
                return this;
            }

            public Builder setDate(fi.polar.remote.representation.protobuf.Types.PbDate.Builder builderForValue) {
                copyOnWrite();
                this.instance.setDate(builderForValue.build());
                return this;
            }

            public Builder mergeDate(PbDate value) {
                copyOnWrite();
                this.instance.mergeDate(value);
                return this;
            }

            public Builder clearDate() {
                copyOnWrite();
                this.instance.clearDate();
                return this;
            }

            public boolean hasTime() {
                return this.instance.hasTime();
            }

            public PbTime getTime() {
                return this.instance.getTime();
            }

            public Builder setTime(PbTime value) {
                copyOnWrite();
                this.instance.setTime(value);
                return this;
            }

            public Builder setTime(fi.polar.remote.representation.protobuf.Types.PbTime.Builder builderForValue) {
                copyOnWrite();
                this.instance.setTime(builderForValue.build());
                return this;
            }

            public Builder mergeTime(PbTime value) {
                copyOnWrite();
                this.instance.mergeTime(value);
                return this;
            }

            public Builder clearTime() {
                copyOnWrite();
                this.instance.clearTime();
                return this;
            }

            public boolean hasTrusted() {
                return this.instance.hasTrusted();
            }

            public boolean getTrusted() {
                return this.instance.getTrusted();
            }

            public Builder setTrusted(boolean value) {
                copyOnWrite();
                this.instance.setTrusted(value);
                return this;
            }

            public Builder clearTrusted() {
                copyOnWrite();
                this.instance.clearTrusted();
                return this;
            }
        }

        private PbSystemDateTime() {
            this.memoizedIsInitialized = 2;
        }

        public boolean hasDate() {
            return (this.bitField0_ & 1) != 0;
        }

        public PbDate getDate() {
            return this.date_ == null ? PbDate.getDefaultInstance() : this.date_;
        }

        private void setDate(PbDate value) {
            if (value == null) {
                throw new NullPointerException();
            }
            this.date_ = value;
            this.bitField0_ |= 1;
        }

        private void mergeDate(PbDate value) {
            if (value == null) {
                throw new NullPointerException();
            }
            if (this.date_ == null || this.date_ == PbDate.getDefaultInstance()) {
                this.date_ = value;
            } else {
                this.date_ = PbDate.newBuilder(this.date_).mergeFrom(value).buildPartial();
            }
            this.bitField0_ |= 1;
        }

        private void clearDate() {
            this.date_ = null;
            this.bitField0_ &= -2;
        }

        public boolean hasTime() {
            return (this.bitField0_ & 2) != 0;
        }

        public PbTime getTime() {
            return this.time_ == null ? PbTime.getDefaultInstance() : this.time_;
        }

        private void setTime(PbTime value) {
            if (value == null) {
                throw new NullPointerException();
            }
            this.time_ = value;
            this.bitField0_ |= 2;
        }

        private void mergeTime(PbTime value) {
            if (value == null) {
                throw new NullPointerException();
            }
            if (this.time_ == null || this.time_ == PbTime.getDefaultInstance()) {
                this.time_ = value;
            } else {
                this.time_ = PbTime.newBuilder(this.time_).mergeFrom(value).buildPartial();
            }
            this.bitField0_ |= 2;
        }

        private void clearTime() {
            this.time_ = null;
            this.bitField0_ &= -3;
        }

        public boolean hasTrusted() {
            return (this.bitField0_ & 4) != 0;
        }

        public boolean getTrusted() {
            return this.trusted_;
        }

        private void setTrusted(boolean value) {
            this.bitField0_ |= 4;
            this.trusted_ = value;
        }

        private void clearTrusted() {
            this.bitField0_ &= -5;
            this.trusted_ = false;
        }

        public static PbSystemDateTime parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data);
        }

        public static PbSystemDateTime parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static PbSystemDateTime parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data);
        }

        public static PbSystemDateTime parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static PbSystemDateTime parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data);
        }

        public static PbSystemDateTime parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static PbSystemDateTime parseFrom(InputStream input) throws IOException {
            return parseFrom(DEFAULT_INSTANCE, input);
        }

        public static PbSystemDateTime parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static PbSystemDateTime parseDelimitedFrom(InputStream input) throws IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static PbSystemDateTime parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static PbSystemDateTime parseFrom(CodedInputStream input) throws IOException {
            return parseFrom(DEFAULT_INSTANCE, input);
        }

        public static PbSystemDateTime parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(PbSystemDateTime prototype) {
            return DEFAULT_INSTANCE.createBuilder(prototype);
        }

        protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new PbSystemDateTime();
                case NEW_BUILDER:
                    return new Builder();
                case BUILD_MESSAGE_INFO:
                    return newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0003\0\u0001\u0001\u0003\u0003\0\0\u0003\u0001\u1509\0\u0002\u1509\u0001\u0003\u1507\u0002", new Object[]{"bitField0_", "date_", "time_", "trusted_"});
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    Parser<PbSystemDateTime> parser = PARSER;
                    if (parser == null) {
                        synchronized (PbSystemDateTime.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser = new DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                                PARSER = parser;
                            }
                        }
                    }
                    return parser;
                case GET_MEMOIZED_IS_INITIALIZED:
                    return Byte.valueOf(this.memoizedIsInitialized);
                case SET_MEMOIZED_IS_INITIALIZED:
                    this.memoizedIsInitialized = arg0 == null ? (byte) 0 : (byte) 1;
                    return null;
                default:
                    throw new UnsupportedOperationException();
            }
        }

        static {
            DEFAULT_INSTANCE = new PbSystemDateTime();
            GeneratedMessageLite.registerDefaultInstance(PbSystemDateTime.class, DEFAULT_INSTANCE);
        }

        public static PbSystemDateTime getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<PbSystemDateTime> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }

    private Types() {
    }

    public static void registerAllExtensions(ExtensionRegistryLite registry) {
        registry.add(type);
    }
}
