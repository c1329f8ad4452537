package mobi.evvato;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.bitcoinj.core.Address;
import org.bitcoinj.core.Coin;
import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.NetworkParameters;
import org.bitcoinj.core.Sha256Hash;
import org.bitcoinj.core.Transaction;
import org.bitcoinj.core.TransactionInput;
import org.bitcoinj.core.TransactionOutPoint;
import org.bitcoinj.core.Utils;
import org.bitcoinj.crypto.TransactionSignature;
import org.bitcoinj.params.MainNetParams;
import org.bitcoinj.script.Script;
import org.bitcoinj.script.ScriptBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mobi.evvato.connectors.DbHelper;
import mobi.evvato.events.BtcBalanceRequest;
import mobi.evvato.events.BtcOutsRequest;
import mobi.evvato.events.BtcPublishTxRequest;
import mobi.evvato.events.SRespListener;
import mobi.evvato.model.BtcTransaction;
import mobi.evvato.tool.LWallet;
import mobi.evvato.tool.Tool;

/**
 * The bitcoin wallet screen (AcMain's iv_bitcoin): the receive address, the balance, the transactions,
 * and sending an amount to an address or to a contact's phone.
 *
 * Replies expected from the server, through each request's SRespListener.onResponse
 * (a failure comes as onError(text), or as a reply {"error": "text"}):
 * - BtcBalanceRequest(xPub):  {"balance": satoshis (long),
 *                              "txs": [ {"hash": "tx id, hex", "time": ms since 1970 (long),
 *                                        "amount": "signed BTC as text, e.g. \"0.015\" received, \"-0.0101\" sent"} ]}
 * - BtcOutsRequest(xPub):     {"outs": [ {"txId": "hex", "index": output index (int), "value": satoshis (long),
 *                                         "script": "the output's scriptPubKey, hex", "address": "base58"} ]}
 *                             (the wallet's unspent outputs)
 * - BtcPublishTxRequest(tx):  {"txId": "hex"}; tx is the hex of the signed, serialized transaction.
 * xPub is LWallet.getMyRootPubKey(), the account key (m/0'); its receive address is m/0'/0/0.
 */
public class AcBtc extends BaseActivity {
    // fixed fee of each send, in satoshis
    private static final long FEE = 10000;

