/*
 * Builds configuration request messages and parses their responses as raw byte arrays. Each
 * builder copies a fixed template from Commands into a new array and patches a few bytes, so the
 * shared templates keep their declared content. Each parser first calls requireLength, then
 * compares byte 0 with the type byte of the matching template and throws IllegalArgumentException
 * on a mismatch. Time values travel as seconds since 2000, converted by the MessageCodec helpers.
 */
package com.galrelin.common.bluebuddy.codec;

import com.galrelin.common.util.Clock;

/**
 * Functional class used to build request messages or parse the responses resulting from such requests.
 */
@SuppressWarnings("unused")
public class ConfigMessage extends MessageCodec {

    /**
     * Static class with functions and commands for building and parsing messages.
     */
    public static class Commands {
        /**
         * The ordinal is the wire field id, so DeviceName is 0 and SerialNumber is 29; reordering
         * or inserting constants changes the ids sent and expected.
         */
        public enum ProfileField {
            DeviceName,
            OwnerFirstName,
            OwnerLastName,
            AddressStreetOne,
            AddressStreetTwo,
            AddressCity,
            AddressZip,
            AddressState,
            AddressCountry,
            PhoneHome,
            PhoneCell,
            DiveInsuranceProvider,
            DiveInsurancePolicyNumber,
            PhoneDANHotline,
            BloodType,
            NoteOne,
            NoteTwo,
            EmergencyFirstName,
            EmergencyLastName,
            EmergencyAddressStreetOne,
            EmergencyAddressStreetTwo,
            EmergencyAddressCity,
            EmergencyAddressZip,
            EmergencyAddressState,
            EmergencyAddressCountry,
            EmergencyPhoneHome,
            EmergencyPhoneCell,
            EmergencyRelationship,
            EmergencyNote,
            SerialNumber;


            /**
             * lowByte keeps the low 8 bits of the ordinal, and the 30 constants fit in one byte.
             */
            public byte fieldId() {
                return lowByte(this.ordinal());
            }
        }

