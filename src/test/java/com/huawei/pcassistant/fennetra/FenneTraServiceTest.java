package com.huawei.pcassistant.fennetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import com.huawei.dmsdpsdk.PcAdapter;
import com.huawei.pcassistant.contentshare.intelligentlife.PcDeviceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.fennetra.FenneTraCallback;
import app.handoff.channel.ListeningSocketsTest;
import app.remotemanager.FenneTraManager;
import app.tlv.TlvCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;
import handoff11.HicomApi;
import protocol.MultiScreenCastMessage;
import util.PairedDeviceStore;

@RunWith(RobolectricTestRunner.class)
public class FenneTraServiceTest {
    private static final class Client extends Binder implements FenneTraCallback {
        final List<String> results = new ArrayList<>();

        Client() {
            attachInterface(this, "com.huawei.fennetra.IFenneTraCallback");
        }

        @Override
        public void sendResult(String result) {
            results.add(result);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /** The client binds the service and registers its callback (transact 1). */
    private static IBinder bindAndRegister(Client client) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, FenneTraService.class);
        ServiceController<FenneTraService> controller = Robolectric.buildService(FenneTraService.class, intent).create();
        IBinder binder = controller.get().onBind(intent);
        // the installed package reports its version name (the manifest here carries none)
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "12.0.0.300";

        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("com.huawei.fennetra.IFenneTraInterface");
        data.writeStrongBinder(client);
        binder.transact(1, data, reply, 0);
        reply.setDataPosition(0);
        reply.readException();
        return binder;
    }

    @Test
    public void registeredClientGetsTheStateAndTheDeletion() throws Exception {
        Client client = new Client();
        bindAndRegister(client);

        assertEquals(1, client.results.size());
        JSONObject state = new JSONObject(client.results.get(0));
        assertEquals("updateStates", state.getString("function"));
        assertEquals((12 << 24) + 300, state.getInt("version"));
        assertEquals(PcDeviceManager.getInstance().ready ? 2 : 0, state.getInt("stateConnect"));

        // A PC opens its link (the client hears it connected), then closes it: the client hears it gone.
        ListeningSocketsTest.phoneBluetoothOn();
        PairedDeviceStore.addPairedDevice("AA:BB:CC:DD:EE:31", 1, "AA:BB:CC:DD:EE:31", 0, "PC", "", 0, "");
        ListeningSocketsTest.PcLink link = ListeningSocketsTest.pcOpensTheConnection("AA:BB:CC:DD:EE:31", "PC");
        ListeningSocketsTest.Peer pc = link.pc;
        pc.await(() -> client.results.size() > 1);
        assertEquals(2, new JSONObject(client.results.get(client.results.size() - 1)).getInt("stateConnect"));
        int heard = client.results.size();
        ListeningSocketsTest.pcClosesTheLink(link);
        pc.await(() -> client.results.size() > heard);
        assertEquals(0, new JSONObject(client.results.get(heard)).getInt("stateConnect"));
        FenneTraManager.getInstance().callback = null;
    }

    /**
     * With the PC's multi-screen already on when the client binds, the client's multi-screen tap
     * (transact 2) stops it: the PC gets the close command (action 2) on the send frame.
     */
    @Test
    public void clientTapStopsAMultiScreenOnBeforeItBound() throws Exception {
        // the service is not running until the client binds it (an earlier test's left it listening)
        PcDeviceManager.getInstance().listeners.removeIf(listener -> listener instanceof FenneTraService);
        ListeningSocketsTest.MultiScreen session = ListeningSocketsTest.pcStartsMultiScreen("AA:BB:CC:DD:EE:32", new byte[] {1, 0, 1});
        ListeningSocketsTest.Peer pc = session.link.pc;
        List<Integer> commands = new CopyOnWriteArrayList<>();
        pc.model(HicomApi.getSendFrame(), new TlvCodec() {
            @Override
            public TlvItem.Creator<?> findCreator(int type) {
                return type == 2819 ? codec -> {
                    commands.add(((TlvParcel) codec).getInt(1));
                    return new MultiScreenCastMessage();
                } : null;
            }
        });
        IBinder binder = bindAndRegister(new Client());

        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("com.huawei.fennetra.IFenneTraInterface");
        data.writeString("{\"function\":\"pcMultipleScreen\"}");
        binder.transact(2, data, Parcel.obtain(), 0);

        pc.await(() -> !commands.isEmpty());
        assertEquals(Arrays.asList(2), commands);
        FenneTraManager.getInstance().callback = null;
        PcAdapter.releaseAdapter();
        PcAdapter.sDmsdpAdapter = null;
        ListeningSocketsTest.pcClosesTheLink(session.link);
    }

    @Test
    public void serviceListensToTheDeviceManagerOnlyWhileAlive() {
        ServiceController<FenneTraService> controller = Robolectric.buildService(FenneTraService.class).create();
        FenneTraService service = controller.get();
        assertTrue(PcDeviceManager.getInstance().listeners.contains(service));

        controller.destroy();
        assertFalse(PcDeviceManager.getInstance().listeners.contains(service));
    }
}
