/*
 * Starts a ten-second timeout on launcher.f when constructed and posts any later a() response to
 * launcher.f; both paths end in calls on the launcher, and the timeout is cancelled once a
 * response is handled.
 */
package com.google.android.vending.a;

final class j extends d {
    Runnable c;
    final l b;
    final i a;

    public j(i launcher, l checker)
    {
        super();
        this.a = launcher;
        this.b = checker;
        c = new Runnable() {

            public final void run() {
                launcher.b(j.this.b);
                launcher.a(checker);
            }
        };
        launcher.f.postDelayed(c, 10000L);
    }

    @Override
    public final void a(final int responseCode, final String signedData,
                        final String signature)
    {
        a.f.post(new Runnable() {

            public final void run() {
                // The response is handled only while b is still in a.i; otherwise the posted
                // Runnable does nothing.
                if(a.i.contains(b)) {
                    a.f.removeCallbacks(c);
                    b.a(a.c, responseCode, signedData, signature);
                    a.a(b);
                }
            }
        });
    }
}
