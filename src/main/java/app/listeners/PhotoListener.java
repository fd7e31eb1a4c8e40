/*
 * Attachment callbacks: photos are shared or opened by MIME type and Uri, while deletes and
 * document actions receive the attachment itself.
 */
package app.listeners;

import android.net.Uri;

import app.billing.Task;

public interface PhotoListener {
    void onShare(String mimeType, Uri uri);
    void onOpen(String mimeType, Uri uri);
    void onDelete(Task.Attachment photo);
    void shareDocument(Task.Attachment document);
    void deleteDocument(Task.Attachment document);
    void openDocument(Task.Attachment document);
}
