package com.valtavo.code.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtavo.code.R;
import com.valtavo.code.bean.BulletinModel;
import com.valtavo.code.utils.AccountUtils;

import java.util.List;

/**
 * Lists the bulletins (title, time, content), or says there are none. Closing it hides the mask
 * unless another dialog of the list is still showing; that also covers the flow dialog, which is
 * only named here because the two dialogs are built with each other.
 */
public class BulletinDialog extends Dialog {

    private View mask;
    private List<BulletinModel> bulletins;
    private List<Dialog> dialogs;

    public BulletinDialog(Context context, View mask, List<BulletinModel> bulletins, FlowDialog flowDialog, List<Dialog> dialogs) {
        super(context, R.style.dialog_no_background);
        this.mask = mask;
        this.bulletins = bulletins;
        this.dialogs = dialogs;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_bulletin);
        LinearLayout list = findViewById(R.id.bulletin_list);
        for (BulletinModel bulletin : bulletins) {
            View item = getLayoutInflater().inflate(R.layout.item_bulletin, list, false);
            ((TextView) item.findViewById(R.id.bulletin_title)).setText(bulletin.getTitle());
            ((TextView) item.findViewById(R.id.bulletin_time)).setText(bulletin.getTime());
            ((TextView) item.findViewById(R.id.bulletin_content)).setText(bulletin.getContent());
            list.addView(item);
        }
        findViewById(R.id.bulletin_empty).setVisibility(bulletins.isEmpty() ? View.VISIBLE : View.GONE);
        findViewById(R.id.close).setOnClickListener(v -> {
            dismiss();
            AccountUtils.updateMask(dialogs, mask);
        });
    }
}
