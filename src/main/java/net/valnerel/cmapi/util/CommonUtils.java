/*
 * Stateless helpers for hex and byte conversion, IPv4 string/int and netmask arithmetic, bit-field
 * extraction from device IDs, MD5, and reading and writing whole text files. Every method is
 * static and independent; the IPv4 helpers share ipv4StrToInt, which packs the dotted quad into
 * one int with the first octet in the high byte.
 */
package net.valnerel.cmapi.util;

import androidx.annotation.NonNull;

import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonUtils {
    /**
     * Masks for the fields of a device ID: manufacturer in bits 16–30, type in bits 6–15, sub type
     * in bits 0–5.
     */
    public static final int DC_MANUFACTURER_PARAM = 0x7fff;
    public static final int DC_DEVICE_TYPE_PARAM = 0x3ff;
    public static final int DC_DEVICE_SUB_TYPE_PARAM = 0x3f;

    @NonNull
    public static String bytesToHex1(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Two lowercase hex digits per byte, with a leading zero below 16: {0x0F, 0xA0} gives
            // "0fa0".
            String s = Integer.toHexString(bytes[i] & 0xFF);
            if (s.length() == 1) {
                sb.append("0");
            }
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * 计算子网号
     */
    public static int calcNetIdByNetmask(String ip, int len) {
        int ipInt = ipv4StrToInt(ip);
        int mask = (int) (0xffffffffL << (32 - len));
        return ipInt & mask;
    }

    public static int calcNetIdByNetmask(String ip, String netMask) {
        int ipInt = ipv4StrToInt(ip);
        int netmaskInt = ipv4StrToInt(netMask);
        return ipInt & netmaskInt;
    }

    /**
     * 计算掩码
     */
    public static String calcNetMaskByPrefixLength(int prefixLength) {
        // Example: 20 gives mask 0xFFFFF000, printed as 255.255.240.0.
        int mask = (int) (0xffffffffL << (32 - prefixLength));
        return ((mask >> 24) & 0xFF) + "." + ((mask >> 16) & 0xFF)
                + "." + ((mask >> 8) & 0xFF) + "."
                + (mask & 0xFF);
    }

    /**
     * 计算掩码为多少，比如255.255.255.0所对应的掩码位为24
     */
    public static int calcPrefixLengthByNetMask(String netmask) {
        int len = 0;
        int inetmask = ipv4StrToInt(netmask);
        while ((inetmask & 0x80000000) != 0) {
            ++len;
            inetmask = inetmask << 1;
        }
        return len;
    }

    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static byte[] concat(byte[] data1, byte[] data2) {
        // Neither array may be null; the result is a new array holding data1 then data2.
        byte[] data = Arrays.copyOf(data1, data1.length + data2.length);
        System.arraycopy(data2, 0, data, data1.length, data2.length);
        return data;
    }

    /**
     * Example: id 0x00030085 gives sub type 5, type 2 and manufacturer 3; bit 31 falls into no
     * field.
     */
    public static int getDeviceSubType(int id) {
        return id & DC_DEVICE_SUB_TYPE_PARAM;
    }

    public static int getDeviceType(int id) {
        return (id >> 6) & DC_DEVICE_TYPE_PARAM;
    }

    public static byte[] getMD5(byte[] data) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(data);
            return messageDigest.digest();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    public static int getManufacturer(int id) {
        return (id >> 16) & DC_MANUFACTURER_PARAM;
    }

    /**
     * 将小写16进制的字符串转换为byte数组，如ffaa转为{255,170}
     */
    public static byte[] hexToBytes(String hex) {
        if (hex == null || hex.equals("")) {
            return null;
        }
        // An odd-length string drops its last character, and any uppercase or non-hex digit
        // returns null, so "abc" gives {0xab} while "0A" gives null.
        int byteLength = hex.length() / 2;
        char[] arr = hex.toCharArray();
        byte[] bytes = new byte[byteLength];
        int high, low;
        for (int i = 0; i < bytes.length; i++) {
            high = "0123456789abcdef".indexOf(arr[i * 2]);
            low = "0123456789abcdef".indexOf(arr[i * 2 + 1]);
            if (high == -1 || low == -1) {
                return null;
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }

    public static String ipv4IntToIp(int ipv4) {
        // Shifts bind tighter than &, so each term is one octet: 0xC0A80101 gives 192.168.1.1.
        return String.valueOf(ipv4 >> 24 & 0xFF) + '.' + String.valueOf(ipv4 >> 16 & 0xFF) + '.'
                + String.valueOf(ipv4 >> 8 & 0xFF) + '.' + String.valueOf(ipv4 & 0xFF);
    }

    public static int ipv4StrToInt(String ip) {
        // No count or range check: fewer than four parts throw ArrayIndexOutOfBoundsException,
        // non-numbers throw NumberFormatException, and an octet above 255 spills into the next
        // higher octet.
        String[] arr = ip.split("\\.");
        return (Integer.parseInt(arr[0]) << 24) | (Integer.parseInt(arr[1]) << 16) | (Integer.parseInt(arr[2]) << 8) | Integer.parseInt(arr[3]);
    }

    public static boolean isEmpty(CharSequence input) {
        return input == null || input.length() == 0;
    }

    public static boolean isIPAddress(String IP) {
        String regex = "^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\."
                + "(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)$";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(IP);
        return m.matches();
    }

    public static String readText(File textFile) {
        FileReader reader = null;
        StringWriter writer = null;
        try {
            // FileReader uses the platform default charset; any failure is printed and null is
            // returned.
            reader = new FileReader(textFile);
            writer = new StringWriter();
            char[] buffer = new char[1024];
            int count = -1;
            while ((count = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, count);
            }
            return writer.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            close(reader);
            close(writer);
        }
        return null;
    }

    public static StringBuffer toBin(int x) {
        StringBuffer result = new StringBuffer();
        // Digits come out least significant first, so 6 gives "011", and 0 gives "0" because the
        // body runs once.
        do {
            result.append(x % 2);
            x /= 2;
        } while (x > 0);
        return result;
    }

    public static boolean writeText(File textFile, String value) {
        StringReader reader = null;
        OutputStreamWriter writer = null;
        try {
            // FileWriter replaces existing content; the closes in finally cover the failure path,
            // and on success they meet already closed streams, where close has no effect.
            writer = new FileWriter(textFile);
            reader = new StringReader(value);
            char[] buffer = new char[1024];
            int count = -1;
            while ((count = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, count);
            }
            writer.flush();
            writer.close();
            reader.close();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            CommonUtils.close(writer);
            CommonUtils.close(reader);
        }
        return false;
    }
}
