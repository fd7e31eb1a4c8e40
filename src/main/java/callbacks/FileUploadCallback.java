/*
 * The success method that is called tells images apart from documents; both pass the uploaded
 * file's FileInfo.
 */
package callbacks;

import app.billing.Task;

public interface FileUploadCallback extends ErrorCallback {
    /** An image was uploaded. */
    void onTaskFileUploaded(Task.FileInfo fileInfo);
    /** A document was uploaded. */
    void onFileUploaded(Task.FileInfo fileInfo);
}
