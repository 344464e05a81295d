/*
 * Passes sender-side ContactTransfer events back to TransferSessionActivity, tagging each with the
 * operation id captured when the send started, so postIfCurrent discards events from an attempt
 * that was replaced or closed. The stored bundle is the one being sent and is used only for its
 * contact count.
 */
package com.velretix.contacts.main.activity;

import android.view.View;

import com.velretix.contacts.transfer.TransferBundle;
import com.velretix.contacts.transfer.ContactTransfer;

class TransferCallback implements ContactTransfer.TransferCallback {

    final TransferSessionActivity activity;

    final int operationId;

    final TransferBundle bundle;

    TransferCallback(final TransferSessionActivity activity, final int operationId,

                     final TransferBundle bundle) {

        this.activity = activity;

        this.operationId = operationId;

        this.bundle = bundle;

    }

    @Override
    public void onSuccess() {

        // The receiver has the data, so the screen goes back to idle and hides the code area.
        activity.postIfCurrent(operationId, () -> {

            activity.setBusy(false);

            activity.codeArea.setVisibility(View.GONE);

            activity.statusText.setText("新手机已收到 " + bundle.contacts.size() + " 位联系人，请在新手机确认导入");

        });

    }

    @Override
    public void onPinReady(String code) {

        activity.postIfCurrent(operationId, () -> {

            // The code is shown only now; the code area stays hidden until the session reports it.
            activity.codeText.setText(code);

            activity.codeArea.setVisibility(View.VISIBLE);

            activity.statusText.setText("等待接收方连接 · 共 " + bundle.contacts.size() + " 位联系人");

        });

    }

    @Override
    public void onError(String message) {

        // showFailure applies the same id check and falls back to a generic message when the
        // message is null.
        activity.showFailure(operationId, message);

    }

}
