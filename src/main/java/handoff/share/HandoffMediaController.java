/*
 * Serves an image library to remote peers. Listing, lookup, reading, adding and removing files go
 * through the ImageIndex for the stored Context, each under a lock on that index. Batch content
 * requests are queued on one lazily created HandoffContentServer. The class also builds dialog
 * views by layout code, forwards render callbacks around a TextureFilter, computes Reed-Solomon
 * parity from cached generator polynomials, and wraps key listeners and input connections for
 * emoji support.
 */
package handoff.share;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.provider.MediaStore;
import android.text.method.KeyListener;
import android.text.method.NumberKeyListener;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import androidx.emoji2.text.EmojiCompat;

import androidx.appcompat.R;
import app.handoff.callback.ConnectionCallback;
import android.util.Pair;
import app.device.HandoffUtils;
import app.handoff4.HandoffViewFactory;
import emoji.EmojiEditHelper;
import emoji.EmojiInputConnection;
import emoji.EmojiKeyListener;
import emoji.EmojiState;
import app.handoff.channel.ModelChannel;
import app.notify.HandoffDeviceInfo;
import protocol.FileInfo;
import protocol.FileListMessage;
import protocol.StringListMessage;
import reedsolomon.GaloisField;
import reedsolomon.GaloisPoly;
import render.TextureFilter;
import app.handoff15.FileUtils;
import app.handoff2.TextHelper;
import util.CommUtils;
import util.LogUtils;

import com.huawei.pcassistant.continuity.ui.showview.BussAuthType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * One object plays one of several roles chosen by kind, and holder and delegate change type with
 * it: 0 keeps a Context plus a lazily built HandoffContentServer, 1 an EditText plus
 * EmojiEditHelper, 2 a plain pair, 3 a GaloisField plus a generator cache, 4 two fixed strings, 5
 * a ConnectionCallback plus TextureFilter, 6 a HandoffViewFactory plus the last created view. Each
 * method casts to its own role's types, so calling it on another kind throws ClassCastException.
 */
public final class HandoffMediaController implements VideoBrowser, ConnectionCallback {
    /**
     * This is the single kind-0 instance created by getInstance. Only the Context from the first
     * call is kept.
     */
    public static HandoffMediaController instance;
    // selects which role this instance plays; holder and delegate depend on it
    public final int kind;
    public Object holder;
    public Object delegate;

    /**
     * Kind 2 with null holder and delegate, so it equals any Pair whose first and second are both
     * null.
     */
    public HandoffMediaController() {
        this.kind = 2;
    }

    /**
     * The static synchronized modifier and the inner block lock the same class object. The nested
     * lock is therefore reentrant, and creation happens once.
     */
    public static synchronized HandoffMediaController getInstance(Context context) {
        HandoffMediaController result;
        synchronized (HandoffMediaController.class) {
            if (instance == null) {
                LogUtils.checkModuleLoggable("Handoff-FilePhotoBrowser");
                instance = new HandoffMediaController(context, 0);
            }
            result = instance;
        }
        return result;
    }

    /**
     * The HandoffContentServer is created on the first request only, bound to that call's channel
     * and the stored Context. Later calls reuse it even if they pass another channel. Being
     * synchronized with cancelBatchContent keeps creation and removal from interleaving.
     */
    @Override
    public final synchronized boolean requestBatchContent(StringListMessage message, ModelChannel channel) {
        if (delegate == null) {
            LogUtils.checkModuleLoggable("Handoff-FilePhotoBrowser");
            delegate = new HandoffContentServer();
            Context context = (Context) holder;
            ((HandoffContentServer) delegate).channel = channel;
            ((HandoffContentServer) delegate).context = context;
        }
        return ((HandoffContentServer) delegate).addRequest(message);
    }

    @Override
    public final void notifyFileChange(Context context, String name) {
        FileUtils.addPictureToMediaStore(context, name);
    }

    /**
     * Does a linear, case-insensitive match of name against each indexed entry under the index
     * lock. Null entries are logged and skipped, the first match wins, and null is returned when
     * nothing matches.
     */
    @Override
    public final FileInfo findFileByPath(String name) {
        ImageIndex index = ImageIndex.getInstance((Context) holder);
        synchronized (index) {
            FileInfo info;
            index.fileInfos.size();
            LogUtils.checkModuleLoggable("d");
            int total = index.fileInfos.size();
            for (int id = 0; id < total; id++) {
                info = (FileInfo) index.fileInfos.get(id);
                if (info == null) {
                    Log.w("d", "getFileInfoByPath: item is null");
                } else if (info.name.equalsIgnoreCase(name)) {
                    return info;
                }
            }
            info = null;
            return info;
        }
    }

