// Stand-in for the Luban image compressor (top.zibin.luban), written from its callers.
package top.zibin.luban;

import java.io.File;

/**
 * Stand-in for the Luban image compressor: progress of one launch(), called on the main thread.
 * For each loaded file: onStart, then onSuccess (the compressed file, or the original when it was
 * not compressed) or onError when it could not be compressed.
 */
public interface OnCompressListener {

    void onStart();

    void onSuccess(File file);

    void onError(Throwable e);
}
