package cn.rongcloud.rce.qrcode.qrcodemanager;

/**
 * The QR-code scanner's side of a PC/Web log-in: the platform that a scanned log-in code names.
 * The scanner itself (a camera) isn't part of this program; it hands the token and the platform
 * to LoginToComputerActivity as the extras "login_token" and "login_platform".
 */
public class QRCodeManager {

    public enum PlatformType {
        Web("web"),
        Mac("OSX"),
        Windows("windows");

        private final String platformType;

        PlatformType(String platformType) {
            this.platformType = platformType;
        }

        public String getPlatformType() {
            return platformType;
        }
    }
}