    /**
     * Returns up to count entries from offset, clamped to the end of the index. With 10 entries,
     * offset 8 and count 5 give length 2, so entries 8 and 9. An offset at or past the end gives
     * an empty list.
     */
    @Override
    public final List getFileList(int offset, int count, boolean detailed) {
        List list;
        ImageIndex index = ImageIndex.getInstance((Context) holder);
        synchronized (index) {
            LogUtils.checkModuleLoggable("d");
            if (offset >= index.fileInfos.size()) {
                Log.e("d", "invlaid position. totalSize is " + index.fileInfos.size());
                list = new ArrayList(0);
            } else {
                int length = offset + count > index.fileInfos.size() ? index.fileInfos.size() - offset : count;
                if (detailed) {
                    // The index builds the detailed listing itself for the same clamped range.
                    list = index.getPhotoInfos(offset, length);
                } else {
                    // The subList is copied so the caller does not hold a view into the index,
                    // which other methods modify under the lock.
                    List<FileInfo> copy = new ArrayList(16);
                    copy.addAll(index.fileInfos.subList(offset, length + offset));
                    list = copy;
                }
                LogUtils.checkModuleLoggable("d");
            }
        }
        return list;
    }

    /**
     * Bytes are read only for paths present in the image index. A null name or an unindexed path
     * returns null without touching the file.
     */
    @Override
    public final byte[] loadFileData(String name, long offset, int len) {
        if (name == null || findFileByPath(name) == null) {
            Log.w("d", "loadFileData: file is not in image index");
            return null;
        }
        return FileUtils.readFileBytes(name, offset, len);
    }

    @Override
    public final int getFileCount() {
        ImageIndex index = ImageIndex.getInstance((Context) holder);
        synchronized (index) {
            // The count is taken right after refreshImageInfos under the same lock, so no other
            // indexed operation can run in between.
            index.refreshImageInfos();
            return index.fileInfos.size();
        }
    }

