/*
 * Relays a send session's events to the fragment. Each event is posted through postIfCurrent with
 * the generation captured when the send began, so events from a cancelled send never reach the
 * screen. A ready pin shows the code area, success ends the busy state, and errors go through
 * showFailure.
 */
package com.velretix.contacts.main;

import android.view.View;

import com.velretix.contacts.transfer.ContactTransfer;
import com.velretix.contacts.transfer.TransferBundle;

class SessionCallback implements ContactTransfer.TransferCallback {
    final ContactTransferFragment fragment;
    /**
     * Generation at send start, compared with the fragment's current generation before each
     * update.
     */
    final int operation;
    final TransferBundle bundle;

    SessionCallback(final ContactTransferFragment fragment, final int operation, final TransferBundle bundle) {
        this.fragment = fragment;
        this.operation = operation;
        this.bundle = bundle;
    }

    private void showWaitingForReceiver(String pin, TransferBundle bundle) {
        fragment.codeText.setText(pin);
        fragment.codeArea.setVisibility(View.VISIBLE);
        fragment.statusText.setText("等待接收方连接 · " + bundle.contacts.size() + " 位联系人");
    }

    /**
     * The sender goes idle here; the import itself is confirmed on the receiving phone.
     */
    private void showImportPending(TransferBundle bundle) {
        fragment.setBusy(false);
        fragment.codeArea.setVisibility(View.GONE);
        fragment.statusText.setText("新手机已收到 " + bundle.contacts.size() + " 位联系人，请在新手机确认导入");
    }

    @Override
    public void onPinReady(String pin) {
        fragment.postIfCurrent(operation, () -> showWaitingForReceiver(pin, bundle));
    }

    @Override
    public void onSuccess() {
        fragment.postIfCurrent(operation, () -> showImportPending(bundle));
    }

    @Override
    public void onError(String message) {
        fragment.showFailure(operation, message);
    }
}
