package jp.ne.talsalin.phs.dialer.contacts;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * 画像読み込み要求
 */
public class ImageLoadRequest
{
    /**
     * 画像を設定するビュー
     */
    ImageView view;
    /**
     * 読み込む連絡先の ID
     */
    String contactId;

    /**
     * インスタンスを構築する。
     *
     * @param view
     *            ... 画像を設定するビュー
     * @param contactId
     *            ... 連絡先 ID
     */
    public ImageLoadRequest(ImageView view, String contactId)
    {
        // When this request is enqueued, the view receives this contact id as its tag.
        this.view = view;
        this.contactId = contactId;
    }

    /**
     * 連絡先 ID から画像を読み込む。
     *
     * @return ... 読み込んだ BITMAP
     */
    public Bitmap loadBitmap()
    {
        // Called on the loader thread, not the UI thread.
        return ContactManager.getInstance().getContactPhoto(contactId);
    }
}