    /**
     * Looks up one image by exact path in the external MediaStore images table and puts it at the
     * front of the index. Returns -1 when the cursor is null, no row matches, or the query throws
     * one of the caught exceptions.
     */
    @Override
    public final int addOneFile(String name) {
        int index;
        Cursor cursor;
        ImageIndex imageIndex = ImageIndex.getInstance((Context) holder);
        synchronized (imageIndex) {
            cursor = null;
            try {
                try {
                    cursor = imageIndex.mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id", "_data", "date_modified"}, "_data = ? ", new String[]{name}, null);
                    if (cursor == null) {
                        Log.w("d", "addOnePhoto: cuesor is null");
                        index = -1;
                        return index;
                    }
                    if (cursor.moveToFirst()) {
                        FileInfo fi = new FileInfo();
                        fi.id = cursor.getLong(0);
                        fi.name = cursor.getString(1);
                        fi.modified = cursor.getLong(2);
                        // type holds the index size before insertion and is also the return value.
                        // With 5 entries already indexed, the new entry gets 5 even though it is
                        // placed at position 0.
                        fi.type = imageIndex.fileInfos.size();
                        // Both lists get the new entry at position 0, so fileInfos and imgPaths
                        // stay index-aligned, which removeFile relies on.
                        imageIndex.fileInfos.add(0, fi);
                        imageIndex.imgPaths.add(0, fi.name);
                        fi.size = CommUtils.getFileSize(fi.name);
                        ImageThumbDB.getInstance(imageIndex.mContext).requestThumbnail(fi.id);
                        return fi.type;
                    }
                    index = -1;
                } catch (IllegalArgumentException e) {
                    Log.e("d", "exception:" + e);
                    index = -1;
                } catch (IndexOutOfBoundsException e) {
                    Log.e("d", "exception:" + e);
                    index = -1;
                } catch (SQLiteException e) {
                    Log.e("d", "exception:" + e);
                    index = -1;
                }
                return index;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    @Override
    public final boolean removeFile(FileInfo fileInfo) {
        ImageIndex index = ImageIndex.getInstance((Context) holder);
        synchronized (index) {
            // The position found in imgPaths is also used for fileInfos, which is correct only
            // while both lists stay aligned.
            int pos = index.imgPaths.indexOf(fileInfo.name);
            if (pos != -1) {
                // The MediaStore row is deleted before the index entries. A false result means the
                // path was not indexed and nothing was deleted.
                index.mContext.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[]{fileInfo.name});
                index.fileInfos.remove(pos);
                index.imgPaths.remove(pos);
                return true;
            }
            return false;
        }
    }

    @Override
    public final void deleteFiles(Context context, List names) {
        FileUtils.deleteMediaEntries(context, names);
    }

    /**
     * Returns false when no request has ever created the server.
     */
    @Override
    public final synchronized boolean cancelBatchContent(FileListMessage message, ModelChannel channel) {
        if (delegate != null) {
            return ((HandoffContentServer) delegate).removeRequest(message);
        }
        return false;
    }

    /**
     * Kind 6 only. A null bean returns the previously created view unchanged. A layout code
     * starting with X or in the listed set builds a new view, and any other code clears the stored
     * view and returns null.
     */
    public final View createDialogView(HandoffDeviceInfo bean) {
        if (bean == null) {
            Log.e("handoff - DialogViewController", "notifyInfo == null");
            return (View) delegate;
        }
        String layoutType = bean.getLayoutType();
        LogUtils.logInfo("handoff - DialogViewController", "layoutType :" + layoutType);
        if (layoutType.startsWith("X")) {
            delegate = ((HandoffViewFactory) holder).createView(bean);
            return (View) delegate;
        }
        switch (layoutType) {
            case "000005":
            case "00000A":
            case "00000B":
            case "00001C":
            case "00002E":
            case "00011E":
            case "00011F":
            case "000120":
            case "000121":
                delegate = ((HandoffViewFactory) holder).createView(bean);
                break;
            default:
                TextHelper.logDebugStrings("unKnow layoutType :", layoutType, "handoff - DialogViewController");
                // Once delegate is cleared, a later call with a null bean also returns null.
                delegate = null;
                break;
        }
        return (View) delegate;
    }

    /**
     * Kind 5. The wrapped callback is notified first and the filter is destroyed afterwards, the
     * reverse of the order in onStart.
     */
    @Override
    public final void onClosed() {
        if (holder != null) {
            ((ConnectionCallback) holder).onClosed();
        }
        if (delegate != null) {
            ((TextureFilter) delegate).destroy();
        }
    }

    /**
     * The filter is initialised before the wrapped callback's onStart runs.
     */
    @Override
    public final void onStart() {
        if (delegate != null) {
            ((TextureFilter) delegate).init();
        }
        if (holder != null) {
            ((ConnectionCallback) holder).onStart();
        }
    }

    /**
     * The filter is resized to the new width and height before the same values are forwarded.
     */
    @Override
    public final void onEvent(int width, int height) {
        if (delegate != null) {
            ((TextureFilter) delegate).resize(width, height);
        }
        if (holder != null) {
            ((ConnectionCallback) holder).onEvent(width, height);
        }
    }

    /**
     * With a wrapped callback, the callback receives the value drawToTexture returns instead of
     * the input texture. Without one, the filter draws the input texture itself.
     */
    @Override
    public final void onStateChanged(int texture) {
        TextHelper.logDebugStringInt("texture : ", texture, "handoff - videoWrapRenderer");
        if (delegate == null) {
            Log.e("handoff - videoWrapRenderer", "draw mFilter is null");
            return;
        }
        if (holder != null) {
            LogUtils.logInfo("handoff - videoWrapRenderer", "mFilter.drawToTexture(texture) : " + ((TextureFilter) delegate).drawToTexture(texture));
            ((ConnectionCallback) holder).onStateChanged(((TextureFilter) delegate).drawToTexture(texture));
            return;
        }
        ((TextureFilter) delegate).draw(texture);
    }

    /**
     * Only kind 2 has value equality: it matches a Pair whose first equals holder and whose second
     * equals delegate, with null matching null. Other kinds compare by identity.
     */
    @Override
    public final boolean equals(Object obj) {
        switch (this.kind) {
            case 2:
                if (obj instanceof Pair) {
                    Pair pair = (Pair) obj;
                    return (pair.first == this.holder || (pair.first != null && pair.first.equals(this.holder))) && (pair.second == this.delegate || (pair.second != null && pair.second.equals(this.delegate)));
                }
                return false;
            default:
                return super.equals(obj);
        }
    }

    /**
     * XOR of the two hashes, with null counting as 0, which keeps it consistent with equals for
     * kind 2.
     */
    @Override
    public final int hashCode() {
        switch (this.kind) {
            case 2:
                int result = this.holder == null ? 0 : this.holder.hashCode();
                return (this.delegate != null ? this.delegate.hashCode() : 0) ^ result;
            default:
                return super.hashCode();
        }
    }

    @Override
    public final String toString() {
        switch (this.kind) {
            case 2:
                return "Pair{" + this.holder + " " + this.delegate + "}";
            default:
                return super.toString();
        }
    }

    /**
     * Kind 6 wraps the Context in a new HandoffViewFactory. Every other kind, including 0 from
     * getInstance, stores the Context itself as holder.
     */
    public HandoffMediaController(Context context, int kind) {
        this.kind = kind;
        switch (kind) {
            case 6:
                this.holder = new HandoffViewFactory(context);
                return;
            default:
                this.holder = context;
                return;
        }
    }

    /**
     * True only for layout 000005 with show id 20. A null bean gives false.
     */
    public final boolean shouldReleaseController(HandoffDeviceInfo bean) {
        if (bean == null) {
            Log.e("handoff - DialogViewController", "releaseControllerResouce notifyInfo == null");
            return false;
        }
        return bean.getLayoutType().equals("000005") && bean.getShowId() == 20;
    }

    /**
     * Applies the same layout and show id test as shouldReleaseController and also requires the
     * result code to equal the bussType of BussAuthType.HWMIRROR.
     */
    public final boolean isShieldedGarnetorClick(HandoffDeviceInfo bean) {
        if (bean == null) {
            Log.e("handoff - DialogViewController", "isShideldGarnetorClickEvent notifyInfo == null");
            return false;
        } else if (bean.getLayoutType().equals("000005") && bean.getShowId() == 20 && bean.getmResultCode() == BussAuthType.HWMIRROR.getBussType()) {
            LogUtils.logInfo("handoff - DialogViewController", "shield garnetor connect.");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Kind 5. Restores four clip-space corners as x,y pairs: top-left, bottom-left, top-right and
     * bottom-right, covering the whole viewport.
     */
    public final void resetFilterVertices() {
        LogUtils.logInfo("handoff - videoWrapRenderer", "setFlag flag : 0");
        if (delegate == null) {
            Log.e("handoff - videoWrapRenderer", "setFlag mFilter is null");
        } else {
            ((TextureFilter) delegate).setVertices(new float[]{-1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f, -1.0f});
        }
    }

    /**
     * Kind 4. Both arguments are ignored, and the same two fixed strings are always stored.
     */
    public HandoffMediaController(String first, String second) {
        this.kind = 4;
        this.holder = "com.huawei.pcassistant";
        this.delegate = "sample_A1_0000";
    }

    /**
     * Kind 3. The cache starts with the constant polynomial 1 at index 0, so index d holds the
     * generator of degree d.
     */
    public HandoffMediaController(GaloisField galoisField) {
        this.kind = 3;
        this.holder = galoisField;
        this.delegate = new ArrayList();
        ((List) this.delegate).add(new GaloisPoly(galoisField, new int[]{1}));
    }

    public HandoffMediaController(ConnectionCallback connectionCallback) {
        this.kind = 5;
        this.holder = connectionCallback;
        this.delegate = new TextureFilter();
    }

    public HandoffMediaController(EditText editText) {
        this.kind = 1;
        this.holder = editText;
        this.delegate = new EmojiEditHelper(editText);
    }

    /**
     * Kind 3. The first length minus ecBytes values are treated as data, and the last ecBytes
     * values are overwritten with parity. The parity is the remainder of the data, shifted by
     * ecBytes, divided by the degree-ecBytes generator.
     */
    public final void encodeReedSolomon(int[] toEncode, int ecBytes) {
        if (ecBytes == 0) {
            throw new IllegalArgumentException("No error correction bytes");
        }
        int dataBytes = toEncode.length - ecBytes;
        if (dataBytes <= 0) {
            throw new IllegalArgumentException("No data bytes provided");
        }
        // extend the cached generator polynomials up to the requested degree
        if (ecBytes >= ((List) this.delegate).size()) {
            // Each new generator is the previous one multiplied by (x + a), where a is
            // expTable[degree - 1 + generatorBase]. A request for ecBytes 2 with only index 0
            // cached builds degrees 1 and 2 in one pass.
            GaloisPoly lastGenerator = (GaloisPoly) ((List) this.delegate).get(((List) this.delegate).size() - 1);
            for (int degree = ((List) this.delegate).size(); degree <= ecBytes; degree++) {
                GaloisField galoisField = (GaloisField) this.holder;
                GaloisPoly factor = new GaloisPoly(galoisField, new int[]{1, galoisField.expTable[(degree - 1) + galoisField.generatorBase]});
                if (!lastGenerator.field.equals(galoisField)) {
                    throw new IllegalArgumentException("GenericGFPolys do not have same GenericGF field");
                }
                if (!lastGenerator.isZero() && !factor.isZero()) {
                    int[] leftCoefficients = lastGenerator.coefficients;
                    int leftLength = leftCoefficients.length;
                    int[] rightCoefficients = factor.coefficients;
                    int rightLength = rightCoefficients.length;
                    // Polynomial product: coefficient pairs are multiplied in the field and
                    // accumulated with XOR.
                    int[] product = new int[(leftLength + rightLength) - 1];
                    for (int left = 0; left < leftLength; left++) {
                        int leftCoefficient = leftCoefficients[left];
                        for (int right = 0; right < rightLength; right++) {
                            int pos = left + right;
                            product[pos] = product[pos] ^ lastGenerator.field.multiply(leftCoefficient, rightCoefficients[right]);
                        }
                    }
                    lastGenerator = new GaloisPoly(lastGenerator.field, product);
                } else {
                    lastGenerator = lastGenerator.field.zero;
                }
                ((List) this.delegate).add(lastGenerator);
            }
        }
        GaloisPoly generator = (GaloisPoly) ((List) this.delegate).get(ecBytes);
        int[] dataCoefficients = new int[dataBytes];
        System.arraycopy(toEncode, 0, dataCoefficients, 0, dataBytes);
        GaloisField galoisField2 = (GaloisField) this.holder;
        // Shifting by ecBytes leaves room for the parity, since the remainder after division has
        // degree below ecBytes.
        GaloisPoly dividend = new GaloisPoly(galoisField2, dataCoefficients).multiplyByMonomial(ecBytes, 1);
        if (!dividend.field.equals(generator.field)) {
            throw new IllegalArgumentException("GenericGFPolys do not have same GenericGF field");
        }
        if (generator.isZero()) {
            throw new IllegalArgumentException("Divide by 0");
        }
        GaloisPoly quotient = dividend.field.zero;
        int leadingTerm = generator.getCoefficient(generator.coefficients.length - 1);
        GaloisField dividendField = dividend.field;
        Objects.requireNonNull(dividendField);
        if (leadingTerm == 0) {
            throw new ArithmeticException();
        }
        // The leading coefficient is inverted once as expTable[size - log - 1], because each
        // nonzero element a satisfies a^(size-1) = 1. The generators are products of monic
        // factors, so this coefficient is 1 and its inverse is 1.
        int inverseLeadingTerm = dividendField.expTable[dividendField.size - dividendField.logTable[leadingTerm] - 1];
        GaloisPoly remainder;
        GaloisPoly term;
        // Long division: each pass cancels the remainder's leading term by subtracting the
        // generator, scaled by that term times the inverse and shifted by the degree gap. It stops
        // once the remainder's degree drops below the generator's.
        for (remainder = dividend; remainder.coefficients.length - 1 >= generator.coefficients.length - 1 && !remainder.isZero(); remainder = remainder.addOrSubtract(term)) {
            int[] remainderCoefficients = remainder.coefficients;
            int degreeDifference = remainderCoefficients.length - 1 - (generator.coefficients.length - 1);
            int scale = dividend.field.multiply(remainder.getCoefficient(remainderCoefficients.length - 1), inverseLeadingTerm);
            term = generator.multiplyByMonomial(degreeDifference, scale);
            GaloisField monomialField = dividend.field;
            Objects.requireNonNull(monomialField);
            if (degreeDifference < 0) {
                throw new IllegalArgumentException();
            }
            GaloisPoly monomial;
            if (scale == 0) {
                monomial = monomialField.zero;
            } else {
                degreeDifference++;
                int[] monomialCoefficients = new int[degreeDifference];
                monomialCoefficients[0] = scale;
                monomial = new GaloisPoly(monomialField, monomialCoefficients);
            }
            quotient = quotient.addOrSubtract(monomial);
        }
        // Index 1 of the pair is the remainder.
        int[] coefficients = (new GaloisPoly[]{quotient, remainder})[1].coefficients;
        // The remainder may have fewer than ecBytes coefficients, so it is right-aligned and the
        // gap is zero-filled. With 10 values and ecBytes 4, a 3-coefficient remainder sets
        // toEncode[6] to 0 and fills positions 7 to 9.
        int numZeroCoefficients = ecBytes - coefficients.length;
        for (int pos = 0; pos < numZeroCoefficients; pos++) {
            toEncode[dataBytes + pos] = 0;
        }
        System.arraycopy(coefficients, 0, toEncode, dataBytes + numZeroCoefficients, coefficients.length);
    }

    /**
     * Kind 1. A NumberKeyListener or an existing EmojiKeyListener is returned unchanged, null
     * stays null, and any other listener is wrapped in an EmojiKeyListener.
     */
    public final KeyListener wrapKeyListener(KeyListener keyListener) {
        if (!(keyListener instanceof NumberKeyListener)) {
            Objects.requireNonNull(((EmojiEditHelper) this.delegate).config);
            if (!(keyListener instanceof EmojiKeyListener)) {
                if (keyListener == null) {
                    keyListener = null;
                } else if (!(keyListener instanceof NumberKeyListener)) {
                    keyListener = new EmojiKeyListener(keyListener);
                }
                return keyListener;
            }
        }
        return keyListener;
    }

    /**
     * Emoji support defaults to enabled when the attribute is absent. The TypedArray is recycled
     * before the setting is applied.
     */
    public final void readEmojiAttributes(AttributeSet attributeSet, int defStyleAttr) {
        Context context = ((EditText) this.holder).getContext();
        TypedArray attributes = context.obtainStyledAttributes(attributeSet, R.styleable.AppCompatTextView, defStyleAttr, 0);
        boolean enabled;
        try {
            enabled = true;
            if (attributes.hasValue(R.styleable.AppCompatTextView_emojiCompatEnabled)) {
                enabled = attributes.getBoolean(R.styleable.AppCompatTextView_emojiCompatEnabled, true);
            }
        } finally {
            attributes.recycle();
        }
        setEmojiEnabled(enabled);
    }

    /**
     * Returns null for a null connection and leaves an existing EmojiInputConnection unwrapped, so
     * repeated calls never nest wrappers.
     */
    public final InputConnection wrapInputConnection(InputConnection inputConnection, EditorInfo editorInfo) {
        EmojiEditHelper helper = (EmojiEditHelper) this.delegate;
        Objects.requireNonNull(helper);
        if (inputConnection == null) {
            return null;
        }
        EmojiEditHelper.EmojiConfig config = helper.config;
        Objects.requireNonNull(config);
        return inputConnection instanceof EmojiInputConnection ? inputConnection : new EmojiInputConnection(config.editText, inputConnection, editorInfo);
    }

    /**
     * Does nothing when the state already matches. Otherwise the pending init callback is removed
     * from EmojiCompat under its init write lock, and enabling registers the metadata with the
     * current load state.
     */
    public final void setEmojiEnabled(boolean enabled) {
        EmojiState state = ((EmojiEditHelper) this.delegate).config.state;
        if (state.enabled != enabled) {
            if (state.initCallback != null) {
                EmojiCompat emojiCompat = EmojiCompat.get();
                EmojiState.InitCallback initCallback = state.initCallback;
                Objects.requireNonNull(emojiCompat);
                Objects.requireNonNull(initCallback, "initCallback cannot be null");
                emojiCompat.mInitLock.writeLock().lock();
                try {
                    emojiCompat.mInitCallbacks.remove(initCallback);
                } finally {
                    emojiCompat.mInitLock.writeLock().unlock();
                }
            }
            state.enabled = enabled;
            if (enabled) {
                EmojiState.registerMetadata(state.metadata, EmojiCompat.get().getLoadState());
            }
        }
    }
}
