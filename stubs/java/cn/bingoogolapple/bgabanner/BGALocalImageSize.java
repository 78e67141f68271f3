// Stand-in for the BGABanner library (cn.bingoogolapple.bgabanner), written from its callers.
package cn.bingoogolapple.bgabanner;

/**
 * Stand-in for the BGABanner library: the size limits for decoding local banner pictures
 * (largest width and height, smallest width and height, in pixels).
 */
public class BGALocalImageSize {

    private final int maxWidth;
    private final int maxHeight;
    private final float minWidth;
    private final float minHeight;

    public BGALocalImageSize(int maxWidth, int maxHeight, float minWidth, float minHeight) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.minWidth = minWidth;
        this.minHeight = minHeight;
    }
}
