/*
 * Describes one lock command as a type code plus the data it needs: auth codes, a ControlResult
 * parameter, a string, and OTA chunks with a count. Callers chain the nested Builder's setters and
 * call build, which copies each field into the new object. The androidx @Keep annotation keeps
 * both classes from being removed or renamed when the code is shrunk. authCode is the only field
 * that is not final, so it can be changed after build.
 */
package com.ixlatix.locksdk;

import androidx.annotation.Keep;

import java.util.List;

import model.ControlResult;

@Keep
public class ControlBuilder {
    /**
     * Command codes meant for Builder.type; all values are distinct. OTA_PROGRESS is written in
     * decimal, unlike the rest.
     */
    public static final int AUTHORIZATION    = 0x488;
    public static final int OPEN             = 0x44C;
    public static final int READ_STATUS_OPEN = 0x44D;
    public static final int CLOSE            = 0x456;
    public static final int RESET            = 0x457;
    public static final int READ_STATUS      = 0x46A;
    public static final int READ_PARAMETER   = 0x474;
    public static final int SET_PARAMETER    = 0x460;
    public static final int SET_NEW_KEY      = 0x47e;
    public static final int SAVE_KEY         = 0x492;
    public static final int READ_VERSION     = 0x49C;
    public static final int READ_VERSION_SAVE_KEY = 0x493;
    public static final int READ_LOCK_ID     = 0x4A6;
    public static final int REFRESH_SCREEN   = 0x4B0;
    public static final int SET_LOCK_ID      = 0x514;
    public static final int SET_LOCK_CONFIG  = 0x51E;
    public static final int READ_LOCK_CONFIG = 0x528;
    public static final int SET_LOCK_LOG1    = 0x532;
    public static final int READ_LOCK_LOG1   = 0x53C;
    public static final int SET_LOCK_LOG2    = 0x546;
    public static final int READ_LOCK_LOG2   = 0x550;
    public static final int SET_LOCK_INIT    = 0x55A;
    public static final int LOCK_WORK_MODE   = 0x564;
    public static final int OTA              = 0x56E;
    public static final int OTA_DATA_COUNT   = 0x578;
    public static final int OTA_DATA_DATA    = 0x582;
    public static final int POWER_CHECK      = 0x5DC;
    public static final int POWER_CHARGE     = 0x5E6;
    public static final int SET_LOCK_INFO    = 0x5F0;
    public static final int READ_LOCK_INFO   = 0x5FA;
    public static final int READ_SLEEP_TIME  = 0x60E;
    public static final int WRITE_SLEEP_TIME = 0x618;
    public static final int OTA_PROGRESS = 1540;

    public final int controlType;
    public String authCode;
    public final ControlResult lockParameter;
    public final String newAuthCode;
    public final String stringData;
    public final int otaDataCount;
    public final List<byte[]> otaData;

    /**
     * Copies references, so the built object and the builder share the same otaData list.
     */
    private ControlBuilder(Builder builder) {
        this.controlType = builder.controlType;
        this.authCode = builder.authCode;
        this.lockParameter = builder.lockParameter;
        this.newAuthCode = builder.newAuthCode;
        this.stringData = builder.stringData;
        this.otaDataCount = builder.otaDataCount;
        this.otaData = builder.otaData;
    }

    @Keep
    public static class Builder {

        private int controlType;
        private String authCode;
        private ControlResult lockParameter;
        public String newAuthCode;
        private String stringData;
        private int otaDataCount;
        private List<byte[]> otaData;

        /**
         * The type is not checked against the constants. If it is never set it stays 0, which
         * matches none of them.
         */
        public Builder type(int controlType) {
            this.controlType = controlType;
            return this;
        }

        public Builder authCode(String shortAuthCode) {
            this.authCode = shortAuthCode;
            return this;
        }

        public Builder lockParameter(ControlResult lockParameter) {
            this.lockParameter = lockParameter;
            return this;
        }

        /**
         * The matching field is public, so it can also be set without this method.
         */
        public Builder newAuthCode(String shortAuthCode) {
            this.newAuthCode = shortAuthCode;
            return this;
        }

        public Builder stringData(String data) {
            this.stringData = data;
            return this;
        }

        public Builder otaData(List<byte[]> data) {
            this.otaData = data;
            return this;
        }

        /**
         * Nothing ties this count to the size of the otaData list.
         */
        public Builder otaDataCount(int count) {
            this.otaDataCount = count;
            return this;
        }


        /**
         * Each call makes a new object, so one builder can produce several commands.
         */
        public ControlBuilder build() {
            return new ControlBuilder(this);
        }
    }
}
