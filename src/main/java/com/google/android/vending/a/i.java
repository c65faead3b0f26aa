package com.google.android.vending.a;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Base64;

import com.android.vending.licensing.ILicensingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

/**
 * ライセンス確認です。Google Play のライセンスサービスに問い合わせます。
 */
public final class i implements ServiceConnection {
    /** Where answers and time-outs are handled, one at a time. */
    final Handler f;
    /** Checks sent to the service and not yet answered. */
    final Set<l> i = new HashSet<l>();
    /** The server's public key; null when the key given is not one. */
    final PublicKey c;
    private final Context context;
    private final Queue<l> waiting = new LinkedList<l>();
    private ILicensingService service;

    public i(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
        PublicKey key = null;
        try {
            key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
        } catch (Exception e) {
        }
        c = key;
        HandlerThread thread = new HandlerThread("license");
        thread.start();
        f = new Handler(thread.getLooper());
    }

    /** Asks the service; the result comes on the checker's thread. */
    public synchronized void a(l.Result result) {
        waiting.offer(new l(result, new SecureRandom().nextInt(), context.getPackageName()));
        if (service == null) {
            Intent intent = new Intent("com.android.vending.licensing.ILicensingService");
            intent.setPackage("com.android.vending");
            boolean bound = false;
            try {
                bound = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
            } catch (SecurityException e) {
            }
            if (!bound) {
                for (l check; (check = waiting.poll()) != null; ) {
                    check.b();
                }
            }
        } else {
            send();
        }
    }

    private synchronized void send() {
        for (l check; (check = waiting.poll()) != null; ) {
            // Pending before asking: the answer may come back on the checker's thread at once.
            i.add(check);
            try {
                service.checkLicense(check.nonce, check.packageName, new j(this, check));
            } catch (Exception e) {
                b(check);
            }
        }
    }

    /** The service did not answer the check. */
    synchronized void b(l check) {
        i.remove(check);
        check.b();
    }

    /** The check is over; the service is let go when none is left. */
    synchronized void a(l check) {
        i.remove(check);
        if (i.isEmpty() && waiting.isEmpty() && service != null) {
            context.unbindService(this);
            service = null;
        }
    }

    public synchronized void onServiceConnected(ComponentName name, IBinder binder) {
        service = ILicensingService.Stub.asInterface(binder);
        send();
    }

    public synchronized void onServiceDisconnected(ComponentName name) {
        service = null;
    }
}
