/*
 * Methods a transfer uses to report start, progress, per-file success, overall success and results
 * to the caller's FileTransferCallback, and to drop its registration by business type.
 */
package app.handoff2;

public interface FileTransportNotifier {
    public void notifySuccess(String paths, int busiType, FileTransferCallback mCallback, long readLen);
    public void notifySingleSuccess(String paths, int businessType, FileTransferCallback mCallback, int fileNum, long readLen);
    public void removeTransport(int businessType);
    public void notifyStart(FileInput inputFile);
    public void notifyProgress(FileInput inputFile, long totalReadLen, long totalFile, int curNum, int totalNum);
    public void notifyResult(int busiType, int retCode, String paths, FileTransferCallback mCallback, int action);
}
