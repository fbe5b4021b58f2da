/*
 * Events a caller receives for a transfer: start, progress, per-file and overall success, and a
 * result with an error and action code.
 */
package app.handoff2;

public interface FileTransferCallback {
    void onStart(String path, int businessType);

    void onResult(String path, int error, int action);

    void onSuccess(String path, int businessType, long len);

    void onProgress(String path, long successLen, long totalLen, int index, int total);

    void onSingleSuccess(String path, int index, int businessType, long len);
}
