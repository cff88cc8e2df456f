/*
 * Inflates dialog_rename into a title-less window and fills name_edit with the given name. The two
 * buttons call the listener given to setOnRenameListener and then dismiss, so the listener has to
 * be set before a button can be tapped. The setter returns the dialog so it can be chained onto
 * the constructor. The name reported is the edit's text at the time of the tap, passed on as
 * typed, empty text included.
 */
package com.sytatec.videocompress.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.sytatec.videocompress.R;

/**
 * Edits a file name: 确定 reports the text, 取消 reports the cancel; both close the dialog.
 */
public class RenameDialog extends Dialog {
    private EditText nameEdit;
    private OnRenameListener onRenameListener;

    // The third argument is unused: the only caller always passes false.
    public RenameDialog(Context context, String name, boolean unused) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_rename);
        nameEdit = findViewById(R.id.name_edit);
        nameEdit.setText(name);
        // Puts the cursor after the last character; name has to be non-null here.
        nameEdit.setSelection(name.length());
        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRenameListener.onRename(nameEdit.getText().toString());
                dismiss();
            }
        });
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRenameListener.onCancel();
                dismiss();
            }
        });
    }

    public RenameDialog setOnRenameListener(OnRenameListener onRenameListener) {
        this.onRenameListener = onRenameListener;
        return this;
    }

    public interface OnRenameListener {
        void onRename(String newName);

        void onCancel();
    }
}
