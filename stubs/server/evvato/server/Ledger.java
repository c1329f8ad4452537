// Part of the stand-in for the Evvato server, which can't be had here (see Server.java): its bitcoin ledger.
package evvato.server;

import org.bitcoinj.core.Address;
import org.bitcoinj.core.AddressFormatException;
import org.bitcoinj.core.Coin;
import org.bitcoinj.core.NetworkParameters;
import org.bitcoinj.core.Transaction;
import org.bitcoinj.core.TransactionInput;
import org.bitcoinj.core.TransactionOutput;
import org.bitcoinj.core.Utils;
import org.bitcoinj.crypto.ChildNumber;
import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.crypto.HDKeyDerivation;
import org.bitcoinj.params.MainNetParams;
import org.bitcoinj.script.Script;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The server stand-in's bitcoin ledger (MainNetParams, no network): the unspent outputs by "txId:index" and
 * the transactions applied, each with what it moved per address. A wallet is asked for by its account xpub
 * (m/0'); its addresses are the receive addresses m/0'/0/i, i < ADDRESSES.
 */
class Ledger {
    static final int ADDRESSES = 20;

    static class Out {
        String txId, address, script;
        long index, value;
    }

    static class Tx {
        String hash;
        long time;
        /** address to satoshis: received less spent */
        final Map<String, Long> moved = new HashMap<>();
    }

    private final NetworkParameters params = MainNetParams.get();
    private final Map<String, Out> unspent = new LinkedHashMap<>();
    private final List<Tx> txs = new ArrayList<>();

    /** A coinbase-like transaction paying satoshis to address; returns its id. */
    synchronized String give(String address, long satoshis) {
        Transaction tx = new Transaction(params);
        tx.addInput(new TransactionInput(params, tx, ("coinbase " + txs.size()).getBytes()));
        try {
            tx.addOutput(Coin.valueOf(satoshis), new Address(params, address));
        } catch (AddressFormatException e) {
            throw new IllegalArgumentException(e);
        }
        apply(tx, new ArrayList<Out>(), outs(tx));
        return tx.getHashAsString();
    }

    /** Checks a signed transaction (hex) against the unspent outputs and applies it; returns its id. */
    synchronized String publish(String hex) {
        Transaction tx = new Transaction(params, Utils.HEX.decode(hex));
        tx.verify();
        List<Out> spent = new ArrayList<>();
        long in = 0, out = 0;
        for (int i = 0; i < tx.getInputs().size(); i++) {
            TransactionInput input = tx.getInput(i);
            Out o = unspent.get(input.getOutpoint().getHash() + ":" + input.getOutpoint().getIndex());
            if (o == null)
                throw new IllegalArgumentException("input " + i + " does not exist or is spent");
            input.getScriptSig().correctlySpends(tx, i, new Script(Utils.HEX.decode(o.script)), Script.ALL_VERIFY_FLAGS);
            spent.add(o);
            in += o.value;
        }
        List<Out> outs = outs(tx);
        for (Out o : outs)
            out += o.value;
        if (out > in)
            throw new IllegalArgumentException("outputs exceed inputs");
        apply(tx, spent, outs);
        return tx.getHashAsString();
    }

    private List<Out> outs(Transaction tx) {
        List<Out> outs = new ArrayList<>();
        for (TransactionOutput to : tx.getOutputs()) {
            Out o = new Out();
            o.txId = tx.getHashAsString();
            o.index = to.getIndex();
            o.value = to.getValue().value;
            o.script = Utils.HEX.encode(to.getScriptBytes());
            o.address = to.getScriptPubKey().getToAddress(params, true).toString();
            outs.add(o);
        }
        return outs;
    }

    private void apply(Transaction tx, List<Out> spent, List<Out> outs) {
        Tx t = new Tx();
        t.hash = tx.getHashAsString();
        t.time = System.currentTimeMillis();
        for (Out o : spent) {
            unspent.remove(o.txId + ":" + o.index);
            t.moved.put(o.address, (t.moved.containsKey(o.address) ? t.moved.get(o.address) : 0) - o.value);
        }
        for (Out o : outs) {
            unspent.put(o.txId + ":" + o.index, o);
            t.moved.put(o.address, (t.moved.containsKey(o.address) ? t.moved.get(o.address) : 0) + o.value);
        }
        txs.add(t);
    }

    Set<String> addresses(String xPub) {
        DeterministicKey receive = HDKeyDerivation.deriveChildKey(DeterministicKey.deserializeB58(xPub, params), ChildNumber.ZERO);
        Set<String> set = new HashSet<>();
        for (int i = 0; i < ADDRESSES; i++)
            set.add(HDKeyDerivation.deriveChildKey(receive, i).toAddress(params).toString());
        return set;
    }

    /** BtcBalanceResponse's fields: the wallet's balance and its transactions, newest first. */
    synchronized void balance(String xPub, JSONObject resp) throws JSONException {
        Set<String> mine = addresses(xPub);
        long balance = 0;
        for (Out o : unspent.values())
            if (mine.contains(o.address))
                balance += o.value;
        JSONArray arr = new JSONArray();
        for (int i = txs.size() - 1; i >= 0; i--) {
            Tx t = txs.get(i);
            Long amount = null;
            for (Map.Entry<String, Long> m : t.moved.entrySet())
                if (mine.contains(m.getKey()))
                    amount = (amount == null ? 0 : amount) + m.getValue();
            if (amount != null)
                arr.put(new JSONObject().put("hash", t.hash).put("time", t.time)
                        .put("amount", Coin.valueOf(amount).toPlainString()));
        }
        resp.put("balance", balance).put("txs", arr);
    }

    /** BtcOutsResponse's field: the wallet's unspent outputs. */
    synchronized void outs(String xPub, JSONObject resp) throws JSONException {
        Set<String> mine = addresses(xPub);
        JSONArray arr = new JSONArray();
        for (Out o : unspent.values())
            if (mine.contains(o.address))
                arr.put(new JSONObject().put("txId", o.txId).put("index", o.index).put("value", o.value)
                        .put("script", o.script).put("address", o.address));
        resp.put("outs", arr);
    }
}
