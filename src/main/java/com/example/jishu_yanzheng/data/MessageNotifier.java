/*
 * Hands a string to a gallery callback through one of four repository methods, chosen by kind when
 * run: two metadata fetches and two withdrawal success paths.
 */
package com.example.jishu_yanzheng.data;

public final class MessageNotifier implements Runnable {
    // Selects which handler run() dispatches to.
    public final int kind;
    public final GalleryRepository.Callback callback;
    public final String message;

    public MessageNotifier(GalleryRepository.Callback callback,
                   String message,
                   int kind) {
        this.kind = kind;
        this.callback = callback;
        this.message = message;
    }

    /**
     * Mirrors the first constructor with its parameters swapped; both store the same three fields.
     */
    public MessageNotifier(String message,
                   GalleryRepository.Callback callback,
                   int kind) {
        this.kind = kind;
        this.message = message;
        this.callback = callback;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                GalleryRepository.fetchPublicDisplayMetadataNow(callback, message);
                break;
            case 1:
                GalleryRepository.fetchPublicPetMetadataNow(callback, message);
                break;
            case 2:
                GalleryRepository.succeedWithdrawal(callback, message);
                break;
            // Kind 3 and every value other than 0, 1 or 2 end up at the withdrawal-receipt success
            // handler.
            default:
                GalleryRepository.succeedWithdrawalReceipt(callback, message);
                break;
        }
    }
}
