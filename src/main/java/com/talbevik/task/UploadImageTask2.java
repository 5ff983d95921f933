package com.talbevik.task;

// Declared by ActRefund but never created: its photos go up through UploadImagesUtils.
public abstract class UploadImageTask2 extends PublicAsyncTask {
}
