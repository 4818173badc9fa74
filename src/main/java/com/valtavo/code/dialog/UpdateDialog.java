package com.valtavo.code.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.valtavo.code.R;
import com.valtavo.code.bean.VerInfo;
import com.valtavo.code.utils.AccountUtils;

/**
 * The offered version and its release notes. When it is newer than the installed one the button
 * opens its download link; otherwise the button only closes the dialog.
 */
public class UpdateDialog extends Dialog {

    private VerInfo verInfo;

    private UpdateDialog(Context context, VerInfo verInfo) {
        super(context, R.style.dialog_no_background);
        this.verInfo = verInfo;
    }

    public static void show(Context context, VerInfo verInfo) {
        new UpdateDialog(context, verInfo).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_update);
        boolean update = AccountUtils.needUpdate(verInfo);
        ((TextView) findViewById(R.id.update_version)).setText(getContext().getString(update ? R.string.update_new : R.string.update_latest, verInfo.getVer()));
        ((TextView) findViewById(R.id.update_content)).setText(verInfo.getContent());
        Button button = findViewById(R.id.update_button);
        button.setText(update ? R.string.update_download : R.string.update_close);
        button.setOnClickListener(v -> {
            if (update) {
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(verInfo.getUrl())));
            }
            dismiss();
        });
    }
}
