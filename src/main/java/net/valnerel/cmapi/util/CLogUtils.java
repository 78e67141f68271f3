/*
 * Appends log lines to a daily file under external storage, each line RC4-encrypted with a key
 * derived from a random seed. A singleton holds an 8-byte file marker, written once at the start
 * of each new file, and an 8-byte record header rewritten for every entry; saveLogToFile picks the
 * seed, encrypts the line through encrypt_impl, fills the header and writes header then
 * ciphertext. setLogPath puts files under /SDVN/ plus the given name, and clearLogFile prunes that
 * directory by file age.
 */
package net.valnerel.cmapi.util;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Random;

public class CLogUtils {
    /**
     * Starts empty, which points both the writer and clearLogFile at the external storage root
     * until setLogPath is called.
     */
    private static String logPath = "";
    /**
     * Seven marker characters followed by version byte 1.
     */
    private byte[] fileHeader = new byte[8];
    /**
     * Per-record header: bytes 0–3 hold the seed and bytes 4–7 the ciphertext length, both
     * little-endian; it is reused across calls, and saveLogToFile being synchronized keeps
     * concurrent entries from mixing header bytes.
     */
    private byte[] logHeader = new byte[8];

    private CLogUtils() {
        for (int i = 0; i < 7; i++) {
            fileHeader[i] = (byte) "MELOGV7".charAt(i);
        }
        fileHeader[7] = 1;
    }

    /**
     * RC4 keystream: each step advances i, adds sbox[i] to j, swaps the two entries and XORs the
     * input byte with sbox[(sbox[i]+sbox[j]) mod 256]; the & 0xFF masks undo Java's signed bytes.
     * Running it again with the same key restores the input.
     */
    private byte[] RC4Base(byte[] input, byte[] password) {
        int i = 0;
        int j = 0;
        // rc4按字符加密
        byte[] sbox = initKey(password);

        byte[] output = new byte[input.length];
        for (int n = 0; n < input.length; n++) {
            i = (i + 1) & 255;
            j = (j + (sbox[i] & 0xFF)) & 255;
            byte temp = sbox[i];
            sbox[i] = sbox[j];
            sbox[j] = temp;
            // 异或运算，计算加密后的字符
            int t = (sbox[i] & 0xFF) + (sbox[j] & 0xFF);
            t = t & 255;
            byte k = sbox[t];
            output[n] = (byte) (input[n] ^ k);
        }
        return output;
    }

    public static CLogUtils getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * 初始化盒子算法，这个是用在盒子算法里面的。
     */
    private byte[] initKey(byte[] pKey) {
        // Key scheduling repeats the key bytes to fill 256 slots and shuffles sbox once from the
        // identity permutation; a null or empty key yields null, which makes RC4Base throw.
        if (pKey == null || pKey.length == 0)
            return null;
        // 初始化sbox和key数组
        int[] key = new int[256];
        byte[] sbox = new byte[256];
        int keylen = pKey.length;
        for (int i = 0; i < 256; i++) {
            key[i] = pKey[i % keylen];
            sbox[i] = (byte) i;
        }
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + (key[i] & 0xFF) + (sbox[i] & 0xFF)) & 255;
            // 交换sbox[i]和sbox[j]
            byte temp = sbox[i];
            sbox[i] = sbox[j];
            sbox[j] = temp;
        }
        return sbox;
    }

    private void initLogHeader(int randomSeed, byte[] inData) {
        int len = inData.length;

        // Example: seed 0x1234 gives bytes 34 12 00 00, and a 300-byte ciphertext (0x12C) gives 2C
        // 01 00 00.
        logHeader[3] = (byte) ((randomSeed >> 24) & 0xFF);
        logHeader[2] = (byte) ((randomSeed >> 16) & 0xFF);
        logHeader[1] = (byte) ((randomSeed >> 8) & 0xFF);
        logHeader[0] = (byte) ((randomSeed) & 0xFF);

        logHeader[7] = (byte) ((len >> 24) & 0xFF);
        logHeader[6] = (byte) ((len >> 16) & 0xFF);
        logHeader[5] = (byte) ((len >> 8) & 0xFF);
        logHeader[4] = (byte) ((len) & 0xFF);
    }

    private byte[] md5Encode(String str) {
        try {
            MessageDigest instance = MessageDigest.getInstance("MD5");
            return instance.digest(str.getBytes());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 清除旧的日志文件
     */
    public void clearLogFile() {
        try {
            File dir = new File(Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + logPath);
            if (dir.exists() && dir.isDirectory()) {
                File[] files = dir.listFiles();
                if (files != null && files.length > 0) {
                    for (File file : files) {
                        if (file.isFile()) {
                            // Only regular files for which
                            // DateUtil.duringThePastSomeDays(lastModified, 6) is false are
                            // deleted; subdirectories are left alone.
                            if (!DateUtil.duringThePastSomeDays(
                                    file.lastModified(), 6)) {
                                file.delete();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    byte[] encrypt_impl(int nRand, byte[] pbyData) {
        // The key is the MD5 of the seed's decimal text, so the seed in the record header is
        // enough to rebuild it.
        byte[] baSeedKey = md5Encode(nRand + "");
        return RC4Base(pbyData, baSeedKey);
    }

    public String getLogPath() {
        return logPath;
    }

    /**
     * 保存异常日志等到日志文件中
     */
    public synchronized void saveLogToFile(String logContent) {
        FileOutputStream out = null;
        try {
            String path = Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + logPath;
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            long extSpace = Environment.getExternalStorageDirectory()
                    .getFreeSpace();// 剩余存空间
            // The threshold is 524,288,000 bytes, and the directory may already have been created
            // by this point.
            if (extSpace < 500 * 1024 * 1024) {// 手机剩余空间小于500MB时就直接返回
                return;
            }
            Calendar calendar = Calendar.getInstance();
            // One file per calendar day, named from year, 1-based month and day without zero
            // padding.
            String fileName = "log_" + calendar.get(Calendar.YEAR) + "_"
                    + (calendar.get(Calendar.MONTH) + 1) + "_"
                    + calendar.get(Calendar.DAY_OF_MONTH) + ".txt";
            File file = new File(dir, fileName);
            boolean exist = file.exists();
            out = new FileOutputStream(file, true);
            if (!exist) {
                out.write(fileHeader);
            }
            // The seed is masked to 0–65535, so at most 65,536 distinct keys occur.
            int randomSeed = new Random(System.currentTimeMillis()).nextInt() & 0xFFFF;
            byte[] enLog = encrypt_impl(randomSeed, (logContent + "\r\n").getBytes());
            initLogHeader(randomSeed, enLog);
            out.write(logHeader);
            out.write(enLog);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes the static field through the instance; getLogPath then returns the full relative path
     * including /SDVN/.
     */
    public void setLogPath(String logPath) {
        this.logPath = "/SDVN/" + logPath;
    }

    private static class SingletonHolder {
        private static CLogUtils instance = new CLogUtils();
    }
}
