/*
 * Stand-in for the shrunk name android.support.v7.app.c.a that the screens call: the support
 * library's AlertDialog.Builder after shrinking. Support library 28.0.0 has no class
 * android.support.v7.app.c, so the name resolves to class a in package android.support.v7.app.c.
 * Each call is handed on to the real android.support.v7.app.AlertDialog.Builder.
 */
package android.support.v7.app.c;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

public class a {
    private final AlertDialog.Builder builder;

    public a(Context context) {
        builder = new AlertDialog.Builder(context);
    }

    /** setCancelable(true): the shrunk call lost its argument. */
    public a a() {
        builder.setCancelable(true);
        return this;
    }

    public a a(View view) {
        builder.setView(view);
        return this;
    }

    public a a(DialogInterface.OnClickListener l) {
        builder.setPositiveButton(android.R.string.ok, l);
        return this;
    }

    public a a(DialogInterface.OnCancelListener l) {
        builder.setOnCancelListener(l);
        return this;
    }

    public a b(CharSequence message) {
        builder.setMessage(message);
        return this;
    }

    public a b(DialogInterface.OnClickListener l) {
        builder.setNegativeButton(android.R.string.cancel, l);
        return this;
    }

    public AlertDialog b() {
        return builder.create();
    }
}
