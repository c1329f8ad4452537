package mobi.evvato;

import android.app.Dialog;
import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.bitcoinj.core.Coin;
import org.bitcoinj.core.ECKey;
import org.bitcoinj.crypto.ChildNumber;
import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.crypto.HDKeyDerivation;
import org.bitcoinj.params.MainNetParams;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import evvato.server.Server;
import mobi.evvato.model.BtcTransaction;
import mobi.evvato.tool.LWallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AcBtcTest extends AppTest {
    /** A second user on a plain socket, with a wallet of its own whose receive address is its pay key. */
    static class Peer {
        final DeterministicKey account = HDKeyDerivation.deriveChildKey(
                HDKeyDerivation.createMasterPrivateKey("peer wallet seed".getBytes()), ChildNumber.ZERO_HARDENED);
        final String address = HDKeyDerivation.deriveChildKey(HDKeyDerivation.deriveChildKey(account, 0), 0)
                .toAddress(MainNetParams.get()).toString();
        final Socket socket;
        final BufferedReader in;
        final Writer out;

        Peer(Server server, String phone) throws Exception {
            String[] a = server.getAddress().split(":");
            socket = new Socket(a[0], Integer.parseInt(a[1]));
            socket.setSoTimeout(20000);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            JSONObject r = ask(new JSONObject().put("cmd", "AuthStepRequest").put("action", "phone").put("value", phone));
            ask(new JSONObject().put("cmd", "AuthStepRequest").put("action", "otp").put("value", server.getCode(phone))
                    .put("procId", r.getString("procId")));
            ask(new JSONObject().put("cmd", "SetMySelfRequest").put("payKey", address));
        }

        JSONObject ask(JSONObject req) throws Exception {
            out.write(req.toString() + "\n");
            out.flush();
            return new JSONObject(in.readLine());
        }

        JSONObject balance() throws Exception {
            return ask(new JSONObject().put("cmd", "BtcBalanceRequest").put("reqId", "1")
                    .put("xPub", account.serializePubB58(MainNetParams.get())));
        }
    }

    private static String text(AcBtc btc, int id) {
        return ((TextView) btc.findViewById(id)).getText().toString();
    }

    private static ListAdapter txs(AcBtc btc) {
        return ((ListView) btc.findViewById(R.id.lvBtcTxs)).getAdapter();
    }

    /** Opens the wallet screen from the main screen and waits for it to show this balance, in satoshis. */
    private static AcBtc openWallet(AcMain main, long balance) throws Exception {
        click(main.findViewById(R.id.iv_bitcoin));
        final AcBtc btc = open(AcBtc.class);
        final String shown = btc.getString(R.string.btc_balance, Coin.valueOf(balance).toFriendlyString());
        assertTrue(waitFor(new Condition() {
            @Override
            public boolean holds() {
                return text(btc, R.id.tvBtcBalance).equals(shown);
            }
        }));
        return btc;
    }

    @Test
    public void showsTheCoinsGivenAndSendsPartToAContactsPhone() throws Exception {
        startServer();
        Peer peer = new Peer(server, "+380502223344");
        AcMainTest.PhoneBook.rows.clear();
        AcMainTest.PhoneBook.rows.add(new String[]{"1", "Petro", "+380502223344"});
        Robolectric.setupContentProvider(AcMainTest.PhoneBook.class, ContactsContract.AUTHORITY);
        final AcMain main = signIn("+380501112233");
        assertTrue(waitFor(new Condition() {
            @Override
            public boolean holds() {
                return AcMainTest.shownNames(main).contains("Petro");
            }
        }));
        String mine = LWallet.getInstance(main).currentReceiveAddress().toString();
        server.giveCoins(mine, 3000000);
        server.giveCoins(mine, 2000000);

        final AcBtc btc = openWallet(main, 5000000);
        assertEquals(mine, text(btc, R.id.tvBtcAddress));
        assertEquals(2, txs(btc).getCount());
        type(btc, R.id.etBtcTo, "+380502223344");
        type(btc, R.id.etBtcAmount, "0.04");
        click(btc.findViewById(R.id.btnBtcSend));
        final String left = btc.getString(R.string.btc_balance, Coin.valueOf(990000).toFriendlyString());
        assertTrue(waitFor(new Condition() {
            @Override
            public boolean holds() {
                return text(btc, R.id.tvBtcBalance).equals(left) && txs(btc).getCount() == 3;
            }
        }));
        BtcTransaction sent = (BtcTransaction) txs(btc).getItem(0);
        assertEquals("-0.0401", sent.getAmount());

        JSONObject other = peer.balance();
        assertEquals(4000000, other.getLong("balance"));
        assertEquals(1, other.getJSONArray("txs").length());
        assertEquals(sent.getHash(), other.getJSONArray("txs").getJSONObject(0).getString("hash"));
        assertEquals("0.04", other.getJSONArray("txs").getJSONObject(0).getString("amount"));
    }

    @Test
    public void refusesASendLargerThanTheBalance() throws Exception {
        startServer();
        AcMain main = signIn("+380501112233");
        server.giveCoins(LWallet.getInstance(main).currentReceiveAddress().toString(), 1000000);
        AcBtc btc = openWallet(main, 1000000);
        type(btc, R.id.etBtcTo, new ECKey().toAddress(MainNetParams.get()).toString());
        type(btc, R.id.etBtcAmount, "0.02");
        click(btc.findViewById(R.id.btnBtcSend));
        assertEquals(btc.getString(R.string.btc_not_enough, Coin.valueOf(10000).toFriendlyString()),
                ShadowToast.getTextOfLatestToast());
        openWallet(main, 1000000);
        for (JSONObject r : server.getReceived())
            assertTrue(!r.optString("cmd").equals("BtcOutsRequest") && !r.optString("cmd").equals("BtcPublishTxRequest"));
    }

    @Test
    public void walletPasswordScreenLeftAndBackBeforeTheServerAnsweredShowsOneWait() throws Exception {
        Robolectric.buildActivity(AcBtcPass.class,
                new Intent(App.getInstance(), AcBtcPass.class).putExtra("mode", "verify")).setup().pause().resume();
        int shown = 0;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing())
                shown++;
        assertEquals(1, shown);
    }
}
