/*
 * Setup contract for a recorder: video size, audio on or off, output path, duration and filter
 * support, plus a callback for preview failure.
 */
package app.media;

public interface Recorder {

    /**
     * 设置视频宽高
     */
    void configure(int width, int height);

    /**
     * 设置是否启用声音
     */
    void setAudioEnabled(boolean isAudioEnabled);

    /**
     * 设置输出位置
     */
    void setOutputPath(String fileName);

    /**
     * 预览失败
     */
    void onPreviewError();

    void setDuration(long duration);

    void setFilter(boolean ifSupported);

}
