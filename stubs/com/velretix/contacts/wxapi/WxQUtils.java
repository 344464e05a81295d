// Stand-in for the WeChat QR sign-in (a sign-in service, not to be had): shows a QR code made with ZXing for a
// session, then hands back one fixed test identity through the callback, as a scan and confirm would.
package com.velretix.contacts.wxapi;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.UUID;

public class WxQUtils {

    public interface QrLoginCallback {
        void onQrCodeLoaded(Bitmap bitmap);

        void onUserInfo(WxQBean bean);

        void onError(String err);
    }

    public static class WxQBean {
        private final String openid = "test-openid-qr";
        private final String unionid = "test-unionid-qr";
        private final String nickname = "扫码测试用户";
        private final String headimgurl = "";
        private final int sex = 0;

        public String getOpenid() {
            return openid;
        }

        public String getUnionid() {
            return unionid;
        }

        public String getNickname() {
            return nickname;
        }

        public String getHeadimgurl() {
            return headimgurl;
        }

        public int getSex() {
            return sex;
        }
    }

    public void requestQrLogin(QrLoginCallback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        try {
            BitMatrix m = new QRCodeWriter().encode("qrlogin:" + UUID.randomUUID(), BarcodeFormat.QR_CODE, 240, 240);
            Bitmap bitmap = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.RGB_565);
            for (int x = 0; x < m.getWidth(); x++) {
                for (int y = 0; y < m.getHeight(); y++) {
                    bitmap.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            main.post(() -> callback.onQrCodeLoaded(bitmap));
            // The test identity is posted right after the QR code, so onUserInfo arrives on the
            // next main-loop turn with no scan or confirmation, whereas a real QR sign-in waits
            // for the user.
            main.post(() -> callback.onUserInfo(new WxQBean()));
        } catch (WriterException e) {
            main.post(() -> callback.onError(e.getMessage()));
        }
    }
}
