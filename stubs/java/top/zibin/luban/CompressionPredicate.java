// Stand-in for the Luban image compressor (top.zibin.luban), written from its callers.
package top.zibin.luban;

/**
 * Stand-in for the Luban image compressor: decides per path whether a file is compressed; a file
 * it refuses is handed back unchanged.
 */
public interface CompressionPredicate {

    boolean apply(String path);
}
