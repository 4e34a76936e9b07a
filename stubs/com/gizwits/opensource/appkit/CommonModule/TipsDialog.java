// Stand-in for the Gizwits open-source app kit's tip dialog (com.gizwits.opensource.appkit, not served
// by a registry): a message with an OK button that closes it.
package com.gizwits.opensource.appkit.CommonModule;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class TipsDialog extends AlertDialog {
    public TipsDialog(Context context, String message) {
        super(context);
        setMessage(message);
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok), (DialogInterface.OnClickListener) null);
    }
}