    private final NetworkParameters params = MainNetParams.get();
    private LWallet wallet;
    private TextView tvBalance;
    private EditText etTo, etAmount;
    private ArrayAdapter<BtcTransaction> adapter;
    private ProgressDialog pd;
    // satoshis; -1 until the server answers
    private long balance = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_btc);
        try {
            wallet = LWallet.getInstance(this);
        } catch (Exception e) {
            App.track(e);
            Toast.makeText(this, R.string.btc_no_network, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        ((TextView) findViewById(R.id.tvBtcAddress)).setText(wallet.currentReceiveAddress().toString());
        tvBalance = (TextView) findViewById(R.id.tvBtcBalance);
        etTo = (EditText) findViewById(R.id.etBtcTo);
        etAmount = (EditText) findViewById(R.id.etBtcAmount);

        adapter = new ArrayAdapter<BtcTransaction>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                BtcTransaction tx = getItem(position);
                ((TextView) v.findViewById(android.R.id.text1)).setText(tx.getAmount() + " BTC");
                ((TextView) v.findViewById(android.R.id.text2)).setText(
                        DateFormat.getDateTimeInstance().format(new Date(tx.getTime())) + "  " + tx.getHash());
                return v;
            }
        };
        ((ListView) findViewById(R.id.lvBtcTxs)).setAdapter(adapter);

        pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.btc_sending));
        pd.setCancelable(false);

        findViewById(R.id.btnBtcSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (wallet != null)
            refreshBalance();
    }

    @Override
    protected void onDestroy() {
        if (pd != null && pd.isShowing())
            pd.dismiss();
        super.onDestroy();
    }

    private void refreshBalance() {
        tvBalance.setText(R.string.btc_balance_loading);
        Bus.getInstance().post(new BtcBalanceRequest(wallet.getMyRootPubKey(), new SRespListener() {
            @Override
            public void onResponse(final JSONObject resp) {
                if (resp.has("error")) {
                    onError(resp.optString("error"));
                    return;
                }
                final List<BtcTransaction> txs = readTxs(resp.optJSONArray("txs"));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        balance = resp.optLong("balance");
                        tvBalance.setText(getString(R.string.btc_balance, Coin.valueOf(balance).toFriendlyString()));
                        adapter.clear();
                        adapter.addAll(txs);
                    }
                });
            }

            @Override
            public void onError(String error) {
                showError(error);
            }
        }));
    }

    private void send() {
        String to = etTo.getText().toString().trim();
        if (to.startsWith("+")) {
            to = DbHelper.getInstance().getBtcAddrByPhone(to);
            if (Tool.isEmptyString(to)) {
                Toast.makeText(this, R.string.btc_no_contact_address, Toast.LENGTH_LONG).show();
                return;
            }
        }
        final Address address;
        try {
            address = new Address(params, to);
        } catch (Exception e) {
            Toast.makeText(this, R.string.btc_bad_address, Toast.LENGTH_LONG).show();
            return;
        }
        final Coin amount;
        try {
            amount = Coin.parseCoin(etAmount.getText().toString().trim());
        } catch (Exception e) {
            Toast.makeText(this, R.string.btc_bad_amount, Toast.LENGTH_LONG).show();
            return;
        }
        if (amount.signum() <= 0) {
            Toast.makeText(this, R.string.btc_bad_amount, Toast.LENGTH_LONG).show();
            return;
        }
        if (amount.value + FEE > balance) {
            Toast.makeText(this, getString(R.string.btc_not_enough, Coin.valueOf(FEE).toFriendlyString()), Toast.LENGTH_LONG).show();
            return;
        }
        pd.show();
        Bus.getInstance().post(new BtcOutsRequest(wallet.getMyRootPubKey(), new SRespListener() {
            @Override
            public void onResponse(JSONObject resp) {
                if (resp.has("error")) {
                    onError(resp.optString("error"));
                    return;
                }
                String tx;
                try {
                    tx = buildTx(resp.optJSONArray("outs"), address, amount.value);
                } catch (Exception e) {
                    App.track(e);
                    onError(e.getMessage());
                    return;
                }
                if (tx == null) {
                    onError(getString(R.string.btc_not_enough, Coin.valueOf(FEE).toFriendlyString()));
                    return;
                }
                App.log("btc publish " + tx);
                Bus.getInstance().post(new BtcPublishTxRequest(tx, new SRespListener() {
                    @Override
                    public void onResponse(JSONObject resp) {
                        if (resp.has("error")) {
                            onError(resp.optString("error"));
                            return;
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (pd.isShowing())
                                    pd.dismiss();
                                etAmount.getText().clear();
                                Toast.makeText(AcBtc.this, R.string.btc_sent, Toast.LENGTH_LONG).show();
                                refreshBalance();
                            }
                        });
                    }

                    @Override
                    public void onError(String error) {
                        showError(error);
                    }
                }));
            }

            @Override
            public void onError(String error) {
                showError(error);
            }
        }));
    }

    /**
     * The hex of a transaction paying amount to to, spending the wallet's unspent outputs (as the outs reply
     * gives them) with the change back to the receive address, its inputs signed; null when the outputs
     * don't cover the amount and the fee.
     */
    private String buildTx(JSONArray outs, Address to, long amount) throws Exception {
        Transaction tx = new Transaction(params);
        tx.addOutput(Coin.valueOf(amount), to);
        List<Script> scripts = new ArrayList<Script>();
        List<ECKey> keys = new ArrayList<ECKey>();
        long sum = 0;
        for (int i = 0; outs != null && i < outs.length() && sum < amount + FEE; i++) {
            JSONObject out = outs.getJSONObject(i);
            ECKey key = wallet.getKey(new Address(params, out.getString("address")));
            if (key == null)
                continue;
            long value = out.getLong("value");
            TransactionOutPoint outPoint = new TransactionOutPoint(params, out.getLong("index"), Sha256Hash.wrap(out.getString("txId")));
            tx.addInput(new TransactionInput(params, tx, new byte[0], outPoint, Coin.valueOf(value)));
            scripts.add(new Script(Utils.HEX.decode(out.getString("script"))));
            keys.add(key);
            sum += value;
        }
        if (sum < amount + FEE)
            return null;
        if (sum > amount + FEE)
            tx.addOutput(Coin.valueOf(sum - amount - FEE), wallet.currentReceiveAddress());
        for (int i = 0; i < scripts.size(); i++) {
            TransactionSignature sig = tx.calculateSignature(i, keys.get(i), scripts.get(i), Transaction.SigHash.ALL, false);
            tx.getInput(i).setScriptSig(ScriptBuilder.createInputScript(sig, keys.get(i)));
        }
        return Utils.HEX.encode(tx.bitcoinSerialize());
    }

    // BtcTransaction has only getters: its fields are set from the JSON keys of the same names
    private static List<BtcTransaction> readTxs(JSONArray arr) {
        List<BtcTransaction> list = new ArrayList<BtcTransaction>();
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject jo = arr.optJSONObject(i);
            if (jo == null)
                continue;
            try {
                BtcTransaction tx = new BtcTransaction();
                for (Field f : BtcTransaction.class.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) || !jo.has(f.getName()))
                        continue;
                    f.setAccessible(true);
                    if (f.getType() == long.class)
                        f.setLong(tx, jo.optLong(f.getName()));
                    else
                        f.set(tx, jo.optString(f.getName()));
                }
                list.add(tx);
            } catch (IllegalAccessException e) {
                App.track(e);
            }
        }
        return list;
    }

    private void showError(final String error) {
        App.log("btc error: " + error);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (pd.isShowing())
                    pd.dismiss();
                Toast.makeText(AcBtc.this, getString(R.string.btc_error, error), Toast.LENGTH_LONG).show();
            }
        });
    }
}
