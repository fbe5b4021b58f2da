/*
 * Base for transfer listeners. Subclasses must implement cancel and launch, while the byte, URI,
 * message-type and done hooks do nothing by default; kind and context are stored as given.
 */
package handoff.filetransfer;

import app.handoff2.FileInput;

import android.content.Context;

public abstract class TransferListener {

    public Context context;

    public int kind;

    public TransferListener(int kind, Context context) {
        this.kind = kind;
        this.context = context;
    }

    public abstract void cancel();

    public abstract void launch(FileInput[] inputs);

    public void onBytes(byte[] bytes) {}

    public void onUris(String[] uris) {}

    public void onMessageType(int pushType) {}

    public void onDone() {}
}