        // Requests
        public static final byte[] cmd4Zero = { 0x04, 0x00, 0x00 };
        public static final byte[] cmd4One = { 0x04, 0x01, 0x00 };
        public static final byte[] cmd5Zero = { 0x05, 0x00, 0x00 };
        public static final byte[] cmd5One = { 0x05, 0x01, 0x00 };
        public static final byte[] cmd7Zero = { 0x07, 0x00, 0x00, 0x00 };
        public static final byte[] cmd7One = { 0x07, 0x01, 0x00, 0x00 };
        public static final byte[] cmd8Zero = { 0x08, 0x00, 0x00, 0x00 };
        public static final byte[] cmd8One = { 0x08, 0x01, 0x00, 0x00 };
        public static final byte[] cmd10 = { 0x0a };
        /**
         * Refers to the same array instance as cmd10, not a copy, so a change to either shows in
         * both.
         */
        public static final byte[] TIME_REQUEST = cmd10;
        /**
         * buildTimeWrite keeps bytes 0 to 2 of this template and overwrites bytes 3 to 6 with the
         * seconds value.
         */
        public static final byte[] cmd11 = { 0x0b, 0x24, 0x58, 0x00, 0x00, 0x00, 0x00 };
        public static final byte[] cmd12 = { 0x0c, 0x00 };
        /**
         * Twenty bytes: type, field id, then 18 value bytes preset to 0xFF, so a string shorter
         * than 18 bytes leaves 0xFF padding after it, the same terminator parseNameField stops at.
         */
        public static final byte[] cmd13 = { 0x0d, 0x00, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff };
        public static final byte[] cmd14Zero = { 0x0e, 0x00 };
        public static final byte[] cmd14One = { 0x0e, 0x01 };
        public static final byte[] cmd24 = { 0x18, 0x47, 0x10, 0x05 };
        public static final byte[] cmd32Zero = { 0x20, 0x00 };
        public static final byte[] cmd32Two = { 0x20, 0x02 };
        public static final byte[] cmd33 = { 0x21 };
        /**
         * Eight bytes: type, mode at 1, and six password bytes at 2 to 7 preset to zero.
         */
        public static final byte[] cmd34 = { 0x22, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
        public static final byte[] cmd35 = { 0x23 };
        public static final byte[] cmd36 = { 0x24, 0x00, 0x00 };
        public static final byte[] cmdNeg93 = { (byte)0xa3, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
        public static final byte[] cmdNeg91 = { (byte)0xa5, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

        // region Request methods
        public static byte[] buildFieldRequest(ProfileField field) {
            // A fresh two-byte array holding the cmd12 type byte followed by the field id.
            byte [] data = new byte[cmd12.length];
            System.arraycopy(cmd12,0,data,0,cmd12.length);

            data[1] = field.fieldId();
            return data;
        }

        public static byte[] buildStringWrite(ProfileField field, String value){
            // len is 18, the room left after the type and field id bytes.
            int len = cmd13.length-2;
            // The limit counts chars, while the copy below counts bytes from the platform default
            // charset, so an encoding longer than 18 bytes is cut at 18 rather than rejected. A
            // null value throws NullPointerException here.
            if (value.length() > len)
                throw new IllegalArgumentException("Value length must be less than or equal to 18.");

            byte [] data = new byte[cmd13.length];
            System.arraycopy(cmd13,0,data,0,cmd13.length);

            data[1] = field.fieldId();

            byte [] valueData = value.getBytes();

            for(int i =0;  i < len && i< valueData.length; ++i) {
                data[i+2] = valueData[i];
            }
            return data;
        }

        public static byte[] buildTimeWrite(Clock date ) {
            byte [] request = new byte[cmd11.length];
            System.arraycopy(cmd11,0,request,0,cmd11.length);

            // Dates before 2000 encode as 0, and secondsSince2000 subtracts the current DST
            // offset.
            long seconds = secondsSince2000(date);

            // Big-endian: 0x01020304 seconds puts 01 02 03 04 in bytes 3 to 6.
            request[3] = byte3(seconds);
            request[4] = byte2(seconds);
            request[5] = byte1(seconds);
            request[6] = lowestByte(seconds);

            return request;
        }

        public static byte[] buildIndexedRequest(int index) {
            byte [] request = new byte[cmd36.length];
            System.arraycopy(cmd36,0,request,0,cmd36.length);

            // Little-endian in two bytes: index 300 (0x012C) gives 0x2C at byte 1 and 0x01 at byte
            // 2; bits above 16 are dropped.
            request[1] = byte0(index);
            request[2] = highByte(index);

            return request;
        }

        public static byte[] buildDisablePrivateModeRequest(String password) {
            return buildPasswordRequest(0, password);
        }

        public static byte[] buildEnablePrivateModeRequest(String password) {
            return buildPasswordRequest(1,password);
        }

        public static byte[] buildResetRequest(String password) {
            return buildPasswordRequest(2,password);
        }

        public static byte[] buildRestoreRequest(String password) {
            return buildPasswordRequest(3,password);
        }

        /**
         * The four public builders pass modes 0 to 3; the range check below also admits 4.
         */
        private static byte[] buildPasswordRequest(int mode, String password) {
            if (password == null)
                throw new IllegalArgumentException("Password cannot be null.");
            // Length counts chars; only the first 6 encoded bytes are copied, and a shorter
            // password leaves the rest of bytes 2 to 7 at zero.
            if (password.length() > 6)
                throw new IllegalArgumentException("Password too long - maximum length is 6 characters.");

            if ((mode < 0) || (mode > 4))
                throw new IllegalArgumentException("Invalid private mode action");

            byte [] data = new byte[cmd34.length];
            System.arraycopy(cmd34,0,data,0,cmd34.length);

            data[1] = MessageCodec.lowByte(mode);

            byte [] passData = password.getBytes();

            for(int i = 0; i < 6 && i < passData.length; ++i) {
                data[i+2] = passData[i];
            }
            return data;
        }
        // endregion

        // region Response methods
        public static Clock parseClockResponse(byte [] message) {
            // Five bytes minimum: the type byte, then seconds since 2000 as a big-endian 32-bit
            // value at 1 to 4; longer messages pass and the extra bytes are ignored.
            requireLength(message,5);

            if (message[0] != Commands.cmd10[0]) {
                throw new IllegalArgumentException("Invalid message type");
            }

            return dateFromSeconds(readUInt32BigEndian(message,1));
        }

        /**
         * Same layout as parseClockResponse, but the type byte must match cmd33.
         */
        public static Clock parseRecordTime(byte [] message) {
            requireLength(message,5);

            if (message[0] != Commands.cmd33[0]) {
                throw new IllegalArgumentException("Invalid message type");
            }

            return dateFromSeconds(readUInt32BigEndian(message,1));
        }

        public static String parseNameField(byte [] message, ProfileField field) {
            // Needs type, field id and 18 value bytes, and throws when the response names a
            // different field from the one passed in.
            requireLength(message,20);

            if (message[0] != Commands.cmd12[0]) {
                throw new IllegalArgumentException("Invalid message type");
            }

            if (message[1] != field.fieldId()) {
                throw new IllegalArgumentException("Invalid message field");
            }

            // Value ends at the first 0xFF byte
            int len = 0;
            for(int i = 0; i < 18; ++i) {
                if (message[2+i] == (byte)0xFF)
                    break;
                ++len;
            }

            // Example: 'A', 'B', 0xFF gives "AB"; with no 0xFF all 18 bytes are used. Decoding
            // uses the platform default charset.
            return new String(message,2,len);
        }

        /**
         * Expects the type byte of the cmd34 password message; any nonzero byte 1 means true, zero
         * means false.
         */
        public static boolean isTrueResponse(byte [] message) {
            requireLength(message,2);

            if (message[0] != Commands.cmd34[0]) {
                throw new IllegalArgumentException("Invalid message type");
            }

            return (message[1] != 0);
        }
        // endregion
    }
}
